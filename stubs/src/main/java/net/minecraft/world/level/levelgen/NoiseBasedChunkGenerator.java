// Stand-in for the game's class of this name: fills a chunk's terrain cell by cell (a cell is 8
// blocks high) from the bottom of the level up; the terrain here is flat: bedrock at the bottom,
// stone up to y 59, dirt to 62 and grass at 63. The mod's prebaker mixin caps the cell count.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator implements ChunkGenerator {
    private static final int CELL_HEIGHT = 8;

    @Override
    public void fill(ChunkAccess chunk) {
        doFill(chunk, Math.floorDiv(chunk.getMinY(), CELL_HEIGHT), chunk.getHeight() / CELL_HEIGHT);
    }

    private void doFill(ChunkAccess chunk, int minCellY, int cellCountY) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        int top = Math.min(63, (minCellY + cellCountY) * CELL_HEIGHT - 1);
        for (int y = minCellY * CELL_HEIGHT; y <= top; y++) {
            var state = (y == chunk.getMinY() ? Blocks.BEDROCK : y < 60 ? Blocks.STONE
                    : y < 63 ? Blocks.DIRT : Blocks.GRASS_BLOCK).defaultBlockState();
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    chunk.setBlockState(pos.set(baseX + x, y, baseZ + z), state);
                }
            }
        }
    }
}
