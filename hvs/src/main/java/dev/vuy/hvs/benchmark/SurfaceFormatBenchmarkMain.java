/*
 * Measures how Minecraft region chunks turn into surface data and how well three codecs compress
 * it. `main` lists up to a capped number of `.mca` files in name order and reads each 32×32 chunk
 * grid through `RegionFileStorage`. For each present chunk it extracts surface data, tallies its
 * packed light bytes and keeps the raw encoding as a `Sample`. Each of ZLIB, ZSTD and LZ4 is then
 * warmed up, timed on compressing every sample and timed again on decompressing them, with each
 * round trip checked. `AllocationMeter` adds per-call heap allocation figures when the JVM
 * supports them.
 */
package dev.vuy.hvs.benchmark;

import com.sun.management.ThreadMXBean;

import dev.vuy.hvs.bake.AnvilSurfaceExtractor;
import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceCompression;

import java.lang.management.ManagementFactory;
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

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

public final class SurfaceFormatBenchmarkMain {
    /**
     * Accepts names such as r.-1.2.mca; groups 1 and 2 hold the signed region X and Z.
     */
    private static final Pattern REGION_NAME = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");

    private SurfaceFormatBenchmarkMain() {
    }

    public static void main(String[] args) throws Exception {
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();
        if (args.length < 1 || args.length > 3) {
            System.err.println("Usage: surfaceFormatBenchmark <input-region-dir> [max-regions] [max-chunks]");
            System.exit(2);
        }
        Path input = Path.of(args[0]);
        // A max-regions value of zero or less turns into Long.MAX_VALUE below, so no region limit
        // applies; max-chunks defaults to 0, which means no chunk cap.
        int maxRegions = args.length >= 2 ? Integer.parseInt(args[1]) : 16;
        int maxChunks = args.length >= 3 ? Integer.parseInt(args[2]) : 0;
        List<Path> regions;
        try (Stream<Path> stream = Files.list(input)) {
            // Sorting by file name gives the same lexicographic order on every run, so the limit
            // keeps the same first regions; "r.-1.0.mca" comes before "r.0.0.mca" because '-'
            // sorts below '0'.
            regions = stream
                .filter(path -> REGION_NAME.matcher(path.getFileName().toString()).matches())
                .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                .limit(maxRegions <= 0 ? Long.MAX_VALUE : maxRegions)
                .toList();
        }

        // The meter binds to the thread that builds it, which is also the thread that runs every
        // compression call later on.
        var allocations = new AllocationMeter();
        ArrayList<Sample> samples = new ArrayList<>();
        LongList readTimes = new LongList();
        LongList extractTimes = new LongList();
        LongList rawEncodeTimes = new LongList();
        long inputBytes = 0;
        long lightColumns = 0, skyBelowFull = 0, blockLit = 0;
        long started = System.nanoTime();
        RegionStorageInfo info = new RegionStorageInfo("hvs-surface-format-benchmark", Level.OVERWORLD, "chunk");
        try (RegionFileStorage storage = new RegionFileStorage(info, input, false)) {
            outer:
            for (Path regionPath : regions) {
                // This matches again only to read the capture groups; the list was already
                // filtered with the same pattern.
                Matcher matcher = REGION_NAME.matcher(regionPath.getFileName().toString());
                if (!matcher.matches()) {
                    continue;
                }
                int regionX = Integer.parseInt(matcher.group(1));
                int regionZ = Integer.parseInt(matcher.group(2));
                // The whole file size is counted even when the chunk cap stops partway through a
                // region.
                inputBytes += Files.size(regionPath);
                for (int localZ = 0; localZ < 32; localZ++) {
                    for (int localX = 0; localX < 32; localX++) {
                        // The cap counts stored samples, not positions read, and it is checked
                        // before the read, so no chunk is read once the cap is reached.
                        if (maxChunks > 0 && samples.size() >= maxChunks) {
                            break outer;
                        }
                        // Region X -1 with localX 3 gives chunkX -32 + 3 = -29.
                        int chunkX = (regionX << 5) + localX;
                        int chunkZ = (regionZ << 5) + localZ;
                        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
                        long readStart = System.nanoTime();
                        CompoundTag nbt = storage.read(pos);
                        // Read time is recorded for every grid position, empty ones included, so
                        // the MCA read percentiles mix hits with misses; extraction and encoding
                        // are timed only for chunks that are present.
                        readTimes.add(System.nanoTime() - readStart);
                        if (nbt == null || nbt.isEmpty()) {
                            continue;
                        }
                        long extractStart = System.nanoTime();
                        SurfaceChunkData surface = AnvilSurfaceExtractor.extract(nbt, chunkX, chunkZ);
                        extractTimes.add(System.nanoTime() - extractStart);
                        for (byte packed : surface.packedLight()) {
                            int light = Byte.toUnsignedInt(packed);
                            lightColumns++;
                            // The upper nibble counts toward skyBelowFull when it is under 15 and
                            // the lower nibble toward blockLit when it is non-zero; byte 0xF3 adds
                            // to blockLit only.
                            if (((light >>> 4) & 0xF) < 15) {
                                skyBelowFull++;
                            }
                            if ((light & 0xF) > 0) {
                                blockLit++;
                            }
                        }
                        long rawStart = System.nanoTime();
                        // This raw encoding is the only input the compression passes see.
                        byte[] raw = SurfaceChunkBinaryCodec.encodeRaw(surface);
                        rawEncodeTimes.add(System.nanoTime() - rawStart);
                        samples.add(new Sample(raw));
                    }
                }
            }
        }
        // The collect time covers the whole loop, so it includes reads, extraction, the light
        // tally and raw encoding.
        double extractionSeconds = (System.nanoTime() - started) / 1_000_000_000.0;
        System.out.printf(Locale.ROOT,
            "HVS Surface format benchmark: regions=%d chunks=%d input=%.2f MiB collect=%.2fs allocationMeter=%s%n",
            regions.size(), samples.size(), inputBytes / 1_048_576.0, extractionSeconds,
            allocations.supported() ? "thread-allocated-bytes" : "unavailable");
        printTiming("MCA read", readTimes.toArray());
        printTiming("Surface extract", extractTimes.toArray());
        printTiming("Raw section encode", rawEncodeTimes.toArray());
        System.out.printf(Locale.ROOT,
            "Surface light columns=%d skyBelow15=%d (%.2f%%) blockLit=%d (%.2f%%)%n",
            lightColumns,
            skyBelowFull, lightColumns == 0 ? 0 : skyBelowFull * 100.0 / lightColumns,
            blockLit, lightColumns == 0 ? 0 : blockLit * 100.0 / lightColumns);

        for (SurfaceCompression compression : java.util.List.of(
            SurfaceCompression.ZLIB, SurfaceCompression.ZSTD, SurfaceCompression.LZ4)) {
            benchmarkCompression(samples, compression, allocations);
        }
    }

    private static void benchmarkCompression(List<Sample> samples, SurfaceCompression compression,
                                             AllocationMeter allocations) throws Exception {
        // Up to 512 untimed round trips run first, and their outputs are thrown away.
        int warmup = Math.min(samples.size(), 512);
        for (int i = 0; i < warmup; i++) {
            byte[] compressed = compression.compress(samples.get(i).raw());
            compression.decompress(compressed, samples.get(i).raw().length);
        }
        long[] sizes = new long[samples.size()];
        long[] encodeNanos = new long[samples.size()];
        long[] decodeNanos = new long[samples.size()];
        long[] encodeAlloc = new long[samples.size()];
        long[] decodeAlloc = new long[samples.size()];
        byte[][] compressed = new byte[samples.size()][];
        long rawBytes = 0;
        // All encoding finishes before any decoding starts, so every compressed array is kept for
        // the decode pass.
        for (int i = 0; i < samples.size(); i++) {
            byte[] raw = samples.get(i).raw();
            rawBytes += raw.length;
            // The allocation and time readings bracket only the compress call.
            long beforeAlloc = allocations.current();
            long start = System.nanoTime();
            byte[] encoded = compression.compress(raw);
            encodeNanos[i] = System.nanoTime() - start;
            encodeAlloc[i] = allocations.delta(beforeAlloc);
            compressed[i] = encoded;
            sizes[i] = encoded.length;
        }
        for (int i = 0; i < samples.size(); i++) {
            byte[] raw = samples.get(i).raw();
            long beforeAlloc = allocations.current();
            long start = System.nanoTime();
            byte[] decoded = compression.decompress(compressed[i], raw.length);
            decodeNanos[i] = System.nanoTime() - start;
            decodeAlloc[i] = allocations.delta(beforeAlloc);
            // The comparison runs after the timing and allocation readings, so its cost stays out
            // of both; any mismatch stops the whole benchmark.
            if (!Arrays.equals(raw, decoded)) {
                throw new IllegalStateException(compression + " round-trip mismatch at sample " + i);
            }
        }
        long compressedBytes = Arrays.stream(sizes).sum();
        double encodeSeconds = Arrays.stream(encodeNanos).sum() / 1_000_000_000.0;
        double decodeSeconds = Arrays.stream(decodeNanos).sum() / 1_000_000_000.0;
        // The ratio is compressed size over raw size, so 250 KiB out of 1000 KiB prints as 25.00%.
        System.out.printf(Locale.ROOT,
            "%s bytes/chunk p50=%d p95=%d p99=%d max=%d total=%.2f MiB ratio=%.2f%%%n",
            compression,
            percentile(sizes, 0.50), percentile(sizes, 0.95), percentile(sizes, 0.99), max(sizes),
            compressedBytes / 1_048_576.0,
            rawBytes == 0 ? 0 : compressedBytes * 100.0 / rawBytes);
        printTiming(compression + " encode", encodeNanos);
        printTiming(compression + " decode", decodeNanos);
        // Throughput uses raw bytes in both directions, so encode and decode rates can be compared
        // directly.
        System.out.printf(Locale.ROOT,
            "%s throughput encode=%.1f MiB/s decode=%.1f MiB/s allocation encode[p50/p95]=%d/%d B decode[p50/p95]=%d/%d B%n",
            compression,
            encodeSeconds <= 0 ? 0 : (rawBytes / 1_048_576.0) / encodeSeconds,
            decodeSeconds <= 0 ? 0 : (rawBytes / 1_048_576.0) / decodeSeconds,
            percentile(encodeAlloc, 0.50), percentile(encodeAlloc, 0.95),
            percentile(decodeAlloc, 0.50), percentile(decodeAlloc, 0.95));
    }

    private static void printTiming(String name, long[] nanos) {
        System.out.printf(Locale.ROOT,
            "%s us/chunk p50=%.2f p95=%.2f p99=%.2f max=%.2f%n",
            name,
            percentile(nanos, 0.50) / 1_000.0,
            percentile(nanos, 0.95) / 1_000.0,
            percentile(nanos, 0.99) / 1_000.0,
            max(nanos) / 1_000.0);
    }

    /**
     * Nearest-rank percentile on a sorted copy, so the caller's array keeps its order. With 10
     * values, p=0.95 gives ceil(9.5)-1 = 9, the largest value, and p=0.50 gives index 4; an empty
     * array gives 0.
     */
    private static long percentile(long[] values, double p) {
        if (values.length == 0) {
            return 0;
        }
        long[] copy = values.clone();
        Arrays.sort(copy);
        int index = (int) Math.ceil(p * copy.length) - 1;
        return copy[Math.max(0, Math.min(copy.length - 1, index))];
    }

    /**
     * Starts from 0, so an empty array gives 0.
     */
    private static long max(long[] values) {
        long max = 0;
        for (long value : values) {
            max = Math.max(max, value);
        }
        return max;
    }

    /**
     * Wraps one chunk's raw encoded bytes.
     */
    private record Sample(byte[] raw) {
    }

    /**
     * A growable list of primitive longs that starts at 1024 slots and doubles when full; toArray
     * returns a copy trimmed to size.
     */
    private static final class LongList {
        private long[] values = new long[1024];
        private int size;

        void add(long value) {
            if (size == values.length) {
                values = Arrays.copyOf(values, values.length * 2);
            }
            values[size++] = value;
        }

        long[] toArray() {
            return Arrays.copyOf(values, size);
        }
    }

    /**
     * Reads bytes allocated by the constructing thread through the HotSpot ThreadMXBean extension,
     * and turns the counter on if it is supported but off.
     */
    private static final class AllocationMeter {
        private final ThreadMXBean bean;
        private final long threadId = Thread.currentThread().threadId();

        AllocationMeter() {
            var base = ManagementFactory.getThreadMXBean();
            // This is null when the platform bean is not the com.sun.management extension.
            var candidate = base instanceof ThreadMXBean extended ? extended : null;
            if (candidate != null && candidate.isThreadAllocatedMemorySupported()) {
                if (!candidate.isThreadAllocatedMemoryEnabled()) {
                    candidate.setThreadAllocatedMemoryEnabled(true);
                }
                bean = candidate;
            } else {
                bean = null;
            }
        }

        boolean supported() {
            return bean != null;
        }

        long current() {
            // Returns -1 when unsupported, and delta treats that as a marker for "no reading".
            return bean == null ? -1 : bean.getThreadAllocatedBytes(threadId);
        }

        /**
         * Returns 0 when there is no meter or no valid start reading, and it is clamped so it
         * never goes negative.
         */
        long delta(long before) {
            if (bean == null || before < 0) {
                return 0;
            }
            return Math.max(0, bean.getThreadAllocatedBytes(threadId) - before);
        }
    }
}
