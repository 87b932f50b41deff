// Stand-in for the game's interface of this name: the registries a level reaches, by registry key;
// only the members this mod calls.
package net.minecraft.core;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

public interface RegistryAccess {
    /** The biome registry with plains, enough for the chunks the mod makes. */
    RegistryAccess DEFAULT = defaults();

    <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key);

    private static RegistryAccess defaults() {
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        Registry.register(biomes, Identifier.withDefaultNamespace("plains"), new Biome());
        Map<ResourceKey<?>, Registry<?>> registries = Map.of(Registries.BIOME, biomes);
        return new RegistryAccess() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
                Registry<?> registry = registries.get(key);
                if (registry == null) {
                    throw new IllegalStateException("Missing registry: " + key);
                }
                return (Registry<T>) registry;
            }
        };
    }
}
