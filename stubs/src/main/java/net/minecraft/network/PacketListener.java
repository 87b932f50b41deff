// Stand-in for the game's interface of this name: the receiving side of a Connection.
package net.minecraft.network;

public interface PacketListener {
}
