package dev.vuy.hvs.prebaker.mixin;

import dev.vuy.hvs.prebaker.HvsPrebaker;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.ishland.c2me.rewrites.chunkio.common.C2MEStorageThread", remap = false)
abstract class C2MEStorageThreadMixin {
    @Shadow(remap = false)
    public abstract RegionStorageInfo getStorageKey();

    @Inject(
            method = "setChunkData(JLnet/minecraft/nbt/CompoundTag;)Ljava/util/concurrent/CompletableFuture;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private void hvsprebaker$skipCompoundWrite(
            long packedChunkPos,
            CompoundTag chunkNbt,
            CallbackInfoReturnable<CompletableFuture<Void>> callback
    ) {
        hvsprebaker$skipGuardedChunkWrite(packedChunkPos, callback);
    }

    @Inject(
            method = "setChunkData(J[B)Ljava/util/concurrent/CompletableFuture;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private void hvsprebaker$skipByteWrite(
            long packedChunkPos,
            byte[] chunkBytes,
            CallbackInfoReturnable<CompletableFuture<Void>> callback
    ) {
        hvsprebaker$skipGuardedChunkWrite(packedChunkPos, callback);
    }

    @Inject(
            method = "setChunkData(JLjava/util/concurrent/CompletionStage;)Ljava/util/concurrent/CompletableFuture;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private void hvsprebaker$skipAsyncCompoundWrite(
            long packedChunkPos,
            CompletionStage<CompoundTag> chunkNbt,
            CallbackInfoReturnable<CompletableFuture<Void>> callback
    ) {
        hvsprebaker$skipGuardedChunkWrite(packedChunkPos, callback);
    }

    @Inject(
            method = "setChunkDataRaw(JLjava/util/concurrent/CompletionStage;)Ljava/util/concurrent/CompletableFuture;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private void hvsprebaker$skipAsyncRawWrite(
            long packedChunkPos,
            CompletionStage<byte[]> chunkBytes,
            CallbackInfoReturnable<CompletableFuture<Void>> callback
    ) {
        hvsprebaker$skipGuardedChunkWrite(packedChunkPos, callback);
    }

    private void hvsprebaker$skipGuardedChunkWrite(
            long packedChunkPos,
            CallbackInfoReturnable<CompletableFuture<Void>> callback
    ) {
        if (!HvsPrebaker.shouldDiscardC2meChunk(getStorageKey(), packedChunkPos)) {
            return;
        }
        callback.setReturnValue(CompletableFuture.completedFuture(null));
    }
}
