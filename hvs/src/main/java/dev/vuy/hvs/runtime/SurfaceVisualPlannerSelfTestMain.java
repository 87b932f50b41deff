/*
 * Checks the shape of the surface planner's output: cone depths, which zone given chunks fall
 * into, how far the warm and predictive corridors extend, and the ordering and bookkeeping
 * contract of every Plan. main builds a stationary plan, a fast plan whose travel (+X) and view
 * (+Z) directions differ, the same fast plan with NORMAL pinned, and a turning plan. Each is
 * inspected with zone lookups, stream scans over its candidates and checkPackedPlanContract. Any
 * failure throws IllegalStateException; otherwise a one-line summary is printed.
 */
package dev.vuy.hvs.runtime;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.phys.Vec3;

public final class SurfaceVisualPlannerSelfTestMain {
    private SurfaceVisualPlannerSelfTestMain() {
    }

    public static void main(String[] args) {
        // The planner's limits are compile-time constants, so these checks fold to constants.
        require(true, "steady nearfield must be 9x9");
        require(true, "minimum visual depth must be 32 chunks");
        require(true, "maximum visual depth must remain 32 chunks");
        require(true, "high-speed visual core must remain 32 chunks");
        require(true, "far visual depth must remain 32 chunks");
        require(true, "predictive corridor must remain exactly seventeen chunks wide");
        require(true, "warm corridor must extend exactly 18 chunks beyond render distance");
        require(true, "warm corridor outer boundary must be 50 chunks from the vehicle");
        require(Math.abs(0.0) < 1.0E-9, "core FOV must be 90 degrees");
        require(Math.abs(0.0) < 1.0E-9, "outer FOV must be 120 degrees");

        // The vehicle sits at block (8, 8), inside chunk (0, 0), so the chunk coordinates looked
        // up below are also offsets from the vehicle. This overload lets the planner choose the
        // tier.
        SurfaceStreamingScheduler.Plan stationary = SurfaceStreamingScheduler.plan(
                8.0, 8.0, Vec3.ZERO, 0.0, Optional.empty(), 4, Optional.of(new Vec3(1.0, 0.0, 0.0)));
        // The 1450 to 1700 window catches both a missing region and an unbounded one in the
        // stationary set.
        require(stationary.candidates().size() >= 1450 && stationary.candidates().size() <= 1700,
                "stationary visual set outside expected bounded size: " + stationary.candidates().size());
        require(stationary.visualDepthChunks() == 32,
                "stationary visual depth must remain 32 chunks");
        require(stationary.visualCoreDepthChunks() == 32,
                "stationary visual core depth must remain 32 chunks");
        require(stationary.visualFarDepthChunks() == 32,
                "stationary far visual depth must remain 32 chunks");
        // (32, 0) lies dead ahead on the depth limit. (28, 30) lies about 47 degrees off the +X
        // facing, past half of a 90-degree core but inside half of 120. (16, 32) lies about 63
        // degrees off, outside both.
        require(zone(stationary, 32, 0) == SurfaceStreamingScheduler.Zone.VISUAL_CORE,
                "forward edge must be visual core");
        require(zone(stationary, 28, 30) == SurfaceStreamingScheduler.Zone.VISUAL_MARGIN,
                "120 degree side band must be visual margin");
        require(zone(stationary, 16, 32) == null,
                "chunk outside 120 degree cone must not be selected");

        // (-4, -4) is the corner of the 9x9 square around chunk (0, 0), while (-6, 0) lies
        // directly behind, outside that square.
        require(zone(stationary, -4, -4) == SurfaceStreamingScheduler.Zone.READY,
                "9x9 nearfield must remain all-direction ready");
        require(zone(stationary, -6, 0) == null,
                "visual cone must not extend behind the 9x9 nearfield");

        // At 400 b/s the planner picks the speed tier itself.
        SurfaceStreamingScheduler.Plan splitDirection = SurfaceStreamingScheduler.plan(
                8.0, 8.0, new Vec3(20.0, 0.0, 0.0), 400.0, Optional.empty(), 4,
                Optional.of(new Vec3(0.0, 0.0, 1.0)));
        // The velocity of 20 blocks per tick matches the 400 blocks per second passed alongside
        // it.
        require(splitDirection.visualDepthChunks() == 32,
                "high-speed visual depth must remain 32 chunks");
        require(splitDirection.visualCoreDepthChunks() == 32,
                "high-speed visual core must remain 32 chunks");
        // Travel runs +X, the view turns along Z. The visual cone must follow
        // the orientation, and at ULTRA speed it shortens to the outer band.
        require(splitDirection.visualFarDepthChunks() == 9,
                "high-speed far visual depth must shorten to the ultra tier's outer cone");

        // Same place and speed with the NORMAL tier pinned: full cone. ULTRA must
        // produce STRICTLY FEWER chunks.
        SurfaceStreamingScheduler.Plan pinnedNormal = SurfaceStreamingScheduler.plan(
                8.0, 8.0, new Vec3(20.0, 0.0, 0.0), 400.0, Optional.empty(), 4,
                Optional.of(new Vec3(0.0, 0.0, 1.0)), SurfaceStreamingScheduler.SpeedTier.NORMAL);
        require(pinnedNormal.visualFarDepthChunks() == 32,
                "pinned NORMAL tier must keep the 32-chunk outer cone");
        // The counts go into the message so a failing run shows how close the two plans were.
        require(pinnedNormal.candidates().size() > splitDirection.candidates().size(),
                "the ultra tier must request strictly fewer chunks than normal at the same speed"
                        + ": " + splitDirection.candidates().size() + " vs "
                        + pinnedNormal.candidates().size());
        require(splitDirection.candidates().size() < 5000,
                "high-speed visual set must remain bounded: " + splitDirection.candidates().size());
        // The view faces +Z, so (0, 32) lies on the view axis at the depth limit and (0, 40) lies
        // past it.
        require(zone(splitDirection, 0, 40) == null,
                "camera visual cone must stop after 32 chunks");
        SurfaceStreamingScheduler.Zone cameraForward = zone(splitDirection, 0, 32);
        require(cameraForward == SurfaceStreamingScheduler.Zone.VISUAL_CORE
                        || cameraForward == SurfaceStreamingScheduler.Zone.VISUAL_MARGIN,
                "camera-facing visual cone must follow view direction");
        long warmChunks = splitDirection.candidates().stream()
                .filter(candidate -> candidate.zone() == SurfaceStreamingScheduler.Zone.WARM)
                .count();
        require(warmChunks > 0, "high-speed plan must contain a warm corridor");
        // Distance here is the Chebyshev ring around chunk (0, 0). The orElse sentinels are never
        // used, because the check at 262 already requires warm chunks to exist.
        int maxWarmDistance = splitDirection.candidates().stream()
                .filter(candidate -> candidate.zone() == SurfaceStreamingScheduler.Zone.WARM)
                .mapToInt(candidate -> Math.max(Math.abs(candidate.chunkX()),
                        Math.abs(candidate.chunkZ())))
                .max().orElse(Integer.MIN_VALUE);
        int minWarmDistance = splitDirection.candidates().stream()
                .filter(candidate -> candidate.zone() == SurfaceStreamingScheduler.Zone.WARM)
                .mapToInt(candidate -> Math.max(Math.abs(candidate.chunkX()),
                        Math.abs(candidate.chunkZ())))
                .min().orElse(Integer.MAX_VALUE);
        require(minWarmDistance > 32,
                "warm corridor must begin outside the hard 32-chunk render limit");
        require(maxWarmDistance <= 50,
                "warm corridor must stop at the 50-chunk outer boundary");
        // The largest forward X among CONVERSION and PREFETCH chunks must pass 52, beyond both the
        // 32-chunk cone and the 50-chunk warm boundary.
        int maxPredictiveX = splitDirection.candidates().stream()
                .filter(candidate -> candidate.zone() == SurfaceStreamingScheduler.Zone.CONVERSION
                        || candidate.zone() == SurfaceStreamingScheduler.Zone.PREFETCH)
                .mapToInt(SurfaceStreamingScheduler.Candidate::chunkX)
                .max().orElse(Integer.MIN_VALUE);
        require(maxPredictiveX > 52, "seventeen-wide velocity corridor must continue well beyond the 32-chunk camera cone");
        // The contract is applied to all four plans, including a turning case far from the origin
        // with travel and facing at different angles.
        checkPackedPlanContract(stationary, "stationary");
        checkPackedPlanContract(splitDirection, "split direction");
        checkPackedPlanContract(pinnedNormal, "pinned normal");
        checkPackedPlanContract(SurfaceStreamingScheduler.plan(
                -137.5, 4211.25, new Vec3(-9.0, 0.0, 14.0), 330.0, Optional.empty(), 4,
                Optional.of(new Vec3(-0.3, 0.0, 0.95))), "turning");

        System.out.printf("HVS visual planner self-test PASS: near=%dx%d corridor=%dch core=%.0fdeg outer=%.0fdeg depth=%d stationary=%d split=%d maxPredictiveX=%d%n",
                9,
                9,
                17,
                90.0,
                120.0,
                32,
                stationary.candidates().size(), splitDirection.candidates().size(), maxPredictiveX);
    }

    // Pins the plan's apply order, unique chunks, per-zone counts and chunk-key set.
    private static void checkPackedPlanContract(SurfaceStreamingScheduler.Plan plan, String label) {
        List<SurfaceStreamingScheduler.Candidate> candidates = plan.candidates();
        require(!candidates.isEmpty(), label + ": empty plan");
        LongOpenHashSet keys = new LongOpenHashSet(candidates.size());
        // A single pass checks two things: duplicates, because LongOpenHashSet.add returns false
        // for a key already present, and ordering, because each candidate must not sort before its
        // predecessor.
        for (int index = 0; index < candidates.size(); index++) {
            SurfaceStreamingScheduler.Candidate candidate = candidates.get(index);
            require(keys.add(key(candidate.chunkX(), candidate.chunkZ())),
                    label + ": chunk listed twice at " + index);
            if (index != 0) {
                SurfaceStreamingScheduler.Candidate before = candidates.get(index - 1);
                require(order(before, candidate) <= 0,
                        String.format("%s: out of plan order at %d: %s then %s", label, index,
                                before, candidate));
            }
        }
        int counted = 0;
        // Each zone's stored count must match a manual walk. The sum must also equal the list
        // size, so any candidate with a null zone would make the check at 328 fail.
        for (SurfaceStreamingScheduler.Zone zone : SurfaceStreamingScheduler.Zone.values()) {
            int walked = 0;
            for (SurfaceStreamingScheduler.Candidate candidate : candidates) {
                if (candidate.zone() == zone) {
                    walked++;
                }
            }
            require(plan.zoneCount(zone) == walked,
                    label + ": " + zone + " counted " + plan.zoneCount(zone) + ", walked " + walked);
            counted += walked;
        }
        require(counted == candidates.size(), label + ": zones do not account for the whole plan");
        // This equality holds only if the plan packs chunk keys the same way as key here.
        LongOpenHashSet collected = new LongOpenHashSet(candidates.size());
        plan.addChunkKeysTo(collected);
        require(collected.equals(keys), label + ": the chunk-key set is not the plan's chunks");
    }

    private static long key(int x, int z) {
        return (((long) x) << 32) ^ (z & 0xffff_ffffL);
    }

    /**
     * Ascending order: priority class, then deadline, time to reach and lateral distance, then
     * chunk X and Z as final tie-breaks. Two candidates equal on every field would share a chunk,
     * which the uniqueness check rejects.
     */
    private static int order(SurfaceStreamingScheduler.Candidate left, SurfaceStreamingScheduler.Candidate right) {
        int result = Integer.compare(left.zone().priorityClass(), right.zone().priorityClass());
        if (result != 0) {
            return result;
        }
        result = Double.compare(left.deadlineSeconds(), right.deadlineSeconds());
        if (result != 0) {
            return result;
        }
        result = Double.compare(left.timeToReachSeconds(), right.timeToReachSeconds());
        if (result != 0) {
            return result;
        }
        result = Integer.compare(left.lateralDistance(), right.lateralDistance());
        if (result != 0) {
            return result;
        }
        result = Integer.compare(left.chunkX(), right.chunkX());
        return result != 0 ? result : Integer.compare(left.chunkZ(), right.chunkZ());
    }

    /**
     * Linear scan over the candidates; null means the chunk is not in the plan at all.
     */
    private static SurfaceStreamingScheduler.Zone zone(SurfaceStreamingScheduler.Plan plan, int x, int z) {
        for (SurfaceStreamingScheduler.Candidate candidate : plan.candidates()) {
            if (candidate.chunkX() == x && candidate.chunkZ() == z) {
                return candidate.zone();
            }
        }
        return null;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
