// Stand-in for the game's class of this name: fills a new chunk's blocks. The stand-in levels use
// the flat generator unless the host gives them another (one that reads region files, say).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

@FunctionalInterface
public interface ChunkGenerator {
    /** Bedrock at the bottom, stone up to y 59, dirt to 62 and grass at 63. */
    ChunkGenerator FLAT = chunk -> {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        for (int y = chunk.getMinY(); y <= Math.min(63, chunk.getMaxY()); y++) {
            var state = (y == chunk.getMinY() ? Blocks.BEDROCK : y < 60 ? Blocks.STONE
                    : y < 63 ? Blocks.DIRT : Blocks.GRASS_BLOCK).defaultBlockState();
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    chunk.setBlockState(pos.set(baseX + x, y, baseZ + z), state);
                }
            }
        }
    };

    void fill(ChunkAccess chunk);
}
