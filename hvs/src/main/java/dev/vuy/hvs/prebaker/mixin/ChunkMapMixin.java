/*
 * Two HEAD injections on ChunkMap let the prebake stop vanilla work on chunks it guards. One
 * cancels a chunk save, and the other replaces the full-chunk promotion future with HvsPrebaker's
 * marker. Each passes the map's shadowed level to HvsPrebaker along with the chunk or holder.
 */
package dev.vuy.hvs.prebaker.mixin;

import dev.vuy.hvs.prebaker.HvsPrebaker;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkMap.class)
abstract class ChunkMapMixin {
    @Shadow
    @Final
    ServerLevel level;

    /** A save that a prebake guards is dropped (and counted by the prebake) instead of written. */
    @Inject(method = "save(Lnet/minecraft/world/level/chunk/ChunkAccess;)Z", at = @At("HEAD"), cancellable = true)
    private void hvsprebaker$discardGuardedSave(ChunkAccess chunk, CallbackInfoReturnable<Boolean> callback) {
        // An unguarded chunk falls through to vanilla's save unchanged.
        if (HvsPrebaker.shouldDiscardVanillaChunk(level, chunk)) {
            // Setting the return value cancels the method before anything is written, so callers
            // see false as the save result.
            callback.setReturnValue(false);
        }
    }

    /** A guarded chunk stays a proto chunk: its promotion gets the marker future, which never completes. */
    @Inject(method = "prepareAccessibleChunk", at = @At("HEAD"), cancellable = true)
    private void hvsprebaker$blockFullPromotion(
            ChunkHolder holder,
            CallbackInfoReturnable<CompletableFuture<ChunkResult<LevelChunk>>> callback
    ) {
        // An unguarded holder is promoted by vanilla as usual.
        if (HvsPrebaker.shouldBlockFullPromotion(level, holder)) {
            // ChunkHolderMixin checks for this marker through
            // HvsPrebaker.isBlockedFullPromotionFuture, which keeps the holder retrying.
            callback.setReturnValue(HvsPrebaker.blockedFullPromotionFuture());
        }
    }
}
