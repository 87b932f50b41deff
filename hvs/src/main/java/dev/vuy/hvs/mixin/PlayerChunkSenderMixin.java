/*
 * Each sendNextChunks call first asks HvsRuntime whether to suppress Vanilla chunks for the
 * player. For non-memory connections it then fetches a per-player allowance. A positive allowance
 * is kept in two unique fields, which collectChunksToSend reads at its head to cap batchQuota. At
 * its return, collectChunksToSend charges the runtime for the chunks actually collected and clears
 * the player. This depends on collectChunksToSend running on the same instance after
 * sendNextChunks set the player. The interface methods let other code count or empty
 * pendingChunks.
 */
package dev.vuy.hvs.mixin;

import dev.vuy.hvs.internal.PlayerChunkSenderPendingAccess;
import dev.vuy.hvs.runtime.HvsRuntime;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.PlayerChunkSender;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Paces and suppresses Vanilla full-chunk delivery per player.
 */
@Mixin(PlayerChunkSender.class)
public abstract class PlayerChunkSenderMixin implements PlayerChunkSenderPendingAccess {
    @Shadow
    @Final
    private LongSet pendingChunks;

    @Shadow
    @Final
    private boolean memoryConnection;

    @Shadow
    private float batchQuota;

    @Unique
    private ServerPlayer hvs$batchPlayer;

    /**
     * Starts at Integer.MAX_VALUE so no cap is possible before an allowance is set. It is only
     * read while hvs$batchPlayer is non-null.
     */
    @Unique
    private int hvs$batchAllowance = Integer.MAX_VALUE;

    @Inject(method = "sendNextChunks", at = @At("HEAD"), cancellable = true)
    private void hvs$suppressFullChunkBatches(ServerPlayer player, CallbackInfo ci) {
        // Cleared first so that a cancelled or memory-connection call leaves no player from an
        // earlier call for collectChunksToSend to charge.
        hvs$batchPlayer = null;
        if (HvsRuntime.INSTANCE.shouldSuppressVanillaChunks(player)) {
            ci.cancel();
            return;
        }
        // In-memory connections skip pacing. hvs$batchPlayer stays null, so neither the cap nor
        // the charge applies.
        if (memoryConnection) {
            return;
        }

        hvs$batchAllowance = HvsRuntime.INSTANCE.vanillaChunkAllowance(player);
        if (hvs$batchAllowance <= 0) {
            ci.cancel();
            return;
        }

        hvs$batchPlayer = player;
    }

    @Inject(method = "collectChunksToSend", at = @At("HEAD"))
    private void hvs$sizeBatch(
            ChunkMap chunkMap,
            ChunkPos playerPos,
            CallbackInfoReturnable<List<LevelChunk>> cir
    ) {
        // Only cap the accumulated quota; never raise it to this tick's allowance.
        if (hvs$batchPlayer != null && batchQuota > hvs$batchAllowance) {
            // Example: a quota of 9.5 with allowance 4 becomes 4.0, while a quota of 2.0 with
            // allowance 4 stays 2.0.
            batchQuota = hvs$batchAllowance;
        }
    }

    @Inject(method = "collectChunksToSend", at = @At("RETURN"))
    private void hvs$chargeBatch(
            ChunkMap chunkMap,
            ChunkPos playerPos,
            CallbackInfoReturnable<List<LevelChunk>> cir
    ) {
        ServerPlayer player = hvs$batchPlayer;
        // Cleared before charging so that a later collectChunksToSend call without a fresh
        // sendNextChunks is not charged.
        hvs$batchPlayer = null;
        if (player != null) {
            HvsRuntime.INSTANCE.chargeVanillaChunks(player, cir.getReturnValue().size());
        }
    }

    @Override
    public int hvs$clearPendingChunks() {
        int cleared = pendingChunks.size();
        // Returns the number removed; the shadowed set itself is emptied.
        pendingChunks.clear();
        return cleared;
    }

    @Override
    public int hvs$pendingChunkCount() {
        return pendingChunks.size();
    }
}
