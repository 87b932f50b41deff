// Stand-in for the game's class of this name: entity sections keyed by packed chunk position (one
// section per chunk column here); only the members this mod calls.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.stream.Stream;

public class EntitySectionStorage<T extends EntityAccess> {
    private final Long2ObjectMap<EntitySection<T>> sections = new Long2ObjectOpenHashMap<>();

    public EntitySection<T> getOrCreateSection(long chunkKey) {
        return sections.computeIfAbsent(chunkKey, key -> new EntitySection<>());
    }

    public EntitySection<T> getSection(long chunkKey) {
        return sections.get(chunkKey);
    }

    public void remove(long chunkKey) {
        sections.remove(chunkKey);
    }

    public LongSet getAllChunksWithExistingSections() {
        return new LongOpenHashSet(sections.keySet());
    }

    public Stream<EntitySection<T>> getExistingSectionsInChunk(long chunkKey) {
        EntitySection<T> section = sections.get(chunkKey);
        return section == null ? Stream.empty() : Stream.of(section);
    }
}
