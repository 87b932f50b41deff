/*
 * Replays decoded Surface region chunks into a SurfaceChunkCache at a paced 20 ticks per second
 * and reports mesh pipeline metrics. load decodes each non-empty record in the directory. main
 * then feeds seven chunks per tick for 200 ticks and pumps mesh builds once per tick. After that
 * it drains the pipeline for up to five seconds and checks that the first chunk's mesh returns if
 * it was evicted. Dirty, in-flight and queue maxima are sampled after every pump, and put and pump
 * durations are summarized as percentiles.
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

public final class SurfaceMeshPipelineBenchmarkMain {
    /**
     * Captures the signed region x and z from names such as r.-1.2.sfr.
     */
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.sfr");
    private static final int TICKS = 200;
    private static final int NEW_CHUNKS_PER_TICK = 7;

    private SurfaceMeshPipelineBenchmarkMain() { }

    public static void main(final String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: surfaceMeshPipelineBenchmark <surface-region-dir>");
            System.exit(2);
        }
        final List<SurfaceChunkData> data = load(Path.of(args[0]));
        // Sorting by chunkZ then chunkX makes arrivals sweep row by row, and makes the first
        // element the chunk with the lowest z, then the lowest x.
        data.sort(Comparator.comparingInt(SurfaceChunkData::chunkZ).thenComparingInt(SurfaceChunkData::chunkX));
        // 200 ticks * 7 = 1400 chunks. If fewer were decoded, the run aborts before any timing.
        final int required = TICKS * NEW_CHUNKS_PER_TICK;
        if (data.size() < required) {
            throw new IllegalStateException("Need at least " + required + " Surface chunks");
        }

        final SurfaceChunkCache cache = new SurfaceChunkCache();
        final long[] putTimes = new long[required];
        final long[] pumpTimes = new long[TICKS];
        int putIndex = 0;
        int maxDirty = 0;
        int maxInFlight = 0;
        int maxQueue = 0;
        final long start = System.nanoTime();
        for (int tick = 0; tick < TICKS; ++tick) {
            for (int i = 0; i < NEW_CHUNKS_PER_TICK; ++i) {
                // Only put is timed. The neighborhood request that follows it falls outside the
                // sample.
                final long t0 = System.nanoTime();
                cache.put(data.get(putIndex));
                putTimes[putIndex] = System.nanoTime() - t0;
                cache.ensureMeshNeighborhood(data.get(putIndex).chunkX(), data.get(putIndex).chunkZ(), 0, 1);
                ++putIndex;
            }
            final long pumpStart = System.nanoTime();
            cache.pumpMeshBuilds();
            pumpTimes[tick] = System.nanoTime() - pumpStart;
            final SurfaceChunkCache.MeshMetrics metrics = cache.meshMetrics();
            maxDirty = Math.max(maxDirty, metrics.dirtyMeshes());
            maxInFlight = Math.max(maxInFlight, metrics.inFlightMeshes());
            maxQueue = Math.max(maxQueue, metrics.queueDepth());
            // Tick n ends at start + (n + 1) * 50 ms. Because it is measured from the fixed start,
            // a late tick shortens the next wait instead of adding drift.
            final long target = start + (tick + 1L) * 50_000_000L;
            long remaining;
            // Loops because sleep may return early. remaining is split because sleep takes
            // nanoseconds below one million: 12,345,678 ns becomes 12 ms plus 345,678 ns.
            while ((remaining = target - System.nanoTime()) > 0L) {
                final long millis = remaining / 1_000_000L;
                final int nanos = (int) (remaining % 1_000_000L);
                Thread.sleep(millis, nanos);
            }
        }
        // Drain the last enqueued meshes once streaming has stopped.
        final long drainDeadline = System.nanoTime() + 5_000_000_000L;
        while (System.nanoTime() < drainDeadline) {
            cache.pumpMeshBuilds();
            final SurfaceChunkCache.MeshMetrics metrics = cache.meshMetrics();
            maxDirty = Math.max(maxDirty, metrics.dirtyMeshes());
            maxInFlight = Math.max(maxInFlight, metrics.inFlightMeshes());
            maxQueue = Math.max(maxQueue, metrics.queueDepth());
            if (metrics.dirtyMeshes() == 0 && metrics.inFlightMeshes() == 0 && metrics.queueDepth() == 0) {
                break;
            }
            Thread.sleep(1L);
        }
        final SurfaceChunkCache.MeshMetrics finalMetrics = cache.meshMetrics();

        // A decoded Surface chunk whose mesh was evicted must be rebuilt when it is revisited.
        final SurfaceChunkData revisit = data.getFirst();
        // If the mesh is still present here, the revisit check cannot fail and only reports
        // rebuilt as true.
        final boolean evictedBeforeRevisit = !cache.hasMesh(revisit.chunkX(), revisit.chunkZ());
        final long revisitDeadline = System.nanoTime() + 2_000_000_000L;
        // Re-requests the neighborhood with wider arguments and pumps each millisecond, for up to
        // two seconds, until the mesh reappears.
        while (!cache.hasMesh(revisit.chunkX(), revisit.chunkZ()) && System.nanoTime() < revisitDeadline) {
            cache.ensureMeshNeighborhood(revisit.chunkX(), revisit.chunkZ(), 8, 16);
            cache.pumpMeshBuilds();
            Thread.sleep(1L);
        }
        final boolean rebuiltOnRevisit = cache.hasMesh(revisit.chunkX(), revisit.chunkZ());
        if (evictedBeforeRevisit && !rebuiltOnRevisit) {
            throw new IllegalStateException("Decoded Surface revisit failed to rebuild an evicted CPU mesh");
        }

        // Wall time runs from the first tick through the drain and the revisit, so it can exceed
        // the ten-second arrival window.
        final double seconds = (System.nanoTime() - start) / 1e9D;
        // logicalRate is fixed by construction at 1400 / (200 / 20) = 140 chunks per second,
        // whatever the measured time.
        System.out.printf(Locale.ROOT,
                "HVS Phase 5 mesh pipeline: arrivals=%d logicalRate=%.1f chunks/s wall=%.2fs resident=%d builds=%d stale=%d rejected=%d maxDirty=%d maxInFlight=%d maxQueue=%d%n",
                required, required / (TICKS / 20.0D), seconds, finalMetrics.residentMeshes(),
                finalMetrics.completedBuilds(), finalMetrics.staleBuilds(), finalMetrics.rejectedBuilds(),
                maxDirty, maxInFlight, maxQueue);
        System.out.printf(Locale.ROOT, "decoded revisit: evictedBefore=%s rebuilt=%s%n",
                evictedBeforeRevisit, rebuiltOnRevisit);
        printTiming("client put", putTimes);
        printTiming("client pump", pumpTimes);
        // Spreads completed builds, including any finished during the drain or revisit, over the
        // ten-second window, then divides by 60 for a per-frame figure.
        System.out.printf(Locale.ROOT,
                "mesh build demand=%.1f builds/s over the %.0fs arrival window; 60fps upload demand=%.2f meshes/frame%n",
                finalMetrics.completedBuilds() / (TICKS / 20.0D), TICKS / 20.0D,
                finalMetrics.completedBuilds() / (TICKS / 20.0D) / 60.0D);
        cache.clear();
    }

    /**
     * The loop repeats the match because the filter's matcher is discarded and its groups are
     * needed for the region coordinates.
     */
    private static List<SurfaceChunkData> load(final Path dir) throws Exception {
        final ArrayList<SurfaceChunkData> decoded = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (final Path path : files.filter(p -> REGION.matcher(p.getFileName().toString()).matches()).toList()) {
                final Matcher matcher = REGION.matcher(path.getFileName().toString());
                if (!matcher.matches()) continue;
                final int regionX = Integer.parseInt(matcher.group(1));
                final int regionZ = Integer.parseInt(matcher.group(2));
                try (SurfaceRegionFile region = SurfaceRegionFile.open(path)) {
                    for (int z = 0; z < 32; ++z) {
                        for (int x = 0; x < 32; ++x) {
                            // Each region holds 32 x 32 chunks, so region -1 with x = 3 gives
                            // chunk -32 + 3 = -29.
                            final int chunkX = (regionX << 5) + x;
                            final int chunkZ = (regionZ << 5) + z;
                            final SurfaceChunkRecord record = region.readRecord(chunkX, chunkZ);
                            // Missing or empty records are skipped, so the list holds only decoded
                            // non-empty chunks.
                            if (record == null || record.empty()) continue;
                            decoded.add(SurfaceChunkBinaryCodec.decodeRecord(record));
                        }
                    }
                }
            }
        }
        return decoded;
    }

    private static void printTiming(final String label, final long[] nanos) {
        // Durations are converted from nanoseconds to microseconds for printing.
        System.out.printf(Locale.ROOT, "%s us p50=%.2f p95=%.2f p99=%.2f max=%.2f%n",
                label, percentile(nanos, 0.50D) / 1_000.0D, percentile(nanos, 0.95D) / 1_000.0D,
                percentile(nanos, 0.99D) / 1_000.0D, max(nanos) / 1_000.0D);
    }

    /**
     * Takes a nearest-rank percentile from a sorted clone, leaving the caller's array unsorted.
     * The index is ceil(n * p) - 1 clamped into the array, so 200 pump samples at p50 give index
     * 99.
     */
    private static long percentile(final long[] values, final double p) {
        final long[] copy = values.clone();
        Arrays.sort(copy);
        final int index = Math.max(0, Math.min(copy.length - 1, (int) Math.ceil(copy.length * p) - 1));
        return copy[index];
    }

    private static long max(final long[] values) {
        // Starting from zero suffices because the durations are non-negative.
        long max = 0L;
        for (final long value : values) {
            max = Math.max(max, value);
        }
        return max;
    }
}
