/*
 * Benchmarks filling a cache from existing surface region files and reading it back. Every `.sfr`
 * file in the source directory is opened in name order, and its 32×32 record grid is read. Each
 * present record is decoded, re-encoded with LZ4 and appended through `SurfaceRegionCacheWriter`,
 * and its metadata is saved as `Expected`. After the writer closes, a `SurfaceDatabase` on the
 * same directory reads each record in a shuffled order and checks it against that metadata. The
 * run ends by printing timing percentiles and a bandwidth projection for a fixed travel speed and
 * corridor width.
 */
package dev.vuy.hvs.benchmark;

import dev.vuy.hvs.runtime.SurfaceDatabase;
import dev.vuy.hvs.runtime.SurfaceRegionCacheWriter;
import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceCompression;
import dev.vuy.hvs.surface.SurfaceRegionFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Measures the JIT cache fill path. Source surface records are decoded,
 * re-encoded with LZ4, written into a cache in a temporary directory, then
 * read back in random order with every record checked and decompressed.
 */
public final class SurfaceJitCacheBenchmarkMain {
    /**
     * Accepts names such as r.3.-2.sfr; the groups give the signed region coordinates.
     */
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.sfr");
    /**
     * These two constants feed only the bandwidth projection at the end.
     */
    private static final double TEST_SPEED_BLOCKS_PER_SECOND = 300.0;
    private static final int TEST_CORRIDOR_WIDTH = 7;

    private SurfaceJitCacheBenchmarkMain() {
    }

    /**
     * Metadata taken at write time, which the reread must match exactly.
     */
    private record Expected(int chunkX, int chunkZ, int revision, int checksum,
                            int uncompressedLength, int compressedLength) {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: surfaceJitCacheBenchmark <source-sfr-dir> [max-records]");
            System.exit(2);
        }
        Path source = Path.of(args[0]);
        // A value of 0 means no cap; the cap counts records written, not positions read.
        int maxRecords = args.length == 2 ? Integer.parseInt(args[1]) : 0;
        // A new directory is created on each run, and its path is printed in the summary.
        Path output = Files.createTempDirectory("hvs-phase3-jit-cache-");
        ArrayList<Expected> expected = new ArrayList<>();
        var sourceReadNanos = new LongList();
        var decodeNanos = new LongList();
        var encodeNanos = new LongList();
        var writeNanos = new LongList();
        long wireBytes = 0;
        List<Path> regions;
        try (Stream<Path> files = Files.list(source)) {
            regions = files.filter(path -> REGION.matcher(path.getFileName().toString()).matches())
                .sorted(Comparator.comparing(path -> path.getFileName().toString())).toList();
        }
        long wallStarted = System.nanoTime();
        // The database is opened only after this block has closed the writer.
        try (var writer = new SurfaceRegionCacheWriter(output)) {
            regionLoop:
            for (Path path : regions) {
                Matcher matcher = REGION.matcher(path.getFileName().toString());
                if (!matcher.matches()) {
                    continue;
                }
                int regionX = Integer.parseInt(matcher.group(1));
                int regionZ = Integer.parseInt(matcher.group(2));
                try (SurfaceRegionFile region = SurfaceRegionFile.open(path)) {
                    for (int localZ = 0; localZ < 32; localZ++) {
                        for (int localX = 0; localX < 32; localX++) {
                            // Checked before each read, so no further source reads happen once the
                            // cap is reached.
                            if (maxRecords > 0 && expected.size() >= maxRecords) {
                                break regionLoop;
                            }
                            int chunkX = (regionX << 5) + localX;
                            int chunkZ = (regionZ << 5) + localZ;
                            long start = System.nanoTime();
                            // Read time is recorded for absent positions too, so source read
                            // percentiles include misses.
                            SurfaceChunkRecord sourceRecord = region.readRecord(chunkX, chunkZ);
                            sourceReadNanos.add(System.nanoTime() - start);
                            // Null or absent records are skipped and add nothing to the expected
                            // list.
                            if (sourceRecord == null || !sourceRecord.present()) {
                                continue;
                            }
                            start = System.nanoTime();
                            SurfaceChunkData data = SurfaceChunkBinaryCodec.decodeRecord(sourceRecord);
                            decodeNanos.add(System.nanoTime() - start);

                            // Measure the LZ4 re-encoding separately from the cache write.
                            start = System.nanoTime();
                            var jitRecord = SurfaceChunkBinaryCodec.encodeRecord(data, SurfaceCompression.LZ4);
                            encodeNanos.add(System.nanoTime() - start);
                            start = System.nanoTime();
                            writer.write(jitRecord);
                            writeNanos.add(System.nanoTime() - start);
                            // Each record adds its compressed length plus a fixed 40 bytes; a
                            // 900-byte payload counts as 940.
                            wireBytes += jitRecord.compressedLength() + 40L;
                            expected.add(new Expected(chunkX, chunkZ, jitRecord.revision(), jitRecord.checksum(),
                                jitRecord.uncompressedLength(), jitRecord.compressedLength()));
                        }
                    }
                }
            }
        }
        // Wall time covers the whole write phase, including source reads and decoding, not only
        // cache writes.
        double writeWallSeconds = (System.nanoTime() - wallStarted) / 1_000_000_000.0;

        // Fixed seed keeps the random reread order the same on every run.
        var rereadNanos = new LongList();
        // The shuffle works on a copy, so the expected list keeps its write order.
        var shuffled = new ArrayList<>(expected);
        Collections.shuffle(shuffled, new Random(0x4856_5333L));
        try (var database = new SurfaceDatabase(output)) {
            for (Expected item : shuffled) {
                long start = System.nanoTime();
                // Only the lookup is timed; the checks and decoding below fall outside the span.
                SurfaceChunkRecord actual = database.readRecord(item.chunkX(), item.chunkZ());
                rereadNanos.add(System.nanoTime() - start);
                // Any record that is missing, not LZ4, or different in revision, checksum or
                // either length stops the run.
                if (actual == null
                    || actual.compression() != SurfaceCompression.LZ4
                    || actual.revision() != item.revision()
                    || actual.checksum() != item.checksum()
                    || actual.uncompressedLength() != item.uncompressedLength()
                    || actual.compressedLength() != item.compressedLength()) {
                    throw new IllegalStateException("JIT cache round-trip mismatch at "
                        + item.chunkX() + "," + item.chunkZ());
                }
                // The decoded result is discarded, and any exception it throws ends the benchmark.
                SurfaceChunkBinaryCodec.decodeRecord(actual);
            }
        }

        long chunks = expected.size();
        // With zero records the average is 0 rather than a division by zero.
        double avgWire = chunks == 0 ? 0.0 : (double) wireBytes / chunks;
        // 300 × 7 / 16 = 131.25 chunks per second; at avgWire 8000 B this projects 1,050,000 /
        // 1,048,576 ≈ 1.001 MiB/s.
        double conservativeNewChunksPerSecond = TEST_SPEED_BLOCKS_PER_SECOND * TEST_CORRIDOR_WIDTH / 16.0;
        double estimatedMiBPerSecond = avgWire * conservativeNewChunksPerSecond / 1_048_576.0;
        System.out.printf(Locale.ROOT,
            "HVS Phase 3 JIT cache benchmark: sourceRegions=%d records=%d temp=%s%n",
            regions.size(), chunks, output);
        printTiming("source SFR read", sourceReadNanos.toArray());
        printTiming("source integrity+decode", decodeNanos.toArray());
        printTiming("JIT LZ4 encode", encodeNanos.toArray());
        printTiming("append cache write", writeNanos.toArray());
        printTiming("random cache reread", rereadNanos.toArray());
        System.out.printf(Locale.ROOT,
            "JIT cache wall rate=%.1f chunks/s avgWire=%.1f B/chunk conservative300bps7wide=%.3f MiB/s%n",
            writeWallSeconds <= 0 ? 0 : chunks / writeWallSeconds, avgWire, estimatedMiBPerSecond);
    }

    private static void printTiming(String name, long[] nanos) {
        System.out.printf(Locale.ROOT,
            "%s us/chunk p50=%.2f p95=%.2f p99=%.2f max=%.2f%n",
            name, percentile(nanos, 0.50) / 1_000.0, percentile(nanos, 0.95) / 1_000.0,
            percentile(nanos, 0.99) / 1_000.0, max(nanos) / 1_000.0);
    }

    /**
     * Nearest-rank percentile on a sorted copy: 10 values at p=0.99 give ceil(9.9)-1 = 9, the
     * maximum.
     */
    private static long percentile(long[] values, double p) {
        if (values.length == 0) return 0;
        long[] copy = values.clone();
        Arrays.sort(copy);
        int index = (int) Math.ceil(p * copy.length) - 1;
        return copy[Math.max(0, Math.min(copy.length - 1, index))];
    }

    private static long max(long[] values) {
        long result = 0;
        for (long value : values) result = Math.max(result, value);
        return result;
    }

    /**
     * A doubling primitive long buffer starting at 1024; toArray trims the copy to the filled
     * size.
     */
    private static final class LongList {
        private long[] values = new long[1024];
        private int size;
        void add(long value) {
            if (size == values.length) values = Arrays.copyOf(values, values.length * 2);
            values[size++] = value;
        }
        long[] toArray() { return Arrays.copyOf(values, size); }
    }
}
