// Stand-in for the game's class of this name: a loaded chunk written as the region-file chunk
// compound (xPos, zPos, yPos, Status, sections with paletted block_states and biomes), and the
// block_states and biomes of a stored compound read into a chunk's sections; only the members this mod calls.
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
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

    /**
     * Fills the chunk's sections from the stored compound's sections: each block_states palette of block names and
     * each biomes palette of biome names, for more than one entry with indices packed into longs without spanning (at
     * least 4 bits each for blocks); a missing or short data array reads as the first entry, an index past the
     * palette as air (plains for biomes).
     */
    public static void readSections(CompoundTag root, ChunkAccess chunk) {
        LevelChunkSection[] sections = chunk.getSections();
        ListTag list = root.getListOrEmpty("sections");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag section = list.getCompoundOrEmpty(i);
            int index = section.getByteOr("Y", (byte) 0) - (chunk.getMinY() >> 4);
            if (index < 0 || index >= sections.length) {
                continue;
            }
            CompoundTag blockStates = section.getCompoundOrEmpty("block_states");
            ListTag paletteTag = blockStates.getListOrEmpty("palette");
            BlockState[] palette = new BlockState[paletteTag.size()];
            for (int p = 0; p < palette.length; p++) {
                palette[p] = Blocks.byId(Identifier.parse(paletteTag.getCompoundOrEmpty(p)
                        .getStringOr("Name", "minecraft:air"))).defaultBlockState();
            }
            int[] ids = unpack(blockStates, 4096, palette.length, 4);
            for (int block = 0; block < 4096; block++) {
                BlockState state = ids[block] < palette.length ? palette[ids[block]] : Blocks.AIR.defaultBlockState();
                if (!state.isAir()) {
                    sections[index].setBlockState(block & 15, block >> 8, (block >> 4) & 15, state);
                }
            }
            CompoundTag biomes = section.getCompoundOrEmpty("biomes");
            List<Holder<Biome>> biomePalette = new ArrayList<>();
            for (Tag entry : biomes.getListOrEmpty("palette")) {
                String name = entry instanceof StringTag tag ? tag.value() : "";
                biomePalette.add(new Holder.Reference<>(name.isEmpty() ? Biomes.PLAINS
                        : ResourceKey.create(Registries.BIOME, Identifier.parse(name)), new Biome()));
            }
            Holder<Biome> plains = new Holder.Reference<>(Biomes.PLAINS, new Biome());
            int[] cells = unpack(biomes, 64, biomePalette.size(), 0);
            for (int cell = 0; cell < 64 && !biomePalette.isEmpty(); cell++) {
                sections[index].setNoiseBiome(cell & 3, cell >> 4, (cell >> 2) & 3,
                        cells[cell] < biomePalette.size() ? biomePalette.get(cells[cell]) : plains);
            }
        }
    }

    /** The palette indices of {@code size} entries: all 0 for one entry or none stored, else unpacked. */
    private static int[] unpack(CompoundTag paletted, int size, int paletteSize, int minBits) {
        long[] data = paletted.getLongArray("data").orElse(new long[0]);
        int bits = Math.max(minBits, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
        int perLong = bits == 0 ? size : 64 / bits;
        int[] ids = new int[size];
        for (int i = 0; i < size && paletteSize > 1 && i / perLong < data.length; i++) {
            ids[i] = (int) (data[i / perLong] >>> bits * (i % perLong) & (1L << bits) - 1);
        }
        return ids;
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
