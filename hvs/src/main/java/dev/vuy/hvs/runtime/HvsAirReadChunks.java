package dev.vuy.hvs.runtime;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.EmptyLevelChunk;

public final class HvsAirReadChunks {
    private static final Map<ServerLevel, Holder<Biome>> BIOMES = new WeakHashMap<>();

    private HvsAirReadChunks() {
    }

    public static EmptyLevelChunk empty(ServerLevel level, int chunkX, int chunkZ) {
        Holder<Biome> biome;
        synchronized (BIOMES) {
            biome = BIOMES.computeIfAbsent(level, l -> {
                Registry<Biome> biomes = l.registryAccess().lookupOrThrow(Registries.BIOME);
                return biomes.getOrThrow(Biomes.PLAINS);
            });
        }
        return new EmptyLevelChunk(level, new ChunkPos(chunkX, chunkZ), biome);
    }
}
