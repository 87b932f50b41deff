// Stand-in for the game's class of this name: 16x16x16 block states (one state while uniform,
// else a palette and an index per block) and 4x4x4 biomes; only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private BlockState uniform = Blocks.AIR.defaultBlockState();
    // Null while every block is the uniform state.
    private List<BlockState> palette;
    private short[] indices;
    @SuppressWarnings("unchecked")
    private final Holder<Biome>[] biomes = new Holder[64];
    private int nonEmptyBlockCount;

    public LevelChunkSection(Holder<Biome> biome) {
        Arrays.fill(biomes, biome);
    }

    public BlockState getBlockState(int x, int y, int z) {
        return indices == null ? uniform : palette.get(indices[(y << 8) | (z << 4) | x]);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int index = (y << 8) | (z << 4) | x;
        BlockState previous = getBlockState(x, y, z);
        if (previous == state) {
            return previous;
        }
        nonEmptyBlockCount += (state.isAir() ? 0 : 1) - (previous.isAir() ? 0 : 1);
        if (nonEmptyBlockCount == 0) {
            // All air again.
            uniform = state;
            palette = null;
            indices = null;
            return previous;
        }
        if (indices == null) {
            palette = new ArrayList<>(List.of(uniform));
            indices = new short[4096];
        }
        int id = palette.indexOf(state);
        if (id < 0) {
            id = palette.size();
            palette.add(state);
        }
        indices[index] = (short) id;
        if (nonEmptyBlockCount == 4096 && palette.size() <= 2) {
            collapseIfUniform();
        }
        return previous;
    }

    private void collapseIfUniform() {
        short first = indices[0];
        for (short id : indices) {
            if (id != first) {
                return;
            }
        }
        uniform = palette.get(first);
        palette = null;
        indices = null;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes[(y << 4) | (z << 2) | x];
    }

    /** The biome of one 4x4x4 cell, as a stored chunk names it. */
    public void setNoiseBiome(int x, int y, int z, Holder<Biome> biome) {
        biomes[(y << 4) | (z << 2) | x] = biome;
    }
}
