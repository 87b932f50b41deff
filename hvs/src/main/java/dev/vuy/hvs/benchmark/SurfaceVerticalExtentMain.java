/*
 * Scans every r.X.Z.sfr region file in a directory, decodes each stored chunk, and measures how
 * much of the vertical world range lies provably above or below that chunk's heights. For each
 * chunk it takes the highest terrain, water or collision height and the lowest terrain or
 * collision height over all columns, pads both by a margin, and adds up two fractions of the range
 * that fall outside. It then prints the mean fractions and passes each to report, which turns it
 * into a CPU share and speedup. Last, it prints a histogram of per-chunk top heights.
 */
package dev.vuy.hvs.benchmark;

import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceRegionFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * How much of the fill layer's {@code (y, chunk)} space is provably {@code AIR}, per real chunk — measured, not assumed.
 */
public final class SurfaceVerticalExtentMain {
    /**
     * Matches region file names such as r.-1.3.sfr; groups 1 and 2 capture the signed region X and
     * Z.
     */
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.sfr");
    /**
     * report multiplies the saved-range fraction by this to get a share of total CPU; both of
     * report's estimates use it.
     */
    private static final double FILL_SHARE_OF_CPU = 0.41;
    /**
     * Applied on top of FILL_SHARE_OF_CPU only in the per-block-only estimate; the whole-fill
     * estimate leaves it out.
     */
    private static final double PER_BLOCK_SHARE_OF_FILL = 0.70;

    private SurfaceVerticalExtentMain() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: surfaceVerticalExtent <region-dir> [worldMinY] [worldMaxY] [marginBlocks]");
            System.exit(2);
        }
        Path dir = Path.of(args[0]);
        // Defaults give worldMinY=-64, worldMaxY=320 and margin=16, so fullRange is 384; the top
        // bound is exclusive, as the printed [min,max) shows.
        int worldMinY = args.length >= 2 ? Integer.parseInt(args[1]) : -64;
        int worldMaxY = args.length >= 3 ? Integer.parseInt(args[2]) : 320;
        int margin = args.length >= 4 ? Integer.parseInt(args[3]) : 16;
        int fullRange = worldMaxY - worldMinY;

        long chunks = 0;
        double aboveSum = 0;
        double bandSum = 0;
        // One slot per height from worldMinY through worldMaxY inclusive; the slot index is a
        // chunk's top height minus worldMinY, clamped below.
        int[] maxTerrainHist = new int[fullRange + 1];
        int worstBand = 0;
        int minTerrainSeen = Integer.MAX_VALUE;
        int maxTerrainSeen = Integer.MIN_VALUE;

        try (Stream<Path> paths = Files.list(dir)) {
            for (Path path : paths.filter(p -> REGION.matcher(p.getFileName().toString()).matches()).sorted().toList()) {
                // Matched again to read the capture groups, because the Matcher used in the filter
                // is not kept; the continue is only a guard.
                Matcher matcher = REGION.matcher(path.getFileName().toString());
                if (!matcher.matches()) {
                    continue;
                }
                int regionX = Integer.parseInt(matcher.group(1));
                int regionZ = Integer.parseInt(matcher.group(2));
                try (SurfaceRegionFile region = SurfaceRegionFile.open(path)) {
                    for (int localZ = 0; localZ < 32; localZ++) {
                        for (int localX = 0; localX < 32; localX++) {
                            // Region coordinates shift left by 5, which multiplies them by 32:
                            // region -1 with localX 0 gives chunk -32, and localX 31 gives -1.
                            int chunkX = (regionX << 5) + localX;
                            int chunkZ = (regionZ << 5) + localZ;
                            // Absent slots and null reads are skipped and never counted in chunks.
                            if (!region.hasRecord(chunkX, chunkZ)) {
                                continue;
                            }
                            SurfaceChunkRecord record = region.readRecord(chunkX, chunkZ);
                            if (record == null) {
                                continue;
                            }
                            SurfaceChunkData data = SurfaceChunkBinaryCodec.decodeRecord(record);

                            // hi and lo start at the neutral extremes, so columns whose heights
                            // are all Short.MIN_VALUE leave them unchanged.
                            int hi = Integer.MIN_VALUE;
                            int lo = Integer.MAX_VALUE;
                            for (int i = 0; i < SurfaceChunkData.COLUMNS; i++) {
                                hi = Math.max(hi, highest(data, i));
                                lo = Math.min(lo, lowest(data, i));
                            }
                            // A chunk with no usable height in any column is dropped, so it
                            // affects neither the count, the averages nor the histogram.
                            if (hi == Integer.MIN_VALUE || lo == Integer.MAX_VALUE) {
                                continue;
                            }
                            chunks++;
                            minTerrainSeen = Math.min(minTerrainSeen, lo);
                            maxTerrainSeen = Math.max(maxTerrainSeen, hi);

                            // Everything above the padded top counts as air: with hi=70 and margin
                            // 16, fillTop=86 and (320-86)/384 ≈ 0.609 of the range is saved.
                            int fillTop = Math.min(worldMaxY, hi + margin);
                            aboveSum += (worldMaxY - fillTop) / (double) fullRange;

                            // The band keeps only [lo-margin, hi+margin], clamped to the world;
                            // with lo=60 and hi=70 the bottom is 44, band=42, and 1-42/384 ≈ 0.891
                            // is saved.
                            int fillBottom = Math.max(worldMinY, lo - margin);
                            int band = fillTop - fillBottom;
                            bandSum += 1.0 - (band / (double) fullRange);
                            worstBand = Math.max(worstBand, band);

                            // Clamping puts tops outside the world range in the first or last slot
                            // instead of indexing out of bounds.
                            int slot = Math.max(0, Math.min(fullRange, hi - worldMinY));
                            maxTerrainHist[slot]++;
                        }
                    }
                }
            }
        }

        // Guards the divisions below; with no chunks both means would be 0/0.
        if (chunks == 0) {
            System.out.println("No records found in " + dir);
            return;
        }
        double aboveAvg = aboveSum / chunks;
        double bandAvg = bandSum / chunks;

        System.out.printf(Locale.ROOT,
                "chunks=%d  world=[%d,%d) range=%d  margin=%d%n",
                chunks, worldMinY, worldMaxY, fullRange, margin);
        System.out.printf(Locale.ROOT, "terrain top: min=%d max=%d%n", minTerrainSeen, maxTerrainSeen);
        System.out.println();
        System.out.printf(Locale.ROOT,
                "cut-air-above  : mean %.1f%% of the fill range is provably air above terrain%n",
                100.0 * aboveAvg);
        System.out.printf(Locale.ROOT,
                "surface-band   : mean %.1f%% of the fill range is outside [minTerrain-m, maxTerrain+m] (worst chunk band=%d blocks)%n",
                100.0 * bandAvg, worstBand);
        System.out.println();
        report("cut-air-above", aboveAvg);
        report("surface-band", bandAvg);
        System.out.println();
        System.out.println("max-terrain-top histogram (16-block buckets, chunk counts):");
        // Groups slots into 16-block buckets labelled from worldMinY; the last bucket may hold
        // fewer than 16 slots, and empty buckets print nothing.
        for (int base = 0; base <= fullRange; base += 16) {
            int sum = 0;
            for (int i = base; i < Math.min(base + 16, maxTerrainHist.length); i++) {
                sum += maxTerrainHist[i];
            }
            if (sum == 0) {
                continue;
            }
            // Bar length is the bucket's share of all chunks times 60, rounded and capped at 60: a
            // quarter of the chunks gives 15 marks.
            System.out.printf(Locale.ROOT, "  y=%4d..%4d  %6d  %s%n",
                    worldMinY + base, worldMinY + base + 15, sum, "#".repeat(Math.min(60, (int) Math.round(60.0 * sum / chunks))));
        }
    }

    /**
     * Turns a saved fraction f into a CPU share x and a speedup 1/(1-x). For f=0.6 the per-block
     * share is 0.41*0.70*0.6 ≈ 17.2% (1.21x), and the whole-fill share is 0.41*0.6 = 24.6%
     * (1.33x).
     */
    private static void report(String label, double savedRangeFraction) {
        double perBlockOnly = FILL_SHARE_OF_CPU * PER_BLOCK_SHARE_OF_FILL * savedRangeFraction;
        double whole = FILL_SHARE_OF_CPU * savedRangeFraction;
        System.out.printf(Locale.ROOT,
                "  %-14s  no probe (per-block skip only): %4.1f%% CPU -> %.2fx   |  with a free probe (whole fill): %4.1f%% CPU -> %.2fx%n",
                label,
                100.0 * perBlockOnly, 1.0 / (1.0 - perBlockOnly),
                100.0 * whole, 1.0 / (1.0 - whole));
    }

    /**
     * The top of a column is the largest of its terrain, water and collision heights; missing
     * values map to Integer.MIN_VALUE so they never win.
     */
    private static int highest(SurfaceChunkData data, int column) {
        int hi = Integer.MIN_VALUE;
        hi = Math.max(hi, valueOrMin(data.terrainHeight()[column]));
        hi = Math.max(hi, valueOrMin(data.waterHeight()[column]));
        hi = Math.max(hi, valueOrMin(data.collisionHeight()[column]));
        return hi;
    }

    /**
     * The bottom of a column uses terrain and collision only, so water never lowers it; missing
     * values map to Integer.MAX_VALUE so they never win.
     */
    private static int lowest(SurfaceChunkData data, int column) {
        int lo = Integer.MAX_VALUE;
        lo = Math.min(lo, valueOrMax(data.terrainHeight()[column]));
        lo = Math.min(lo, valueOrMax(data.collisionHeight()[column]));
        return lo;
    }

    /**
     * Short.MIN_VALUE marks a missing height. Mapping it to the identity value of max keeps it out
     * of the result.
     */
    private static int valueOrMin(short height) {
        return height == Short.MIN_VALUE ? Integer.MIN_VALUE : height;
    }

    /**
     * Same sentinel, mapped to the identity value of min.
     */
    private static int valueOrMax(short height) {
        return height == Short.MIN_VALUE ? Integer.MAX_VALUE : height;
    }
}
