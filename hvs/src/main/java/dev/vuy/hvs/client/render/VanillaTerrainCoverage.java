package dev.vuy.hvs.client.render;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Predicts whether vanilla's loaded terrain already renders a section.
 *
 * <p>When Sodium is loaded the covered area is a cylinder of the view distance around the camera;
 * otherwise it is the square chunk window around the camera's chunk, inset by one chunk. The backend
 * is detected once and cached for the session.
 */
public final class VanillaTerrainCoverage {
    private VanillaTerrainCoverage() {}

    /**
     * Detected once at class init and fixed for the session.
     */
    private static final boolean CYLINDRICAL = detectCylindrical();

    /** True when Sodium is loaded, making vanilla terrain end at a cylinder. */
    public static boolean cylindrical() {
        return CYLINDRICAL;
    }

    /** True when the section `[minY, maxY]` of column `(chunkX, chunkZ)` overlaps vanilla terrain. */
    public static boolean covers(int chunkX, int chunkZ, int minY, int maxY, double cameraX, double cameraY,
                                 double cameraZ, int viewDistanceChunks) {
        return covers(chunkX, chunkZ, minY, maxY, cameraX, cameraY, cameraZ, viewDistanceChunks, CYLINDRICAL);
    }

    public static boolean covers(int chunkX, int chunkZ, int minY, int maxY, double cameraX, double cameraY,
                                 double cameraZ, int viewDistanceChunks, boolean cylindrical) {
        // A view distance of zero or less means nothing is covered.
        if (viewDistanceChunks <= 0) {
            return false;
        }
        if (cylindrical) {
            // Horizontal distance from the camera to the nearest point of the chunk's 16-block
            // footprint is tested against the reach. The vertical distance to the section is then
            // tested against the same reach.
            double reach = viewDistanceChunks * 16.0D;
            double dx = nearestOffset(chunkX * 16.0D, chunkX * 16.0D + 16.0D, cameraX);
            double dz = nearestOffset(chunkZ * 16.0D, chunkZ * 16.0D + 16.0D, cameraZ);
            if (dx * dx + dz * dz >= reach * reach) {
                return false;
            }
            // maxY + 1 puts the bound at the top face of the inclusive top block.
            return nearestOffset(minY, maxY + 1.0D, cameraY) < reach;
        }
        // Chunk offsets are reduced by one and clamped at zero, then compared as a squared
        // distance. Example: view distance 8 with the camera in chunk 0 covers chunk 8 (7² < 64)
        // but not chunk 9 (8² is not < 64).
        int dx = Math.max(0, Math.abs(chunkX - floorChunk(cameraX)) - 1);
        int dz = Math.max(0, Math.abs(chunkZ - floorChunk(cameraZ)) - 1);
        // Widened to long so squaring large distances cannot overflow int.
        long viewDistance = viewDistanceChunks;
        return (long) dx * dx + (long) dz * dz < viewDistance * viewDistance;
    }

    /**
     * Distance from point to the interval [low, high] on one axis; zero when inside.
     */
    private static double nearestOffset(double low, double high, double point) {
        if (point < low) {
            return low - point;
        }
        if (point > high) {
            return point - high;
        }
        return 0.0D;
    }

    private static int floorChunk(double coordinate) {
        // Flooring before the shift keeps negative coordinates in the right chunk: -0.5 floors to
        // -1, giving chunk -1, where truncation would give chunk 0.
        return (int) Math.floor(coordinate) >> 4;
    }

    private static boolean detectCylindrical() {
        try {
            return FabricLoader.getInstance().isModLoaded("sodium");
        } catch (Throwable unavailable) {
            return false;
        }
    }
}
