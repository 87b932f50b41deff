// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The chunks a level holds, server or client side. */
public abstract class ChunkSource {
    /** The chunk at the position if it has reached the status, else null (or, with load, after loading it). */
    public abstract ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load);
}
