// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The full chunks the client holds; the host adds and drops them. */
public class ClientChunkCache extends ChunkSource {
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();

    @Override
    public synchronized LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return chunks.get(ChunkPos.pack(chunkX, chunkZ));
    }

    public synchronized boolean hasChunk(int chunkX, int chunkZ) {
        return chunks.containsKey(ChunkPos.pack(chunkX, chunkZ));
    }

    public synchronized int getLoadedChunksCount() {
        return chunks.size();
    }

    public synchronized void addChunk(LevelChunk chunk) {
        chunks.put(chunk.getPos().pack(), chunk);
    }

    public synchronized void drop(int chunkX, int chunkZ) {
        chunks.remove(ChunkPos.pack(chunkX, chunkZ));
    }
}
