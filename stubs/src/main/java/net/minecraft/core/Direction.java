// Stand-in for the game's enum of this name: only the members this mod calls.
package net.minecraft.core;

public enum Direction {
    DOWN,
    UP,
    NORTH,
    SOUTH,
    WEST,
    EAST
}
