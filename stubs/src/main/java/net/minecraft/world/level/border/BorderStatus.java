// Stand-in for the game's enum of this name: only the members this mod calls.
package net.minecraft.world.level.border;

public enum BorderStatus {
    STATIONARY
}
