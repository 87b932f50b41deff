// Stand-in for the game's class of this name: ticket levels, where lower is more loaded: FULL 33,
// BLOCK_TICKING 32, ENTITY_TICKING 31, and a generation status at 33 plus its distance from FULL
// (so LIGHT equals FULL); only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class ChunkLevel {
    public static final int FULL_CHUNK_LEVEL = 33;
    public static final int BLOCK_TICKING_LEVEL = 32;
    public static final int ENTITY_TICKING_LEVEL = 31;
    public static final int MAX_LEVEL = FULL_CHUNK_LEVEL + ChunkStatus.EMPTY.distanceFromFull();

    private ChunkLevel() {
    }

    public static int byStatus(ChunkStatus status) {
        return FULL_CHUNK_LEVEL + status.distanceFromFull();
    }

    public static int byStatus(FullChunkStatus status) {
        return switch (status) {
            case INACCESSIBLE -> MAX_LEVEL;
            case FULL -> FULL_CHUNK_LEVEL;
            case BLOCK_TICKING -> BLOCK_TICKING_LEVEL;
            case ENTITY_TICKING -> ENTITY_TICKING_LEVEL;
        };
    }

    public static boolean isEntityTicking(int level) {
        return level <= ENTITY_TICKING_LEVEL;
    }
}
