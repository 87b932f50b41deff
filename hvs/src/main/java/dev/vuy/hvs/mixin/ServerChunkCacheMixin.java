/*
 * Hooks the head of getChunk(x, z, status, load). Outside an air read Vanilla runs untouched.
 * Inside one, only the already-loaded chunk is checked through getChunkNow. Whether it exists,
 * together with the load flag, goes to HvsAirRead.answer, and the decision is mapped onto the
 * return value. Only the empty-chunk and not-loaded outcomes are counted as served.
 */
package dev.vuy.hvs.mixin;

import dev.vuy.hvs.runtime.HvsAirRead;
import dev.vuy.hvs.runtime.HvsAirReadChunks;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While air reads are active, answers chunk lookups with the loaded chunk, an
 * empty chunk or {@code null}, as decided by {@link HvsAirRead}, instead of
 * loading terrain. This mixin only collects the live state the decision needs.
 */
@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheMixin {
    @Shadow
    @Final
    private ServerLevel level;

    @Shadow
    public abstract LevelChunk getChunkNow(int chunkX, int chunkZ);

    @Inject(method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;", at = @At("HEAD"), cancellable = true)
    private void hvs$readAirWhereNothingIsLoaded(
            int chunkX,
            int chunkZ,
            ChunkStatus status,
            boolean load,
            CallbackInfoReturnable<ChunkAccess> cir
    ) {
        if (!HvsAirRead.active()) {
            return;
        }
        LevelChunk inMemory = getChunkNow(chunkX, chunkZ);
        switch (HvsAirRead.answer(inMemory != null, load)) {
            // The requested status is not consulted here. Whatever status was asked for, the
            // loaded chunk is returned.
            case LOADED_CHUNK -> cir.setReturnValue(inMemory);
            case EMPTY_CHUNK -> {
                HvsAirRead.recordServed();
                cir.setReturnValue(HvsAirReadChunks.empty(level, chunkX, chunkZ));
            }
            case NOT_LOADED -> {
                HvsAirRead.recordServed();
                // A null result reports the chunk as absent to the caller.
                cir.setReturnValue(null);
            }
            // Any other decision leaves the callback unset, so Vanilla's getChunk proceeds,
            // including loading when load is true.
            default -> {
            }
        }
    }
}
