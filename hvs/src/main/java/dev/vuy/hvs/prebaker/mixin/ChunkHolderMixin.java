/*
 * Makes isFullChunkScheduled report false while the holder's shadowed full-chunk future is the
 * prebake's blocked-promotion marker, which HvsPrebaker identifies.
 */
package dev.vuy.hvs.prebaker.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.vuy.hvs.prebaker.HvsPrebaker;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ChunkHolder.class)
abstract class ChunkHolderMixin {
    @Shadow
    private CompletableFuture<ChunkResult<LevelChunk>> fullChunkFuture;

    /** A blocked promotion counts as not scheduled, so the holder asks again once the prebake lets it. */
    @ModifyReturnValue(method = "isFullChunkScheduled", at = @At("RETURN"))
    private boolean hvsprebaker$retryBlockedPromotion(boolean scheduled) {
        // Both conditions must hold. A scheduled marker future yields false, and an unscheduled
        // future stays false whatever it is.
        return scheduled && !HvsPrebaker.isBlockedFullPromotionFuture(fullChunkFuture);
    }
}
