// Stand-in for the game's class of this name: one chunk position under tickets, its level and its
// latest chunk; only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkHolder {
    private final ChunkPos pos;
    private ChunkAccess latest;
    // The entity visibility last applied for this chunk.
    net.minecraft.world.level.entity.Visibility visibility;
    // The promotion of the chunk to FULL, once scheduled.
    private java.util.concurrent.CompletableFuture<ChunkResult<LevelChunk>> fullChunkFuture;

    public ChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public ChunkAccess getLatestChunk() {
        return latest;
    }

    /** Schedules the promotion to FULL through the chunk map, unless one is scheduled already. */
    void updateFutures(ChunkMap chunkMap) {
        if (!isFullChunkScheduled()) {
            fullChunkFuture = chunkMap.prepareAccessibleChunk(this);
        }
    }

    boolean isFullChunkScheduled() {
        return fullChunkFuture != null;
    }

    void setLatestChunk(ChunkAccess chunk) {
        this.latest = chunk;
    }

    /** The finished chunk, once it is loaded. */
    public LevelChunk getChunkToSend() {
        return latest instanceof LevelChunk chunk ? chunk : null;
    }
}
