/*
 * Simulates the Surface streaming scheduler for a player moving at fixed speeds and reports how
 * well a per-tick send budget keeps up, then times the planner itself. Each simulated tick asks
 * the scheduler for a plan at the current position and velocity, diffs the candidate set against
 * the previous tick's, and sends up to the budget of never-sent candidates in plan order. Sent
 * chunks accumulate in one set for the whole run, modelling a client that keeps everything it
 * received. Urgent coverage, start-up and post-turn recovery ticks, churn, estimated bandwidth and
 * zone shares are printed per scenario. Two sanity checks can throw at the end of each run.
 */
package dev.vuy.hvs.benchmark;

import com.sun.management.ThreadMXBean;

import dev.vuy.hvs.runtime.SurfaceStreamingScheduler;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

public final class SurfaceSchedulerBenchmarkMain {
    /**
     * At 0.05 s per tick the simulation runs at 20 Hz, so the 10 s duration gives 200 ticks.
     */
    private static final double TICK_SECONDS = 0.05;
    private static final double DURATION_SECONDS = 10.0;
    /**
     * Only chunks never sent before count toward this budget, capping new sends at 640 chunks per
     * second.
     */
    private static final int SEND_BUDGET_PER_TICK = 32;
    /**
     * Used only to turn chunk counts into estimated MiB per second; no chunk data is encoded in
     * this simulation.
     */
    private static final double AVERAGE_WIRE_BYTES_PER_CHUNK = 877.7;

    private SurfaceSchedulerBenchmarkMain() {
    }

    public static void main(String[] args) {
        System.out.println("HVS Phase 4 predictive scheduler simulation");
        System.out.println("duration=" + DURATION_SECONDS + "s tick=" + (int) (1.0 / TICK_SECONDS) + "Hz sendBudget=" + SEND_BUDGET_PER_TICK
                + " chunks/tick avgWire=" + AVERAGE_WIRE_BYTES_PER_CHUNK + " B/chunk");

        // Each speed runs three paths: straight along +X, diagonal at 45 degrees, and +X turning
        // to +Z halfway through.
        for (double speed : List.of(100.0, 200.0, 300.0, 400.0)) {
            run("straight", speed, false, false);
            run("diagonal", speed, true, false);
            run("turn90", speed, false, true);
        }

        System.out.println("planner micro-cost (single thread, warmed):");
        for (double speed : List.of(100.0, 200.0, 300.0, 400.0)) {
            benchmarkPlannerCost(speed, false);
            benchmarkPlannerCost(speed, true);
        }
    }

    /**
     * Advances the player tick by tick from block 8,8, the centre of chunk 0,0, feeding each
     * tick's plan into the send model and the counters below. The counters are local, so every
     * scenario starts with nothing sent.
     */
    private static void run(String name, double speed, boolean diagonal, boolean turn90) {
        double positionX = 8.0;
        double positionZ = 8.0;
        // Both diagonal components are about 0.7071, so the diagonal path keeps the same total
        // speed as the straight one.
        double dirX = diagonal ? invSqrt2() : 1.0;
        double dirZ = diagonal ? invSqrt2() : 0.0;
        int ticks = (int) Math.round(DURATION_SECONDS / TICK_SECONDS);
        Set<Long> everSent = new HashSet<>();
        Set<Long> previousDesired = Set.of();
        long totalDesiredAdds = 0;
        long totalObsolete = 0;
        long maxObsoleteTick = 0;
        long maxDesiredAddsTick = 0;
        long steadyUrgentMisses = 0;
        long turnUrgentMissSamples = 0;
        long steadySent = 0;
        long steadyTicks = 0;
        int maxPlan = 0;
        int turnRecoveryTicks = 0;
        int currentRecoveryTicks = 0;
        boolean recovering = false;
        boolean initialUrgentReady = false;
        int initialPrepareTicks = 0;
        double lookahead = 0.0;
        long readySamples = 0;
        long visualCoreSamples = 0;
        long visualMarginSamples = 0;
        long warmSamples = 0;
        long conversionSamples = 0;
        long prefetchSamples = 0;

        for (int tick = 0; tick < ticks; tick++) {
            // At tick 100 of 200 the direction switches to +Z and recovery counting starts from
            // zero.
            if (turn90 && tick == ticks / 2) {
                dirX = 0.0;
                dirZ = 1.0;
                recovering = true;
                currentRecoveryTicks = 0;
            }
            // Speed is per second and divided by 20 to give per-tick velocity, matching the
            // position step below: speed 100 moves 5 blocks per tick.
            Vec3 velocity = new Vec3(dirX * speed / 20.0, 0.0, dirZ * speed / 20.0);
            SurfaceStreamingScheduler.Plan plan = SurfaceStreamingScheduler.plan(positionX, positionZ, velocity, speed, Optional.empty());
            lookahead = plan.lookaheadSeconds();
            maxPlan = Math.max(maxPlan, plan.candidates().size());
            HashSet<Long> desired = new HashSet<>(plan.candidates().size() * 2);
            for (SurfaceStreamingScheduler.Candidate candidate : plan.candidates()) {
                desired.add(SurfaceStreamingScheduler.pack(candidate.chunkX(), candidate.chunkZ()));
                switch (candidate.zone()) {
                    case READY -> readySamples++;
                    case VISUAL_CORE -> visualCoreSamples++;
                    case VISUAL_MARGIN -> visualMarginSamples++;
                    case WARM -> warmSamples++;
                    case CONVERSION -> conversionSamples++;
                    case PREFETCH -> prefetchSamples++;
                }
            }
            // Additions are chunks newly desired this tick and obsolete ones are chunks dropped
            // since the last tick; both count set membership only, whether or not anything was
            // sent.
            HashSet<Long> additions = new HashSet<>(desired);
            additions.removeAll(previousDesired);
            HashSet<Long> obsolete = new HashSet<>(previousDesired);
            obsolete.removeAll(desired);
            totalDesiredAdds += additions.size();
            totalObsolete += obsolete.size();
            maxDesiredAddsTick = Math.max(maxDesiredAddsTick, additions.size());
            maxObsoleteTick = Math.max(maxObsoleteTick, obsolete.size());

            // Steady-state sampling starts once the elapsed ticks cover the current lookahead,
            // e.g. 3.0 s of lookahead gives tick 60 onward; the turn scenario never counts as
            // steady, so its steady rates print 0.
            boolean steadyWindow = !turn90 && tick >= (int) Math.ceil(lookahead / TICK_SECONDS);
            int sentThisTick = 0;
            // Candidates are taken in plan order, and the loop stops once 32 new chunks have gone
            // out this tick.
            for (SurfaceStreamingScheduler.Candidate candidate : plan.candidates()) {
                if (sentThisTick >= SEND_BUDGET_PER_TICK) {
                    break;
                }
                long key = SurfaceStreamingScheduler.pack(candidate.chunkX(), candidate.chunkZ());
                // add returns false for a chunk already sent, so resending costs nothing from the
                // budget.
                if (everSent.add(key)) {
                    sentThisTick++;
                }
            }
            // Urgency is measured after this tick's sends, so a chunk sent this tick is not
            // counted as missing.
            long urgentAfterSend = urgentMissing(plan, everSent);
            if (steadyWindow) {
                steadyUrgentMisses += urgentAfterSend;
                steadySent += sentThisTick;
                steadyTicks++;
            }
            if (recovering) {
                turnUrgentMissSamples += urgentAfterSend;
            }
            // Counts ticks until the first tick whose urgent candidates are all sent, including
            // that tick; once true it is never checked again.
            if (!initialUrgentReady) {
                initialPrepareTicks++;
                initialUrgentReady = urgentCovered(plan, everSent);
            }
            // Recovery length is the tick count after the turn up to and including the first fully
            // covered tick; if coverage never returns, turnRecoveryTicks stays 0.
            if (recovering) {
                currentRecoveryTicks++;
                if (urgentCovered(plan, everSent)) {
                    turnRecoveryTicks = currentRecoveryTicks;
                    recovering = false;
                }
            }
            previousDesired = desired;
            positionX += dirX * speed * TICK_SECONDS;
            positionZ += dirZ * speed * TICK_SECONDS;
        }

        // Checked against a fresh plan at the final position, one tick past the last simulated
        // step.
        if (!localReadyInvariant(positionX, positionZ, dirX, dirZ, speed)) {
            throw new IllegalStateException(name + " " + speed + " failed local READY coverage invariant");
        }
        // Uses the lookahead from the last tick's plan only.
        if (lookahead < 2.0 || lookahead > 5.0) {
            throw new IllegalStateException("lookahead outside configured range");
        }

        // Example: 3200 unique chunks over 10 s give 320 chunks/s, and 320 times 877.7 bytes is
        // about 0.268 MiB/s.
        double uniqueChunksPerSecond = everSent.size() / DURATION_SECONDS;
        double estimatedMiBPerSecond = uniqueChunksPerSecond * AVERAGE_WIRE_BYTES_PER_CHUNK / 1048576.0;
        // Steady rate divides chunks sent in the steady window by its length in seconds: 1280
        // chunks over 140 ticks is 1280 / 7.0, about 182.9 chunks/s.
        double steadyChunksPerSecond = steadyTicks == 0 ? 0.0 : steadySent / (steadyTicks * TICK_SECONDS);
        double steadyMiBPerSecond = steadyChunksPerSecond * AVERAGE_WIRE_BYTES_PER_CHUNK / 1048576.0;
        // Zone shares are fractions of all candidate occurrences across every tick, so a chunk
        // planned on many ticks is counted each time.
        long zoneSamples = readySamples + visualCoreSamples + visualMarginSamples
                + warmSamples + conversionSamples + prefetchSamples;
        System.out.printf(Locale.ROOT,
                "%s speed=%.0f lookahead=%.2fs sentUnique=%d totalRate=%.1f chunks/s totalWire=%.3f MiB/s steadyRate=%.1f chunks/s steadyWire=%.3f MiB/s maxPlan=%d desiredAdds=%d obsolete=%d maxAddTick=%d maxObsoleteTick=%d steadyUrgentMisses=%d turnUrgentMissSamples=%d initialPrepareTicks=%d turnRecoveryTicks=%d zones[ready=%.1f%% visualCore=%.1f%% visualMargin=%.1f%% warm=%.1f%% conversion=%.1f%% prefetch=%.1f%%]%n",
                name, speed, lookahead, everSent.size(), uniqueChunksPerSecond, estimatedMiBPerSecond,
                steadyChunksPerSecond, steadyMiBPerSecond, maxPlan, totalDesiredAdds, totalObsolete, maxDesiredAddsTick, maxObsoleteTick,
                steadyUrgentMisses, turnUrgentMissSamples, initialPrepareTicks, turnRecoveryTicks,
                percent(readySamples, zoneSamples), percent(visualCoreSamples, zoneSamples),
                percent(visualMarginSamples, zoneSamples), percent(warmSamples, zoneSamples),
                percent(conversionSamples, zoneSamples), percent(prefetchSamples, zoneSamples));
    }

    /**
     * Only the leading run of candidates with a deadline at or below zero is treated as urgent;
     * the scan stops at the first positive deadline, so urgent candidates placed after it are not
     * checked.
     */
    private static boolean urgentCovered(SurfaceStreamingScheduler.Plan plan, Set<Long> sent) {
        for (SurfaceStreamingScheduler.Candidate candidate : plan.candidates()) {
            if (candidate.deadlineSeconds() > 0.0) {
                break;
            }
            if (!sent.contains(SurfaceStreamingScheduler.pack(candidate.chunkX(), candidate.chunkZ()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same urgent prefix as urgentCovered, but counts how many of those candidates are unsent
     * instead of stopping at the first.
     */
    private static long urgentMissing(SurfaceStreamingScheduler.Plan plan, Set<Long> sent) {
        long missing = 0;
        for (SurfaceStreamingScheduler.Candidate candidate : plan.candidates()) {
            if (candidate.deadlineSeconds() > 0.0) {
                break;
            }
            if (!sent.contains(SurfaceStreamingScheduler.pack(candidate.chunkX(), candidate.chunkZ()))) {
                missing++;
            }
        }
        return missing;
    }

    /**
     * Requires every chunk in the 5 by 5 square centred on the player's chunk to appear in the
     * plan, at any zone.
     */
    private static boolean localReadyInvariant(double x, double z, double dirX, double dirZ, double speed) {
        SurfaceStreamingScheduler.Plan plan = SurfaceStreamingScheduler.plan(x, z, new Vec3(dirX * speed / 20.0, 0.0, dirZ * speed / 20.0), speed, Optional.empty());
        Set<Long> keys = new HashSet<>();
        for (SurfaceStreamingScheduler.Candidate candidate : plan.candidates()) {
            keys.add(SurfaceStreamingScheduler.pack(candidate.chunkX(), candidate.chunkZ()));
        }
        // Flooring before the shift keeps negative coordinates in the right chunk: x = -1.5 floors
        // to -2, and -2 >> 4 is chunk -1.
        int originX = (int) Math.floor(x) >> 4;
        int originZ = (int) Math.floor(z) >> 4;
        for (int dz = -2; dz <= 2; dz++) {
            for (int dx = -2; dx <= 2; dx++) {
                if (!keys.contains(SurfaceStreamingScheduler.pack(originX + dx, originZ + dz))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static double percent(long value, long total) {
        return total == 0 ? 0.0 : value * 100.0 / total;
    }

    private static double invSqrt2() {
        return 1.0 / Math.sqrt(2.0);
    }

    /**
     * Times the planner alone on the current thread, with per-call allocation where the JVM
     * reports it.
     */
    private static void benchmarkPlannerCost(double speed, boolean diagonal) {
        double dirX = diagonal ? invSqrt2() : 1.0;
        double dirZ = diagonal ? invSqrt2() : 0.0;
        Vec3 velocity = new Vec3(dirX * speed / 20.0, 0.0, dirZ * speed / 20.0);
        // The 300 warm-up calls are not recorded and run before the timed ones.
        int warmup = 300;
        int samples = 2000;
        for (int i = 0; i < warmup; i++) {
            // Positions drift by a quarter and an eighth of a block per call, so each call plans
            // from a slightly different spot.
            SurfaceStreamingScheduler.plan(i * 0.25, i * 0.125, velocity, speed, Optional.empty());
        }
        // The meter reads the thread that creates it, so it must be built and queried on the
        // planner thread, as it is here.
        AllocationMeter allocations = new AllocationMeter();
        long[] nanos = new long[samples];
        long[] allocated = new long[samples];
        for (int i = 0; i < samples; i++) {
            long beforeAllocated = allocations.current();
            long start = System.nanoTime();
            SurfaceStreamingScheduler.plan(i * 0.25, i * 0.125, velocity, speed, Optional.empty());
            nanos[i] = System.nanoTime() - start;
            allocated[i] = allocations.delta(beforeAllocated);
        }
        System.out.printf(Locale.ROOT, "planner %s %.0fbps us p50=%.1f p95=%.1f p99=%.1f max=%.1f alloc p50=%.1f KiB p95=%.1f KiB%n",
                diagonal ? "diagonal" : "straight", speed, percentile(nanos, 0.50) / 1_000.0,
                percentile(nanos, 0.95) / 1_000.0, percentile(nanos, 0.99) / 1_000.0,
                max(nanos) / 1_000.0, percentile(allocated, 0.50) / 1024.0, percentile(allocated, 0.95) / 1024.0);
    }

    /**
     * Reads bytes allocated by one thread through the JDK's extended thread MXBean, enabling the
     * counter if it is supported but switched off.
     */
    private static final class AllocationMeter {
        private final ThreadMXBean bean;
        private final long threadId = Thread.currentThread().threadId();

        AllocationMeter() {
            // Falls back to no bean when the platform bean lacks the extended interface or
            // allocation support.
            ThreadMXBean candidate = ManagementFactory.getThreadMXBean() instanceof ThreadMXBean extended ? extended : null;
            if (candidate != null && candidate.isThreadAllocatedMemorySupported()) {
                if (!candidate.isThreadAllocatedMemoryEnabled()) {
                    candidate.setThreadAllocatedMemoryEnabled(true);
                }
                this.bean = candidate;
            } else {
                this.bean = null;
            }
        }

        /**
         * Returns -1 without a bean so delta can tell that no baseline was taken.
         */
        long current() {
            return bean == null ? -1L : bean.getThreadAllocatedBytes(threadId);
        }

        /**
         * Clamps to zero and returns 0 when unsupported, so allocation percentiles print 0 rather
         * than fail.
         */
        long delta(long before) {
            if (bean == null || before < 0L) {
                return 0L;
            }
            return Math.max(0L, bean.getThreadAllocatedBytes(threadId) - before);
        }
    }

    /**
     * Nearest-rank percentile on a sorted copy, as 2000 samples at p=0.99 give index 1979; the
     * array must not be empty, and the only caller passes 2000 samples.
     */
    private static long percentile(long[] values, double p) {
        long[] copy = values.clone();
        Arrays.sort(copy);
        int index = Math.max(0, Math.min(copy.length - 1, (int) Math.ceil(copy.length * p) - 1));
        return copy[index];
    }

    /**
     * Starts from 0, so all-negative or empty input reports 0.
     */
    private static long max(long[] values) {
        long result = 0;
        for (long value : values) {
            result = Math.max(result, value);
        }
        return result;
    }
}
