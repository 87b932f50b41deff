// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.level.chunk.status;

public final class ChunkPyramid {
    public static final ChunkPyramid GENERATION_PYRAMID = new ChunkPyramid();

    private ChunkPyramid() {
    }

    /** Neighbours out to the ring where EMPTY is needed, counted from the ring of the target status. */
    public ChunkStep getStepTo(ChunkStatus status) {
        return new ChunkStep(status, new ChunkDependencies(
                ChunkStatus.EMPTY.distanceFromFull() - status.distanceFromFull()));
    }
}
