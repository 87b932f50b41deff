// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES,
    SERVER_DATA
}
