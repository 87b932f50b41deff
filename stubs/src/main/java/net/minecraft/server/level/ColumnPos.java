// Stand-in for the game's record of this name: only the members this mod calls.
package net.minecraft.server.level;

public record ColumnPos(int x, int z) {
}
