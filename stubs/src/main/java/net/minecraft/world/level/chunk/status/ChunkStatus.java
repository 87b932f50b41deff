// Stand-in for the game's class of this name: the generation statuses this mod names, each with the
// ring distance from a FULL chunk out to which neighbours must reach it; only the members this mod calls.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", 11);
    public static final ChunkStatus SURFACE = new ChunkStatus("surface", 2);
    public static final ChunkStatus LIGHT = new ChunkStatus("light", 0);
    public static final ChunkStatus FULL = new ChunkStatus("full", 0);

    private final String name;
    private final int distanceFromFull;

    private ChunkStatus(String name, int distanceFromFull) {
        this.name = name;
        this.distanceFromFull = distanceFromFull;
    }

    public String getName() {
        return name;
    }

    /** Ring distance from a FULL chunk out to which neighbours are brought to this status. */
    public int distanceFromFull() {
        return distanceFromFull;
    }

    @Override
    public String toString() {
        return name;
    }
}
