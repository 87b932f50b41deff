package dev.vuy.hvs.runtime;

public final class AltitudeBubble {
    private AltitudeBubble() {}

    public static final double ENTER_Y = Math.max(
            0.0, readDouble("highvelocitystreaming.bubbleEnterY", 700.0));

    public static final double EXIT_Y = Math.min(
            ENTER_Y - 1.0,
            readDouble("highvelocitystreaming.bubbleExitY", 680.0));

    public static final double DESIGN_DIVE_BLOCKS_PER_SECOND = 300.0;

    public static final double CORRIDOR_LEAD_SECONDS = Math.max(
            0.5,
            readDouble("highvelocitystreaming.corridorLeadSeconds", 2.0));

    public static final double REENTRY_LEAD_FACTOR = 1.5;

    public static final double BRIDGE_FLOOR_MARGIN = 64.0;

    public static boolean next(
            boolean active,
            double y,
            double descentBlocksPerSecond,
            int levelMaxY
    ) {
        if (!Double.isFinite(y)) {
            return false;
        }
        double seconds = secondsToBuildHeight(y, descentBlocksPerSecond, levelMaxY);
        if (active) {
            return y > EXIT_Y && seconds >= CORRIDOR_LEAD_SECONDS;
        }
        return y >= ENTER_Y && seconds >= CORRIDOR_LEAD_SECONDS * REENTRY_LEAD_FACTOR;
    }

    public static boolean closingOnBuildHeight(
            double y,
            double descentBlocksPerSecond,
            int levelMaxY
    ) {
        return secondsToBuildHeight(y, descentBlocksPerSecond, levelMaxY) < CORRIDOR_LEAD_SECONDS;
    }

    public static double bridgeFloorY(int levelMaxY) {
        return levelMaxY + BRIDGE_FLOOR_MARGIN;
    }

    public static boolean shouldBridge(
            double entityY,
            boolean inEntityTickingRange,
            boolean isPlayer,
            double floorY
    ) {
        if (isPlayer || inEntityTickingRange) {
            return false;
        }
        if (!Double.isFinite(entityY)) {
            return false;
        }
        return entityY >= floorY;
    }

    public static boolean bridgeTicks(
            boolean onTickList,
            boolean underEntityTickingTicket
    ) {
        return !onTickList || !underEntityTickingTicket;
    }

    public static double secondsToBuildHeight(
            double y,
            double descentBlocksPerSecond,
            int levelMaxY
    ) {
        if (Double.isNaN(descentBlocksPerSecond)) {
            return 0.0;
        }
        if (descentBlocksPerSecond <= 0.0) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.max(0.0, y - levelMaxY) / descentBlocksPerSecond;
    }

    private static double readDouble(String key, double fallback) {
        String raw = System.getProperty(key);
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            double value = Double.parseDouble(raw.trim());
            return Double.isFinite(value) ? value : fallback;
        } catch (NumberFormatException malformed) {
            return fallback;
        }
    }
}
