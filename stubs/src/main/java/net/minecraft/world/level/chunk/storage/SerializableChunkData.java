// Stand-in for the game's class of this name: a loaded chunk written as the region-file chunk
// compound (xPos, zPos, yPos, Status, sections with paletted block_states and biomes); only the
// members this mod calls.
package net.minecraft.world.level.chunk.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class SerializableChunkData {
    private final ChunkAccess chunk;

    private SerializableChunkData(ChunkAccess chunk) {
        this.chunk = chunk;
    }

    public static SerializableChunkData copyOf(ServerLevel level, ChunkAccess chunk) {
        return new SerializableChunkData(chunk);
    }

    public CompoundTag write() {
        CompoundTag root = new CompoundTag();
        root.putInt("xPos", chunk.getPos().x());
        root.putInt("zPos", chunk.getPos().z());
        root.putInt("yPos", chunk.getMinY() >> 4);
        root.putString("Status", "minecraft:" + chunk.getPersistedStatus().getName());
        ListTag sections = new ListTag();
        LevelChunkSection[] all = chunk.getSections();
        for (int i = 0; i < all.length; i++) {
            LevelChunkSection section = all[i];
            CompoundTag tag = new CompoundTag();
            tag.putByte("Y", (byte) ((chunk.getMinY() >> 4) + i));
            tag.put("block_states", paletted(4096, 4, index -> {
                Identifier id = BuiltInRegistries.BLOCK.getKey(
                        section.getBlockState(index & 15, index >> 8, (index >> 4) & 15).getBlock());
                return id == null ? "minecraft:air" : id.toString();
            }, true));
            tag.put("biomes", paletted(64, 0, index ->
                    section.getNoiseBiome(index & 3, index >> 4, (index >> 2) & 3).getRegisteredName(), false));
            sections.add(tag);
        }
        root.put("sections", sections);
        return root;
    }

    /** A palette and, for more than one entry, values packed into longs without spanning. */
    private static CompoundTag paletted(int size, int minBits, IntFunction<String> names, boolean blockPalette) {
        Map<String, Integer> palette = new LinkedHashMap<>();
        int[] indices = new int[size];
        for (int i = 0; i < size; i++) {
            indices[i] = palette.computeIfAbsent(names.apply(i), name -> palette.size());
        }
        CompoundTag tag = new CompoundTag();
        ListTag paletteTag = new ListTag();
        for (String name : palette.keySet()) {
            if (blockPalette) {
                CompoundTag entry = new CompoundTag();
                entry.putString("Name", name);
                paletteTag.add(entry);
            } else {
                paletteTag.add(StringTag.valueOf(name));
            }
        }
        tag.put("palette", paletteTag);
        if (palette.size() > 1) {
            int bits = Math.max(minBits, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
            int perLong = 64 / bits;
            long[] data = new long[(size + perLong - 1) / perLong];
            for (int i = 0; i < size; i++) {
                data[i / perLong] |= (long) indices[i] << (bits * (i % perLong));
            }
            tag.putLongArray("data", data);
        }
        return tag;
    }
}
