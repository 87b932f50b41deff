// Stand-in for the game's interface of this name: only the members this mod calls.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter {
    /** The block shapes inside the box that the entity collides with; the stand-in levels have none. */
    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        return List.of();
    }
}
