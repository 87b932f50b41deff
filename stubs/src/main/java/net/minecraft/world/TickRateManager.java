// Stand-in for the game's class of this name: the stand-in server never freezes; only the members
// this mod calls.
package net.minecraft.world;

import net.minecraft.world.entity.Entity;

public class TickRateManager {
    public boolean isEntityFrozen(Entity entity) {
        return false;
    }
}
