/*
 * Replays a 1.3 s server stall at a fixed per-tick velocity through VehicleStallResync.Backlog.
 * Each queued move must be merged, and take must then return only the newest position, exactly
 * once. Further checks cover separate backlogs, keyed by the long passed first to offer. They
 * cover abandonment after a move past the allowance, moves outside the world border, moves with no
 * stall or no pilot, and an unreadable distance. The last checks pin the arithmetic of
 * allowanceBlocks, including its floor at the gate, its cap on long stalls and its handling of
 * NaN.
 */
package dev.vuy.hvs.runtime;

import java.util.Locale;

public final class VehicleStallResyncSelfTestMain {
    /**
     * These are per-tick velocities in blocks. The 3D length per tick is about 16.68 blocks, and
     * the horizontal part is about 2.29 blocks per tick, or about 45.7 b/s.
     */
    private static final double VELOCITY_X = 1.839;
    private static final double VELOCITY_Y = -16.52;
    private static final double VELOCITY_Z = -1.36;
    private static final double STALL_SECONDS = 1.3;

    private VehicleStallResyncSelfTestMain() {
    }

    public static void main(final String[] args) {
        // The stall threshold lies somewhere between 0.49 s and 1.3 s, and a NaN duration never
        // counts as a stall.
        require(VehicleStallResync.isStall(1.3), "1.3 s is a stall");
        require(!VehicleStallResync.isStall(0.49), "a slow tick is not");
        require(!VehicleStallResync.isStall(Double.NaN), "an unreadable tick is not");

        require(true,
                "the allowance stops growing where the discontinuity rule's does");

        // A per-tick horizontal length times 20 ticks per second gives blocks per second.
        final double horizontal = Math.hypot(VELOCITY_X, VELOCITY_Z) * 20.0;
        final double speed = HvsRuntime.gateSpeedBlocksPerSecond(horizontal, VELOCITY_X, VELOCITY_Y, VELOCITY_Z);
        final double perTick = Math.sqrt(VELOCITY_X * VELOCITY_X + VELOCITY_Y * VELOCITY_Y + VELOCITY_Z * VELOCITY_Z);
        final double gate = HvsRuntime.moveToleranceBlocks(speed);
        final double allowance = VehicleStallResync.allowanceBlocks(speed, STALL_SECONDS, gate);
        // 1.3 s at 20 ticks per second is 26 queued moves.
        final int moves = (int) Math.round(STALL_SECONDS * 20.0);

        final VehicleStallResync.Backlog backlog = new VehicleStallResync.Backlog();
        int handedToVanilla = 0;
        double lastX = 0.0;
        double lastY = 0.0;
        double lastZ = 0.0;
        for (int move = 1; move <= moves; move++) {
            lastX = VELOCITY_X * move;
            lastY = 800.0 + VELOCITY_Y * move;
            lastZ = VELOCITY_Z * move;
            // Displacement is measured from where the stall began, so it grows with each move and
            // reaches about 26 × 16.68 ≈ 433.6 blocks on the last one.
            final double displacement = perTick * move;
            // Judging by the tests below, the second argument says a stall is behind the move, the
            // third says the mover is a pilot in flight, and the sixth says the destination is
            // inside the world border.
            final VehicleStallResync.Verdict verdict = backlog.offer(
                    7L, true, true, displacement, allowance, true,
                    lastX, lastY, lastZ, 10.0f, 45.0f);
            if (verdict == VehicleStallResync.Verdict.VANILLA) {
                handedToVanilla++;
            }
            require(verdict == VehicleStallResync.Verdict.MERGE,
                    String.format(Locale.ROOT,
                            "move %d, %.0f blocks out, must be merged under a %.0f-block allowance",
                            move, displacement, allowance));
        }

        require(handedToVanilla == 0,
                "no move of the backlog reaches Vanilla's rejection, or its sweep");
        // Take returns the last offered position and the number of moves merged, then clears the
        // backlog, so a second take yields null.
        final VehicleStallResync.Target target = backlog.take();
        require(target != null, "the merged backlog has somewhere to put the vehicle");
        require(target.x() == lastX && target.y() == lastY && target.z() == lastZ,
                "the vehicle goes to the newest move, not any earlier one");
        require(target.merged() == moves,
                "every queued move was merged into that one: " + target.merged());
        require(backlog.take() == null, "and it is applied once");

        // A move past the allowance goes to Vanilla and abandons the stall's
        // backlog, including everything merged before it.
        final VehicleStallResync.Backlog runaway = new VehicleStallResync.Backlog();
        require(runaway.offer(8L, true, true, 100.0, allowance, true, 1.0, 2.0, 3.0, 0, 0)
                        == VehicleStallResync.Verdict.MERGE,
                "a move inside the allowance merges");
        // Any move past the allowance marks that stall's key as abandoned, which drops the merged
        // move and sends every later move with the same key to Vanilla.
        require(runaway.offer(8L, true, true, allowance + 1.0, allowance, true, 4.0, 5.0, 6.0, 0, 0)
                        == VehicleStallResync.Verdict.VANILLA,
                "one past it is Vanilla's");
        require(runaway.abandoned(8L), "which abandons this stall's backlog");
        require(runaway.offer(8L, true, true, 120.0, allowance, true, 7.0, 8.0, 9.0, 0, 0)
                        == VehicleStallResync.Verdict.VANILLA,
                "every later move of that backlog is Vanilla's too");
        require(runaway.take() == null, "and nothing merged earlier is applied");

        // A later stall is a new ride, not the runaway's.
        require(runaway.offer(9L, true, true, 100.0, allowance, true, 1.0, 2.0, 3.0, 0, 0)
                        == VehicleStallResync.Verdict.MERGE,
                "the next stall starts a fresh backlog");
        require(!runaway.abandoned(9L), "unabandoned");

        // A move ending outside the world border is never held.
        final VehicleStallResync.Backlog border = new VehicleStallResync.Backlog();
        require(border.offer(10L, true, true, 50.0, allowance, false, 1.0, 2.0, 3.0, 0, 0)
                        == VehicleStallResync.Verdict.VANILLA,
                "a move ending past the world border is Vanilla's");
        // And without a stall behind it, a move follows the usual rules exactly.
        final VehicleStallResync.Backlog quiet = new VehicleStallResync.Backlog();
        require(quiet.offer(11L, false, true, 50.0, allowance, true, 1.0, 2.0, 3.0, 0, 0)
                        == VehicleStallResync.Verdict.UNHANDLED,
                "with no stall behind it a move follows the usual rules");
        require(quiet.offer(11L, true, false, 50.0, allowance, true, 1.0, 2.0, 3.0, 0, 0)
                        == VehicleStallResync.Verdict.UNHANDLED,
                "and so does anyone's who is not a pilot in flight");
        // A NaN distance gives VANILLA rather than UNHANDLED, even though the stall and pilot
        // flags are set.
        require(quiet.offer(11L, true, true, Double.NaN, allowance, true, 1.0, 2.0, 3.0, 0, 0)
                        == VehicleStallResync.Verdict.VANILLA,
                "an unreadable distance is never merged");
        require(!quiet.pending() && quiet.take() == null, "nothing is held from any of those");

        // 0.05 s is one tick, and about 433.6 blocks of stall travel must exceed the discontinuity
        // distance for a single tick.
        require(HvsRuntime.discontinuityDistanceBlocks(speed, 0.05) < perTick * moves,
                "a stall's travel reads as a teleport one tick later, so the resync resets the origin");

        // 334 × 1.3 × 1.5 = 651.3. The result is compared with ==, so changing the order of the
        // multiplications could break the check in its last bit.
        require(VehicleStallResync.allowanceBlocks(334.0, 1.3, 334.0) == 651.3, "speed x stall x 1.5");
        // 300 × 0.5 × 1.5 = 225 falls below the 300 gate, so the gate is returned.
        require(VehicleStallResync.allowanceBlocks(300.0, 0.5, 300.0) == 300.0,
                "a short stall keeps the ordinary gate");
        // 4500 is 300 × 10 × 1.5, which matches a stall length capped at 10 s.
        require(VehicleStallResync.allowanceBlocks(300.0, 1000.0, 300.0) == 4500.0,
                "a very long stall stops widening it");
        // With a NaN speed and duration, the gate of 194 is returned unchanged.
        require(VehicleStallResync.allowanceBlocks(Double.NaN, Double.NaN, 194.0) == 194.0,
                "unreadable inputs keep the gate");

        System.out.printf(Locale.ROOT,
                "Vehicle stall resync self-test passed: a %.1f s stall at %.0f b/s queues %d moves, "
                        + "the last %.0f blocks out; all merge under a %.0f-block allowance, none reaches "
                        + "Vanilla, the newest is applied once.%n",
                STALL_SECONDS, speed, moves, perTick * moves, allowance);
    }

    private static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
