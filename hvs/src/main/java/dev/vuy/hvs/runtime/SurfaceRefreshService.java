/*
 * Runs a server-side job that re-extracts surface data for a chosen set of chunks and pushes the
 * results to clients. start and startArea build a queue of chunk positions, and begin wraps it in
 * a Job with its own worker thread. On each server tick a few targets are turned into NBT
 * snapshots, either by serializing a loaded chunk at once or by an async read of saved chunk data,
 * and both paths feed a bounded queue. The worker takes snapshots from that queue, extracts
 * surface data, installs it through the pipeline and records packed chunk keys, which the tick
 * drains into resendSurfaceChunks. The counters pendingAsync and outstandingSnapshots let
 * maybeFinish tell when nothing is left in flight; start and startArea refuse a new job while one
 * is unfinished, and server shutdown cancels the current job.
 */
package dev.vuy.hvs.runtime;

import dev.vuy.hvs.HighVelocityStreamingMod;
import dev.vuy.hvs.bake.AnvilSurfaceExtractor;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceChunkRecord;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Singleton whose job field is shared by command handlers, the end-of-tick callback, the worker
 * thread and async read callbacks.
 */
public final class SurfaceRefreshService {
    public static final SurfaceRefreshService INSTANCE = new SurfaceRefreshService();

    static final int MAX_RADIUS_CHUNKS = 64;
    /**
     * Caps rectangular refreshes at the number of chunks a radius-64 disc from start would cover,
     * so both commands have the same upper bound on work.
     */
    static final int MAX_AREA_CHUNKS = discAreaChunks(MAX_RADIUS_CHUNKS);
    private static final int SNAPSHOTS_PER_TICK = 4;
    /**
     * Together with the queue capacity this bounds memory: the tick stops submitting reads once 96
     * are in flight or the free queue space no longer exceeds them.
     */
    private static final int MAX_ASYNC_READS = 96;
    private static final int SNAPSHOT_QUEUE_CAPACITY = 192;

    /**
     * Volatile because tick, status and cancel read it without the lock, while begin and
     * stopForShutdown replace it.
     */
    private volatile Job job;

    private SurfaceRefreshService() {
    }

    public void register() {
        ServerTickEvents.END_SERVER_TICK.register(this::tick);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> stopForShutdown());
    }

    /**
     * Returns 1 on success and 0 on rejection, as a command result; radius 0 refreshes only the
     * chunk the source stands in.
     */
    synchronized int start(CommandSourceStack source, int radius) {
        if (radius < 0 || radius > MAX_RADIUS_CHUNKS) {
            source.sendFailure(HvsText.of("highvelocitystreaming.refresh.radius_range", MAX_RADIUS_CHUNKS));
            return 0;
        }
        if (job != null && !job.finished) {
            source.sendFailure(HvsText.of("highvelocitystreaming.refresh.already_running"));
            return 0;
        }

        // Flooring before the shift keeps negative positions in the right chunk: x = -0.5 floors
        // to -1, and -1 >> 4 is chunk -1, not 0.
        int centerChunkX = (int) Math.floor(source.getPosition().x()) >> 4;
        int centerChunkZ = (int) Math.floor(source.getPosition().z()) >> 4;
        ArrayDeque<ChunkPos> targets = new ArrayDeque<>();
        long radiusSquared = (long) radius * radius;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                // Disc test on chunk offsets; with radius 1 only the centre and its four edge
                // neighbours pass, since each corner has a squared distance of 2.
                if ((long) dx * dx + (long) dz * dz <= radiusSquared) {
                    targets.add(new ChunkPos(centerChunkX + dx, centerChunkZ + dz));
                }
            }
        }
        if (targets.isEmpty()) {
            targets.add(new ChunkPos(centerChunkX, centerChunkZ));
        }
        return begin(source, targets, "radius=" + radius + " center=" + centerChunkX + "," + centerChunkZ);
    }

    /**
     * Unlike start there is no radius check; the size of the area is limited by its chunk count
     * instead.
     */
    synchronized int startArea(CommandSourceStack source, ColumnPos from, ColumnPos to) {
        if (job != null && !job.finished) {
            source.sendFailure(HvsText.of("highvelocitystreaming.refresh.already_running"));
            return 0;
        }

        ChunkRectangle rectangle = ChunkRectangle.betweenBlocks(from.x(), from.z(), to.x(), to.z());
        // chunks() is computed in long, so an area spanning huge coordinates is rejected rather
        // than overflowing into a small or negative count.
        if (rectangle.chunks() > MAX_AREA_CHUNKS) {
            source.sendFailure(HvsText.of("highvelocitystreaming.refresh.area_too_large",
                    rectangle.width(), rectangle.depth(), rectangle.chunks(), MAX_AREA_CHUNKS));
            return 0;
        }

        ArrayDeque<ChunkPos> targets = new ArrayDeque<>();
        // Targets are queued row by row along z, west to east within each row, and the tick
        // consumes them in that order.
        for (int z = rectangle.minChunkZ(); z <= rectangle.maxChunkZ(); z++) {
            for (int x = rectangle.minChunkX(); x <= rectangle.maxChunkX(); x++) {
                targets.add(new ChunkPos(x, z));
            }
        }
        return begin(source, targets, rectangle.describe(from, to));
    }

    /**
     * Inclusive chunk bounds, normalised so that min is never greater than max; blocks 0..31 by
     * 0..15 become chunks 0..1 by 0..0, which is 2 chunks.
     */
    record ChunkRectangle(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        static ChunkRectangle betweenBlocks(int firstX, int firstZ, int secondX, int secondZ) {
            return new ChunkRectangle(
                    Math.min(firstX, secondX) >> 4,
                    Math.min(firstZ, secondZ) >> 4,
                    Math.max(firstX, secondX) >> 4,
                    Math.max(firstZ, secondZ) >> 4);
        }

        /**
         * The long cast happens before the subtraction, so a span from the lowest to the highest
         * int chunk does not wrap.
         */
        long width() {
            return (long) maxChunkX - minChunkX + 1L;
        }

        long depth() {
            return (long) maxChunkZ - minChunkZ + 1L;
        }

        long chunks() {
            return width() * depth();
        }

        String describe(ColumnPos from, ColumnPos to) {
            return "area=blocks " + Math.min(from.x(), to.x()) + "," + Math.min(from.z(), to.z())
                    + ".." + Math.max(from.x(), to.x()) + "," + Math.max(from.z(), to.z())
                    + " chunks " + minChunkX + ".." + maxChunkX + " x " + minChunkZ + ".." + maxChunkZ;
        }
    }

    /**
     * Called only from the synchronized start methods, after they have made sure no unfinished job
     * exists, so the job is replaced under the lock.
     */
    private int begin(CommandSourceStack source, ArrayDeque<ChunkPos> targets, String description) {
        ServerLevel level = source.getLevel();
        SurfaceRuntimePipeline pipeline = HvsRuntime.INSTANCE.pipelineForRefresh(level);
        // The region folder of this dimension's storage under the world root is where the tick
        // looks for .mca files before it asks for a read.
        Path regionDirectory = DimensionType.getStorageFolder(level.dimension(), source.getServer().getWorldPath(LevelResource.ROOT))
                .resolve("region");
        Job created = new Job(source.getServer(), source, level, pipeline, regionDirectory, description, targets);
        // The field is published before the worker starts, so the next tick, status or cancel sees
        // the new job.
        this.job = created;
        created.worker.start();
        HighVelocityStreamingMod.LOGGER.info(
                "HVS Surface refresh started: dimension={} {} targets={} regionDir={}",
                level.dimension().identifier(), description, created.totalTargets, regionDirectory.toAbsolutePath());
        source.sendSuccess(() -> HvsText.of("highvelocitystreaming.refresh.started",
                description, created.totalTargets, level.dimension().identifier().toString()), false);
        source.sendSuccess(() -> HvsText.of("highvelocitystreaming.refresh.sources"), false);
        return 1;
    }

    /**
     * Uses the same inclusive disc test as start, so the count equals the number of targets start
     * would queue for the same radius.
     */
    static int discAreaChunks(int radius) {
        long radiusSquared = (long) radius * radius;
        int count = 0;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                if ((long) dx * dx + (long) dz * dz <= radiusSquared) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Reads the field once into a local, so a concurrent shutdown that nulls it cannot change the
     * job mid-report.
     */
    int status(CommandSourceStack source) {
        Job current = job;
        if (current == null) {
            source.sendSuccess(() -> HvsText.of("highvelocitystreaming.refresh.never_run"), false);
            return 1;
        }
        // Elapsed time is measured from job creation to finishedNanos, or to now while the job runs.
        long endNanos = current.finished ? current.finishedNanos : System.nanoTime();
        double seconds = (endNanos - current.startedNanos) / 1_000_000_000.0;
        String details = current.description
                + " scheduled=" + current.scheduled.get() + "/" + current.totalTargets
                + " refreshed=" + current.refreshed.get()
                + " missing=" + current.missing.get()
                + " failed=" + current.failed.get()
                + " liveSnapshots=" + current.liveSnapshots.get()
                + " savedReads=" + current.savedReads.get()
                + " elapsed=" + String.format(Locale.ROOT, "%.1fs", seconds);
        // A finished job reports as cancelled or finished; any job not yet finished reports as
        // running.
        String key = current.finished
                ? (current.cancelled.get() ? "highvelocitystreaming.refresh.status.cancelled" : "highvelocitystreaming.refresh.status.finished")
                : "highvelocitystreaming.refresh.status.running";
        source.sendSuccess(() -> HvsText.of(key, details), false);
        return 1;
    }

    /**
     * Only asks the job to stop: scheduling halts, callbacks and the worker drop their results,
     * and maybeFinish completes the job once in-flight reads and queued snapshots have been
     * accounted for.
     */
    int cancel(CommandSourceStack source) {
        Job current = job;
        if (current == null || current.finished) {
            source.sendFailure(HvsText.of("highvelocitystreaming.refresh.not_running"));
            return 0;
        }
        current.cancelled.set(true);
        current.targets.clear();
        // Without this flag maybeFinish would never pass its first check, because a cancelled tick
        // no longer reaches the line that sets it.
        current.schedulingDone = true;
        source.sendSuccess(() -> HvsText.of("highvelocitystreaming.refresh.cancelling"), false);
        return 1;
    }

    /**
     * End-of-tick callback; it schedules new work unless the job was cancelled, but it always
     * drains refreshed keys and checks for completion.
     */
    private void tick(MinecraftServer server) {
        Job current = job;
        if (current == null || current.finished) {
            return;
        }
        if (!current.cancelled.get()) {
            int scheduledThisTick = 0;
            // Keep room in the snapshot queue for every read still in flight.
            while (scheduledThisTick < SNAPSHOTS_PER_TICK
                    && !current.targets.isEmpty()
                    && current.snapshots.remainingCapacity() > current.pendingAsync.get()
                    && current.pendingAsync.get() < MAX_ASYNC_READS) {
                ChunkPos pos = current.targets.removeFirst();
                current.scheduled.incrementAndGet();
                // getChunkNow returns only a chunk that is already loaded, so a live chunk is
                // serialized here on the server thread and never forces a load.
                LevelChunk live = current.level.getChunkSource().getChunkNow(pos.x(), pos.z());
                if (live != null) {
                    try {
                        CompoundTag nbt = SerializableChunkData.copyOf(current.level, live).write();
                        if (!offerSnapshot(current, new Snapshot(pos, nbt))) {
                            current.failed.incrementAndGet();
                        } else {
                            current.liveSnapshots.incrementAndGet();
                        }
                    } catch (Throwable failure) {
                        current.failed.incrementAndGet();
                        HighVelocityStreamingMod.LOGGER.warn("HVS refresh live snapshot failed for {}", pos, failure);
                    }
                    // Every target uses one slot of the per-tick budget, whether it succeeded, was
                    // missing or failed.
                    scheduledThisTick++;
                    continue;
                }

                // Each region file covers 32x32 chunks.
                Path regionPath = current.regionDir.resolve("r." + (pos.x() >> 5) + "." + (pos.z() >> 5) + ".mca");
                try {
                    // A missing or empty region file is counted as missing without submitting a
                    // read.
                    if (!Files.isRegularFile(regionPath) || Files.size(regionPath) == 0L) {
                        current.missing.incrementAndGet();
                        scheduledThisTick++;
                        continue;
                    }
                } catch (Throwable failure) {
                    current.failed.incrementAndGet();
                    HighVelocityStreamingMod.LOGGER.warn(
                            "HVS refresh MCA existence check failed for {} at {}", pos, regionPath, failure);
                    scheduledThisTick++;
                    continue;
                }

                // Counted before submission so the capacity check in the loop condition already
                // reserves queue space for this read; undone if submission throws.
                current.pendingAsync.incrementAndGet();
                CompletableFuture<Optional<CompoundTag>> read;
                try {
                    read = current.level.getChunkSource().chunkMap.read(pos);
                } catch (Throwable failure) {
                    current.pendingAsync.decrementAndGet();
                    current.failed.incrementAndGet();
                    HighVelocityStreamingMod.LOGGER.warn("HVS refresh MCA read submission failed for {}", pos, failure);
                    scheduledThisTick++;
                    continue;
                }
                // The callback may run off the server thread; the finally block lowers
                // pendingAsync on every outcome, including cancellation, so maybeFinish can reach
                // zero.
                read.whenComplete((optional, failure) -> {
                    try {
                        if (current.cancelled.get()) {
                            return;
                        }
                        if (failure != null) {
                            current.failed.incrementAndGet();
                            HighVelocityStreamingMod.LOGGER.warn("HVS refresh MCA read failed for {}", pos, failure);
                        } else if (optional == null || optional.isEmpty()) {
                            current.missing.incrementAndGet();
                        } else if (!offerSnapshot(current, new Snapshot(pos, optional.get()))) {
                            current.failed.incrementAndGet();
                            HighVelocityStreamingMod.LOGGER.warn(
                                    "HVS refresh snapshot queue unexpectedly full for {}", pos);
                        } else {
                            current.savedReads.incrementAndGet();
                        }
                    } finally {
                        current.pendingAsync.decrementAndGet();
                    }
                });
                scheduledThisTick++;
            }
            // Once every target has been taken, completion depends only on the counters reaching
            // zero.
            if (current.targets.isEmpty()) {
                current.schedulingDone = true;
            }
        }

        drainRefreshed(current);
        maybeFinish(current);
    }

    /**
     * Drops the job at once so later ticks and status calls see none, then marks it finished so
     * the worker loop exits, interrupts its poll and waits up to two seconds for it.
     */
    private synchronized void stopForShutdown() {
        Job current = job;
        job = null;
        if (current == null) {
            return;
        }
        current.cancelled.set(true);
        current.finished = true;
        current.targets.clear();
        current.snapshots.clear();
        current.worker.interrupt();
        try {
            current.worker.join(2_000L);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        if (current.worker.isAlive()) {
            HighVelocityStreamingMod.LOGGER.warn(
                    "HVS Surface refresh worker did not stop before pipeline shutdown");
        }
    }

    /**
     * Collecting into a set merges duplicate keys and sends one resend request per call instead of
     * one per chunk.
     */
    private void drainRefreshed(Job current) {
        LongOpenHashSet keys = new LongOpenHashSet();
        Long key;
        while ((key = current.refreshedKeys.poll()) != null) {
            keys.add(key.longValue());
        }
        if (!keys.isEmpty()) {
            HvsRuntime.INSTANCE.resendSurfaceChunks(current.level.dimension(), keys);
        }
    }

    /**
     * Completion needs scheduling done, no reads in flight and no snapshots queued or being
     * processed; the worker adds a key before lowering outstandingSnapshots, so by then every key
     * is in the queue.
     */
    private void maybeFinish(Job current) {
        if (!current.schedulingDone || current.pendingAsync.get() != 0 || current.outstandingSnapshots.get() != 0) {
            return;
        }
        // A final drain picks up keys added since the tick's own drain; if any still remain,
        // finishing is retried on the next tick.
        drainRefreshed(current);
        if (!current.refreshedKeys.isEmpty()) {
            return;
        }
        current.finishedNanos = System.nanoTime();
        current.finished = true;
        // Wakes the worker from its timed poll so it sees finished and exits without waiting for
        // the timeout.
        current.worker.interrupt();
        current.server.execute(() -> {
            // The sentinels survive only when no record was installed, and are then reported as
            // 0..0.
            int minRevision = current.minRevision.get() == Integer.MAX_VALUE ? 0 : current.minRevision.get();
            int maxRevision = current.maxRevision.get() == Integer.MIN_VALUE ? 0 : current.maxRevision.get();
            String summary = "refreshed=" + current.refreshed.get()
                    + " missing=" + current.missing.get()
                    + " failed=" + current.failed.get()
                    + " liveSnapshots=" + current.liveSnapshots.get()
                    + " savedReads=" + current.savedReads.get()
                    + " jitWrites=" + current.refreshed.get()
                    + " revisions=" + minRevision + ".." + maxRevision;
            if (current.cancelled.get()) {
                current.source.sendSuccess(() -> HvsText.of(
                        "highvelocitystreaming.refresh.status.cancelled", summary), false);
            } else if (current.failed.get() > 0) {
                current.source.sendFailure(HvsText.of("highvelocitystreaming.refresh.failed", summary));
            } else {
                current.source.sendSuccess(() -> HvsText.of(
                        "highvelocitystreaming.refresh.complete", summary), false);
            }
            HighVelocityStreamingMod.LOGGER.info(
                    "HVS Surface refresh {}: dimension={} {} {}",
                    current.cancelled.get() ? "cancelled" : "complete",
                    current.level.dimension().identifier(), current.description, summary);
        });
    }

    /**
     * The counter is raised before the offer so the worker cannot take the snapshot and lower the
     * counter first, which would let maybeFinish see zero while work remains.
     */
    private static boolean offerSnapshot(Job job, Snapshot snapshot) {
        job.outstandingSnapshots.incrementAndGet();
        if (job.snapshots.offer(snapshot)) {
            return true;
        }
        job.outstandingSnapshots.decrementAndGet();
        return false;
    }

    /**
     * Runs on the job's own thread until finished is set; each snapshot is taken off the queue and
     * counted down exactly once.
     */
    private static void workerLoop(Job job) {
        while (!job.finished) {
            Snapshot snapshot;
            try {
                // The timeout makes the loop recheck finished at least every 250 ms even without
                // an interrupt.
                snapshot = job.snapshots.poll(250L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException interrupted) {
                // An interrupt ends the loop only when the job is finished, or cancelled with
                // nothing queued; otherwise it keeps polling.
                if (job.finished || job.cancelled.get() && job.snapshots.isEmpty()) {
                    return;
                }
                continue;
            }
            if (snapshot == null) {
                continue;
            }
            try {
                // Cancelled snapshots are skipped, but the finally block still lowers
                // outstandingSnapshots so the job can finish.
                if (job.cancelled.get()) {
                    continue;
                }
                SurfaceChunkData surface = AnvilSurfaceExtractor.extract(
                        snapshot.nbt(), snapshot.pos().x(), snapshot.pos().z());
                SurfaceChunkRecord record = job.pipeline.installRefreshed(surface);
                // Tracks the lowest and highest revision installed in this job for the final
                // summary.
                job.minRevision.accumulateAndGet(record.revision(), Math::min);
                job.maxRevision.accumulateAndGet(record.revision(), Math::max);
                job.refreshed.incrementAndGet();
                // The key is queued before the finally block lowers outstandingSnapshots, which is
                // the order maybeFinish relies on.
                job.refreshedKeys.add(snapshot.pos().pack());
            } catch (Throwable failure) {
                job.failed.incrementAndGet();
                HighVelocityStreamingMod.LOGGER.warn(
                        "HVS Surface refresh failed for {}", snapshot.pos(), failure);
            } finally {
                job.outstandingSnapshots.decrementAndGet();
            }
        }
    }

    /**
     * Chunk NBT for one position, taken either from a loaded chunk or from saved region data.
     */
    private record Snapshot(ChunkPos pos, CompoundTag nbt) {
    }

    /**
     * State for one refresh run, shared by the server thread, async read callbacks and the worker;
     * counters are atomic and flags are volatile for that reason.
     */
    private static final class Job {
        final MinecraftServer server;
        final CommandSourceStack source;
        final ServerLevel level;
        final SurfaceRuntimePipeline pipeline;
        final Path regionDir;
        final String description;
        /**
         * Captured at construction, before the tick starts removing entries from targets.
         */
        final int totalTargets;
        final ArrayDeque<ChunkPos> targets;
        final ArrayBlockingQueue<Snapshot> snapshots = new ArrayBlockingQueue<>(SNAPSHOT_QUEUE_CAPACITY);
        final ConcurrentLinkedQueue<Long> refreshedKeys = new ConcurrentLinkedQueue<>();
        final AtomicBoolean cancelled = new AtomicBoolean();
        final AtomicInteger scheduled = new AtomicInteger();
        final AtomicInteger pendingAsync = new AtomicInteger();
        final AtomicInteger outstandingSnapshots = new AtomicInteger();
        final AtomicInteger refreshed = new AtomicInteger();
        final AtomicInteger missing = new AtomicInteger();
        final AtomicInteger failed = new AtomicInteger();
        final AtomicInteger liveSnapshots = new AtomicInteger();
        final AtomicInteger savedReads = new AtomicInteger();
        /**
         * Starts at the extreme opposite value so the first installed revision replaces it through
         * min or max.
         */
        final AtomicInteger minRevision = new AtomicInteger(Integer.MAX_VALUE);
        final AtomicInteger maxRevision = new AtomicInteger(Integer.MIN_VALUE);
        final long startedNanos = System.nanoTime();
        volatile long finishedNanos;
        final Thread worker;
        volatile boolean schedulingDone;
        volatile boolean finished;

        Job(
                MinecraftServer server,
                CommandSourceStack source,
                ServerLevel level,
                SurfaceRuntimePipeline pipeline,
                Path regionDir,
                String description,
                ArrayDeque<ChunkPos> targets
        ) {
            this.server = server;
            this.source = source;
            this.level = level;
            this.pipeline = pipeline;
            this.regionDir = regionDir;
            this.description = description;
            this.targets = targets;
            this.totalTargets = targets.size();
            // Created here but started only by begin; as a daemon thread it does not keep the JVM
            // alive.
            this.worker = new Thread(() -> SurfaceRefreshService.workerLoop(this), "HVS-surface-refresh");
            this.worker.setDaemon(true);
        }
    }
}
