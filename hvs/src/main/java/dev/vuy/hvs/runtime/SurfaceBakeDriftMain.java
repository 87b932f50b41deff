/*
 * Compares one region's baked surface file against the surface rebuilt from the same region's
 * Anvil chunks. After checking its arguments and both files, main initialises the game's
 * registries, then walks chunk positions row by row up to maxChunks. Each position where both
 * files hold the chunk is passed to compare, which adds its per-column mismatches to the shared
 * Stats and returns a ChunkDrift. ChunkDrift values with ground or obstacle-span drift are kept,
 * and report prints the region totals and then up to eight of those chunks.
 */
package dev.vuy.hvs.runtime;

import dev.vuy.hvs.bake.AnvilSurfaceExtractor;
import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceRegionFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.SharedConstants;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

/**
 * Measures how far the baked surface records of one region drift from the surface extracted from
 * that region's vanilla chunks.
 *
 * <p>Usage:
 * <pre>
 *   SurfaceBakeDriftMain &lt;region-dir&gt; &lt;sfr-dir&gt; &lt;dimension-id&gt; &lt;regionX&gt; &lt;regionZ&gt;
 *       [maxChunks]
 * </pre>
 * where {@code region-dir} holds the {@code r.X.Z.mca} files, {@code sfr-dir} holds the baked
 * {@code r.X.Z.sfr} files, and the dimension is given as a resource location, e.g.
 * {@code minecraft:overworld}.
 *
 * <p>Reported per baked chunk: whether the stored ground height disagrees with the live chunk
 * anywhere, how large those disagreements get, whether the stored surface material and water
 * height do, and how the number of obstacle spans differs.
 */
public final class SurfaceBakeDriftMain {

    /**
     * One entry per column of a 16-by-16 chunk. compare reads indices 0 to 255 of every height and
     * material array.
     */
    private static final int COLUMNS = 256;

    private SurfaceBakeDriftMain() {
    }

    public static void main(String[] args) throws Exception {
        // Five arguments are required. maxChunks is the only optional one.
        if (args.length < 5) {
            throw new IllegalArgumentException(
                    "Usage: <region-dir> <sfr-dir> <dimension-id> <regionX> <regionZ> [maxChunks]");
        }
        Path regionDir = Path.of(args[0]);
        Path sfrDir = Path.of(args[1]);
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION,
                Identifier.parse(args[2]));
        int regionX = Integer.parseInt(args[3]);
        int regionZ = Integer.parseInt(args[4]);
        // The default of 1024 is 32 × 32, every chunk of a region, so without a sixth argument the
        // whole region is scanned.
        int maxChunks = args.length > 5 ? Integer.parseInt(args[5]) : 1024;

        // Both files are named from the same region coordinates, so they always describe the same
        // 32-by-32 block of chunks.
        Path mcaPath = regionDir.resolve("r." + regionX + "." + regionZ + ".mca");
        Path sfrPath = sfrDir.resolve("r." + regionX + "." + regionZ + ".sfr");
        if (!Files.isRegularFile(mcaPath)) {
            throw new IllegalStateException("no MCA: " + mcaPath);
        }
        if (!Files.isRegularFile(sfrPath)) {
            throw new IllegalStateException("no SFR: " + sfrPath);
        }

        // This runs only after both files are found, so a wrong path fails before any game classes
        // are initialised.
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();

        Stats stats = new Stats();
        List<ChunkDrift> drifted = new ArrayList<>();
        RegionStorageInfo info = new RegionStorageInfo("hvs-drift", dimension, "chunk");
        // Both files stay open for the whole scan and are closed even if a read throws. The report
        // is printed only after they are closed.
        try (SurfaceRegionFile sfrRegion = SurfaceRegionFile.open(sfrPath);
             RegionFileStorage storage = new RegionFileStorage(info, regionDir, false)) {
            int scanned = 0;
            // The limit is checked in both loops, so the scan can stop partway through a row. For
            // example, maxChunks 40 covers all 32 chunks of row 0 and the first 8 of row 1.
            for (int localZ = 0; localZ < 32 && scanned < maxChunks; localZ++) {
                for (int localX = 0; localX < 32 && scanned < maxChunks; localX++) {
                    // Shifting left by 5 multiplies by 32, and this works for negative regions
                    // too. For example, regionX -1 and localX 3 give chunkX -32 + 3 = -29.
                    int chunkX = (regionX << 5) + localX;
                    int chunkZ = (regionZ << 5) + localZ;
                    // Every visited position counts toward maxChunks, including ones missing from
                    // either file, so the limit bounds positions rather than comparisons.
                    scanned++;

                    // The baked record is checked first. A chunk absent from both files is
                    // therefore counted only as sfrMissing.
                    SurfaceChunkRecord record = sfrRegion.readRecord(chunkX, chunkZ);
                    if (record == null || !record.present()) {
                        stats.sfrMissing++;
                        continue;
                    }
                    CompoundTag nbt = storage.read(new ChunkPos(chunkX, chunkZ));
                    if (nbt == null || nbt.isEmpty()) {
                        stats.mcaMissing++;
                        continue;
                    }
                    SurfaceChunkData live = AnvilSurfaceExtractor.extract(nbt, chunkX, chunkZ);
                    SurfaceChunkData baked = SurfaceChunkBinaryCodec.decodeRecord(record);
                    ChunkDrift drift = compare(chunkX, chunkZ, live, baked, stats);
                    // Water or material mismatches alone do not put a chunk on the list, although
                    // they are still added to the totals.
                    if (drift.terrainColumns() > 0 || drift.obstacleSpanDelta() != 0) {
                        drifted.add(drift);
                    }
                }
            }
        }

        report(regionX, regionZ, stats, drifted);
    }

    /**
     * Walks the 256 columns once, counting mismatches in ground height, water height and material
     * index, and tracks the largest height gap among columns where both sides have a height. It
     * then adds these to the region totals and returns the chunk's counts. The span delta is baked
     * minus live.
     */
    private static ChunkDrift compare(int chunkX, int chunkZ, SurfaceChunkData live,
                                      SurfaceChunkData baked, Stats stats) {
        stats.compared++;
        int terrainColumns = 0;
        int waterColumns = 0;
        int materialColumns = 0;
        int maxDelta = 0;
        for (int i = 0; i < COLUMNS; i++) {
            short liveHeight = live.terrainHeight()[i];
            short bakedHeight = baked.terrainHeight()[i];
            if (liveHeight != bakedHeight) {
                terrainColumns++;
                // Short.MIN_VALUE marks a column without a height; it takes no part in the delta.
                if (liveHeight != Short.MIN_VALUE && bakedHeight != Short.MIN_VALUE) {
                    // The shorts are promoted to int before subtracting, so the gap cannot
                    // overflow. For example, 100 live and 64 baked give 36.
                    maxDelta = Math.max(maxDelta, Math.abs(liveHeight - bakedHeight));
                }
            }
            if (live.waterHeight()[i] != baked.waterHeight()[i]) {
                waterColumns++;
            }
            if (live.terrainMaterialIndex()[i] != baked.terrainMaterialIndex()[i]) {
                materialColumns++;
            }
        }
        stats.terrainColumnDiffs += terrainColumns;
        stats.waterColumnDiffs += waterColumns;
        stats.materialColumnDiffs += materialColumns;
        // Water has no per-chunk counter, which is why the report gives water drift only in
        // columns.
        if (terrainColumns > 0) {
            stats.chunksWithTerrainDrift++;
        }
        if (materialColumns > 0) {
            stats.chunksWithMaterialDrift++;
        }
        stats.maxTerrainDelta = Math.max(stats.maxTerrainDelta, maxDelta);

        int liveSpans = live.obstacleSpanCount();
        int bakedSpans = baked.obstacleSpanCount();
        if (liveSpans != bakedSpans) {
            stats.chunksWithObstacleDrift++;
        }
        stats.liveObstacleSpans += liveSpans;
        stats.bakedObstacleSpans += bakedSpans;

        // A positive delta means the bake holds more obstacle spans. For example, 5 live and 7
        // baked give +2.
        return new ChunkDrift(chunkX, chunkZ, terrainColumns, waterColumns, materialColumns,
                maxDelta, bakedSpans - liveSpans);
    }

    private static void report(int regionX, int regionZ, Stats stats, List<ChunkDrift> drifted) {
        // Locale.ROOT keeps the decimal point a '.' whatever the machine's default locale is.
        System.out.printf(Locale.ROOT, "%nSurface bake drift  region r.%d.%d%n", regionX, regionZ);
        System.out.printf(Locale.ROOT, "  chunks compared      : %d   (sfr absent %d, mca absent %d)%n",
                stats.compared, stats.sfrMissing, stats.mcaMissing);
        // With nothing compared, the column total below would be 0 and every percentage would
        // print as NaN, so the report stops here.
        if (stats.compared == 0) {
            System.out.println("  nothing to compare -- pick a region the players have flown over");
            return;
        }
        // The column total is a long, to match the long mismatch counters. For example, 1024
        // chunks × 256 = 262144 columns, so 512 mismatched columns print as 0.195%.
        long columns = (long) stats.compared * COLUMNS;
        System.out.printf(Locale.ROOT, "  ground height        : %d/%d chunks, %d/%d columns (%.3f%%), worst delta %d blocks%n",
                stats.chunksWithTerrainDrift, stats.compared,
                stats.terrainColumnDiffs, columns, 100.0 * stats.terrainColumnDiffs / columns,
                stats.maxTerrainDelta);
        System.out.printf(Locale.ROOT, "  surface material     : %d/%d chunks, %d/%d columns (%.3f%%)%n",
                stats.chunksWithMaterialDrift, stats.compared,
                stats.materialColumnDiffs, columns, 100.0 * stats.materialColumnDiffs / columns);
        System.out.printf(Locale.ROOT, "  water height         : %d/%d columns (%.3f%%)%n",
                stats.waterColumnDiffs, columns, 100.0 * stats.waterColumnDiffs / columns);
        System.out.printf(Locale.ROOT, "  obstacle spans       : %d/%d chunks differ, baked %d vs live %d%n",
                stats.chunksWithObstacleDrift, stats.compared,
                stats.bakedObstacleSpans, stats.liveObstacleSpans);

        // Sorted by mismatched ground columns, highest first. Chunks listed only for span drift
        // have 0 and sort last, and ties keep their scan order because List.sort is stable.
        drifted.sort(Comparator.comparingInt(ChunkDrift::terrainColumns).reversed());
        int show = Math.min(8, drifted.size());
        if (show > 0) {
            System.out.println("  worst chunks:");
        }
        for (int i = 0; i < show; i++) {
            ChunkDrift drift = drifted.get(i);
            // %+d always prints the sign of the span delta, such as +2 or -1.
            System.out.printf(Locale.ROOT,
                    "    chunk %d,%d  ground %d/256 cols (max %d blocks)  material %d  water %d  spans %+d%n",
                    drift.chunkX(), drift.chunkZ(), drift.terrainColumns(), drift.maxDelta(),
                    drift.materialColumns(), drift.waterColumns(), drift.obstacleSpanDelta());
        }
    }

    /**
     * One chunk's mismatch counts, kept only for the worst-chunks listing.
     */
    private record ChunkDrift(int chunkX, int chunkZ, int terrainColumns, int waterColumns,
                              int materialColumns, int maxDelta, int obstacleSpanDelta) {
    }

    /**
     * Running totals for the whole region, filled in by main and compare. Column and span totals
     * are longs because they add up across as many as 1024 chunks.
     */
    private static final class Stats {
        int compared;
        int sfrMissing;
        int mcaMissing;
        int chunksWithTerrainDrift;
        int chunksWithMaterialDrift;
        int chunksWithObstacleDrift;
        long terrainColumnDiffs;
        long waterColumnDiffs;
        long materialColumnDiffs;
        long liveObstacleSpans;
        long bakedObstacleSpans;
        int maxTerrainDelta;
    }
}
