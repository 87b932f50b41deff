package dev.vuy.hvs.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.vuy.hvs.client.SurfaceCollisionProvider;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Hands the surface shapes to the entity's bounding-box collision as extra entity shapes, so that a collision
 * implementation that never asks the level's block collisions still meets them; inside, the block-collision hook
 * leaves vanilla's shapes alone so that nothing is added twice.
 */
@Mixin(Entity.class)
public abstract class EntityCollideBoundingBoxMixin {
    @WrapMethod(method = "collideBoundingBox")
    private static Vec3 hvs$collideWithSurface(Entity entity, Vec3 movement, AABB box, Level level,
            List<VoxelShape> entityShapes, Operation<Vec3> original) {
        List<VoxelShape> shapes = SurfaceCollisionProvider.appendFromEntityCollideBoundingBox(
                level, entity, box.expandTowards(movement), entityShapes);
        SurfaceCollisionProvider.enterEntityCollideBoundingBoxDelegate();
        try {
            return original.call(entity, movement, box, level, shapes);
        } finally {
            SurfaceCollisionProvider.exitEntityCollideBoundingBoxDelegate();
        }
    }
}
