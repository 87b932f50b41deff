package dev.vuy.hvs.runtime;

import java.util.Locale;

/*
 * The move tolerance scales with the speed the budget was computed at, with
 * the old fixed 194-block gate kept as its floor. An observed discrepancy of
 * 497.9 blocks at 660 b/s must fall inside the scaled gate.
 */
public final class SurfaceMoveToleranceSelfTestMain {
    /* The worst observed discrepancy from the incident. */
    private static final double INCIDENT_PEAK_BLOCKS = 497.9;
    /* The speed at which it was observed. */
    private static final double INCIDENT_SPEED = 660.0;

    private SurfaceMoveToleranceSelfTestMain() {
    }

    /**
     * Each check throws on failure, so the first broken rule stops the run with its own message.
     * Nothing else is started after a failure.
     */
    public static void main(String[] arguments) {
        /* The floor is the old rule, exactly, and survives every degenerate
         * speed. */
        require(HvsRuntime.moveToleranceBlocks(0.0) == 194.0,
                "stationary keeps the 194 floor");
        require(HvsRuntime.moveToleranceBlocks(Double.NaN) == 194.0,
                "NaN speed keeps the floor");
        require(HvsRuntime.moveToleranceBlocks(-5.0) == 194.0,
                "negative speed keeps the floor");
        require(HvsRuntime.moveToleranceBlocks(100.0) == 194.0,
                "the 80 b/s entry speed is unchanged from the old fixed gate");
        // Gate and travel are equal in blocks above the floor, so 193 b/s gives 193 blocks, which
        // is still below 194.
        require(HvsRuntime.moveToleranceBlocks(193.0) == 194.0,
                "the floor still wins until the scaled value passes it");

        /* Above the floor the gate stays at 20 ticks of travel at every
         * speed. */
        for (double speed : new double[]{200.0, 400.0, 600.0, 660.0, 800.0}) {
            double gate = HvsRuntime.moveToleranceBlocks(speed);
            // Speed divided by 20 is blocks per tick. At 660 b/s that is 33 blocks a tick, so a
            // 20-tick gate is 660 blocks.
            double ticks = gate / (speed / 20.0);
            // The 0.1-tick slack absorbs rounding only. A gate that is a tick short or long at any
            // listed speed fails.
            require(ticks >= 19.9 && ticks <= 20.1,
                    String.format(Locale.ROOT,
                            "gate at %.0f b/s should be 20 ticks of travel, was %.1f",
                            speed, ticks));
        }

        /* And the incident itself passes: the observed peak discrepancy is
         * inside the gate. */
        double gate = HvsRuntime.moveToleranceBlocks(INCIDENT_SPEED);
        // 660 blocks against the 497.9 peak. The old 194 floor alone would have rejected it.
        require(gate > INCIDENT_PEAK_BLOCKS,
                String.format(Locale.ROOT,
                        "gate at %.0f b/s is %.0f blocks, which would still reject the observed %.0f",
                        INCIDENT_SPEED, gate, INCIDENT_PEAK_BLOCKS));
        System.out.printf(Locale.ROOT,
                "  incident: %.0f b/s, peak discrepancy %.0f blocks, old gate 194, new gate %.0f%n",
                INCIDENT_SPEED, INCIDENT_PEAK_BLOCKS, gate);
        // These run only after the plain gate has passed, so their failures point at the stall and
        // dive forms.
        stalls();
        checkDiveGate();
        System.out.println("Surface move tolerance self-test passed");
    }

    private static void stalls() {
        double speed = 330.0;
        double stall = 2.6;
        double burst = 756.5;
        /* A stall must actually BUY something: the burst that follows it has
         * to read as inside the gate. */
        double forgiven = HvsRuntime.moveToleranceBlocks(speed, stall);
        // At 330 b/s, the plain gate is about 330 blocks, well short of the 756.5 burst. Only the
        // 2.6 s stall can cover the gap.
        require(forgiven > burst,
                String.format(Locale.ROOT,
                        "the stall-aware form after %.1f s at %.0f b/s is %.0f, below the burst's %.0f",
                        stall, speed, forgiven, burst));
        /* An ordinary move keeps the ordinary gate. */
        require(HvsRuntime.moveToleranceBlocks(speed, 0.0)
                        == HvsRuntime.moveToleranceBlocks(speed),
                "an ordinary tick keeps the ordinary gate");
        require(HvsRuntime.moveToleranceBlocks(speed, Double.NaN)
                        == HvsRuntime.moveToleranceBlocks(speed),
                "an unknown elapsed time keeps the ordinary gate");
        require(HvsRuntime.moveToleranceBlocks(0.0, stall) == 194.0,
                "a stall grants nothing to a stationary player");
        /* Bounded by the span too, so a HUNG server grants a fixed allowance
         * and no unbounded one. */
        double capped = HvsRuntime.moveToleranceBlocks(speed, 1000.0);
        // Since 1000 s and 10 s give equal gates, the elapsed time counts for at most 10 s.
        require(capped == HvsRuntime.moveToleranceBlocks(speed, 10.0),
                "a hung server must not grant unbounded distance");

        /* The discontinuity gate dilates too: a post-stall catch-up must not
         * read as a teleport. */
        double hostile = 340.0;
        double allowed = HvsRuntime.discontinuityDistanceBlocks(speed, stall);
        require(allowed > hostile,
                String.format(Locale.ROOT,
                        "a %.0f-block catch-up after a %.1f s stall must not read as a teleport (allowed %.0f)",
                        hostile, stall, allowed));
        require(HvsRuntime.discontinuityDistanceBlocks(0.0, stall) == 256.0,
                "stationary keeps the 256-block teleport rule");
        // 0.05 s is one tick at 20 ticks a second.
        require(HvsRuntime.discontinuityDistanceBlocks(speed, 0.05) >= 256.0,
                "the floor never drops below the old rule");
        /* ... and a REAL teleport still trips it. */
        require(HvsRuntime.discontinuityDistanceBlocks(speed, 10.0) < 40_000.0,
                "a real cross-map teleport must still trip it");
        System.out.printf(Locale.ROOT,
                "  stall: %.1f s at %.0f b/s -> move gate %.0f (burst peak %.0f), discontinuity %.0f (old 256)%n",
                stall, speed, forgiven, burst, allowed);
    }

    private static void checkDiveGate() {
        /* A steep dive: most of the motion is vertical. */
        double vx = 1.839;
        double vz = -1.360;
        double vy = -16.520;
        // Velocities are blocks per tick, so times 20 gives blocks per second. Here hypot(1.839,
        // -1.360) is about 2.287, or about 45.7 b/s, which leaves the gate on its 194 floor.
        double planarSpeed = Math.hypot(vx, vz) * 20.0;          // horizontal speed only
        // This is about 195.3 blocks, just past the 194 floor.
        double firstRejected = Math.sqrt(38_137.949416999996);   // the first rejected move

        /* Measured on horizontal speed, the dive's move is over the gate. */
        require(HvsRuntime.moveToleranceBlocks(planarSpeed) < firstRejected,
                "measured on horizontal speed the dive's move is over the gate -- the incident");

        /* The 3-D gate speed carries the real rate ... */
        double speed = HvsRuntime.gateSpeedBlocksPerSecond(planarSpeed, vx, vy, vz);
        // The square root of 1.839² + 16.52² + 1.360² is about 16.68 per tick, or about 334 b/s.
        // That puts the gate well above 195.3.
        require(Math.abs(speed - 20.0 * Math.sqrt(vx * vx + vy * vy + vz * vz)) < 1.0e-9,
                "the gate speed is the 3-D speed");
        /* ... and measured through it, the same move reads as inside it. */
        require(HvsRuntime.moveToleranceBlocks(speed) > firstRejected,
                String.format(Locale.ROOT,
                        "measured on the whole %.0f b/s the same %.1f-block move is inside the gate",
                        speed, firstRejected));

        /* A reported speed with no velocity behind it still wins, and nothing
         * unreadable can fall below the floor. */
        require(HvsRuntime.gateSpeedBlocksPerSecond(300.0, 0.0, 0.0, 0.0) == 300.0,
                "a reported speed with no velocity behind it still counts");
        // A NaN reported speed and a NaN velocity must both come out as 0. That maps onto the 194
        // floor shown at the top.
        require(HvsRuntime.gateSpeedBlocksPerSecond(Double.NaN, Double.NaN, 0.0, 0.0) == 0.0,
                "unreadable inputs fall back to the floor");
    }

    /**
     * An explicit AssertionError fires even when the JVM runs without -ea, unlike an assert
     * statement.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
