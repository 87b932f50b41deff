// Stand-in for the game's class of this name: an all-air chunk that no level holds; only the
// members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class EmptyLevelChunk extends LevelChunk {
    private final Holder<Biome> biome;

    public EmptyLevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        super(level, pos, biome);
        this.biome = biome;
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        return null;
    }
}
