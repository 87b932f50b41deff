// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = ignoreFrozen -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);
}
