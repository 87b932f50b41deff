package dev.vuy.hvs.mixin;

import dev.vuy.hvs.runtime.HvsRuntime;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityAlwaysTickingMixin {
    /**
     * Reports the entity as always ticking when the runtime asks for it, on top of vanilla's own answer.
     */
    @Inject(method = "isAlwaysTicking", at = @At("RETURN"), cancellable = true)
    private void hvs$alwaysTickWhileBridged(CallbackInfoReturnable<Boolean> callback) {
        // Only turns false into true; the runtime is not consulted when vanilla already says true.
        if (!callback.getReturnValueZ()
                && HvsRuntime.INSTANCE.forcesAlwaysTicking((Entity) (Object) this)) {
            callback.setReturnValue(true);
        }
    }
}
