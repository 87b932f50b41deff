// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class TickRateManager {
    private boolean frozen;

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public boolean isEntityFrozen(Entity entity) {
        return frozen && !(entity instanceof Player);
    }
}
