/*
 * Converts a folder of Anvil region files into Surface region files, either as a one-shot bake of
 * every region or as an incremental, cancellable run with per-region callbacks. Both entry points
 * find the region files with discover and pass the sorted list to run. run drops regions whose
 * output is already current (unless forced), then starts a fixed pool of daemon threads that claim
 * regions one at a time from a shared index. Each claimed region goes through bakeRegion, which
 * reads the old output's revisions, writes a temporary file and moves it over the target. All
 * counts go into one Totals object shared by the workers and read once the pool has ended.
 */
package dev.vuy.hvs.bake;

import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceCompression;
import dev.vuy.hvs.surface.SurfaceRegionFile;
import dev.vuy.hvs.surface.SurfaceStoragePaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Bakes the r.X.Z.mca files of one region folder into r.X.Z.sfr files of version-4 records. Each
 * region is written to a temporary name and moved over its target; a chunk that fails is counted
 * and left out. Every baked record gets a revision above the one the old output held, so clients
 * that cached the old record take the new one.
 */
public final class SurfaceRegionBaker {
    /**
     * Captures the region X and Z, each possibly negative, from names such as r.-1.3.mca; matcher
     * and sfrName both rely on names having passed this pattern.
     */
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");

    private SurfaceRegionBaker() {
    }

    /** Called after a region's output was replaced; may throw. */
    @FunctionalInterface
    public interface RegionInvalidator {
        /**
         * Receives the coordinates parsed from the file name; run logs and swallows any
         * IOException or RuntimeException thrown here, so the region still counts as converted and
         * the worker goes on.
         */
        void invalidate(int regionX, int regionZ) throws IOException;
    }

    /**
     * regions holds the converted count, so failed regions are not in it; seconds is wall time
     * measured from before discovery.
     */
    public record BakeResult(SurfaceCompression compression, int regions, long chunks, long failedChunks,
            long obstacleSpans, long inputBytes, long outputBytes, double seconds) {
        /** Output bytes per input byte. */
        public double compressionRatio() {
            // Example: 1,000,000 input bytes and 250,000 output bytes give 0.25; with no input the
            // guard returns 0.0 instead of the NaN or infinity of a double division by zero.
            return inputBytes == 0L ? 0.0D : outputBytes / (double) inputBytes;
        }

        public double averageOutputBytesPerChunk() {
            return chunks == 0L ? 0.0D : outputBytes / (double) chunks;
        }

        public double averageObstacleSpansPerChunk() {
            return chunks == 0L ? 0.0D : obstacleSpans / (double) chunks;
        }

        public double chunksPerSecond() {
            // A zero or negative duration yields 0.0 rather than an infinite rate.
            return seconds <= 0.0D ? 0.0D : chunks / seconds;
        }
    }

    /** pendingRegions is the number of regions this run bakes; chunk counts are so far. */
    public record Progress(int completedRegions, int pendingRegions, int chunks, int failedChunks) {
    }

    /**
     * discoveredRegions counts every file found, so after a cancel converted + skipped + failed
     * can be less than it; the chunk counts are narrowed from long to int.
     */
    public record ParallelResult(int discoveredRegions, int convertedRegions, int skippedRegions,
            int failedRegions, int chunks, int failedChunks, long inputBytes, long outputBytes) {
    }

    /** Bakes every region (or the first maxRegions by name when positive), replacing existing output. */
    public static BakeResult bakeDirectory(Path mcaDir, Path outDir, int maxRegions, SurfaceCompression compression)
            throws IOException, InterruptedException {
        long started = System.nanoTime();
        List<Path> regions = discover(mcaDir);
        if (maxRegions > 0 && regions.size() > maxRegions) {
            regions = regions.subList(0, maxRegions);
        }
        // Between 1 and 8 workers, bounded by the processor count: 16 processors give 8, 4 give 4.
        int workers = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors()));
        // force is true, so no region is skipped; the never-cancelled supplier and the no-op
        // invalidator and progress consumer make this a plain run, and "bake" only shows up in
        // thread names.
        Totals totals = run(regions, outDir, "bake", compression, true, workers, () -> false, (x, z) -> {
        }, progress -> {
        });
        return new BakeResult(compression, totals.converted.get(), totals.chunks.sum(), totals.failedChunks.sum(),
                totals.spans.sum(), totals.inputBytes.sum(), totals.outputBytes.sum(),
                (System.nanoTime() - started) / 1_000_000_000.0D);
    }

    /**
     * Incremental unless force: a region whose output is newer than its input and holds only
     * version-4 records is skipped. Cancellation is checked before each region.
     */
    public static ParallelResult bakeDirectoryParallel(Path input, Path output, ResourceKey<Level> dimension,
            SurfaceCompression compression, boolean force, int workers, BooleanSupplier cancelled,
            RegionInvalidator invalidator, Consumer<Progress> progress) throws IOException, InterruptedException {
        List<Path> regions = discover(input);
        // The dimension's storage name only ends up in the worker thread names.
        Totals totals = run(regions, output, SurfaceStoragePaths.dimensionStorageName(dimension), compression,
                force, workers, cancelled, invalidator, progress);
        return new ParallelResult(regions.size(), totals.converted.get(), totals.skipped.get(), totals.failed.get(),
                (int) totals.chunks.sum(), (int) totals.failedChunks.sum(), totals.inputBytes.sum(),
                totals.outputBytes.sum());
    }

    private static List<Path> discover(Path mcaDir) throws IOException {
        // Fails before anything is created under the output folder.
        if (!Files.isDirectory(mcaDir)) {
            throw new IOException("Not a region directory: " + mcaDir);
        }
        try (Stream<Path> files = Files.list(mcaDir)) {
            // Zero-length files are regions the game created but never filled.
            return files.filter(path -> REGION.matcher(path.getFileName().toString()).matches())
                    .filter(path -> {
                        try {
                            return Files.isRegularFile(path) && Files.size(path) > 0L;
                        } catch (IOException unreadable) {
                            // A file whose size cannot be read stays in the list; if it really is
                            // unreadable, that shows up as the region's bake failure.
                            return true;
                        }
                    })
                    .sorted().toList();
        }
    }

    /**
     * Shared by every worker; atomic counters and LongAdders let them add without a lock, and the
     * sums are read in progress reports and after the pool ends.
     */
    private static final class Totals {
        /**
         * Counts regions finished either way, converted or failed; it only feeds progress reports.
         */
        final AtomicInteger completed = new AtomicInteger();
        final AtomicInteger converted = new AtomicInteger();
        final AtomicInteger skipped = new AtomicInteger();
        final AtomicInteger failed = new AtomicInteger();
        final LongAdder chunks = new LongAdder();
        final LongAdder failedChunks = new LongAdder();
        final LongAdder spans = new LongAdder();
        final LongAdder inputBytes = new LongAdder();
        final LongAdder outputBytes = new LongAdder();
    }

    private static Totals run(List<Path> regions, Path outDir, String name, SurfaceCompression compression,
            boolean force, int workers, BooleanSupplier cancelled, RegionInvalidator invalidator,
            Consumer<Progress> progress) throws IOException, InterruptedException {
        Files.createDirectories(outDir);
        Totals totals = new Totals();
        ArrayList<Path> pending = new ArrayList<>();
        for (Path region : regions) {
            // The freshness check runs serially on the calling thread before any worker starts,
            // opening each existing output once.
            if (!force && current(region, outDir.resolve(sfrName(region)))) {
                totals.skipped.incrementAndGet();
            } else {
                pending.add(region);
            }
        }
        // Returning here means no pool and no reader are created; the reader below takes its
        // folder from pending.getFirst(), which needs a non-empty list.
        if (pending.isEmpty()) {
            return totals;
        }
        // Never more threads than pending regions: 8 workers with 3 regions give 3 threads, and 0
        // or a negative count gives 1.
        int threads = Math.max(1, Math.min(workers, pending.size()));
        // Each getAndIncrement hands one index to exactly one worker, so regions are shared out as
        // workers free up rather than split in advance.
        AtomicInteger next = new AtomicInteger();
        AtomicInteger threadNumber = new AtomicInteger();
        ExecutorService executor = Executors.newFixedThreadPool(threads, runnable -> {
            Thread thread = new Thread(runnable, "HVS-bake-" + name + "-" + threadNumber.incrementAndGet());
            // Daemon threads do not keep the JVM alive if a worker is still running when the
            // process wants to exit.
            thread.setDaemon(true);
            return thread;
        });
        // One task per thread; each task loops until the index passes the end or cancellation is
        // seen.
        for (int worker = 0; worker < threads; worker++) {
            executor.execute(() -> {
                // One Anvil reader per thread: its region cache is not thread-safe.
                try (ReadOnlyAnvilChunkStorage storage = new ReadOnlyAnvilChunkStorage(pending.getFirst().getParent())) {
                    // The index is claimed before cancellation is checked, so on cancel the
                    // claimed region is simply not baked and counts as neither converted nor
                    // failed.
                    for (int index = next.getAndIncrement(); index < pending.size() && !cancelled.getAsBoolean();
                            index = next.getAndIncrement()) {
                        Path region = pending.get(index);
                        try {
                            // The region counts as converted only if bakeRegion returns, and the
                            // invalidator is called only after the new output has been moved into
                            // place.
                            bakeRegion(region, outDir, compression, storage, totals);
                            totals.converted.incrementAndGet();
                            Matcher matcher = matcher(region);
                            try {
                                invalidator.invalidate(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
                            } catch (IOException | RuntimeException invalidateFailure) {
                                System.err.println("HVS invalidation failed for " + region + ": " + invalidateFailure);
                            }
                        } catch (IOException | RuntimeException failure) {
                            // A region failure is counted and logged but does not end the worker;
                            // chunk-level failures are caught inside bakeRegion and never reach
                            // here.
                            totals.failed.incrementAndGet();
                            System.err.println("HVS bake failed for " + region + ": " + failure);
                        }
                        // Incrementing completed inside the lock on totals means callbacks run one
                        // at a time and their completed counts rise strictly, even with several
                        // workers.
                        synchronized (totals) {
                            progress.accept(new Progress(totals.completed.incrementAndGet(), pending.size(),
                                    (int) totals.chunks.sum(), (int) totals.failedChunks.sum()));
                        }
                    }
                } catch (IOException closeFailure) {
                    // A failure closing the reader is only logged; the regions this worker baked
                    // keep their counts.
                    System.err.println("HVS bake reader close failed: " + closeFailure);
                }
            });
        }
        // No new tasks are accepted, but the tasks already submitted run to the end of their
        // loops.
        executor.shutdown();
        try {
            while (!executor.awaitTermination(1L, TimeUnit.SECONDS)) {
                // Workers stop on their own once cancelled; this only waits for them.
            }
        } catch (InterruptedException interrupted) {
            // On interruption the workers are interrupted too before the InterruptedException is
            // passed on.
            executor.shutdownNow();
            throw interrupted;
        }
        return totals;
    }

    private static void bakeRegion(Path mca, Path outDir, SurfaceCompression compression,
            ReadOnlyAnvilChunkStorage storage, Totals totals) throws IOException {
        Matcher matcher = matcher(mca);
        int regionX = Integer.parseInt(matcher.group(1));
        int regionZ = Integer.parseInt(matcher.group(2));
        Path target = outDir.resolve(sfrName(mca));
        // The dot prefix, process id and thread id keep temporary names of different workers and
        // processes apart, and the name does not match the region pattern.
        Path temporary = outDir.resolve("." + target.getFileName() + ".baking-" + ProcessHandle.current().pid()
                + "-" + Thread.currentThread().threadId());
        // Read before anything is written; the old target stays in place until the final move.
        int[] oldRevisions = oldRevisions(target, regionX, regionZ);
        // Revisions follow the epoch second, and always pass the old record's.
        int stamp = (int) Math.min(Integer.MAX_VALUE - 100_000L, System.currentTimeMillis() / 1_000L);
        long chunks = 0;
        long failedChunks = 0;
        long spans = 0;
        try {
            try (SurfaceRegionFile.Writer writer = SurfaceRegionFile.create(temporary, regionX, regionZ)) {
                // Slot bits 0-4 give X and bits 5-9 give Z: slot 33 in region (2, -1) is chunk (64
                // + 1, -32 + 1) = (65, -31).
                for (int slot = 0; slot < SurfaceRegionFile.ENTRIES; slot++) {
                    int chunkX = (regionX << 5) + (slot & 31);
                    int chunkZ = (regionZ << 5) + (slot >> 5);
                    try {
                        CompoundTag tag = storage.read(new ChunkPos(chunkX, chunkZ));
                        // An absent or empty chunk is skipped without counting as a chunk or a
                        // failure.
                        if (tag == null || tag.isEmpty()) {
                            continue;
                        }
                        SurfaceChunkData data = AnvilSurfaceExtractor.extract(tag, chunkX, chunkZ);
                        // Example: stamp 1000 with an old revision of 1000 gives 1001; an old
                        // revision of 900 gives 1000; no old record gives 1000.
                        int revision = oldRevisions[slot] == Integer.MIN_VALUE ? stamp
                                : Math.max(stamp, oldRevisions[slot] + 1);
                        SurfaceChunkRecord record = SurfaceChunkBinaryCodec.encodeRecord(
                                data.withRevision(revision), compression);
                        writer.writeChunk(record);
                        chunks++;
                        spans += data.obstacleSpanCount();
                    } catch (IOException | RuntimeException failure) {
                        // The chunk is left out of the new file, so once the move replaces the
                        // target, its old record there is gone as well.
                        failedChunks++;
                    }
                }
            }
            // The writer was closed by the try-with-resources above, so the file is complete
            // before it is moved onto the target.
            SurfaceV3ToV4ConverterMain.moveAtomically(temporary, target);
        } finally {
            // Removes whatever is left at the temporary name, such as a partial file after a
            // failure.
            Files.deleteIfExists(temporary);
        }
        // Only reached when the whole region succeeded; a region that throws adds no chunk, span
        // or byte counts even if it wrote some chunks.
        totals.chunks.add(chunks);
        totals.failedChunks.add(failedChunks);
        totals.spans.add(spans);
        totals.inputBytes.add(Files.size(mca));
        // Read after the move, so this is the size of the new output.
        totals.outputBytes.add(Files.size(target));
    }

    /** The revisions of the old output by slot; Integer.MIN_VALUE where it had none or is unreadable. */
    private static int[] oldRevisions(Path target, int regionX, int regionZ) {
        int[] revisions = new int[SurfaceRegionFile.ENTRIES];
        // Integer.MIN_VALUE marks a slot with no usable old revision; bakeRegion checks for
        // exactly this value.
        Arrays.fill(revisions, Integer.MIN_VALUE);
        if (!Files.isRegularFile(target)) {
            return revisions;
        }
        try (SurfaceRegionFile old = SurfaceRegionFile.open(target)) {
            for (int slot = 0; slot < SurfaceRegionFile.ENTRIES; slot++) {
                // Same slot-to-chunk mapping as bakeRegion, so revisions[slot] lines up with the
                // slot being baked.
                SurfaceChunkRecord record = old.readRecord((regionX << 5) + (slot & 31), (regionZ << 5) + (slot >> 5));
                if (record != null) {
                    revisions[slot] = record.revision();
                }
            }
        } catch (IOException unreadable) {
            // A damaged old file only loses its revisions; the bake replaces it.
        }
        return revisions;
    }

    private static boolean current(Path mca, Path sfr) {
        try {
            // Missing output, or output older than its input, means a rebake; equal modification
            // times count as current.
            if (!Files.isRegularFile(sfr)
                    || Files.getLastModifiedTime(sfr).compareTo(Files.getLastModifiedTime(mca)) < 0) {
                return false;
            }
            try (SurfaceRegionFile region = SurfaceRegionFile.open(sfr)) {
                // Output holding any record of another version, for example an older format, is
                // rebaked even when newer than its input.
                return region.allStoredRecordsUseVersion(SurfaceChunkBinaryCodec.RECORD_VERSION);
            }
        } catch (IOException unreadable) {
            // Any error while checking means the region is baked again.
            return false;
        }
    }

    private static Matcher matcher(Path mca) {
        Matcher matcher = REGION.matcher(mca.getFileName().toString());
        if (!matcher.matches()) {
            // IllegalArgumentException is a RuntimeException, so in run it counts as a region
            // failure rather than ending the worker.
            throw new IllegalArgumentException("Not a region file: " + mca);
        }
        return matcher;
    }

    private static String sfrName(Path mca) {
        String name = mca.getFileName().toString();
        // Replaces only the trailing .mca: r.-1.2.mca becomes r.-1.2.sfr.
        return name.substring(0, name.length() - ".mca".length()) + ".sfr";
    }
}
