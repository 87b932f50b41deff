// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    // Synchronized: blocks met in stored chunks are added while other threads read.
    private final Map<Identifier, T> byId = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<T, Identifier> ids = Collections.synchronizedMap(new IdentityHashMap<>());

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Entries can be added at any time, unlike the game, whose built-in registries are frozen
     * after startup and throw on any later registration.
     */
    void add(Identifier id, T value) {
        if (byId.putIfAbsent(id, value) != null) {
            throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key);
        }
        ids.put(value, id);
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public Identifier getKey(T value) { return ids.get(value); }
    @Override public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    @Override public boolean containsKey(Identifier id) { return byId.containsKey(id); }
    @Override public T getValue(Identifier id) { return byId.get(id); }
    @Override public Iterator<T> iterator() { return byId.values().iterator(); }
}
