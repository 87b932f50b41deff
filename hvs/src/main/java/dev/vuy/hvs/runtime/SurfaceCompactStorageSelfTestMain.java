/*
 * Builds a prebake directory and an overlay directory under a temporary root and fills them with
 * hand-made records. It then drives SurfaceRuntimePipeline through two compactions of region 0,0
 * and checks the outcome by reading the prebake back. Each record carries a one-entry material
 * palette, and the checks use that material name to tell which record a chunk ended up with. A
 * failed check throws AssertionError, and the temporary tree is deleted either way.
 */
package dev.vuy.hvs.runtime;

import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceCompression;
import dev.vuy.hvs.surface.SurfaceRegionFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Server-free check of the compaction's storage contract: a compacted region has the overlay's
 * record for each chunk the overlay wrote, keeps the prebaked record for chunks it did not, gains
 * chunks only the overlay had, drops the overlay region file, and a second compaction does nothing.
 */
public final class SurfaceCompactStorageSelfTestMain {
    private SurfaceCompactStorageSelfTestMain() {
    }

    public static void main(String[] args) throws Exception {
        Path root = Files.createTempDirectory("hvs-compact-storage-");
        Path prebake = root.resolve("prebake");
        Path overlay = root.resolve("overlay");
        Files.createDirectories(prebake);
        Files.createDirectories(overlay);

        // The prebake holds three chunks of one region: the overlay overrides one, leaves the
        // other two to the prebake, and adds one the prebake does not have.
        try (SurfaceRegionFile.Writer writer = SurfaceRegionFile.create(prebake.resolve("r.0.0.sfr"), 0, 0)) {
            // Chunks 0,0 to 2,0 all lie in region 0,0, matching the region coordinates passed to
            // create; they use revision 0, while the overlay records use 500.
            writer.writeChunk(record(0, 0, 0, "minecraft:stone"));
            writer.writeChunk(record(1, 0, 0, "minecraft:dirt"));
            writer.writeChunk(record(2, 0, 0, "minecraft:grass_block"));
        }
        try (SurfaceRegionCacheWriter overlayWriter = new SurfaceRegionCacheWriter(overlay)) {
            // writeAndSync returns whether the record was written; a false result fails the test
            // before any compaction is attempted.
            require(overlayWriter.writeAndSync(record(0, 0, 500, "minecraft:sandstone")),
                    "the overlay override must be written");
            // Chunk 5,5 is still inside region 0,0, so both overlay records land in the same
            // overlay region file.
            require(overlayWriter.writeAndSync(record(5, 5, 500, "minecraft:netherrack")),
                    "the overlay addition must be written");
        }

        SurfaceRuntimePipeline.WorkerGroup workers = new SurfaceRuntimePipeline.WorkerGroup();
        SurfaceRuntimePipeline pipeline = new SurfaceRuntimePipeline("test:overworld", prebake, overlay, workers);
        try {
            // overlayRegions yields packed region keys, which SurfaceOverlayRegions.regionX and
            // regionZ unpack here.
            List<Long> regions = pipeline.overlayRegions();
            expect(1, regions.size(), "one overlay region");
            expect(0, SurfaceOverlayRegions.regionX(regions.get(0)), "its X");
            expect(0, SurfaceOverlayRegions.regionZ(regions.get(0)), "its Z");

            SurfaceRuntimePipeline.CompactedRegion result = pipeline.compactRegionIntoPrebake(0, 0);
            // Only the two overlay records count as folded in; the prebake's untouched chunks are
            // not included.
            expect(2, result.chunks(), "chunks folded in");
            require(result.overlayRemoved(), "the overlay copy is dropped once the prebake has it");

            // Each read opens its own SurfaceDatabase on the prebake directory alone, so these
            // values come from the compacted files and not from the overlay.
            expect("minecraft:sandstone", palette(prebake, 0, 0), "the overridden chunk");
            expect("minecraft:dirt", palette(prebake, 1, 0), "an untouched neighbour");
            expect("minecraft:grass_block", palette(prebake, 2, 0), "a second untouched neighbour");
            expect("minecraft:netherrack", palette(prebake, 5, 5), "the added chunk");

            require(!Files.exists(overlay.resolve("r.0.0.sfr")),
                    "the overlay region file is removed after a successful commit");
            expect(0, pipeline.overlayRegions().size(), "nothing is left to compact");

            // Compacting the same region again, with no overlay file left, must report zero chunks
            // and no removal.
            SurfaceRuntimePipeline.CompactedRegion again = pipeline.compactRegionIntoPrebake(0, 0);
            expect(0, again.chunks(), "a second compaction finds nothing");
            require(!again.overlayRemoved(), "and removes nothing");
        } finally {
            // The pipeline is closed before the worker group it was built with, and the temporary
            // tree is removed last, even when a check failed.
            pipeline.close();
            workers.close();
            deleteTree(root);
        }

        System.out.printf(Locale.ROOT,
                "Surface compaction storage self-test passed: overlay records replace their prebaked counterparts, untouched chunks in the same region survive, new chunks are added, and the overlay copy is dropped only after the commit.%n");
    }

    private static SurfaceChunkRecord record(int chunkX, int chunkZ, int revision, String material) throws IOException {
        // All column arrays are zero-filled and the four zero-length arrays hold no entries, so
        // chunk position, revision and the single palette material are the only things that differ
        // between records.
        SurfaceChunkData data = new SurfaceChunkData(chunkX, chunkZ, revision,
                new short[256], new short[256], new short[256], new byte[256], new byte[256],
                new int[257], new short[0], new short[0], new byte[0], new byte[0], List.of(material));
        // Encoded with ZSTD compression before being handed to either writer.
        return SurfaceChunkBinaryCodec.encodeRecord(data, SurfaceCompression.ZSTD);
    }

    private static String palette(Path databaseRoot, int chunkX, int chunkZ) throws Exception {
        SurfaceDatabase database = new SurfaceDatabase(databaseRoot);
        try {
            SurfaceChunkRecord stored = database.readRecord(chunkX, chunkZ);
            require(stored != null, "chunk " + chunkX + "," + chunkZ + " must still be stored");
            // Returns the first palette entry, which is the only one each test record has.
            return SurfaceChunkBinaryCodec.decodeRecord(stored).materialPalette().getFirst();
        } finally {
            database.close();
        }
    }

    private static void deleteTree(Path root) throws Exception {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse order puts every child path before its parent directory, so each directory
            // is already empty when it is deleted.
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Throws AssertionError carrying both values and the label, so a failure shows what was
     * checked.
     */
    private static void expect(int expected, int actual, String what) {
        if (expected != actual) {
            throw new AssertionError("expected " + expected + " for " + what + " but got " + actual);
        }
    }

    private static void expect(String expected, String actual, String what) {
        if (!expected.equals(actual)) {
            throw new AssertionError("expected " + expected + " for " + what + " but got " + actual);
        }
    }

    /**
     * Used for yes-or-no checks that have no expected value to report.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
