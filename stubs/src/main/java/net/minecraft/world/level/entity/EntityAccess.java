// Stand-in for the game's interface of this name: only the members this mod calls.
package net.minecraft.world.level.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public interface EntityAccess {
    int getId();

    UUID getUUID();

    BlockPos blockPosition();

    AABB getBoundingBox();

    boolean isAlwaysTicking();
}
