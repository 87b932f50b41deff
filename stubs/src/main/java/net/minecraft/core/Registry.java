// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Entries by id, iterated in registration order. */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);

    Optional<T> getOptional(Identifier id);

    boolean containsKey(Identifier id);

    /** The entry, or null when absent. */
    T getValue(Identifier id);

    /** The registered entry under {@code key} as a holder; throws when absent. */
    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        T value = getValue(key.identifier());
        if (value == null) {
            throw new IllegalStateException("Missing key in " + key() + ": " + key);
        }
        return new Holder.Reference<>(key, value);
    }

    /** Adds an entry; only the registry's own {@link MappedRegistry} takes entries. */
    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        ((MappedRegistry<V>) registry).add(id, value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, Identifier.parse(id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return register(registry, key.identifier(), value);
    }
}
