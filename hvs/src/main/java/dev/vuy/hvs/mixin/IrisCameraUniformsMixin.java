/*
 * When Iris is present, raises the far uniform from its camera uniforms to the horizon-based value
 * from IrisShaderCompat. @Pseudo and require = 0 let the mixin apply nothing, instead of failing,
 * when the Iris class or method is absent. remap = false keeps Iris's own names.
 */
package dev.vuy.hvs.mixin;

import dev.vuy.hvs.client.HighVelocityStreamingClient;
import dev.vuy.hvs.client.render.IrisShaderCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.CameraUniforms", remap = false)
public abstract class IrisCameraUniformsMixin {
    /**
     * Raises Iris's `far` uniform (`getRenderDistanceInBlocks`) to the value derived from the active
     * horizon, leaving it unchanged when that value is not larger.
     */
    @Inject(
            method = "getRenderDistanceInBlocks",
            at = @At("RETURN"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private static void hvs$reportHorizonAsFar(CallbackInfoReturnable<Integer> callback) {
        int far = callback.getReturnValueI();
        // farUniformBlocks receives both Iris's current far and the horizon in chunks. Its result
        // replaces far only when larger, so a zero or small horizon never shrinks it.
        int horizon = IrisShaderCompat.farUniformBlocks(far, HighVelocityStreamingClient.activeHorizonChunks());
        if (horizon > far) {
            callback.setReturnValue(horizon);
        }
    }
}
