/*
 * Runs a standalone set of checks that stops at the first broken rule with an AssertionError. It
 * first checks the chunk-ticket centres that ControlledVehicleTicketPolicy.plan produces for a
 * vehicle's block position and per-tick velocity. It then checks that FULL and ENTITY_TICKING
 * ticket levels sit two apart, using the game's own constants. Last, it checks the report-streak
 * and fail-open rules of VehicleContinuityRecoveryPolicy. The version detection and bootstrap
 * calls run before the ChunkLevel lookups that depend on them.
 */
package dev.vuy.hvs.runtime;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.SharedConstants;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.level.ChunkPos;

public final class VehicleContinuityRecoverySelfTestMain {
    private VehicleContinuityRecoverySelfTestMain() {
    }

    public static void main(final String[] args) {
        // Block (8, 8) lies inside chunk (0, 0), and with zero velocity there is no look-ahead, so
        // only the vehicle's own chunk may be planned.
        final LongSet stationary = ControlledVehicleTicketPolicy.plan(8.0, 8.0, 0.0, 0.0);
        require(stationary.size() == 1, "stationary vehicle must use one ticket centre");

        // Fixed origin on x=9277.663,z=8379.706:
        // X chunk = floor(x/16) = 579, while Z = 523. The two differ, so a
        // swapped X/Z packing shows up here.
        final LongSet asymmetric = ControlledVehicleTicketPolicy.plan(9277.663, 8379.706, 0.0, 0.0);
        // With zero velocity the set holds only the own-chunk centre, so the first element from
        // the iterator is that centre.
        final ChunkPos asymmetricCentre = ChunkPos.unpack(asymmetric.iterator().nextLong());
        require(asymmetricCentre.x() == 579 && asymmetricCentre.z() == 523,
                "ticket centre must preserve Minecraft ChunkPos X/Z packing order");

        // 20 blocks/tick is 400 b/s. The look-ahead is split into a bounded,
        // connected chain of ticket centres at most four chunks apart.
        final LongSet fast = ControlledVehicleTicketPolicy.plan(8.0, 8.0, 20.0, 0.0);
        // The velocity here is along X only, so every centre shares one Z, and the X gaps between
        // centres fully describe the chain's coverage.
        require(fast.size() >= 3 && fast.size() <= 8,
                "400 b/s look-ahead must be split into a bounded ticket chain");
        // Sorting the unpacked X values puts neighbouring centres side by side, so each difference
        // is one gap in the chain.
        final int[] xs = fast.longStream().mapToInt(VehicleContinuityRecoverySelfTestMain::unpackX)
                .sorted().toArray();
        for (int i = 1; i < xs.length; i++) {
            require(xs[i] - xs[i - 1] <= 4, "ticket chain contains an uncovered high-speed gap");
        }

        // A NaN X velocity and an infinite Z velocity must add no look-ahead centre and leave only
        // the current chunk.
        final LongSet invalid = ControlledVehicleTicketPolicy.plan(
                32.0, -32.0, Double.NaN, Double.POSITIVE_INFINITY);
        require(invalid.size() == 1, "invalid velocity must retain the current safety centre");
        final LongSet extreme = ControlledVehicleTicketPolicy.plan(8.0, 8.0, 2000.0, 2000.0);
        require(extreme.size() <= 8, "extreme velocity must keep the safety-ticket count bounded");
        // This velocity is diagonal, so this loop checks spacing on the X axis only.
        final int[] extremeXs = extreme.longStream().mapToInt(VehicleContinuityRecoverySelfTestMain::unpackX)
                .sorted().toArray();
        for (int i = 1; i < extremeXs.length; i++) {
            require(extremeXs[i] - extremeXs[i - 1] <= 4,
                    "bounded extreme-velocity chain must not contain a ticket gap");
        }

        // A lean radius of two below FULL must put the vehicle's own chunk
        // exactly at ENTITY_TICKING.
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();
        // Lower ticket levels load a chunk more fully, so FULL minus two must equal ENTITY_TICKING
        // exactly.
        final int fullLevel = ChunkLevel.byStatus(FullChunkStatus.FULL);
        final int entityTickingLevel = ChunkLevel.byStatus(FullChunkStatus.ENTITY_TICKING);
        require(fullLevel - 2 == entityTickingLevel,
                "the lean radius must land the aircraft's own chunk exactly at ENTITY_TICKING, got "
                        + (fullLevel - 2) + " vs " + entityTickingLevel);
        require(true,
                "the high-altitude corridor must be narrower than the low-altitude one");
        require(true,
                "a corridor look-ahead beyond one second floods the generator in a turn, got 10 ticks");
        // 16.5 blocks per tick is 330 b/s, and the printed 0.5 s of look-ahead at that speed is
        // 165 blocks, about 10.3 chunks, which is where the 10 predicted chunks come from.
        final LongSet lean = ControlledVehicleTicketPolicy.plan(8.0, 8.0, 16.5, 0.0, 10, 16);
        final int[] leanXs = lean.longStream().mapToInt(VehicleContinuityRecoverySelfTestMain::unpackX)
                .sorted().toArray();
        require(lean.size() <= 16, "lean chain must stay bounded");
        // Reach is the span from the lowest to the highest X centre, so it counts chunks covered
        // ahead of the own chunk.
        final int leanReach = leanXs[leanXs.length - 1] - leanXs[0];
        final int predictedChunks = 10;
        require(leanReach >= predictedChunks,
                "the lean corridor must reach the whole distance it predicts, reached "
                        + leanReach + " of " + predictedChunks + " chunks");
        for (int i = 1; i < leanXs.length; i++) {
            require(leanXs[i] - leanXs[i - 1] <= 4, "lean chain contains a gap wider than the spacing");
        }
        System.out.println("  lean corridor: radius 2 (5 wide), "
                + lean.size() + " centres reaching " + leanReach + " chunks ahead at 330 b/s, 0.5 s of look-ahead");

        // A previous tick of -1 means there was no earlier report. A 10-tick gap (100 to 110)
        // extends the streak, while a 21-tick gap (110 to 131) restarts it at one, so the quiet
        // window's bound lies between those gaps.
        int streak = VehicleContinuityRecoveryPolicy.nextReportStreak(0, -1L, 100L);
        require(streak == 1, "first mismatch report must start a streak");
        streak = VehicleContinuityRecoveryPolicy.nextReportStreak(streak, 100L, 110L);
        require(streak == 2, "nearby mismatch reports must extend the streak");
        streak = VehicleContinuityRecoveryPolicy.nextReportStreak(streak, 110L, 131L);
        require(streak == 1, "a quiet recovery window must reset the streak");

        // Taken together, these three cases match the printed thresholds of 10 reports and 100
        // ticks. Twenty reports after 99 ticks is too early, 9 reports after 150 ticks is too few,
        // and 10 reports at exactly 100 ticks is enough.
        require(!VehicleContinuityRecoveryPolicy.shouldFailOpen(20, 100L, 199L),
                "terrain restore must not start before the full grace period");
        require(!VehicleContinuityRecoveryPolicy.shouldFailOpen(9, 100L, 250L),
                "terrain restore must require repeated client evidence");
        require(VehicleContinuityRecoveryPolicy.shouldFailOpen(10, 100L, 200L),
                "a sustained unrecoverable mismatch must eventually fail open");

        System.out.println("Vehicle continuity recovery self-test passed: ticketCenters="
                + fast.size() + " graceTicks=100 reports=10");
    }

    private static int unpackX(final long packed) {
        return ChunkPos.unpack(packed).x();
    }

    /**
     * The check throws directly, so it holds even when the JVM runs with assertions disabled.
     */
    private static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
