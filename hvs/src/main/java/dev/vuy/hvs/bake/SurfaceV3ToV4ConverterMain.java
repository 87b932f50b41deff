/*
 * Converts a tree of Surface v3 region files into v4 files that carry a 256-byte packed light
 * array per present chunk, taking the light from the world's Anvil chunk data, and then re-reads
 * every output to check it. run validates the three roots, maps each source dimension directory to
 * its output directory and Anvil region directory, builds one job per region file, and records the
 * size and modification time of every source file. A pool of workers claims jobs through a shared
 * index, writes each region to a hidden partial file and moves it into place, adding counts to
 * LongAdder totals shared by all workers. A second pool verifies every output against its source
 * only when conversion reports no failures, and the run ends with an exception unless both stages
 * are clean.
 */
package dev.vuy.hvs.bake;

import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceRegionFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Offline migration from Surface v3 region files to v4.
 *
 * <p>Packed light is read from the world's Anvil chunk data.  Absent/empty slots and baked shade are preserved.
 * Chunks whose Anvil NBT is missing keep their geometry and receive full-sky fallback light.</p>
 */
public final class SurfaceV3ToV4ConverterMain {
    /**
     * Matches whole region file names such as r.-1.3.sfr and captures the signed region X and Z.
     * Because matches() needs the full name, hidden partial files that start with a dot do not
     * match.
     */
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.sfr");
    /**
     * Every input record must carry this version. requireSourceVersion rejects any other version,
     * including records that were already converted.
     */
    private static final int SOURCE_RECORD_VERSION = 3;
    /**
     * Caps how many failure messages FailureCollector keeps for printing. The failure count itself
     * is not capped.
     */
    private static final int MAX_FAILURE_DETAILS = 100;

    private SurfaceV3ToV4ConverterMain() {
    }

    /**
     * The game's version constants and bootstrap are set up before parsing, because the conversion
     * reads Anvil NBT and resolves dimension storage folders through game types.
     */
    public static void main(String[] args) throws Exception {
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();
        Options options = Options.parse(args);
        run(options);
    }

    /**
     * The order of steps matters. Roots are checked before anything is created, the source
     * snapshot is taken before the output is touched, and verification runs only after a
     * conversion with zero failures.
     */
    private static void run(Options options) throws Exception {
        // All three roots are made absolute and normalized so that the nesting checks in
        // validateRoots and the path-set comparison in verify compare like with like.
        Path sourceRoot = options.sourceRoot().toAbsolutePath().normalize();
        Path worldRoot = options.worldRoot().toAbsolutePath().normalize();
        Path outputRoot = options.outputRoot().toAbsolutePath().normalize();
        validateRoots(sourceRoot, worldRoot, outputRoot);

        List<DimensionSpec> dimensions = discoverDimensions(sourceRoot, worldRoot, outputRoot);
        List<RegionJob> jobs = discoverRegionJobs(dimensions);
        // An empty job list is an error, so a source path that holds no region files stops the run
        // before any output is created.
        if (jobs.isEmpty()) {
            throw new IOException("No v3 .sfr region files found under " + sourceRoot);
        }

        // Records the size and modification time of every file under the source root. The map is
        // compared after conversion to detect anything that wrote into the source while workers
        // ran.
        Map<String, FileStamp> sourceBefore = snapshotFiles(sourceRoot);
        prepareOutput(outputRoot, options.overwriteTemp());
        // Output directories are created up front because each worker writes its partial file next
        // to the target and needs the parent directory to exist.
        for (DimensionSpec dimension : dimensions) {
            Files.createDirectories(dimension.outputDir());
        }

        // The total is summed with Math.addExact, so a total too large for a long ends the run
        // with an ArithmeticException instead of wrapping around.
        long sourceBytes = totalSourceBytes(jobs);
        System.out.printf(Locale.ROOT,
                "HVS Surface v3 -> v4 conversion start source=%s world=%s output=%s dimensions=%d regions=%d "
                        + "threads=%d verify=true sourceMiB=%.2f%n",
                sourceRoot, worldRoot, outputRoot, dimensions.size(), jobs.size(), options.threads(),
                sourceBytes / 1024.0D / 1024.0D);
        for (DimensionSpec dimension : dimensions) {
            System.out.printf("dimension=%s v3=%s mca=%s v4=%s mcaPresent=%s%n",
                    dimension.storageName(), dimension.sourceDir(), dimension.mcaRegionDir(), dimension.outputDir(),
                    Files.isDirectory(dimension.mcaRegionDir()));
        }

        long conversionStarted = System.nanoTime();
        ConversionStats converted = convert(jobs, options.threads());
        double conversionSeconds = secondsSince(conversionStarted);

        Map<String, FileStamp> sourceAfter = snapshotFiles(sourceRoot);
        // Any added, removed, resized or re-stamped file under the source root counts as one
        // failure, and that failure blocks approval of the output.
        if (!sourceBefore.equals(sourceAfter)) {
            converted.failures().record("source changed while conversion was running: " + sourceRoot);
        }
        if (converted.failures().count() != 0L) {
            printFailures("conversion", converted.failures());
            // Passing null for the verification stats makes the report print zero round-trip
            // chunks and zero verification failures.
            printReport(jobs.size(), sourceBytes, outputBytes(jobs), converted, null, conversionSeconds, 0.0D);
            throw new IllegalStateException("Surface conversion failed; output was not approved");
        }

        long verificationStarted = System.nanoTime();
        VerificationStats verified = verify(jobs, outputRoot, options.threads());
        double verificationSeconds = secondsSince(verificationStarted);
        // The conversion totals come from the extracted light arrays and the verification totals
        // come from decoding the written files. If any of the three pairs differ, the light that
        // was written is not the light that was extracted.
        if (verified.lightColumns.sum() != converted.lightColumns.sum()
                || verified.skyBelow15Columns.sum() != converted.skyBelow15Columns.sum()
                || verified.blockLitColumns.sum() != converted.blockLitColumns.sum()) {
            verified.failures.record("conversion and verification light totals disagree");
        }
        printFailures("verification", verified.failures);

        long outputBytes = outputBytes(jobs);
        printReport(jobs.size(), sourceBytes, outputBytes, converted, verified, conversionSeconds, verificationSeconds);
        if (verified.failures.count() != 0L) {
            throw new IllegalStateException("Surface verification failed; output was not approved");
        }
        System.out.println("HVS Surface v3 -> v4 RESULT=PASS (source remained read-only)");
    }

    /**
     * Workers share one job list and claim indices with getAndIncrement, so each region is
     * converted by exactly one worker and a slow region does not hold up a fixed share of work.
     * The pool size is the requested count clamped to the number of jobs and to at least one. For
     * example, 8 requested threads and 3 regions start 3 workers.
     */
    private static ConversionStats convert(List<RegionJob> jobs, int requestedThreads) throws InterruptedException {
        int threads = Math.max(1, Math.min(requestedThreads, jobs.size()));
        AtomicInteger next = new AtomicInteger();
        AtomicInteger completed = new AtomicInteger();
        ConversionStats totals = new ConversionStats();
        ExecutorService executor = Executors.newFixedThreadPool(threads, runnable -> {
            Thread thread = new Thread(runnable, "HVS-v3-v4-converter");
            thread.setDaemon(false);
            return thread;
        });
        for (int worker = 0; worker < threads; worker++) {
            executor.submit(() -> {
                // Each worker owns its own McaReaders. Open Anvil storages are reused across that
                // worker's regions and closed when the worker finishes.
                try (McaReaders readers = new McaReaders()) {
                    while (true) {
                        int index = next.getAndIncrement();
                        if (index >= jobs.size()) {
                            return;
                        }
                        RegionJob job = jobs.get(index);
                        try {
                            // A failed region adds nothing to the totals, so convertedRegions
                            // stays below the job count. The failure message names the source
                            // file.
                            totals.merge(convertRegion(job, readers));
                        } catch (Throwable failure) {
                            totals.failures().record(job.source() + ": " + describe(failure));
                        } finally {
                            int done = completed.incrementAndGet();
                            // Progress is printed every 100th finished region and once more at the
                            // last one. done also counts regions that failed.
                            if (done == jobs.size() || done % 100 == 0) {
                                System.out.printf(Locale.ROOT,
                                        "conversion progress regions=%d/%d chunks=%d fallbackChunks=%d failures=%d%n",
                                        done, jobs.size(), totals.presentChunks.sum(),
                                        totals.fallbackLightChunks.sum(), totals.failures().count());
                            }
                        }
                    }
                } catch (Throwable failure) {
                    // Reached when closing the worker's Anvil readers throws, after all of that
                    // worker's jobs are done.
                    totals.failures().record("MCA reader worker failed: " + describe(failure));
                }
            });
        }
        executor.shutdown();
        // On a timeout the unfinished work is recorded as a failure, which stops run before
        // verification.
        if (!executor.awaitTermination(7L, TimeUnit.DAYS)) {
            executor.shutdownNow();
            totals.failures().record("conversion workers did not terminate");
        }
        return totals;
    }

    /**
     * Writes all 1024 chunk slots of one region in Z-major order into a partial file, moves it
     * over the target and returns the counts for the region. Each slot is absent, empty or
     * present, so on success absent + empty + present equals 1024.
     */
    private static RegionConversionStats convertRegion(RegionJob job, McaReaders readers) throws Exception {
        int regionX = job.regionX();
        int regionZ = job.regionZ();
        // The partial name starts with a dot and carries the process id and thread id, for example
        // .r.0.0.sfr.partial-4242-17. Concurrent workers or runs therefore do not share a file,
        // and the region pattern does not pick it up.
        Path partial = job.target().resolveSibling("." + job.target().getFileName()
                + ".partial-" + ProcessHandle.current().pid() + "-" + Thread.currentThread().threadId());
        // Clears any leftover partial file from an earlier run with the same process and thread
        // ids before the writer creates it.
        Files.deleteIfExists(partial);
        RegionConversionStats stats = new RegionConversionStats();
        try {
            try (SurfaceRegionFile source = SurfaceRegionFile.open(job.source());
                    SurfaceRegionFile.Writer writer = SurfaceRegionFile.create(partial, regionX, regionZ)) {
                // The header coordinates must match the ones parsed from the file name, because
                // the chunk coordinates below are derived from the name.
                requireRegionCoordinates(source, regionX, regionZ, job.source());
                for (int localZ = 0; localZ < 32; localZ++) {
                    for (int localX = 0; localX < 32; localX++) {
                        // Region coordinates shift by 5 because a region is 32 chunks wide. For
                        // regionX = -1 and localX = 3 this gives -32 + 3 = -29.
                        int chunkX = (regionX << 5) + localX;
                        int chunkZ = (regionZ << 5) + localZ;
                        SurfaceChunkRecord oldRecord = source.readRecord(chunkX, chunkZ);
                        // A null record is an absent slot. It is counted but not written, so the
                        // slot stays absent in the output.
                        if (oldRecord == null) {
                            stats.absent++;
                            continue;
                        }
                        // The version is checked before the empty test, so an empty record of the
                        // wrong version still fails the region.
                        requireSourceVersion(oldRecord, job.source());
                        if (oldRecord.empty()) {
                            // An empty record keeps its revision and compression. It is rewritten
                            // with the new record version, the full section mask, zero length and
                            // checksum, and no payload.
                            writer.writeChunk(new SurfaceChunkRecord(chunkX, chunkZ, oldRecord.revision(),
                                    SurfaceChunkBinaryCodec.RECORD_VERSION, SurfaceChunkBinaryCodec.FULL_MASK,
                                    oldRecord.compression(), 0, 0, SurfaceChunkRecord.STATE_EMPTY, new byte[0]));
                            stats.empty++;
                            continue;
                        }
                        SurfaceChunkData old = SurfaceChunkBinaryCodec.decodeRecord(oldRecord);
                        CompoundTag nbt = readers.read(job.dimension(), chunkX, chunkZ);
                        AnvilSurfaceExtractor.PackedLightExtraction light;
                        // Missing or empty NBT gives the chunk full-sky fallback light and keeps
                        // its geometry. This includes the case where the dimension has no Anvil
                        // region directory.
                        boolean missingNbt = nbt == null || nbt.isEmpty();
                        if (missingNbt) {
                            light = fullFallbackLight();
                            stats.missingNbt++;
                        } else {
                            // The old height arrays are passed to the extractor together with the
                            // NBT. The geometry itself is copied over unchanged.
                            light = AnvilSurfaceExtractor.extractPackedLight(nbt,
                                    old.terrainHeight(), old.waterHeight(), old.collisionHeight());
                        }
                        SurfaceChunkData upgraded = withPackedLight(old, light.packedLight());
                        byte[] raw = SurfaceChunkBinaryCodec.encodeRaw(upgraded);
                        // The new payload uses the same compression as the old record, which
                        // verification later requires.
                        byte[] compressed = oldRecord.compression().compress(raw);
                        SurfaceChunkRecord newRecord = new SurfaceChunkRecord(chunkX, chunkZ, oldRecord.revision(),
                                SurfaceChunkBinaryCodec.RECORD_VERSION, SurfaceChunkBinaryCodec.FULL_MASK,
                                oldRecord.compression(), raw.length, SurfaceChunkBinaryCodec.checksum(raw),
                                SurfaceChunkRecord.STATE_PRESENT, compressed);
                        writer.writeChunk(newRecord);
                        stats.present++;
                        // The extractor's usedFallback flag decides this count even when NBT was
                        // found. The missing-NBT count is kept separately.
                        if (light.usedFallback()) {
                            stats.fallbackChunks++;
                        } else {
                            stats.realLightChunks++;
                        }
                        // Each present chunk adds 16 × 16 = 256 light columns, one packed byte per
                        // column.
                        stats.lightColumns += 256L;
                        stats.fallbackColumns += light.fallbackColumns();
                        stats.skyFallbackColumns += light.skyFallbackColumns();
                        stats.blockFallbackColumns += light.blockFallbackColumns();
                        stats.missingSectionColumns += light.missingSectionColumns();
                        // Each byte holds sky light in the high nibble and block light in the low
                        // nibble. For example, 0xF0 counts as neither sky below 15 nor block-lit,
                        // while 0x9A (sky 9, block 10) counts as both.
                        for (byte packed : light.packedLight()) {
                            int value = Byte.toUnsignedInt(packed);
                            if ((value >>> 4) < 15) {
                                stats.skyBelow15Columns++;
                            }
                            if ((value & 0x0F) > 0) {
                                stats.blockLitColumns++;
                            }
                        }
                    }
                }
            }
            // The move happens after both region files are closed by the try-with-resources, so
            // the target appears only once it is fully written.
            moveAtomically(partial, job.target());
            stats.outputBytes = Files.size(job.target());
            return stats;
        } finally {
            // After a successful move this finds nothing to delete. After a failure it removes the
            // half-written partial, so no stray files are left in the output.
            Files.deleteIfExists(partial);
        }
    }

    /**
     * First compares the set of region-named files actually under the output root with the set of
     * job targets. It then re-reads every job with a worker pool built like the one in convert.
     * Errors are recorded rather than thrown, so one bad chunk does not stop the rest from being
     * checked.
     */
    private static VerificationStats verify(List<RegionJob> jobs, Path outputRoot, int requestedThreads)
            throws IOException, InterruptedException {
        VerificationStats totals = new VerificationStats();
        Set<Path> expected = new HashSet<>();
        for (RegionJob job : jobs) {
            expected.add(job.target().toAbsolutePath().normalize());
        }
        Set<Path> actual = new HashSet<>();
        try (Stream<Path> paths = Files.walk(outputRoot)) {
            paths.filter(Files::isRegularFile)
                    .filter(SurfaceV3ToV4ConverterMain::isRegionFile)
                    .map(path -> path.toAbsolutePath().normalize())
                    .forEach(actual::add);
        }
        // Only the sizes of the missing and extra sets go into the message, not their paths, so a
        // mismatch costs one failure entry.
        if (!expected.equals(actual)) {
            Set<Path> missing = new HashSet<>(expected);
            missing.removeAll(actual);
            Set<Path> extra = new HashSet<>(actual);
            extra.removeAll(expected);
            totals.failures.record("region file set mismatch missing=" + missing.size() + " extra=" + extra.size());
        }

        int threads = Math.max(1, Math.min(requestedThreads, jobs.size()));
        AtomicInteger next = new AtomicInteger();
        AtomicInteger completed = new AtomicInteger();
        ExecutorService executor = Executors.newFixedThreadPool(threads, runnable -> {
            Thread thread = new Thread(runnable, "HVS-v3-v4-verifier");
            thread.setDaemon(false);
            return thread;
        });
        for (int worker = 0; worker < threads; worker++) {
            executor.submit(() -> {
                while (true) {
                    int index = next.getAndIncrement();
                    if (index >= jobs.size()) {
                        return;
                    }
                    RegionJob job = jobs.get(index);
                    try {
                        verifyRegion(job, totals);
                    } catch (Throwable failure) {
                        // Region-level errors, such as a file that cannot be opened or a header
                        // mismatch, are recorded against the output path.
                        totals.failures.record(job.target() + ": " + describe(failure));
                    } finally {
                        int done = completed.incrementAndGet();
                        if (done == jobs.size() || done % 100 == 0) {
                            System.out.printf(Locale.ROOT,
                                    "verification progress regions=%d/%d chunks=%d failures=%d%n",
                                    done, jobs.size(), totals.presentChunks.sum(), totals.failures.count());
                        }
                    }
                }
            });
        }
        executor.shutdown();
        if (!executor.awaitTermination(7L, TimeUnit.DAYS)) {
            executor.shutdownNow();
            totals.failures.record("verification workers did not terminate");
        }
        return totals;
    }

    /**
     * Walks all 1024 slots of a region in the same order as convertRegion, checking each source
     * record against its output record. Each chunk's error is caught and recorded with its
     * coordinates, so the loop continues to the next slot.
     */
    private static void verifyRegion(RegionJob job, VerificationStats totals) throws Exception {
        // A missing output counts as one failure and the region is skipped.
        if (!Files.isRegularFile(job.target())) {
            totals.failures.record("missing output region " + job.target());
            return;
        }
        try (SurfaceRegionFile source = SurfaceRegionFile.open(job.source());
                SurfaceRegionFile target = SurfaceRegionFile.open(job.target())) {
            requireRegionCoordinates(source, job.regionX(), job.regionZ(), job.source());
            requireRegionCoordinates(target, job.regionX(), job.regionZ(), job.target());
            for (int localZ = 0; localZ < 32; localZ++) {
                for (int localX = 0; localX < 32; localX++) {
                    int chunkX = (job.regionX() << 5) + localX;
                    int chunkZ = (job.regionZ() << 5) + localZ;
                    try {
                        SurfaceChunkRecord oldRecord = source.readRecord(chunkX, chunkZ);
                        SurfaceChunkRecord newRecord = target.readRecord(chunkX, chunkZ);
                        verifyRecord(oldRecord, newRecord, chunkX, chunkZ, totals);
                    } catch (Throwable failure) {
                        totals.failures.record(job.target() + " chunk=" + chunkX + "," + chunkZ
                                + ": " + describe(failure));
                    }
                }
            }
        }
    }

    /**
     * Checks one slot. Presence, versions, section mask, state, revision and compression must
     * agree, the geometry must be unchanged, and the new light must survive an encode-and-decode
     * round trip. The light column counters use the same nibble rules as convertRegion, so run can
     * compare the totals.
     */
    private static void verifyRecord(SurfaceChunkRecord oldRecord, SurfaceChunkRecord newRecord,
            int chunkX, int chunkZ, VerificationStats totals) throws Exception {
        if (oldRecord == null || newRecord == null) {
            // At least one side is null here, so reference inequality means exactly one side is
            // null. A slot present in only one file is a mismatch, while two nulls count as an
            // absent slot.
            if (oldRecord != newRecord) {
                throw new IOException("presence mismatch");
            }
            totals.absentRecords.increment();
            return;
        }
        // The path argument only labels the error message, because the source path is not passed
        // into this method.
        requireSourceVersion(oldRecord, Path.of("verification"));
        if (newRecord.recordVersion() != SurfaceChunkBinaryCodec.RECORD_VERSION) {
            throw new IOException("output recordVersion=" + newRecord.recordVersion() + " (expected 4)");
        }
        // Bit 4 of the section mask marks the LIGHT section.
        if ((newRecord.sectionMask() & 4) == 0) {
            throw new IOException("output record table is missing LIGHT mask");
        }
        // The state check comes before the empty test, so an empty source slot cannot turn into a
        // present output slot, or the reverse.
        if (oldRecord.state() != newRecord.state()) {
            throw new IOException("present/empty state mismatch");
        }
        if (oldRecord.revision() != newRecord.revision()) {
            throw new IOException("revision mismatch");
        }
        if (oldRecord.compression() != newRecord.compression()) {
            throw new IOException("compression changed");
        }
        if (oldRecord.empty()) {
            totals.emptyRecords.increment();
            return;
        }
        SurfaceChunkData oldData = SurfaceChunkBinaryCodec.decodeRecord(oldRecord);
        SurfaceChunkData newData = SurfaceChunkBinaryCodec.decodeRecord(newRecord);
        // Compares every non-light field of the decoded old and new chunks, so any change made on
        // the upgrade path shows up here.
        requireGeometryEqual(oldData, newData);
        if (newData.chunkX() != chunkX || newData.chunkZ() != chunkZ) {
            throw new IOException("decoded coordinates changed");
        }
        // The light array must hold one byte per column of the 16 × 16 chunk.
        if (newData.packedLight().length != 256) {
            throw new IOException("LIGHT length is not 256");
        }
        for (byte packed : newData.packedLight()) {
            int value = Byte.toUnsignedInt(packed);
            int sky = (value >>> 4) & 0x0F;
            int block = value & 0x0F;
            if (sky < 0 || sky > 15 || block < 0 || block > 15) {
                throw new IOException("LIGHT nibble outside 0..15");
            }
            totals.lightColumns.increment();
            if (sky < 15) {
                totals.skyBelow15Columns.increment();
            }
            if (block > 0) {
                totals.blockLitColumns.increment();
            }
        }
        // Re-encoding and decoding the decoded output must give identical data, light included.
        byte[] roundTripRaw = SurfaceChunkBinaryCodec.encodeRaw(newData);
        SurfaceChunkData roundTrip = SurfaceChunkBinaryCodec.decodeRaw(roundTripRaw);
        requireAllEqual(newData, roundTrip);
        totals.presentChunks.increment();
        totals.roundTripChunks.increment();
    }

    /**
     * Throws an IOException naming the first field that differs. Packed light is left out because
     * it is the one field the conversion replaces.
     */
    private static void requireGeometryEqual(SurfaceChunkData expected, SurfaceChunkData actual) throws IOException {
        if (expected.chunkX() != actual.chunkX() || expected.chunkZ() != actual.chunkZ()) {
            throw new IOException("chunk coordinates changed");
        }
        if (expected.revision() != actual.revision()) {
            throw new IOException("revision changed");
        }
        requireArray("terrainHeight", expected.terrainHeight(), actual.terrainHeight());
        requireArray("waterHeight", expected.waterHeight(), actual.waterHeight());
        requireArray("collisionHeight", expected.collisionHeight(), actual.collisionHeight());
        requireArray("terrainMaterialIndex", expected.terrainMaterialIndex(), actual.terrainMaterialIndex());
        requireArray("flags", expected.flags(), actual.flags());
        requireArray("obstacleColumnOffsets", expected.obstacleColumnOffsets(), actual.obstacleColumnOffsets());
        requireArray("obstacleMinY", expected.obstacleMinY(), actual.obstacleMinY());
        requireArray("obstacleMaxY", expected.obstacleMaxY(), actual.obstacleMaxY());
        requireArray("obstacleMaterialIndex", expected.obstacleMaterialIndex(), actual.obstacleMaterialIndex());
        requireArray("obstacleFlags", expected.obstacleFlags(), actual.obstacleFlags());
        // The palettes are compared with equals, not with the array helpers.
        if (!expected.materialPalette().equals(actual.materialPalette())) {
            throw new IOException("materialPalette changed");
        }
        requireArray("biomeSampleIndex", expected.biomeSampleIndex(), actual.biomeSampleIndex());
        if (!expected.biomePalette().equals(actual.biomePalette())) {
            throw new IOException("biomePalette changed");
        }
        // Baked shade is carried over unchanged during conversion, so any difference here means
        // the payload was altered.
        requireArray("bakedShade", expected.bakedShade(), actual.bakedShade());
    }

    /**
     * Full equality used after the round trip: the geometry plus the packed light.
     */
    private static void requireAllEqual(SurfaceChunkData expected, SurfaceChunkData actual) throws IOException {
        requireGeometryEqual(expected, actual);
        requireArray("packedLight", expected.packedLight(), actual.packedLight());
    }

    /**
     * Arrays.equals treats two null arrays as equal and a null against a non-null array as a
     * change.
     */
    private static void requireArray(String name, byte[] expected, byte[] actual) throws IOException {
        if (!Arrays.equals(expected, actual)) {
            throw new IOException(name + " changed");
        }
    }

    private static void requireArray(String name, short[] expected, short[] actual) throws IOException {
        if (!Arrays.equals(expected, actual)) {
            throw new IOException(name + " changed");
        }
    }

    private static void requireArray(String name, int[] expected, int[] actual) throws IOException {
        if (!Arrays.equals(expected, actual)) {
            throw new IOException(name + " changed");
        }
    }

    /**
     * Builds a new chunk from every field of the old one except packed light, which is replaced by
     * the given array.
     */
    private static SurfaceChunkData withPackedLight(SurfaceChunkData old, byte[] packedLight) {
        return new SurfaceChunkData(old.chunkX(), old.chunkZ(), old.revision(),
                old.terrainHeight(), old.waterHeight(), old.collisionHeight(),
                old.terrainMaterialIndex(), old.flags(),
                old.obstacleColumnOffsets(), old.obstacleMinY(), old.obstacleMaxY(),
                old.obstacleMaterialIndex(), old.obstacleFlags(), old.materialPalette(),
                old.biomeSampleIndex(), old.biomePalette(), old.bakedShade(), packedLight);
    }

    // Every column gets sky light 15 and block light 0, all counted as fallback.
    private static AnvilSurfaceExtractor.PackedLightExtraction fullFallbackLight() {
        // The four column counts passed below are each 256, the full 16 × 16 chunk. Each
        // missing-NBT chunk therefore adds a whole chunk to every fallback total in the report.
        byte[] light = new byte[256];
        Arrays.fill(light, (byte) 0xF0);
        return new AnvilSurfaceExtractor.PackedLightExtraction(light,
                256, 256,
                256, 256);
    }

    /**
     * Two layouts are accepted. If the source root itself holds region files, it is one dimension
     * written straight into the output root. It takes the directory's name when that name is
     * overworld, minecraft_the_nether or minecraft_the_end, and is treated as overworld otherwise.
     * If not, each child directory that holds region files, taken in name order, is one dimension
     * whose output goes to a same-named subdirectory of the output root, and children with no
     * region files are skipped.
     */
    private static List<DimensionSpec> discoverDimensions(Path sourceRoot, Path worldRoot, Path outputRoot) throws IOException {
        ArrayList<DimensionSpec> dimensions = new ArrayList<>();
        if (containsRegionFiles(sourceRoot)) {
            // getFileName is null only for a root path such as /, which then counts as overworld.
            String sourceName = sourceRoot.getFileName() == null ? "overworld" : sourceRoot.getFileName().toString();
            String storageName = knownStorageName(sourceName) ? sourceName : "overworld";
            dimensions.add(new DimensionSpec(storageName, sourceRoot, outputRoot,
                    resolveMcaRegionDir(storageName, worldRoot)));
            return dimensions;
        }
        try (Stream<Path> children = Files.list(sourceRoot)) {
            for (Path child : children.filter(Files::isDirectory).sorted(Comparator.comparing(path -> path.getFileName().toString())).toList()) {
                if (!containsRegionFiles(child)) {
                    continue;
                }
                String storageName = child.getFileName().toString();
                dimensions.add(new DimensionSpec(storageName, child, outputRoot.resolve(storageName),
                        resolveMcaRegionDir(storageName, worldRoot)));
            }
        }
        return dimensions;
    }

    /**
     * The three built-in storage names map to the game's own storage folders. Any other name is
     * matched against region directories under worldRoot/dimensions by joining the path parts
     * below that folder with underscores, so dimensions/mymod/sky/region gives mymod_sky. If
     * nothing matches, the path is built by turning underscores into separators. That directory
     * may not exist, and then the reader returns no NBT and fallback light is used.
     */
    private static Path resolveMcaRegionDir(String storageName, Path worldRoot) throws IOException {
        if (storageName.equals("overworld")) {
            return DimensionType.getStorageFolder(Level.OVERWORLD, worldRoot).resolve("region");
        }
        if (storageName.equals("minecraft_the_nether")) {
            return DimensionType.getStorageFolder(Level.NETHER, worldRoot).resolve("region");
        }
        if (storageName.equals("minecraft_the_end")) {
            return DimensionType.getStorageFolder(Level.END, worldRoot).resolve("region");
        }
        Path dimensionsRoot = worldRoot.resolve("dimensions");
        ArrayList<Path> matches = new ArrayList<>();
        if (Files.isDirectory(dimensionsRoot)) {
            try (Stream<Path> paths = Files.walk(dimensionsRoot)) {
                for (Path path : paths.filter(Files::isDirectory)
                        .filter(candidate -> candidate.getFileName().toString().equals("region")).toList()) {
                    Path dimensionPath = path.getParent();
                    Path relative = dimensionsRoot.relativize(dimensionPath);
                    // A namespace and at least one more path part are needed, so a region
                    // directory directly under a namespace folder is skipped.
                    if (relative.getNameCount() < 2) {
                        continue;
                    }
                    String namespace = relative.getName(0).toString();
                    StringBuilder value = new StringBuilder(namespace);
                    for (int i = 1; i < relative.getNameCount(); i++) {
                        value.append('_').append(relative.getName(i));
                    }
                    if (value.toString().equals(storageName)) {
                        matches.add(path);
                    }
                }
            }
        }
        // Joining with underscores can map two paths to one name: mymod/deep_sky and
        // mymod/deep/sky both give mymod_deep_sky. When two directories match, the run stops
        // instead of picking one.
        if (matches.size() > 1) {
            throw new IOException("Ambiguous MCA dimension mapping for " + storageName);
        }
        if (matches.size() == 1) {
            return matches.getFirst();
        }
        return dimensionsRoot.resolve(storageName.replace('_', File.separatorChar)).resolve("region");
    }

    /**
     * Builds one job per region file, in dimension order and then file-name order. Each output
     * file goes under the dimension's output directory with the same file name.
     */
    private static List<RegionJob> discoverRegionJobs(List<DimensionSpec> dimensions) throws IOException {
        ArrayList<RegionJob> jobs = new ArrayList<>();
        Set<String> coordinates = new HashSet<>();
        for (DimensionSpec dimension : dimensions) {
            try (Stream<Path> paths = Files.list(dimension.sourceDir())) {
                for (Path source : paths.filter(Files::isRegularFile)
                        .filter(SurfaceV3ToV4ConverterMain::isRegionFile)
                        .sorted(Comparator.comparing(path -> path.getFileName().toString())).toList()) {
                    Matcher matcher = REGION.matcher(source.getFileName().toString());
                    // This cannot fail after the isRegionFile filter, but it produces the matcher
                    // groups needed below.
                    if (!matcher.matches()) {
                        continue;
                    }
                    int regionX = Integer.parseInt(matcher.group(1));
                    int regionZ = Integer.parseInt(matcher.group(2));
                    String key = dimension.storageName() + ':' + regionX + ':' + regionZ;
                    // Keys use the parsed numbers, so r.1.0.sfr and r.01.0.sfr in one dimension
                    // collide. The run stops because both files describe the same region.
                    if (!coordinates.add(key)) {
                        throw new IOException("Duplicate Surface region " + key);
                    }
                    jobs.add(new RegionJob(dimension, source, dimension.outputDir().resolve(source.getFileName()),
                            regionX, regionZ));
                }
            }
        }
        // An unmodifiable copy, so the job list shared by workers cannot change during conversion.
        return List.copyOf(jobs);
    }

    /**
     * Checks only direct children, not subdirectories. A path that is not a directory gives false
     * rather than an error.
     */
    private static boolean containsRegionFiles(Path path) throws IOException {
        if (!Files.isDirectory(path)) {
            return false;
        }
        try (Stream<Path> files = Files.list(path)) {
            return files.anyMatch(candidate -> Files.isRegularFile(candidate) && isRegionFile(candidate));
        }
    }

    private static boolean isRegionFile(Path path) {
        return REGION.matcher(path.getFileName().toString()).matches();
    }

    private static boolean knownStorageName(String name) {
        return name.equals("overworld") || name.equals("minecraft_the_nether") || name.equals("minecraft_the_end");
    }

    /**
     * Source and output must not be equal or nested either way, so writing or clearing the output
     * cannot touch the input. The world also may not lie inside the output, because
     * --overwrite-temp deletes the output's contents.
     */
    private static void validateRoots(Path sourceRoot, Path worldRoot, Path outputRoot) throws IOException {
        if (!Files.isDirectory(sourceRoot)) {
            throw new IOException("v3 Surface root is not a directory: " + sourceRoot);
        }
        if (!Files.isDirectory(worldRoot)) {
            throw new IOException("Minecraft world root is not a directory: " + worldRoot);
        }
        if (sourceRoot.equals(outputRoot) || outputRoot.startsWith(sourceRoot) || sourceRoot.startsWith(outputRoot)) {
            throw new IOException("Source and output roots must be independent, non-nested directories");
        }
        if (worldRoot.equals(outputRoot) || worldRoot.startsWith(outputRoot)) {
            throw new IOException("Output root must not contain the Minecraft world");
        }
    }

    /**
     * A missing or empty output directory is used as is. A non-empty one needs --overwrite-temp
     * and a name containing converting, temporary, temp or v4 in any letter case. For example,
     * surface-V4-out passes and surface-out is refused. Only after both checks pass are its
     * contents deleted.
     */
    private static void prepareOutput(Path outputRoot, boolean overwrite) throws IOException {
        if (Files.exists(outputRoot)) {
            boolean nonEmpty;
            try (Stream<Path> children = Files.list(outputRoot)) {
                nonEmpty = children.findAny().isPresent();
            }
            if (nonEmpty && !overwrite) {
                throw new IOException("Output directory is not empty; use a new temp directory or --overwrite-temp: "
                        + outputRoot);
            }
            if (nonEmpty) {
                // getFileName is null only for a filesystem root, whose empty name then fails the
                // marker test.
                String name = outputRoot.getFileName() == null ? "" : outputRoot.getFileName().toString()
                        .toLowerCase(Locale.ROOT);
                if (!name.contains("converting") && !name.contains("temporary")
                        && !name.contains("temp") && !name.contains("v4")) {
                    throw new IOException("Refusing --overwrite-temp for a directory without a temp/v4 marker: "
                            + outputRoot);
                }
                deleteTreeContents(outputRoot);
            }
        }
        Files.createDirectories(outputRoot);
    }

    /**
     * Deletes everything under the root directory but keeps the root itself.
     */
    private static void deleteTreeContents(Path root) throws IOException {
        Path checked = root.toAbsolutePath().normalize();
        if (checked.getParent() == null) {
            throw new IOException("Refusing to clear filesystem root");
        }
        try (Stream<Path> paths = Files.walk(checked)) {
            // A child path sorts after its parent in natural order, so reversing the order deletes
            // children first and each directory is empty when its turn comes.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                if (!path.equals(checked)) {
                    Files.delete(path);
                }
            }
        }
    }

    /**
     * Keys are paths relative to the root with forward slashes, and values are size and
     * modification time in milliseconds. Only regular files are included, so empty directories are
     * ignored. The result is immutable and compared with equals.
     */
    private static Map<String, FileStamp> snapshotFiles(Path root) throws IOException {
        HashMap<String, FileStamp> snapshot = new HashMap<>();
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.filter(Files::isRegularFile).toList()) {
                BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
                String relative = root.relativize(path).toString().replace('\\', '/');
                snapshot.put(relative, new FileStamp(attributes.size(), attributes.lastModifiedTime().toMillis()));
            }
        }
        return Map.copyOf(snapshot);
    }

    /**
     * Used on every source record in both conversion and verification. A v4 file left in the
     * source tree fails here, and the message gives its chunk coordinates.
     */
    private static void requireSourceVersion(SurfaceChunkRecord record, Path source) throws IOException {
        if (record.recordVersion() != SOURCE_RECORD_VERSION) {
            throw new IOException("Expected v3 input but found recordVersion=" + record.recordVersion()
                    + " at " + source + " chunk=" + record.chunkX() + ',' + record.chunkZ());
        }
    }

    private static void requireRegionCoordinates(SurfaceRegionFile region, int expectedX, int expectedZ, Path path)
            throws IOException {
        if (region.regionX() != expectedX || region.regionZ() != expectedZ) {
            throw new IOException("Region coordinate mismatch in " + path + ": header=" + region.regionX()
                    + ',' + region.regionZ() + " filename=" + expectedX + ',' + expectedZ);
        }
    }

    /**
     * Tries an atomic replace first. Where the filesystem cannot do that, it falls back to a plain
     * replacing move, which may not be atomic.
     */
    public static void moveAtomically(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static long totalSourceBytes(List<RegionJob> jobs) throws IOException {
        long total = 0L;
        for (RegionJob job : jobs) {
            total = Math.addExact(total, Files.size(job.source()));
        }
        return total;
    }

    /**
     * Targets that do not exist are skipped, so after a failed conversion this totals only the
     * regions that were written.
     */
    private static long outputBytes(List<RegionJob> jobs) throws IOException {
        long total = 0L;
        for (RegionJob job : jobs) {
            if (Files.isRegularFile(job.target())) {
                total = Math.addExact(total, Files.size(job.target()));
            }
        }
        return total;
    }

    /**
     * Returns the elapsed time measured with System.nanoTime, in seconds.
     */
    private static double secondsSince(long started) {
        return (System.nanoTime() - started) / 1_000_000_000.0D;
    }

    /**
     * Returns the simple class name plus the message, for example IOException: presence mismatch,
     * or just the class name when there is no message.
     */
    private static String describe(Throwable failure) {
        String message = failure.getMessage();
        return failure.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    /**
     * Prints nothing when there were no failures. Otherwise it writes the total and the stored
     * details, at most MAX_FAILURE_DETAILS of them, to standard error.
     */
    private static void printFailures(String stage, FailureCollector failures) {
        if (failures.count() == 0L) {
            return;
        }
        System.err.printf("%s failures=%d (showing up to %d)%n", stage, failures.count(), MAX_FAILURE_DETAILS);
        for (String detail : failures.details()) {
            System.err.println("  " + detail);
        }
    }

    /**
     * The size change and the rates are derived from the totals, with guards against division by
     * zero. For example, 1000 source bytes and 1100 output bytes give an increase of 100 bytes and
     * 10.0000%, and with 50 chunks an average of 2.0000 bytes per chunk.
     */
    private static void printReport(int regions, long sourceBytes, long outputBytes, ConversionStats converted,
            VerificationStats verified, double conversionSeconds, double verificationSeconds) {
        long chunks = converted.presentChunks.sum();
        long delta = outputBytes - sourceBytes;
        double percentage = sourceBytes == 0L ? 0.0D : delta * 100.0D / sourceBytes;
        double chunksPerSecond = conversionSeconds <= 0.0D ? 0.0D : chunks / conversionSeconds;
        double mibPerSecond = conversionSeconds <= 0.0D ? 0.0D
                : sourceBytes / 1024.0D / 1024.0D / conversionSeconds;
        System.out.println("--- HVS Surface v3 -> v4 report ---");
        System.out.printf(Locale.ROOT, "v3 SFR files: %d%n", regions);
        System.out.printf(Locale.ROOT, "v4 SFR files: %d%n", convertedRegionCount(converted, regions));
        System.out.printf(Locale.ROOT, "v3 total size: %d bytes (%.2f MiB)%n", sourceBytes,
                sourceBytes / 1024.0D / 1024.0D);
        System.out.printf(Locale.ROOT, "v4 total size: %d bytes (%.2f MiB)%n", outputBytes,
                outputBytes / 1024.0D / 1024.0D);
        System.out.printf(Locale.ROOT, "absolute increase: %d bytes (%.2f MiB)%n", delta,
                delta / 1024.0D / 1024.0D);
        System.out.printf(Locale.ROOT, "percentage increase: %.4f%%%n", percentage);
        System.out.printf(Locale.ROOT, "average bytes/chunk increase: %.4f%n",
                chunks == 0L ? 0.0D : (double) delta / chunks);
        System.out.printf(Locale.ROOT, "total chunks converted: %d%n", chunks);
        System.out.printf(Locale.ROOT, "empty records preserved: %d%n", converted.emptyRecords.sum());
        System.out.printf(Locale.ROOT, "absent slots preserved: %d%n", converted.absentRecords.sum());
        System.out.printf(Locale.ROOT, "real-light chunks: %d%n", converted.realLightChunks.sum());
        System.out.printf(Locale.ROOT, "fallback-light chunks: %d%n", converted.fallbackLightChunks.sum());
        System.out.printf(Locale.ROOT, "missing-NBT chunks: %d%n", converted.missingNbtChunks.sum());
        System.out.printf(Locale.ROOT, "total light columns: %d%n", converted.lightColumns.sum());
        System.out.printf(Locale.ROOT, "fallback light columns: %d%n", converted.fallbackColumns.sum());
        System.out.printf(Locale.ROOT, "sky fallback columns: %d%n", converted.skyFallbackColumns.sum());
        System.out.printf(Locale.ROOT, "block fallback columns: %d%n", converted.blockFallbackColumns.sum());
        System.out.printf(Locale.ROOT, "missing-section columns: %d%n", converted.missingSectionColumns.sum());
        System.out.printf(Locale.ROOT, "sky<15 columns: %d%n", converted.skyBelow15Columns.sum());
        System.out.printf(Locale.ROOT, "blocklight>0 columns: %d%n", converted.blockLitColumns.sum());
        System.out.printf(Locale.ROOT, "conversion elapsed: %.3f s%n", conversionSeconds);
        System.out.printf(Locale.ROOT, "conversion throughput: %.2f chunks/s, %.2f MiB/s%n",
                chunksPerSecond, mibPerSecond);
        System.out.printf(Locale.ROOT, "verification elapsed: %.3f s%n", verificationSeconds);
        System.out.printf(Locale.ROOT, "codec round-trip chunks: %d%n",
                verified == null ? 0L : verified.roundTripChunks.sum());
        System.out.printf(Locale.ROOT, "verification failures: %d%n",
                verified == null ? 0L : verified.failures.count());
        System.out.printf(Locale.ROOT, "conversion failures: %d%n", converted.failures().count());
    }

    /**
     * Clamped to the job count so the report cannot show more v4 files than v3 inputs.
     */
    private static long convertedRegionCount(ConversionStats converted, int expectedRegions) {
        return Math.min(expectedRegions, converted.convertedRegions.sum());
    }

    private record Options(Path sourceRoot, Path worldRoot, Path outputRoot,
            int threads, boolean overwriteTemp) {
        /**
         * Takes three positional paths in this order: v3 source root, world root, output root.
         * Options may appear anywhere among them. Threads default to the processor count capped at
         * 8, so 12 processors give 8 and 2 processors give 2.
         */
        static Options parse(String[] args) {
            ArrayList<String> positional = new ArrayList<>();
            int threads = Math.max(1, Math.min(Runtime.getRuntime().availableProcessors(), 8));
            boolean overwrite = false;
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    // Accepted but has no effect: verification runs after every conversion that
                    // has no failures.
                    case "--verify" -> {
                    }
                    case "--overwrite-temp" -> overwrite = true;
                    case "--threads" -> {
                        if (++i >= args.length) {
                            throw usage("--threads requires a positive integer");
                        }
                        // A non-numeric value throws NumberFormatException from parseInt rather
                        // than the usage message.
                        threads = Integer.parseInt(args[i]);
                        if (threads <= 0 || threads > 256) {
                            throw usage("--threads must be in 1..256");
                        }
                    }
                    default -> {
                        if (args[i].startsWith("--")) {
                            throw usage("Unknown option: " + args[i]);
                        }
                        positional.add(args[i]);
                    }
                }
            }
            if (positional.size() != 3) {
                throw usage("Expected three paths");
            }
            return new Options(Path.of(positional.get(0)), Path.of(positional.get(1)), Path.of(positional.get(2)),
                    threads, overwrite);
        }

        private static IllegalArgumentException usage(String error) {
            return new IllegalArgumentException(error + System.lineSeparator()
                    + "Usage: surfaceV3ToV4 <v3-sfr-root> <minecraft-world-root> <output-v4-root> "
                    + "[--verify] [--threads N] [--overwrite-temp]");
        }
    }

    /**
     * Describes one dimension: its storage name, its v3 input directory, its v4 output directory
     * and the Anvil region directory the light is read from.
     */
    private record DimensionSpec(String storageName, Path sourceDir, Path outputDir, Path mcaRegionDir) {
    }

    /**
     * Describes one region file to convert, with the coordinates parsed from its name and the
     * output path it will be moved to.
     */
    private record RegionJob(DimensionSpec dimension, Path source, Path target, int regionX, int regionZ) {
    }

    /**
     * Record equality on size and time lets two snapshot maps be compared with equals.
     */
    private record FileStamp(long size, long modifiedMillis) {
    }

    /**
     * Opens one read-only Anvil storage per dimension on first use and keeps it for reuse. Each
     * worker creates its own instance, so one thread uses the map.
     */
    private static final class McaReaders implements AutoCloseable {
        private final Map<DimensionSpec, ReadOnlyAnvilChunkStorage> readers = new HashMap<>();

        CompoundTag read(DimensionSpec dimension, int chunkX, int chunkZ) throws IOException {
            // A dimension with no Anvil region directory returns null for every chunk, and
            // convertRegion turns that into fallback light.
            if (!Files.isDirectory(dimension.mcaRegionDir())) {
                return null;
            }
            ReadOnlyAnvilChunkStorage storage = readers.get(dimension);
            if (storage == null) {
                storage = new ReadOnlyAnvilChunkStorage(dimension.mcaRegionDir());
                readers.put(dimension, storage);
            }
            return storage.read(new ChunkPos(chunkX, chunkZ));
        }

        @Override
        public void close() throws IOException {
            // Every storage is closed even if an earlier close fails. The first failure is
            // rethrown at the end.
            IOException failure = null;
            for (ReadOnlyAnvilChunkStorage storage : readers.values()) {
                try {
                    storage.close();
                } catch (IOException exception) {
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

    /**
     * Counts for one region. A single worker fills them without synchronization, then adds them to
     * the shared totals.
     */
    private static final class RegionConversionStats {
        long present;
        long empty;
        long absent;
        long realLightChunks;
        long fallbackChunks;
        long missingNbt;
        long lightColumns;
        long fallbackColumns;
        long skyFallbackColumns;
        long blockFallbackColumns;
        long missingSectionColumns;
        long skyBelow15Columns;
        long blockLitColumns;
        long outputBytes;
    }

    /**
     * Totals shared by all conversion workers. LongAdder lets workers add at the same time, and
     * merge adds one region's counts at a time.
     */
    private static final class ConversionStats {
        private final LongAdder convertedRegions = new LongAdder();
        private final LongAdder presentChunks = new LongAdder();
        private final LongAdder emptyRecords = new LongAdder();
        private final LongAdder absentRecords = new LongAdder();
        private final LongAdder realLightChunks = new LongAdder();
        private final LongAdder fallbackLightChunks = new LongAdder();
        private final LongAdder missingNbtChunks = new LongAdder();
        private final LongAdder lightColumns = new LongAdder();
        private final LongAdder fallbackColumns = new LongAdder();
        private final LongAdder skyFallbackColumns = new LongAdder();
        private final LongAdder blockFallbackColumns = new LongAdder();
        private final LongAdder missingSectionColumns = new LongAdder();
        private final LongAdder skyBelow15Columns = new LongAdder();
        private final LongAdder blockLitColumns = new LongAdder();
        private final FailureCollector failures = new FailureCollector();

        void merge(RegionConversionStats region) {
            // Counted only on success, because merge is called only after convertRegion returns.
            convertedRegions.increment();
            presentChunks.add(region.present);
            emptyRecords.add(region.empty);
            absentRecords.add(region.absent);
            realLightChunks.add(region.realLightChunks);
            fallbackLightChunks.add(region.fallbackChunks);
            missingNbtChunks.add(region.missingNbt);
            lightColumns.add(region.lightColumns);
            fallbackColumns.add(region.fallbackColumns);
            skyFallbackColumns.add(region.skyFallbackColumns);
            blockFallbackColumns.add(region.blockFallbackColumns);
            missingSectionColumns.add(region.missingSectionColumns);
            skyBelow15Columns.add(region.skyBelow15Columns);
            blockLitColumns.add(region.blockLitColumns);
        }

        FailureCollector failures() {
            return failures;
        }
    }

    /**
     * Totals shared by the verification workers, which increment them directly for each chunk.
     */
    private static final class VerificationStats {
        private final LongAdder presentChunks = new LongAdder();
        private final LongAdder emptyRecords = new LongAdder();
        private final LongAdder absentRecords = new LongAdder();
        private final LongAdder roundTripChunks = new LongAdder();
        private final LongAdder lightColumns = new LongAdder();
        private final LongAdder skyBelow15Columns = new LongAdder();
        private final LongAdder blockLitColumns = new LongAdder();
        private final FailureCollector failures = new FailureCollector();
    }

    /**
     * Failure sink shared by all workers. The count includes every failure, while only the first
     * messages, up to about MAX_FAILURE_DETAILS, are kept.
     */
    private static final class FailureCollector {
        private final LongAdder count = new LongAdder();
        private final ConcurrentLinkedQueue<String> details = new ConcurrentLinkedQueue<>();

        void record(String detail) {
            count.increment();
            if (details.size() < MAX_FAILURE_DETAILS) {
                details.add(detail);
            }
        }

        long count() {
            return count.sum();
        }

        /**
         * Returns a snapshot copy, so printing does not see failures added later.
         */
        List<String> details() {
            return List.copyOf(details);
        }
    }
}
