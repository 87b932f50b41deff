// Stand-in for the game's class of this name: chunk lookups, tickets and the light engine of a
// server level; the mod's mixin injects into getChunk(int, int, ChunkStatus, boolean).
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ServerChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    private final ServerLevel level;
    public final ChunkMap chunkMap;
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, Path regionFolder) {
        this.level = level;
        this.chunkMap = new ChunkMap(level, generator, regionFolder);
    }

    /** The chunk at least at {@code status}; with {@code load} false only a loaded one, else null. */
    @Override
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        LevelChunk loaded = getChunkNow(chunkX, chunkZ);
        if (loaded != null) {
            return loaded;
        }
        return load ? chunkMap.generate(chunkX, chunkZ, status) : null;
    }

    /** A loaded finished chunk, never loading or generating one. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return chunkMap.getChunkToSend(ChunkPos.pack(chunkX, chunkZ));
    }

    /** The chunk, brought to {@code status} on the server thread. */
    public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int chunkX, int chunkZ, ChunkStatus status,
            boolean load) {
        if (level.getServer().isSameThread()) {
            return CompletableFuture.completedFuture(result(getChunk(chunkX, chunkZ, status, load)));
        }
        return CompletableFuture.supplyAsync(() -> result(getChunk(chunkX, chunkZ, status, load)), level.getServer());
    }

    private static ChunkResult<ChunkAccess> result(ChunkAccess chunk) {
        return chunk == null ? ChunkResult.error("Chunk not loaded") : ChunkResult.of(chunk);
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        chunkMap.getDistanceManager().addTicketWithRadius(type, pos, radius);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        chunkMap.getDistanceManager().removeTicketWithRadius(type, pos, radius);
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public void move(ServerPlayer player) {
        chunkMap.move(player);
    }

    /** One tick: players' positions, ticket expiry, loading and unloading, entity tracking. */
    public void tick() {
        for (ServerPlayer player : level.players()) {
            chunkMap.move(player);
        }
        chunkMap.getDistanceManager().tick();
        chunkMap.updateChunks();
        chunkMap.tick();
    }
}
