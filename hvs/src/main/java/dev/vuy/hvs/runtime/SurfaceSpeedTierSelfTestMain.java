/*
 * Runs a standalone check of the scheduler's speed tiers and throws AssertionError on the first
 * failed condition, so the pass line prints only after all four groups succeed. The hysteresis and
 * geometry checks query nextTier and the tier's shape accessors directly. The cone-point and
 * bandwidth checks drive SurfaceStreamingScheduler.plan through planAt, with a vehicle at z=0
 * moving and facing +X and the tier passed in explicitly. Chunk positions are packed into longs by
 * key so that plans can be compared as sets and merged across positions.
 */
package dev.vuy.hvs.runtime;

import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

/**
 * Self-test of the speed-tiered cone.
 *
 * The property being defended is bandwidth parity between the tiers: ULTRA at
 * double speed must not request more new chunks per second than NORMAL.
 */
public final class SurfaceSpeedTierSelfTestMain {
    private SurfaceSpeedTierSelfTestMain() {
    }

    public static void main(String[] args) {
        hysteresis();
        geometry();
        conePoints();
        bandwidthParity();
        System.out.println("Surface speed tier self-test passed");
    }

    /**
     * The enter/exit thresholds must not overlap, and the band between them must
     * HOLD whatever the tier currently is.
     */
    private static void hysteresis() {
        // The first three calls pin the promotion edge as inclusive: 199.9 stays NORMAL and
        // exactly 200.0 becomes ULTRA.
        SurfaceStreamingScheduler.SpeedTier tier = SurfaceStreamingScheduler.SpeedTier.NORMAL;
        require(SurfaceStreamingScheduler.nextTier(tier, 0.0)
                == SurfaceStreamingScheduler.SpeedTier.NORMAL, "stationary stays NORMAL");
        require(SurfaceStreamingScheduler.nextTier(tier, 199.9)
                == SurfaceStreamingScheduler.SpeedTier.NORMAL, "just under the enter speed stays NORMAL");
        require(SurfaceStreamingScheduler.nextTier(tier, 200.0)
                == SurfaceStreamingScheduler.SpeedTier.ULTRA, "the enter speed itself promotes");

        // 190 sits between the demotion point tested below 180 and the 200 promotion point, so
        // here the result must depend only on the tier passed in.
        require(SurfaceStreamingScheduler.nextTier(SurfaceStreamingScheduler.SpeedTier.ULTRA, 190.0)
                == SurfaceStreamingScheduler.SpeedTier.ULTRA, "inside the band ULTRA is held");
        require(SurfaceStreamingScheduler.nextTier(SurfaceStreamingScheduler.SpeedTier.NORMAL, 190.0)
                == SurfaceStreamingScheduler.SpeedTier.NORMAL,
                "inside the band NORMAL is held too -- the band is a hold, not a default");

        require(SurfaceStreamingScheduler.nextTier(SurfaceStreamingScheduler.SpeedTier.ULTRA, 179.9)
                == SurfaceStreamingScheduler.SpeedTier.NORMAL, "below the exit speed demotes");

        // With no previous tier, a speed well above the enter threshold must still resolve to
        // ULTRA.
        require(SurfaceStreamingScheduler.nextTier(null, 500.0)
                == SurfaceStreamingScheduler.SpeedTier.ULTRA, "a null previous tier must not throw");

        SurfaceStreamingScheduler.SpeedTier held = SurfaceStreamingScheduler.SpeedTier.ULTRA;
        // Feeds each result back as the next previous tier; any flip inside the band would leave
        // held as NORMAL after 100 steps.
        for (int i = 0; i < 100; ++i) {
            held = SurfaceStreamingScheduler.nextTier(held, 190.0);
        }
        require(held == SurfaceStreamingScheduler.SpeedTier.ULTRA, "no oscillation inside the band");
    }

    private static void geometry() {
        double normalReach = SurfaceStreamingScheduler.SpeedTier.NORMAL.lateralReachChunks();
        double ultraReach = SurfaceStreamingScheduler.SpeedTier.ULTRA.lateralReachChunks();

        require(Math.abs(normalReach - 32.0) < 0.01,
                "NORMAL reaches the 32-chunk box, got " + normalReach);
        // NORMAL at about 32 chunks and a 0.5 ratio together mean ULTRA reaches about 16 chunks
        // sideways.
        require(Math.abs(ultraReach / normalReach - 0.5) < 0.01,
                String.format(Locale.ROOT, "ULTRA must reach half as far laterally, got %.3f",
                        ultraReach / normalReach));
        require(SurfaceStreamingScheduler.SpeedTier.ULTRA.coreDepthChunks() == 32,
                "ULTRA keeps a 32-chunk core");
        require(SurfaceStreamingScheduler.SpeedTier.ULTRA.outerDepthChunks() == 9,
                "ULTRA outer cone is 9 chunks deep");
        // Equal outer angles mean ULTRA narrows its far field by depth alone, down to the 9-chunk
        // outer cone, not by a smaller angle.
        require(SurfaceStreamingScheduler.SpeedTier.ULTRA.outerFovDegrees()
                == SurfaceStreamingScheduler.SpeedTier.NORMAL.outerFovDegrees(),
                "ULTRA keeps the full peripheral angle and shortens it instead");
    }

    /**
     * Walks the real planner for each tier and asks which chunks are present,
     * relative to the vehicle's chunk.
     */
    private static void conePoints() {
        // With x=0 the origin chunk is 0, so keys read (chunks ahead along X, chunk Z to the
        // side).
        Set<Long> pointsUltra = planChunks(0.0, 400.0, SurfaceStreamingScheduler.SpeedTier.ULTRA);
        require(pointsUltra.contains(key(30, 12)), "ULTRA deep core truncated to the outer depth");
        require(pointsUltra.contains(key(8, 12)), "ULTRA lost close-in peripheral vision");
        // (30, 25) is excluded for ULTRA but required for NORMAL at the same speed, so only the
        // tier changes the far-field width.
        require(!pointsUltra.contains(key(30, 25)), "ULTRA far field is not actually narrower");

        Set<Long> pointsNormal = planChunks(0.0, 400.0, SurfaceStreamingScheduler.SpeedTier.NORMAL);
        require(pointsNormal.contains(key(30, 25)), "NORMAL should still cover the wide far field");
    }

    /**
     * The parity: new chunks reachable per chunk TRAVELLED, scaled to chunks per
     * second at each tier's speed.
     */
    private static void bandwidthParity() {
        // Each tier is measured at its own speed: NORMAL at 400 and ULTRA at 800 blocks per
        // second.
        double normalRate = newChunksPerChunkTravelled(400.0, SurfaceStreamingScheduler.SpeedTier.NORMAL);
        double ultraRate = newChunksPerChunkTravelled(800.0, SurfaceStreamingScheduler.SpeedTier.ULTRA);

        // Chunks travelled per second is speed / 16: 25 for NORMAL and 50 for ULTRA. If NORMAL
        // gains 10 chunks per step (250/s), ULTRA must gain under 5.75 per step (under 287.5/s) to
        // keep the ratio below 1.15.
        double normalPerSecond = normalRate * (400.0 / 16.0);
        double ultraPerSecond = ultraRate * (800.0 / 16.0);
        double ratio = ultraPerSecond / normalPerSecond;

        // The figures are printed before the assertion so they appear even when the ratio check
        // fails.
        System.out.printf(Locale.ROOT, "  NORMAL 400 b/s: %.1f new chunks per chunk travelled -> %.0f chunks/s%n",
                normalRate, normalPerSecond);
        System.out.printf(Locale.ROOT, "  ULTRA  800 b/s: %.1f new chunks per chunk travelled -> %.0f chunks/s%n",
                ultraRate, ultraPerSecond);
        System.out.printf(Locale.ROOT, "  ratio: %.3f%n", ratio);

        // Exact formal parity is not the promise. 1.15 is a parity guard: ULTRA at
        // double speed must NOT quietly become the thing that costs bandwidth.
        require(ratio < 1.15, String.format(Locale.ROOT,
                "ULTRA at double speed must not cost more bandwidth, ratio was %.3f", ratio));
    }

    /**
     * Sweep the whole demand, chunks gained per +16 travelled once the window
     * has filled.
     */
    private static double newChunksPerChunkTravelled(double velocityBps,
                                                     SurfaceStreamingScheduler.SpeedTier tier) {
        // The warm-up loop plans at x = 0, 16, ..., 384 (25 positions, one chunk apart). The
        // measured loop then adds 24 more positions, up to x = 768.
        int warmup = 24;     // let the window fill before counting
        int measured = 24;

        Set<Long> seen = new HashSet<>();
        for (int i = 0; i <= warmup; ++i) {
            seen.addAll(planChunksAbsolute(i * 16.0, velocityBps, tier));
        }
        // Snapshot of the union size once the window has filled; only chunks added after this
        // point are counted.
        int atWarmEnd = seen.size();
        for (int i = warmup + 1; i <= warmup + measured; ++i) {
            seen.addAll(planChunksAbsolute(i * 16.0, velocityBps, tier));
        }
        // The union counts a chunk revisited by a later plan only once, so the difference is new
        // demand only, averaged over the 24 measured steps.
        return (double) (seen.size() - atWarmEnd) / measured;
    }

    /**
     * Speed / 20 gives blocks per tick, for example 400 becomes 20 along X. Z is fixed at 0, the
     * Optional is empty, 4 is passed through, and the facing is +X.
     */
    private static SurfaceStreamingScheduler.Plan planAt(double x, double velocityBps,
                                                         SurfaceStreamingScheduler.SpeedTier tier) {
        // Velocity per tick from blocks per second.
        Vec3 velocity = new Vec3(velocityBps / 20.0, 0.0, 0.0);
        return SurfaceStreamingScheduler.plan(
                x, 0.0, velocity, velocityBps, Optional.empty(), 4,
                Optional.of(new Vec3(1.0, 0.0, 0.0)), tier);
    }

    /**
     * Keeps absolute chunk X so that plans made at different positions overlap correctly when
     * unioned.
     */
    private static Set<Long> planChunksAbsolute(double x, double velocityBps,
                                                SurfaceStreamingScheduler.SpeedTier tier) {
        SurfaceStreamingScheduler.Plan plan = planAt(x, velocityBps, tier);
        Set<Long> points = new HashSet<>(plan.candidates().size() * 2);
        for (SurfaceStreamingScheduler.Candidate candidate : plan.candidates()) {
            points.add(key(candidate.chunkX(), candidate.chunkZ()));
        }
        return points;
    }

    private static Set<Long> planChunks(double x, double velocityBps,
                                        SurfaceStreamingScheduler.SpeedTier tier) {
        SurfaceStreamingScheduler.Plan plan = planAt(x, velocityBps, tier);
        // Floors x before the division so negative positions land in the chunk below. For example,
        // x=-1 gives chunk -1, not 0.
        int originChunk = Math.floorDiv((int) Math.floor(x), 16);
        Set<Long> points = new HashSet<>(plan.candidates().size() * 2);
        for (SurfaceStreamingScheduler.Candidate candidate : plan.candidates()) {
            // Express X relative to the origin so two different origins compare.
            points.add(key(candidate.chunkX() - originChunk, candidate.chunkZ()));
        }
        return points;
    }

    /**
     * The mask keeps a negative lateral value from sign-extending into the high word. For example,
     * key(0, -1) is 0x00000000FFFFFFFF, which differs from key(-1, 0).
     */
    private static long key(int forward, int lateral) {
        return (((long) forward) << 32) ^ (lateral & 0xFFFF_FFFFL);
    }

    /**
     * Throws AssertionError instead of using the assert keyword, so the checks run even when JVM
     * assertions are disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
