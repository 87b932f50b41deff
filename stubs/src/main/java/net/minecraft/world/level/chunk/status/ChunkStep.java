// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.level.chunk.status;

/** The step that brings a chunk to {@code targetStatus}; generation touches neighbours out to the accumulated radius. */
public record ChunkStep(ChunkStatus targetStatus, ChunkDependencies accumulatedDependencies) {
}
