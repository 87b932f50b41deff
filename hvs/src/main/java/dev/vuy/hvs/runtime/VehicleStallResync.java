package dev.vuy.hvs.runtime;

/**
 * Pure helpers for resyncing a piloted vehicle after a server stall: detecting a stall, sizing the
 * distance a backlog of moves may cover, and merging accepted moves into one target per window.
 */
public final class VehicleStallResync {
    /** Shortest tick length, in seconds, that counts as a stall. */
    public static final double MIN_STALL_SECONDS = 0.5;

    /** Margin applied to speed times stall time when sizing the allowance. */
    public static final double DISTANCE_FACTOR = 1.5;

    /** Longest stall, in seconds, counted toward the allowance. */
    public static final double MAX_STALL_SECONDS = 10.0;

    private VehicleStallResync() {}

    /** Whether a tick of this length counts as a stall. */
    public static boolean isStall(double tickSeconds) {
        // NaN and infinite lengths never count as stalls; exactly 0.5 seconds does.
        return Double.isFinite(tickSeconds) && tickSeconds >= MIN_STALL_SECONDS;
    }

    /**
     * How far a vehicle may move across a stall: speed times the capped stall time times
     * {@link #DISTANCE_FACTOR}, never less than the gate's own limit. Non-finite or non-positive
     * inputs count as zero.
     *
     * @param speedBlocksPerSecond the vehicle's speed
     * @param stallSeconds         the stall length, capped at {@link #MAX_STALL_SECONDS}
     * @param gateBlocks           the gate's fixed limit, used as a floor
     */
    public static double allowanceBlocks(double speedBlocksPerSecond, double stallSeconds, double gateBlocks) {
        double speed = Double.isFinite(speedBlocksPerSecond) && speedBlocksPerSecond > 0 ? speedBlocksPerSecond : 0.0;
        double stall = Double.isFinite(stallSeconds) && stallSeconds > 0 ? Math.min(stallSeconds, MAX_STALL_SECONDS) : 0.0;
        double gate = Double.isFinite(gateBlocks) && gateBlocks > 0 ? gateBlocks : 0.0;
        // Example: speed 8 over a 20-second stall, capped to 10 seconds, gives 8 * 10 * 1.5 = 120
        // blocks, so a gate of 5 has no effect.
        return Math.max(gate, speed * stall * DISTANCE_FACTOR);
    }

    /** Position and rotation to resync to, with the number of moves merged into it. */
    public record Target(double x, double y, double z, float yRot, float xRot, int merged) {}

    /**
     * Per-window collector of pilot moves. Accepted moves are merged into one pending target; the
     * first rejected move abandons the window, after which every move falls back to vanilla until
     * a new window starts.
     */
    public static final class Backlog {
        /**
         * Starts at Long.MIN_VALUE so the first real window id resets the state.
         */
        private long window = Long.MIN_VALUE;
        private boolean abandoned;
        private boolean pending;
        private double x;
        private double y;
        private double z;
        private float yRot;
        private float xRot;
        private int merged;

        /**
         * Offers one pilot move for the given window.
         *
         * @return {@link Verdict#UNHANDLED} outside an open window with a pilot in flight,
         *         {@link Verdict#MERGE} when the move was merged into the pending target, and
         *         {@link Verdict#VANILLA} when the window is or becomes abandoned
         */
        public Verdict offer(
            long windowId,
            boolean windowOpen,
            boolean pilotInFlight,
            double displacement,
            double allowance,
            boolean withinBorder,
            double toX,
            double toY,
            double toZ,
            float toYRot,
            float toXRot
        ) {
            // Returns before any state changes, so a pending target and merge count survive a
            // closed window.
            if (!windowOpen || !pilotInFlight) return Verdict.UNHANDLED;

            // A new window discards any pending target that was never taken.
            if (windowId != this.window) {
                this.window = windowId;
                this.abandoned = false;
                this.pending = false;
                this.merged = 0;
            }
            if (abandoned) return Verdict.VANILLA;

            // Out of allowance, outside the border or a non-finite destination abandons the window.
            if (!Double.isFinite(displacement) || displacement > allowance || !withinBorder
                || !Double.isFinite(toX) || !Double.isFinite(toY) || !Double.isFinite(toZ)) {
                // Abandoning also drops the pending target, so take returns null for the rest of
                // this window. Displacement is checked per move, not summed over the window.
                abandoned = true;
                pending = false;
                merged = 0;
                return Verdict.VANILLA;
            }

            // Each accepted move overwrites the target, so it always holds the last one; merged
            // counts how many were folded in.
            pending = true;
            this.x = toX;
            this.y = toY;
            this.z = toZ;
            this.yRot = toYRot;
            this.xRot = toXRot;
            this.merged++;
            return Verdict.MERGE;
        }

        /** Takes the pending target, or returns null if there is none, and resets the merge count. */
        public Target take() {
            if (!pending) return null;
            pending = false;
            Target target = new Target(x, y, z, yRot, xRot, merged);
            // Merges after a take count from zero again within the same window.
            merged = 0;
            return target;
        }

        /** Whether a target is waiting to be taken. */
        public boolean pending() {
            return pending;
        }

        /** Whether the given window is the current one and has been abandoned. */
        public boolean abandoned(long windowId) {
            // An abandoned earlier window reads as false once a different id is asked about.
            return windowId == this.window && abandoned;
        }
    }

    public enum Verdict {
        /** No open window or no pilot in flight: the caller handles the move itself. */
        UNHANDLED,

        /**
         * The move was merged into the pending target, to be collected with take.
         */
        MERGE,

        /**
         * The window is abandoned; this move and every later one in the window fall back to
         * vanilla.
         */
        VANILLA
    }
}
