// Stand-in for the game's class of this name: a column of sections with real block reads and
// heightmap scans; only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;
    protected final int minY;
    protected final int height;
    protected final LevelChunkSection[] sections;
    private volatile boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos, int minY, int height, Holder<Biome> biome, LevelChunkSection[] sections) {
        this.chunkPos = chunkPos;
        this.minY = minY;
        this.height = height;
        if (sections == null) {
            sections = new LevelChunkSection[height >> 4];
            for (int i = 0; i < sections.length; i++) {
                sections[i] = new LevelChunkSection(biome);
            }
        }
        this.sections = sections;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getMinY() {
        return minY;
    }

    public int getMaxY() {
        return minY + height - 1;
    }

    public int getHeight() {
        return height;
    }

    public int getSectionIndex(int y) {
        return (y >> 4) - (minY >> 4);
    }

    public int getHighestFilledSectionIndex() {
        for (int i = sections.length - 1; i >= 0; i--) {
            if (!sections[i].hasOnlyAir()) {
                return i;
            }
        }
        return -1;
    }

    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) {
            return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        }
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) {
            return null;
        }
        markUnsaved();
        return sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
    }

    /** The y of the highest block the heightmap type counts in this local column, minY - 1 if none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int i = getHighestFilledSectionIndex(); i >= 0; i--) {
            LevelChunkSection section = sections[i];
            for (int y = 15; y >= 0; y--) {
                // Scans the sections on every call, where the game reads a heightmap that the
                // chunk keeps. Here the result follows setBlockState at once, with no stored map
                // to update.
                if (type.isOpaque().test(section.getBlockState(x & 15, y, z & 15))) {
                    return minY + (i << 4) + y;
                }
            }
        }
        return minY - 1;
    }

    public abstract ChunkStatus getPersistedStatus();

    public void markUnsaved() {
        unsaved = true;
    }

    /** Clears the unsaved flag; true when it was set. */
    public boolean tryMarkSaved() {
        boolean was = unsaved;
        unsaved = false;
        return was;
    }
}
