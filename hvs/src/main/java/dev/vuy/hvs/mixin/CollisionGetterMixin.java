/*
 * Adds surface collision shapes to the block collisions a Level reports for an entity's query box.
 * It does this by swapping the returned iterable for one that SurfaceCollisionProvider builds from
 * vanilla's result.
 */
package dev.vuy.hvs.mixin;

import dev.vuy.hvs.client.SurfaceCollisionProvider;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CollisionGetter.class)
public interface CollisionGetterMixin {
    @Inject(
            method = "getBlockCollisions",
            at = @At("RETURN"),
            cancellable = true
    )
    private void hvs$appendSurfaceBlockCollisions(
            Entity entity,
            AABB queryBox,
            CallbackInfoReturnable<Iterable<VoxelShape>> callback
    ) {
        // While the provider reports being inside its entity bounding-box delegate, vanilla's
        // result is returned unchanged.
        if (SurfaceCollisionProvider.insideEntityCollideBoundingBoxDelegate()) {
            return;
        }
        Object self = this;
        // Only Level implementors get the extra shapes. Other CollisionGetter types keep vanilla's
        // iterable as is.
        if (self instanceof Level level) {
            callback.setReturnValue(SurfaceCollisionProvider.appendFromLevelBlockCollisions(
                    level,
                    entity,
                    queryBox,
                    callback.getReturnValue()
            ));
        }
    }
}
