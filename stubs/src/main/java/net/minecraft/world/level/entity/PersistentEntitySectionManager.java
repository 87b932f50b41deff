// Stand-in for the game's class of this name: entities by chunk, the visibility of each chunk, and
// the tracking/ticking lifecycle that follows from it; the mod's accessor and mixin name its
// private fields and methods. Only the members this mod calls, and those a level drives it with.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class PersistentEntitySectionManager<T extends EntityAccess> {
    private final LevelCallback<T> callbacks;
    private final EntitySectionStorage<T> sectionStorage = new EntitySectionStorage<>();
    private final EntityLookup<T> visibleEntityStorage = new EntityLookup<>();
    private final Long2ObjectMap<Visibility> chunkVisibility = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectMap<Long> entityChunks = new Long2ObjectOpenHashMap<>();
    private final LongSet chunksToUnload = new LongOpenHashSet();

    public PersistentEntitySectionManager(LevelCallback<T> callbacks) {
        this.callbacks = callbacks;
    }

    private static long chunkKey(EntityAccess entity) {
        return ChunkPos.pack(entity.blockPosition().getX() >> 4, entity.blockPosition().getZ() >> 4);
    }

    private Visibility visibility(long chunk) {
        Visibility visibility = chunkVisibility.get(chunk);
        return visibility == null ? Visibility.HIDDEN : visibility;
    }

    /** Stores the entity in its chunk and starts what that chunk's visibility allows. */
    public boolean addNewEntity(T entity) {
        if (entityChunks.containsKey(entity.getId())) {
            return false;
        }
        long chunk = chunkKey(entity);
        entityChunks.put(entity.getId(), chunk);
        sectionStorage.getOrCreateSection(chunk).add(entity);
        Visibility visibility = visibility(chunk);
        if (visibility.isAccessible() || entity.isAlwaysTicking()) {
            startTracking(entity);
        }
        if (visibility.isTicking() || entity.isAlwaysTicking()) {
            startTicking(entity);
        }
        return true;
    }

    /** Drops the entity from storage, stopping its tracking and ticking. */
    public void removeEntity(T entity) {
        Long chunk = entityChunks.remove(entity.getId());
        if (chunk == null) {
            return;
        }
        EntitySection<T> section = sectionStorage.getSection(chunk);
        if (section != null) {
            section.remove(entity);
            if (section.isEmpty()) {
                sectionStorage.remove(chunk);
            }
        }
        if (isTicking(entity)) {
            stopTicking(entity);
        }
        if (visibleEntityStorage.getEntity(entity.getId()) != null) {
            stopTracking(entity);
        }
    }

    /** Moves the entity's storage to the chunk it now stands in, following that chunk's visibility. */
    public void updateEntitySection(T entity) {
        Long old = entityChunks.get(entity.getId());
        long chunk = chunkKey(entity);
        if (old == null || old == chunk) {
            return;
        }
        EntitySection<T> section = sectionStorage.getSection(old);
        if (section != null) {
            section.remove(entity);
            if (section.isEmpty()) {
                sectionStorage.remove(old);
            }
        }
        entityChunks.put(entity.getId(), chunk);
        sectionStorage.getOrCreateSection(chunk).add(entity);
        applyVisibility(entity, visibility(chunk));
    }

    public void updateChunkStatus(ChunkPos pos, Visibility visibility) {
        long chunk = pos.toLong();
        if (visibility == Visibility.HIDDEN) {
            chunkVisibility.remove(chunk);
        } else {
            chunkVisibility.put(chunk, visibility);
        }
        sectionStorage.getExistingSectionsInChunk(chunk).flatMap(EntitySection::getEntities).toList()
                .forEach(entity -> applyVisibility(entity, visibility));
    }

    private void applyVisibility(T entity, Visibility visibility) {
        boolean tracked = visibleEntityStorage.getEntity(entity.getId()) != null;
        boolean ticking = isTicking(entity);
        boolean always = entity.isAlwaysTicking();
        if (ticking && !visibility.isTicking() && !always) {
            stopTicking(entity);
        }
        if (tracked && !visibility.isAccessible() && !always) {
            stopTracking(entity);
        }
        if (!tracked && (visibility.isAccessible() || always)) {
            startTracking(entity);
        }
        if (!isTicking(entity) && (visibility.isTicking() || always)) {
            startTicking(entity);
        }
    }

    private final java.util.Set<Integer> ticking = new java.util.HashSet<>();

    private boolean isTicking(T entity) {
        return ticking.contains(entity.getId());
    }

    private void startTracking(T entity) {
        visibleEntityStorage.add(entity);
        callbacks.onTrackingStart(entity);
    }

    private void stopTracking(T entity) {
        callbacks.onTrackingEnd(entity);
        visibleEntityStorage.remove(entity);
    }

    private void startTicking(T entity) {
        ticking.add(entity.getId());
        callbacks.onTickingStart(entity);
    }

    private void stopTicking(T entity) {
        ticking.remove(entity.getId());
        callbacks.onTickingEnd(entity);
    }

    /** Unloads the entities of a chunk that is no longer loaded; false keeps them in memory. */
    private boolean processChunkUnload(long chunkKey) {
        List<T> entities = sectionStorage.getExistingSectionsInChunk(chunkKey)
                .flatMap(EntitySection::getEntities).toList();
        for (T entity : entities) {
            // Always-ticking entities (players) stay where they are.
            if (!entity.isAlwaysTicking()) {
                removeEntity(entity);
            }
        }
        return true;
    }

    /** The chunk is no longer loaded: its entities stop now and are unloaded from the next tick on. */
    public void unloadChunk(long chunkKey) {
        updateChunkStatus(ChunkPos.unpack(chunkKey), Visibility.HIDDEN);
        chunksToUnload.add(chunkKey);
    }

    /** Unloads the entities of chunks queued earlier and still hidden; a refused unload is retried. */
    public void tick() {
        chunksToUnload.removeIf((long chunk) -> chunkVisibility.containsKey(chunk) || processChunkUnload(chunk));
    }

    public EntityLookup<T> getEntityGetter() {
        return visibleEntityStorage;
    }
}
