// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.level;

/** A chunk column position; packed into a long with x in the low 32 bits and z in the high 32. */
public record ChunkPos(int x, int z) {
    /** The largest chunk coordinate a block position can reach: (2^25 - 1) >> 4. */
    private static final int MAX_COORDINATE_VALUE = ((1 << 25) - 1) >> 4;

    public static long pack(int x, int z) {
        return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32;
    }

    public static ChunkPos unpack(long packed) {
        return new ChunkPos(getX(packed), getZ(packed));
    }

    public static int getX(long packed) {
        return (int) packed;
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32);
    }

    public static boolean isValid(int x, int z) {
        return Math.max(Math.abs((long) x), Math.abs((long) z)) <= MAX_COORDINATE_VALUE;
    }

    public long pack() {
        return pack(x, z);
    }

    public int getBlockX(int offset) {
        return (x << 4) + offset;
    }

    public int getBlockZ(int offset) {
        return (z << 4) + offset;
    }

    public long toLong() {
        return pack(x, z);
    }

    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }

    public int getRegionX() {
        return x >> 5;
    }

    public int getRegionZ() {
        return z >> 5;
    }

    public int getRegionLocalX() {
        return x & 31;
    }

    public int getRegionLocalZ() {
        return z & 31;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
