/*
 * Notifies SurfaceCollisionProvider at the start of every Entity.tick, before any vanilla tick
 * work, passing the ticking entity.
 */
package dev.vuy.hvs.mixin;

import dev.vuy.hvs.client.SurfaceCollisionProvider;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityTickDiagnosticsMixin {
    @Inject(method = "tick", at = @At("HEAD"))
    private void hvs$recordControlledEntityTick(CallbackInfo callback) {
        // The cast goes through Object because the mixin class is not itself typed as an Entity.
        SurfaceCollisionProvider.recordEntityTick((Entity) (Object) this);
    }
}
