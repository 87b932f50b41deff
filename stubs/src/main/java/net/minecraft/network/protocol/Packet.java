// Stand-in for the game's interface of this name: a packet is handed to its listener after decoding.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void handle(T handler);
}
