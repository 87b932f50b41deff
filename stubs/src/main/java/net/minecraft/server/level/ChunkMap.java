// Stand-in for the game's class of this name: the level's chunks (finished ones by holder, proto
// chunks apart), loading and unloading by ticket level, stored chunks loaded from the level's region
// files and the others generated, promotion to FULL through the chunk's holder, saves of the
// generated or changed chunks it unloads, and entity tracking; the mod's mixins name its entityMap,
// TrackedEntity, level and the methods they inject into.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.entity.Visibility;

public class ChunkMap {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final DistanceManager distanceManager = new DistanceManager();
    private final Long2ObjectMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectMap<ProtoChunk> protoChunks = new Long2ObjectOpenHashMap<>();
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectLinkedOpenHashMap<>();
    private final RegionFileStorage storage;

    public ChunkMap(ServerLevel level, ChunkGenerator generator, Path regionFolder) {
        this.level = level;
        this.generator = generator;
        this.storage = new RegionFileStorage(new RegionStorageInfo("world", level.dimension(), "chunk"),
                regionFolder, false);
    }

    public DistanceManager getDistanceManager() {
        return distanceManager;
    }

    /** The finished chunk at the position, when it is loaded. */
    public LevelChunk getChunkToSend(long chunk) {
        ChunkHolder holder = visibleChunkMap.get(chunk);
        return holder == null ? null : holder.getChunkToSend();
    }

    /** The stored chunk from the level's region files; empty when it was never saved. */
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        // Reads on the calling thread, so the future is already complete; the game's ChunkMap
        // reads through its IO worker off the calling thread.
        try {
            synchronized (storage) {
                return CompletableFuture.completedFuture(Optional.ofNullable(storage.read(pos)));
            }
        } catch (IOException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }

    /** The chunk at the position brought to at least {@code status}; loads it when stored, else generates it. */
    synchronized ChunkAccess generate(int x, int z, ChunkStatus status) {
        long key = ChunkPos.pack(x, z);
        LevelChunk loaded = getChunkToSend(key);
        if (loaded != null) {
            return status == ChunkStatus.FULL ? loaded : new ImposterProtoChunk(loaded);
        }
        ProtoChunk proto = protoChunks.get(key);
        if (proto == null) {
            // A new proto chunk starts as all plains and jumps straight to LIGHT below; the game
            // runs each generation status in turn.
            proto = new ProtoChunk(new ChunkPos(x, z), level.getMinY(), level.getHeight(),
                    level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.BIOME)
                            .getOrThrow(net.minecraft.world.level.biome.Biomes.PLAINS));
            CompoundTag stored = read(proto.getPos()).join().orElse(null);
            if (stored == null) {
                generator.fill(proto);
            } else {
                SerializableChunkData.readSections(stored, proto);
            }
            proto.setPersistedStatus(ChunkStatus.LIGHT);
            if (stored != null) {
                // Loaded as stored: nothing to write back until something changes it.
                proto.tryMarkSaved();
            }
            protoChunks.put(key, proto);
        }
        if (status != ChunkStatus.FULL) {
            return proto;
        }
        return promote(key, proto);
    }

    private LevelChunk promote(long key, ProtoChunk proto) {
        protoChunks.remove(key);
        LevelChunk chunk = new LevelChunk(level, proto);
        if (proto.tryMarkSaved()) {
            chunk.markUnsaved();
        }
        ChunkHolder holder = visibleChunkMap.computeIfAbsent(key,
                ignored -> new ChunkHolder(ChunkPos.unpack(key)));
        holder.setLatestChunk(chunk);
        for (ServerPlayer player : level.players()) {
            if (player.connection != null && player.getChunkTrackingView().contains(chunk.getPos().x(), chunk.getPos().z())) {
                player.connection.chunkSender.markChunkPendingToSend(chunk);
            }
        }
        return chunk;
    }

    /** Loads chunks that came under FULL, unloads those that left it, and updates entity visibility. */
    void updateChunks() {
        level.entityManager().tick();
        Long2IntMap levels = distanceManager.levels();
        for (Long2IntMap.Entry entry : levels.long2IntEntrySet()) {
            long key = entry.getLongKey();
            int chunkLevel = entry.getIntValue();
            if (chunkLevel > ChunkLevel.FULL_CHUNK_LEVEL) {
                continue;
            }
            ChunkHolder holder = visibleChunkMap.get(key);
            if (holder == null || holder.getChunkToSend() == null) {
                holder = visibleChunkMap.computeIfAbsent(key, ignored -> new ChunkHolder(ChunkPos.unpack(key)));
                holder.setLatestChunk(generate(ChunkPos.getX(key), ChunkPos.getZ(key), ChunkStatus.LIGHT));
                holder.updateFutures(this);
            }
            Visibility visibility = ChunkLevel.isEntityTicking(chunkLevel) ? Visibility.TICKING : Visibility.TRACKED;
            if (holder.visibility != visibility) {
                holder.visibility = visibility;
                level.entityManager().updateChunkStatus(holder.getPos(), visibility);
            }
        }
        LongArrayList unload = new LongArrayList();
        for (Long2ObjectMap.Entry<ChunkHolder> entry : visibleChunkMap.long2ObjectEntrySet()) {
            if (levels.get(entry.getLongKey()) > ChunkLevel.FULL_CHUNK_LEVEL) {
                unload.add(entry.getLongKey());
            }
        }
        for (long key : unload) {
            save(visibleChunkMap.remove(key).getLatestChunk());
            protoChunks.remove(key);
            level.entityManager().unloadChunk(key);
        }
    }

    /** Promotes the holder's generated chunk to FULL (at once here). */
    CompletableFuture<ChunkResult<LevelChunk>> prepareAccessibleChunk(ChunkHolder holder) {
        ChunkPos pos = holder.getPos();
        return CompletableFuture.completedFuture(ChunkResult.of((LevelChunk) generate(pos.x(), pos.z(), ChunkStatus.FULL)));
    }

    /** Writes the chunk to the level's region files when it has unsaved changes; true when written. */
    private boolean save(ChunkAccess chunk) {
        if (!chunk.tryMarkSaved()) {
            return false;
        }
        // Writes synchronously and throws on an IO failure here; the game hands the data to its IO
        // worker and logs failures.
        try {
            synchronized (storage) {
                storage.write(chunk.getPos(), SerializableChunkData.copyOf(level, chunk).write());
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return true;
    }

    /** Whether the player's own position loads no chunks (spectators here). */
    private boolean skipPlayer(ServerPlayer player) {
        // Every spectator is skipped here; the game lets spectators load chunks when the
        // spectatorsGenerateChunks rule is on.
        return player.isSpectator();
    }

    /** Updates the player's chunk loading and view for its current position. */
    public void move(ServerPlayer player) {
        ChunkPos pos = player.chunkPosition();
        if (skipPlayer(player)) {
            distanceManager.removePlayer(player);
        } else {
            distanceManager.addOrMovePlayer(player, pos);
        }
        ChunkTrackingView old = player.getChunkTrackingView();
        ChunkTrackingView view = ChunkTrackingView.of(pos, level.getServer().getPlayerList().getViewDistance());
        if (view.equals(old)) {
            return;
        }
        player.setChunkTrackingView(view);
        if (player.connection != null) {
            // Chunks entering the view are queued for sending; those leaving it are forgotten.
            view.forEach(chunk -> {
                LevelChunk loaded = getChunkToSend(chunk.toLong());
                if (loaded != null && !old.contains(chunk.x(), chunk.z())) {
                    player.connection.chunkSender.markChunkPendingToSend(loaded);
                }
            });
            old.forEach(chunk -> {
                if (!view.contains(chunk.x(), chunk.z())) {
                    player.connection.chunkSender.dropChunk(player, chunk);
                }
            });
        }
    }

    void removePlayer(ServerPlayer player) {
        distanceManager.removePlayer(player);
        player.setChunkTrackingView(ChunkTrackingView.EMPTY);
    }

    /** Whether the player's client has the chunk: inside its view and loaded. */
    private boolean isChunkTracked(ServerPlayer player, int chunkX, int chunkZ) {
        return player.getChunkTrackingView().contains(chunkX, chunkZ)
                && getChunkToSend(ChunkPos.pack(chunkX, chunkZ)) != null;
    }

    protected void addEntity(Entity entity) {
        // A repeat add is ignored here; the game's ChunkMap throws IllegalStateException for an
        // entity it already tracks.
        if (entityMap.containsKey(entity.getId())) {
            return;
        }
        TrackedEntity tracked = new TrackedEntity(entity, entity.getType().updateInterval(),
                entity.getType().trackDeltas());
        entityMap.put(entity.getId(), tracked);
        tracked.updatePlayers(level.players());
    }

    protected void removeEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            for (TrackedEntity tracked : entityMap.values()) {
                tracked.removePlayer(player);
            }
        }
        TrackedEntity removed = entityMap.remove(entity.getId());
        if (removed != null) {
            removed.broadcastRemoved();
        }
    }

    /** Every tick: tracked entities pair with or drop the level's players. */
    void tick() {
        List<ServerPlayer> players = level.players();
        for (TrackedEntity tracked : List.copyOf(entityMap.values())) {
            tracked.updatePlayers(players);
        }
    }

    public void close() throws IOException {
        storage.close();
    }

    class TrackedEntity {
        private final Entity entity;
        private final ServerEntity serverEntity;
        private final Set<ServerGamePacketListenerImpl> seenBy = Collections.newSetFromMap(new IdentityHashMap<>());

        TrackedEntity(Entity entity, int updateInterval, boolean trackDelta) {
            this.entity = entity;
            this.serverEntity = new ServerEntity(level, entity, updateInterval, trackDelta, null);
        }

        void updatePlayers(List<ServerPlayer> players) {
            for (ServerPlayer player : players) {
                updatePlayer(player);
            }
        }

        void updatePlayer(ServerPlayer player) {
            if (player == entity || player.connection == null) {
                return;
            }
            ChunkPos pos = entity.chunkPosition();
            // Pairing rests on chunk visibility alone here; the game also limits it to the entity
            // type's tracking range and broadcastToPlayer.
            if (isChunkTracked(player, pos.x(), pos.z())) {
                if (seenBy.add(player.connection)) {
                    serverEntity.addPairing(player);
                }
            } else if (seenBy.remove(player.connection)) {
                serverEntity.removePairing(player);
            }
        }

        void removePlayer(ServerPlayer player) {
            if (seenBy.remove(player.connection)) {
                serverEntity.removePairing(player);
            }
        }

        void broadcastRemoved() {
            // Only forgets the viewers here; the game first removes the pairing for each player
            // that saw the entity.
            seenBy.clear();
        }
    }
}
