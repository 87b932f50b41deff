package dev.vuy.hvs.mixin;

import dev.vuy.hvs.client.HighVelocityStreamingClient;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Extends the camera's far depth plane after every camera update so geometry out to the active
 * horizon is not clipped. The reach combines the horizon distance with the largest vertical distance
 * from the camera to the level's bottom or top, plus a margin.
 */
@Mixin(Camera.class)
public abstract class CameraDepthFarMixin {
    /** One chunk of margin beyond the computed horizon reach. */
    private static final float HVS_FAR_MARGIN_BLOCKS = 16.0f;

    @Shadow
    private float depthFar;
    @Shadow
    private Level level;
    @Shadow
    private Vec3 position;

    @Inject(method = "update", at = @At("RETURN"))
    private void hvs$extendDepthFarToHorizon(DeltaTracker deltaTracker, CallbackInfo callback) {
        // Without a positive horizon, or before the camera has a level and position, the vanilla
        // far plane is left alone.
        int horizonChunks = HighVelocityStreamingClient.activeHorizonChunks();
        if (horizonChunks <= 0 || level == null || position == null) {
            return;
        }
        double horizontalBlocks = horizonChunks * 16.0;
        // Distance to whichever of the level's bottom or top is farther, never negative.
        double verticalBlocks = Math.max(0.0, Math.max(
                position.y - level.getMinY(),
                level.getMaxY() - position.y));
        // Example: a 64-chunk horizon is 1024 blocks. With the camera 300 blocks from the far
        // vertical bound, sqrt(1024² + 300²) ≈ 1067, plus 16 gives ≈ 1083.
        float horizonReachBlocks = (float) Math.sqrt(horizontalBlocks * horizontalBlocks
                + verticalBlocks * verticalBlocks) + HVS_FAR_MARGIN_BLOCKS;
        // Only ever raises depthFar, so a larger vanilla value wins.
        if (horizonReachBlocks > depthFar) {
            depthFar = horizonReachBlocks;
        }
    }
}
