/*
 * Measures random-access latency of Surface region files in a directory. It opens every file whose
 * name matches the region pattern, indexes each chunk that has a record, then reads and decodes
 * those records in a fixed shuffled order for several passes. Read time and integrity-plus-decode
 * time are recorded per sample and printed as percentiles with a read throughput. The region files
 * stay open from indexing until the finally block closes them all, so every read in the timed loop
 * reuses an already opened file.
 */
package dev.vuy.hvs.benchmark;

import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceRegionFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class SurfaceRegionBenchmarkMain {
    /**
     * Region names carry signed integer region coordinates in groups 1 and 2, so "r.-1.3.sfr"
     * gives region X -1 and Z 3; files with any other name are ignored.
     */
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.sfr");

    private SurfaceRegionBenchmarkMain() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 3) {
            System.err.println("Usage: surfaceRegionBenchmark <surface-region-dir> [passes] [max-regions]");
            System.exit(2);
        }

        Path dir = Path.of(args[0]);
        // Passes and region limit are clamped to at least 1, so "0" or "-5" becomes 1, and a
        // non-numeric argument throws NumberFormatException; the defaults are 3 passes and no
        // region limit.
        int passes = args.length >= 2 ? Math.max(1, Integer.parseInt(args[1])) : 3;
        int maxRegions = args.length >= 3 ? Math.max(1, Integer.parseInt(args[2])) : Integer.MAX_VALUE;
        Map<Long, SurfaceRegionFile> regions = new HashMap<>();
        ArrayList<Position> positions = new ArrayList<>();
        try {
            try (Stream<Path> paths = Files.list(dir)) {
                // Sorting before the limit makes the chosen subset the same on every run when
                // max-regions cuts the list.
                for (Path path : paths.filter(p -> REGION.matcher(p.getFileName().toString()).matches()).sorted().limit(maxRegions).toList()) {
                    // The filter's matcher is not kept, so the name is matched again to read the
                    // coordinate groups.
                    Matcher matcher = REGION.matcher(path.getFileName().toString());
                    if (!matcher.matches()) {
                        continue;
                    }
                    int regionX = Integer.parseInt(matcher.group(1));
                    int regionZ = Integer.parseInt(matcher.group(2));
                    SurfaceRegionFile region = SurfaceRegionFile.open(path);
                    regions.put(pack(regionX, regionZ), region);
                    for (int localZ = 0; localZ < 32; localZ++) {
                        for (int localX = 0; localX < 32; localX++) {
                            // A region spans 32 by 32 chunks, and shifting by 5 gives its first
                            // chunk, so region -1 covers chunks -32 through -1 and region 2 covers
                            // 64 through 95.
                            int chunkX = (regionX << 5) + localX;
                            int chunkZ = (regionZ << 5) + localZ;
                            if (region.hasRecord(chunkX, chunkZ)) {
                                positions.add(new Position(chunkX, chunkZ));
                            }
                        }
                    }
                }
            }
            // The fixed-seed shuffle spreads reads across files and offsets while keeping the same
            // order on every run and every pass.
            Collections.shuffle(positions, new Random(75851058L));
            // Each pass reads every indexed position once, so the arrays hold positions times
            // passes samples, filled through the running sample counter.
            long[] readNanos = new long[positions.size() * passes];
            long[] decodeNanos = new long[positions.size() * passes];
            long compressedBytes = 0L;
            int sample = 0;
            for (int pass = 0; pass < passes; pass++) {
                for (Position pos : positions) {
                    // The arithmetic shift maps a chunk back to its region, rounding toward
                    // negative infinity so chunk -1 lands in region -1, matching the key stored at
                    // open time.
                    SurfaceRegionFile region = regions.get(pack(pos.chunkX >> 5, pos.chunkZ >> 5));
                    long started = System.nanoTime();
                    SurfaceChunkRecord record = region.readRecord(pos.chunkX, pos.chunkZ);
                    readNanos[sample] = System.nanoTime() - started;
                    if (record == null) {
                        throw new IllegalStateException("Indexed Surface record disappeared");
                    }
                    // Compressed length is added for every record read, present or not, and is
                    // reported as the logical read volume in MiB.
                    compressedBytes += record.compressedLength();
                    // For a record that is not present, this timing covers only the present()
                    // check, so such samples stay near zero.
                    started = System.nanoTime();
                    if (record.present()) {
                        SurfaceChunkBinaryCodec.decodeRecord(record);
                    }
                    decodeNanos[sample] = System.nanoTime() - started;
                    sample++;
                }
            }
            System.out.printf(Locale.ROOT,
                    "HVS Surface random access: files=%d records=%d passes=%d samples=%d logicalRead=%.2f MiB%n",
                    regions.size(), positions.size(), passes, sample, compressedBytes / 1048576.0);
            print("record read", readNanos);
            print("integrity+decode", decodeNanos);
            // Throughput divides the sample count by summed read time only, leaving out decode and
            // loop overhead; the guard prints 0 when no read time was recorded, as with an empty
            // directory.
            double readSeconds = Arrays.stream(readNanos).sum() / 1_000_000_000.0;
            System.out.printf(Locale.ROOT, "record read throughput=%.0f reads/s%n",
                    readSeconds <= 0.0 ? 0.0 : sample / readSeconds);
        } finally {
            // Every region is closed even if an earlier close throws; the first close failure is
            // rethrown after the loop and any later ones are dropped.
            Exception failure = null;
            for (SurfaceRegionFile region : regions.values()) {
                try {
                    region.close();
                } catch (Exception exception) {
                    if (failure == null) {
                        failure = exception;
                    }
                }
            }
            if (failure != null) {
                throw failure;
            }
        }
    }

    private static void print(String label, long[] nanos) {
        System.out.printf(Locale.ROOT,
                "%s us p50=%.2f p95=%.2f p99=%.2f max=%.2f%n",
                label,
                percentile(nanos, 0.50) / 1_000.0,
                percentile(nanos, 0.95) / 1_000.0,
                percentile(nanos, 0.99) / 1_000.0,
                max(nanos) / 1_000.0);
    }

    /**
     * Nearest-rank percentile on a sorted copy, so the caller's array keeps its order: 200 samples
     * at p=0.95 give index ceil(190)-1 = 189, the 190th smallest value. An empty array returns 0.
     */
    private static long percentile(long[] values, double p) {
        if (values.length == 0) {
            return 0L;
        }
        long[] copy = values.clone();
        Arrays.sort(copy);
        int index = Math.max(0, Math.min(copy.length - 1, (int) Math.ceil(copy.length * p) - 1));
        return copy[index];
    }

    /**
     * Starting from 0 makes an empty array report 0.
     */
    private static long max(long[] values) {
        long max = 0L;
        for (long value : values) {
            max = Math.max(max, value);
        }
        return max;
    }

    /**
     * Puts x in the high 32 bits and z, masked to unsigned, in the low 32 so a negative z cannot
     * sign-extend over x; pack(-1, 2) is 0xFFFFFFFF00000002. The low bits of x shifted by 32 are
     * zero, so the XOR acts as an OR.
     */
    private static long pack(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFF_FFFFL);
    }

    private record Position(int chunkX, int chunkZ) {
    }
}
