/*
 * Collects the overlay regions of every level, then compacts them one by one on a daemon worker
 * thread while commands read or cancel the same job through the volatile field. start is
 * synchronized with stopForShutdown, so two starts can't both launch workers, and shutdown cancels
 * the job and waits briefly for its worker. The Job's atomic counters are written only by the
 * worker and read by status at any time, and the final result is reported back to the command
 * source on the server thread.
 */
package dev.vuy.hvs.runtime;

import dev.vuy.hvs.HighVelocityStreamingMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * /hvs compact: folds each dimension's just-in-time overlay regions into its prebaked database,
 * on a background thread, one job at a time, cancellable between regions.
 */
public final class SurfaceCompactService {
    public static final SurfaceCompactService INSTANCE = new SurfaceCompactService();

    /**
     * Holds the latest job, finished or not; only a running one blocks start, and shutdown sets it
     * to null, so status then reports that no compaction has run.
     */
    private volatile Job job;

    private SurfaceCompactService() {
    }

    public void register() {
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> stopForShutdown());
    }

    public synchronized int start(CommandSourceStack source) {
        // A finished job is simply replaced below, so its status can no longer be queried once a
        // new one starts.
        if (job != null && !job.finished) {
            source.sendFailure(HvsText.of("highvelocitystreaming.compact.already_running"));
            return 0;
        }
        List<Target> targets = new ArrayList<>();
        for (ServerLevel level : source.getServer().getAllLevels()) {
            SurfaceRuntimePipeline pipeline = HvsRuntime.INSTANCE.pipelineForRefresh(level);
            // Listing fails as a whole: if any level throws, no job is created, even for levels
            // already collected.
            try {
                for (long region : pipeline.overlayRegions()) {
                    targets.add(new Target(level, pipeline, region));
                }
            } catch (Exception failure) {
                source.sendFailure(HvsText.of("highvelocitystreaming.compact.failed", failure.toString()));
                return 0;
            }
        }
        Job created = new Job(source.getServer(), source, targets);
        job = created;
        // job is assigned before the worker starts, so a status or cancel issued right after
        // already sees the running job.
        created.worker.start();
        source.sendSuccess(() -> HvsText.of("highvelocitystreaming.compact.started", targets.size()), true);
        return 1;
    }

    public int status(CommandSourceStack source) {
        Job current = job;
        if (current == null) {
            source.sendSuccess(() -> HvsText.of("highvelocitystreaming.compact.never_run"), false);
            return 1;
        }
        // A cancelled job is still reported through finished, since run sets finished after its
        // loop ends, even when it stopped early.
        String key = current.finished
                ? (current.cancelled.get() ? "highvelocitystreaming.compact.status.cancelled" : "highvelocitystreaming.compact.status.finished")
                : "highvelocitystreaming.compact.status.running";
        String details = current.details();
        source.sendSuccess(() -> HvsText.of(key, details), false);
        return 1;
    }

    public int cancel(CommandSourceStack source) {
        Job current = job;
        if (current == null || current.finished) {
            source.sendFailure(HvsText.of("highvelocitystreaming.compact.not_running"));
            return 0;
        }
        // Only the flag is set; the worker checks it before each region, so a region already being
        // compacted runs to its end.
        current.cancelled.set(true);
        source.sendSuccess(() -> HvsText.of("highvelocitystreaming.compact.cancelling"), false);
        return 1;
    }

    private synchronized void stopForShutdown() {
        Job current = job;
        job = null;
        if (current == null) {
            return;
        }
        current.cancelled.set(true);
        try {
            // Waits at most 2 s; the worker is a daemon thread, so one still busy after that will
            // not keep the JVM alive.
            current.worker.join(2_000L);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private static void run(Job job) {
        for (Target target : job.targets) {
            if (job.cancelled.get()) {
                break;
            }
            int regionX = SurfaceOverlayRegions.regionX(target.region());
            int regionZ = SurfaceOverlayRegions.regionZ(target.region());
            try {
                SurfaceRuntimePipeline.CompactedRegion result = target.pipeline().compactRegionIntoPrebake(regionX, regionZ);
                // The result is counted only on success, so chunks and overlaysRemoved reflect
                // only regions that compacted without throwing.
                job.chunks.addAndGet(result.chunks());
                if (result.overlayRemoved()) {
                    job.overlaysRemoved.incrementAndGet();
                }
            } catch (Exception failure) {
                job.failed.incrementAndGet();
                HighVelocityStreamingMod.LOGGER.warn("HVS Surface compaction failed for {} region {},{}",
                        target.level().dimension().identifier(), regionX, regionZ, failure);
            }
            // Failed regions are counted too, so regions reaches targets.size() whenever the loop
            // is not cancelled, e.g. 10/10 with failed=2.
            job.regions.incrementAndGet();
        }
        // finishedNanos is written before the volatile finished flag, so a reader that sees
        // finished true also sees the end time used by details().
        job.finishedNanos = System.nanoTime();
        job.finished = true;
        String summary = job.details();
        HighVelocityStreamingMod.LOGGER.info("HVS Surface compaction {}: {}", job.cancelled.get() ? "cancelled" : "complete", summary);
        // The reply is posted to the server thread instead of being sent from the worker.
        job.server.execute(() -> {
            if (job.cancelled.get()) {
                job.source.sendSuccess(() -> HvsText.of("highvelocitystreaming.compact.status.cancelled", summary), true);
            } else if (job.failed.get() > 0) {
                job.source.sendFailure(HvsText.of("highvelocitystreaming.compact.failed", summary));
            } else {
                job.source.sendSuccess(() -> HvsText.of("highvelocitystreaming.compact.complete", summary), true);
            }
        });
    }

    private record Target(ServerLevel level, SurfaceRuntimePipeline pipeline, long region) {
    }

    private static final class Job {
        final MinecraftServer server;
        final CommandSourceStack source;
        final List<Target> targets;
        final AtomicBoolean cancelled = new AtomicBoolean();
        final AtomicInteger regions = new AtomicInteger();
        final AtomicInteger chunks = new AtomicInteger();
        final AtomicInteger overlaysRemoved = new AtomicInteger();
        final AtomicInteger failed = new AtomicInteger();
        final long startedNanos = System.nanoTime();
        final Thread worker;
        volatile long finishedNanos;
        volatile boolean finished;

        Job(MinecraftServer server, CommandSourceStack source, List<Target> targets) {
            this.server = server;
            this.source = source;
            this.targets = targets;
            this.worker = new Thread(() -> SurfaceCompactService.run(this), "HVS-surface-compact");
            this.worker.setDaemon(true);
        }

        /**
         * While running, elapsed is measured to now, afterwards to finishedNanos, e.g. 3 of 10
         * regions after 4.2 s gives regions=3/10 … elapsed=4.2s.
         */
        String details() {
            return "regions=" + regions.get() + "/" + targets.size()
                    + " chunks=" + chunks.get()
                    + " overlaysRemoved=" + overlaysRemoved.get()
                    + " failed=" + failed.get()
                    + " elapsed=" + String.format(Locale.ROOT, "%.1fs", ((finished ? finishedNanos : System.nanoTime()) - startedNanos) / 1_000_000_000.0);
        }
    }
}
