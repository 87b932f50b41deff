/*
 * Replays decoded Surface chunks into a SurfaceChunkCache at a fixed logical rate and reports mesh
 * pipeline metrics. main loads every chunk from the region files in the given directory, then runs
 * 200 ticks of 50 ms. In each tick it puts 7 chunks, pumps mesh builds and tracks peak dirty,
 * in-flight and queued meshes. It then drains for up to 5 s and checks that an evicted mesh of the
 * earliest chunk can be rebuilt. Finally it prints throughput along with put and pump latency
 * percentiles.
 */
package dev.vuy.hvs.client.render;

import dev.vuy.hvs.client.SurfaceChunkCache;
import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceRegionFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Logical-time measurement of the client mesh pipeline fed from Surface region files. */
public final class SurfaceMeshPipelineBenchmarkMain {
    /**
     * Region file names carry signed region coordinates, e.g. r.-1.2.sfr is region x=-1, z=2.
     */
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.sfr");
    private static final int TICKS = 200;
    /**
     * 200 ticks at 20 ticks per second make 10 logical seconds, so 7 chunks per tick give 1400
     * arrivals at 140 chunks/s.
     */
    private static final int NEW_CHUNKS_PER_TICK = 7;

    private SurfaceMeshPipelineBenchmarkMain() {
    }

    public static void main(String[] args) throws Exception {
        // Exits with status 2 unless exactly one argument, the region directory, is given.
        if (args.length != 1) {
            System.err.println("Usage: surfaceMeshPipelineBenchmark <surface-region-dir>");
            System.exit(2);
        }
        List<SurfaceChunkData> data = load(Path.of(args[0]));
        // Sorting by z then x fixes the arrival order no matter how the directory is listed, and
        // it makes the lowest-z, lowest-x chunk the one revisited later.
        data.sort(Comparator.comparingInt(SurfaceChunkData::chunkZ)
                .thenComparingInt(SurfaceChunkData::chunkX));
        int required = TICKS * NEW_CHUNKS_PER_TICK;
        // The run uses exactly the first 1400 chunks; fewer is an error and any extra chunks go
        // unused.
        if (data.size() < required) {
            throw new IllegalStateException("Need at least " + required + " Surface chunks");
        }

        SurfaceChunkCache cache = new SurfaceChunkCache();
        long[] putTimes = new long[required];
        long[] pumpTimes = new long[TICKS];
        int putIndex = 0;
        int maxDirty = 0;
        int maxInFlight = 0;
        int maxQueue = 0;
        long start = System.nanoTime();
        for (int tick = 0; tick < TICKS; tick++) {
            for (int i = 0; i < NEW_CHUNKS_PER_TICK; i++) {
                // Each put is timed on its own, so put cost and pump cost are measured separately.
                long t0 = System.nanoTime();
                cache.put(data.get(putIndex));
                putTimes[putIndex] = System.nanoTime() - t0;
                putIndex++;
            }
            long pumpStart = System.nanoTime();
            cache.pumpMeshBuilds();
            pumpTimes[tick] = System.nanoTime() - pumpStart;
            SurfaceChunkCache.MeshMetrics metrics = cache.meshMetrics();
            maxDirty = Math.max(maxDirty, metrics.dirtyMeshes());
            maxInFlight = Math.max(maxInFlight, metrics.inFlightMeshes());
            maxQueue = Math.max(maxQueue, metrics.queueDepth());
            // Each target is counted from the absolute start, not from the previous wake-up, so
            // sleep overshoot does not add up; a tick that overruns its 50 ms does not sleep.
            long target = start + (tick + 1L) * 50_000_000L;
            long remaining;
            // Because sleep can return before the target, the remaining time is recomputed until
            // the target passes; nanos stays within 0..999999 as Thread.sleep requires.
            while ((remaining = target - System.nanoTime()) > 0L) {
                long millis = remaining / 1_000_000L;
                int nanos = (int) (remaining % 1_000_000L);
                Thread.sleep(millis, nanos);
            }
        }

        // The drain phase keeps pumping for at most 5 s and stops as soon as nothing is dirty, in
        // flight or queued.
        long drainDeadline = System.nanoTime() + 5_000_000_000L;
        while (System.nanoTime() < drainDeadline) {
            cache.pumpMeshBuilds();
            SurfaceChunkCache.MeshMetrics metrics = cache.meshMetrics();
            maxDirty = Math.max(maxDirty, metrics.dirtyMeshes());
            maxInFlight = Math.max(maxInFlight, metrics.inFlightMeshes());
            maxQueue = Math.max(maxQueue, metrics.queueDepth());
            if (metrics.dirtyMeshes() == 0 && metrics.inFlightMeshes() == 0 && metrics.queueDepth() == 0) break;
            Thread.sleep(1L);
        }
        SurfaceChunkCache.MeshMetrics finalMetrics = cache.meshMetrics();

        // The earliest arrival is checked: if its mesh is gone, requesting its neighbourhood and
        // pumping for up to 2 s must bring it back, or the run fails. A mesh that is still present
        // skips the loop and passes.
        SurfaceChunkData revisit = data.getFirst();
        boolean evictedBeforeRevisit = !cache.hasMesh(revisit.chunkX(), revisit.chunkZ());
        long revisitDeadline = System.nanoTime() + 2_000_000_000L;
        while (!cache.hasMesh(revisit.chunkX(), revisit.chunkZ()) && System.nanoTime() < revisitDeadline) {
            cache.ensureMeshNeighborhood(revisit.chunkX(), revisit.chunkZ(), 8, 16);
            cache.pumpMeshBuilds();
            Thread.sleep(1L);
        }
        boolean rebuiltOnRevisit = cache.hasMesh(revisit.chunkX(), revisit.chunkZ());
        if (evictedBeforeRevisit && !rebuiltOnRevisit) {
            throw new IllegalStateException("Decoded Surface revisit failed to rebuild an evicted CPU mesh");
        }

        // Wall time covers arrivals, drain and the revisit.
        double seconds = (System.nanoTime() - start) / 1_000_000_000.0;
        // logicalRate is 1400 / (200/20) = 140 chunks/s, fixed by the constants rather than by how
        // long the run actually took.
        System.out.printf(Locale.ROOT,
                "HVS Phase 5 mesh pipeline: arrivals=%d logicalRate=%.1f chunks/s wall=%.2fs " +
                        "resident=%d builds=%d stale=%d rejected=%d maxDirty=%d maxInFlight=%d maxQueue=%d%n",
                required, required / (TICKS / 20.0), seconds, finalMetrics.residentMeshes(),
                finalMetrics.completedBuilds(), finalMetrics.staleBuilds(), finalMetrics.rejectedBuilds(),
                maxDirty, maxInFlight, maxQueue);
        System.out.printf(Locale.ROOT, "decoded revisit: evictedBefore=%s rebuilt=%s%n",
                evictedBeforeRevisit, rebuiltOnRevisit);
        printTiming("client put", putTimes);
        printTiming("client pump", pumpTimes);
        // Build demand divides completed builds by the 10 s arrival window, e.g. 1400 builds give
        // 140 builds/s and 2.33 meshes per 60 fps frame; builds finished during drain or revisit
        // are included in the count.
        System.out.printf(Locale.ROOT,
                "mesh build demand=%.1f builds/s over the 10s arrival window; 60fps upload demand=%.2f meshes/frame%n",
                finalMetrics.completedBuilds() / 10.0, finalMetrics.completedBuilds() / 10.0 / 60.0);
        cache.clear();
    }

    /**
     * Region coordinates are shifted left by 5 because each region holds 32×32 chunks, e.g. region
     * x=-1 yields chunk x -32..-1. Null and empty records are skipped, so a region can contribute
     * fewer than 1024 chunks.
     */
    private static List<SurfaceChunkData> load(Path dir) throws Exception {
        ArrayList<SurfaceChunkData> decoded = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path path : files.filter(candidate -> REGION.matcher(candidate.getFileName().toString()).matches()).toList()) {
                // The name is matched again so the region coordinates can be read from the capture
                // groups.
                Matcher matcher = REGION.matcher(path.getFileName().toString());
                if (!matcher.matches()) continue;
                int regionX = Integer.parseInt(matcher.group(1));
                int regionZ = Integer.parseInt(matcher.group(2));
                try (SurfaceRegionFile region = SurfaceRegionFile.open(path)) {
                    for (int z = 0; z < 32; z++) {
                        for (int x = 0; x < 32; x++) {
                            int chunkX = (regionX << 5) + x;
                            int chunkZ = (regionZ << 5) + z;
                            SurfaceChunkRecord record = region.readRecord(chunkX, chunkZ);
                            if (record == null || record.empty()) continue;
                            decoded.add(SurfaceChunkBinaryCodec.decodeRecord(record));
                        }
                    }
                }
            }
        }
        return decoded;
    }

    private static void printTiming(String label, long[] nanos) {
        System.out.printf(Locale.ROOT, "%s us p50=%.2f p95=%.2f p99=%.2f max=%.2f%n", label,
                percentile(nanos, 0.5) / 1000.0, percentile(nanos, 0.95) / 1000.0,
                percentile(nanos, 0.99) / 1000.0, max(nanos) / 1000.0);
    }

    /**
     * Nearest-rank percentile taken on a sorted copy, so the caller's array is left unchanged: the
     * index is ceil(n*p)-1, clamped to the array bounds, e.g. 200 pump samples at p=0.5 give index
     * 99.
     */
    private static long percentile(long[] values, double p) {
        long[] copy = values.clone();
        Arrays.sort(copy);
        int index = Math.max(0, Math.min(copy.length - 1, (int) Math.ceil(copy.length * p) - 1));
        return copy[index];
    }

    /**
     * Starts at 0, which is also the result for an empty array.
     */
    private static long max(long[] values) {
        long max = 0L;
        for (long value : values) max = Math.max(max, value);
        return max;
    }
}
