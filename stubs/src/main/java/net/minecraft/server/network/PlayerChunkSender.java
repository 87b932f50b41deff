// Stand-in for the game's class of this name: the per-player queue of full chunks to send, paced by a batch quota
// that grows each tick (a memory connection sends everything ready at once).
package net.minecraft.server.network;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class PlayerChunkSender {
    /** Chunks added to the quota each tick on a network connection. */
    public static final float CHUNKS_PER_TICK = 9.0F;
    public static final float MAX_BATCH_QUOTA = 64.0F;

    private final LongSet pendingChunks = new LongOpenHashSet();
    private final boolean memoryConnection;
    private float batchQuota;

    public PlayerChunkSender(boolean memoryConnection) {
        this.memoryConnection = memoryConnection;
    }

    public void markChunkPendingToSend(LevelChunk chunk) {
        pendingChunks.add(chunk.getPos().toLong());
    }

    public void dropChunk(ServerPlayer player, ChunkPos pos) {
        if (!pendingChunks.remove(pos.toLong()) && player.isAlive()) {
            player.connection.send(new ClientboundForgetLevelChunkPacket(pos));
        }
    }

    public void sendNextChunks(ServerPlayer player) {
        if (pendingChunks.isEmpty()) {
            return;
        }
        batchQuota = memoryConnection ? Float.POSITIVE_INFINITY : Math.min(batchQuota + CHUNKS_PER_TICK, MAX_BATCH_QUOTA);
        if (batchQuota < 1.0F) {
            return;
        }
        List<LevelChunk> chunks = collectChunksToSend(player.level().getChunkSource().chunkMap, player.chunkPosition());
        batchQuota -= chunks.size();
        for (LevelChunk chunk : chunks) {
            player.connection.send(new ClientboundLevelChunkWithLightPacket(chunk));
        }
    }

    /** Up to the quota of the ready pending chunks, nearest to the player first; they leave the queue. */
    private List<LevelChunk> collectChunksToSend(ChunkMap chunkMap, ChunkPos playerPos) {
        int max = batchQuota >= Integer.MAX_VALUE ? Integer.MAX_VALUE : Mth.floor(batchQuota);
        List<LevelChunk> ready = new ArrayList<>();
        for (LongIterator it = pendingChunks.iterator(); it.hasNext(); ) {
            LevelChunk chunk = chunkMap.getChunkToSend(it.nextLong());
            if (chunk != null) {
                ready.add(chunk);
            }
        }
        ready.sort(Comparator.comparingLong(chunk -> {
            long dx = (long) chunk.getPos().x() - playerPos.x();
            long dz = (long) chunk.getPos().z() - playerPos.z();
            return dx * dx + dz * dz;
        }));
        List<LevelChunk> chunks = ready.size() > max ? new ArrayList<>(ready.subList(0, Math.max(0, max))) : ready;
        for (LevelChunk chunk : chunks) {
            pendingChunks.remove(chunk.getPos().toLong());
        }
        return chunks;
    }
}
