// Stand-in for the game's class of this name: 16x16x16 block states and 4x4x4 biomes, without
// palettes; only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    // Allocated at the first block set; null while the section is all air.
    private BlockState[] states;
    @SuppressWarnings("unchecked")
    private final Holder<Biome>[] biomes = new Holder[64];
    private int nonEmptyBlockCount;

    public LevelChunkSection(Holder<Biome> biome) {
        Arrays.fill(biomes, biome);
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states == null ? Blocks.AIR.defaultBlockState() : states[(y << 8) | (z << 4) | x];
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        if (states == null) {
            states = new BlockState[4096];
            Arrays.fill(states, Blocks.AIR.defaultBlockState());
        }
        int index = (y << 8) | (z << 4) | x;
        BlockState previous = states[index];
        nonEmptyBlockCount += (state.isAir() ? 0 : 1) - (previous.isAir() ? 0 : 1);
        states[index] = state;
        return previous;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes[(y << 4) | (z << 2) | x];
    }
}
