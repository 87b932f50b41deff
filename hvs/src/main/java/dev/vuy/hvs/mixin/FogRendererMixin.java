/*
 * After vanilla builds the fog data for a frame, pushes the terrain, sky and cloud fog distances
 * out to the active horizon when that horizon lies beyond the render distance. This way, geometry
 * drawn past the vanilla edge fades near the horizon instead of sitting inside full fog.
 */
package dev.vuy.hvs.mixin;

import dev.vuy.hvs.client.HighVelocityStreamingClient;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FogRenderer.class, priority = 900)
public abstract class FogRendererMixin {
    /** The fade band starts at 82% of the horizon distance. */
    private static final float HVS_FOG_START_FRACTION = 0.82f;

    @Inject(method = "setupFog", at = @At("RETURN"))
    private void hvs$extendFogToHorizon(
            Camera camera,
            int renderDistanceChunks,
            DeltaTracker deltaTracker,
            float darkness,
            ClientLevel level,
            CallbackInfoReturnable<FogData> callback
    ) {
        int horizonChunks = HighVelocityStreamingClient.activeHorizonChunks();
        // A horizon at or inside the vanilla render distance, including zero, leaves vanilla fog
        // untouched.
        if (horizonChunks <= renderDistanceChunks) {
            return;
        }
        FogData fog = callback.getReturnValue();
        if (fog == null) {
            return;
        }
        float horizonBlocks = horizonChunks * 16.0f;
        // For example, a 64-chunk horizon is 1024 blocks, so fog starts no nearer than about 839.7
        // blocks and ends no nearer than 1024. Math.max keeps any larger value already set.
        fog.renderDistanceStart = Math.max(fog.renderDistanceStart, horizonBlocks * HVS_FOG_START_FRACTION);
        fog.renderDistanceEnd = Math.max(fog.renderDistanceEnd, horizonBlocks);
        fog.skyEnd = Math.max(fog.skyEnd, horizonBlocks);
        fog.cloudEnd = Math.max(fog.cloudEnd, horizonBlocks);
    }
}
