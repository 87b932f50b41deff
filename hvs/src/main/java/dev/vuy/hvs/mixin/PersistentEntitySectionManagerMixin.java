/*
 * Hooks the head of processChunkUnload and asks HvsRuntime, per manager and chunk key, whether the
 * unload may proceed.
 */
package dev.vuy.hvs.mixin;

import dev.vuy.hvs.runtime.HvsRuntime;

import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps a chunk's entities in memory when the HVS runtime protects that chunk
 * from entity unload.
 */
@Mixin(PersistentEntitySectionManager.class)
public abstract class PersistentEntitySectionManagerMixin {
    @Inject(method = "processChunkUnload", at = @At("HEAD"), cancellable = true)
    private void hvs$keepBridgedEntitiesInMemory(long chunkKey, CallbackInfoReturnable<Boolean> cir) {
        if (HvsRuntime.INSTANCE.protectsChunkFromEntityUnload(this, chunkKey)) {
            // Vanilla's body is skipped and false is returned in its place. Without protection the
            // hook leaves the call untouched.
            cir.setReturnValue(false);
        }
    }
}
