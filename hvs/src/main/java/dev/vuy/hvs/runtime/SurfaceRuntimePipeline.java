/*
 * Serves compressed surface column records for one dimension by checking a RAM cache first, then a
 * JIT on-disk cache, then a prebaked database, and finally extracting the column from the world's
 * chunk NBT, compressing it and writing it back to the JIT cache. request() reserves one
 * RequestContext per packed chunk key in inFlight. That context then moves through the sfr-io,
 * extract and compress stages of a WorkerGroup, whose queues run the lowest class and earliest
 * deadline first. Results land in a byte-budgeted LRU of wire records and a count-bounded LRU of
 * decoded columns, and a column found missing is remembered for five seconds. Refresh installs
 * take strictly increasing revisions and record per-column floors so that slower pipeline results
 * cannot replace them, while compaction folds overlay regions into the legacy prebake under the
 * pipeline's monitor.
 */
package dev.vuy.hvs.runtime;

import dev.vuy.hvs.HighVelocityStreamingMod;
import dev.vuy.hvs.bake.AnvilSurfaceExtractor;
import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceCompression;
import dev.vuy.hvs.surface.SurfaceRegionFile;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class SurfaceRuntimePipeline implements Closeable {

    /**
     * Result of request(): CACHED means a wire record is resident, ENQUEUED that a new lookup
     * started, COALESCED that an existing lookup absorbed the call, UNAVAILABLE that the column
     * was found missing less than five seconds ago, and REJECTED that the pipeline is closed or
     * the sfr-io queue is full.
     */
    public enum RequestStatus {
        CACHED,
        ENQUEUED,
        COALESCED,
        UNAVAILABLE,
        REJECTED
    }

    /** Lower {@code priorityClass} is more urgent; lower deadline breaks equal-class ties. */
    public record RequestPriority(int priorityClass, long deadlineNanos) {
        /**
         * Negative inputs are clamped to zero, so a class of -3 behaves exactly like class 0 and
         * is then ordered by deadline.
         */
        public RequestPriority {
            priorityClass = Math.max(0, priorityClass);
            deadlineNanos = Math.max(0L, deadlineNanos);
        }

        /**
         * Equal class and deadline give false, so RequestContext.promote ignores an identical
         * repeat request; a null other always loses to this one.
         */
        boolean moreUrgentThan(RequestPriority other) {
            if (other == null) {
                return true;
            }
            if (priorityClass != other.priorityClass) {
                return priorityClass < other.priorityClass;
            }
            return deadlineNanos < other.deadlineNanos;
        }
    }

    /**
     * Point-in-time view of one pipeline: the cache sizes are taken in snapshot(), the backlogs
     * are queue lengths of the shared executors, and the long counters are cumulative LongAdder
     * sums.
     */
    public record MetricsSnapshot(
        String dimensionId,
        SurfaceCompression jitCompression,
        long compressedCacheBudget,
        int compressedCacheEntries,
        long compressedCacheBytes,
        int decodedCacheBudgetEntries,
        int decodedCacheEntries,
        int inFlight,
        int negativeEntries,
        int sfrIoBacklog,
        int extractionBacklog,
        int compressionBacklog,
        int diskWriteBacklog,
        long ramHits,
        long jitDiskHits,
        long prebakedHits,
        long mcaReads,
        long mcaMissing,
        long extracted,
        long compressed,
        long diskWrites,
        long coalesced,
        long promoted,
        long obsoleteCancelled,
        long rejected,
        long failures,
        long evictions
    ) {
    }

    /** Worker executors handed to pipelines; one group can serve several pipelines. */
    public static final class WorkerGroup implements Closeable {
        /**
         * Runs beginLookup; its queue of 512 bounds how many lookups can wait before request()
         * answers REJECTED.
         */
        private final DeadlineExecutor sfrIoExecutor = new DeadlineExecutor("sfr-io", 2, 512);
        private final DeadlineExecutor extractionExecutor = new DeadlineExecutor("extract", 2, 256);
        private final DeadlineExecutor compressionExecutor = new DeadlineExecutor("compress", 2, 256);
        /**
         * Disk writes go through a plain FIFO pool with one thread and AbortPolicy, so a full
         * queue of 256 drops the write instead of blocking the compression stage.
         */
        private final ThreadPoolExecutor diskWriterExecutor = executor("disk-writer", 1, 256);

        /**
         * Applies one priority to all three stage tasks of a request; stages not yet submitted
         * still hold null and are skipped by DeadlineExecutor.
         */
        private void reprioritize(RequestContext context, RequestPriority priority) {
            sfrIoExecutor.reprioritize(context.lookupTask, priority);
            extractionExecutor.reprioritize(context.extractionTask, priority);
            compressionExecutor.reprioritize(context.compressionTask, priority);
        }

        /**
         * Removes whichever stage tasks are still queued; a task already running continues until
         * it next checks the context's cancelled flag.
         */
        private void cancel(RequestContext context) {
            sfrIoExecutor.cancel(context.lookupTask);
            extractionExecutor.cancel(context.extractionTask);
            compressionExecutor.cancel(context.compressionTask);
        }

        /**
         * Once closed, every later submission from a pipeline throws RejectedExecutionException,
         * because the deadline executors refuse when closed and the shut-down pool aborts.
         */
        @Override
        public void close() {
            sfrIoExecutor.close();
            extractionExecutor.close();
            compressionExecutor.close();
            shutdown(diskWriterExecutor);
        }
    }

    private static final long MIB = 1024L * 1024L;
    /**
     * Upper bound of 1 GiB on the adaptive budget; an explicit MiB setting may go higher.
     */
    private static final long DEFAULT_MAX_COMPRESSED_CACHE = 1024L * MIB;
    private static final long MIN_COMPRESSED_CACHE = 128L * MIB;
    /**
     * How long a missing column answers UNAVAILABLE before another chunk read is allowed.
     */
    private static final long NEGATIVE_CACHE_NANOS = TimeUnit.SECONDS.toNanos(5L);
    /**
     * Size above which trimNegativeCache first drops expired entries and, if still too many,
     * clears the map.
     */
    private static final int MAX_NEGATIVE_ENTRIES = 8_192;
    /** Seeded from the current epoch second, capped 100 000 below the int maximum. */
    private static final AtomicInteger REFRESH_REVISION = new AtomicInteger(
        (int) Math.min(Integer.MAX_VALUE - 100_000L, System.currentTimeMillis() / 1_000L)
    );

    private final String dimensionId;
    /**
     * Only used to create the LegacySurfacePrebakeWriter lazily.
     */
    private final Path prebakedRoot;
    /**
     * Read first by beginLookup and invalidated after every JIT write, so later reads see the new
     * record.
     */
    private final SurfaceDatabase jitDatabase;
    private final SurfaceDatabase prebakedDatabase;
    /**
     * Receives both refresh installs and background disk writes; its currentRevision also bounds
     * new refresh revisions from below.
     */
    private final SurfaceRegionCacheWriter jitWriter;
    private final SurfaceCompression jitCompression;
    /**
     * Staged legacy writer, null when no stage is open; it is created and cleared only under the
     * pipeline monitor.
     */
    private LegacySurfacePrebakeWriter legacyPrebakeWriter;
    private final WorkerGroup workers;

    /**
     * Volatile because setCacheBudgets writes the budgets without the cache locks, while the trim
     * methods read them under those locks.
     */
    private volatile long compressedCacheBudget;
    private volatile int decodedHotEntries;

    private final Object compressedCacheLock = new Object();
    /**
     * Insertion order serves as the LRU order: hits call getAndMoveToLast and trimming removes
     * from the front.
     */
    private final Long2ObjectLinkedOpenHashMap<SurfaceChunkRecord> compressedCache =
        new Long2ObjectLinkedOpenHashMap<>(1_024, 0.75F);
    /**
     * Sum over entries of compressedLength plus 96; every insert, replace, eviction and
     * invalidation adjusts it by that same weight, guarded by compressedCacheLock.
     */
    private long compressedCacheBytes;

    private final Object decodedCacheLock = new Object();
    private final Long2ObjectLinkedOpenHashMap<SurfaceChunkData> decodedHotCache =
        new Long2ObjectLinkedOpenHashMap<>(128, 0.75F);

    /**
     * One RequestContext per packed key while a lookup runs; completions remove only their own
     * context with remove(key, context), so a newer reservation is left in place.
     */
    private final ConcurrentHashMap<Long, RequestContext> inFlight = new ConcurrentHashMap<>();
    /**
     * Maps a packed key to the System.nanoTime deadline until which request() reports UNAVAILABLE.
     */
    private final ConcurrentHashMap<Long, Long> negativeUntil = new ConcurrentHashMap<>();
    /**
     * Highest revision installed through installAuthoritative per column; putCompressed and
     * putDecodedHot refuse anything older, and only close() clears it.
     */
    private final ConcurrentHashMap<Long, Integer> authoritativeRevisionFloors = new ConcurrentHashMap<>();

    private final LongAdder ramHits = new LongAdder();
    private final LongAdder jitDiskHits = new LongAdder();
    private final LongAdder prebakedHits = new LongAdder();
    private final LongAdder mcaReads = new LongAdder();
    private final LongAdder mcaMissing = new LongAdder();
    private final LongAdder extracted = new LongAdder();
    private final LongAdder compressed = new LongAdder();
    private final LongAdder diskWrites = new LongAdder();
    private final LongAdder coalesced = new LongAdder();
    private final LongAdder promoted = new LongAdder();
    private final LongAdder obsoleteCancelled = new LongAdder();
    private final LongAdder rejected = new LongAdder();
    private final LongAdder failures = new LongAdder();
    private final LongAdder evictions = new LongAdder();

    /**
     * Volatile because request, beginLookup, hasCurrentRecord and the disk-writer task read it
     * without holding the pipeline monitor.
     */
    private volatile boolean closed;

    public SurfaceRuntimePipeline(
        String dimensionId,
        Path prebakedRoot,
        Path jitCacheRoot,
        WorkerGroup workers
    ) {
        // Borrows the WorkerGroup without owning it, since close() never shuts it down;
        // compression and budgets are read from system properties and heap size once, here.
        this.dimensionId = dimensionId;
        this.prebakedRoot = prebakedRoot;
        this.prebakedDatabase = new SurfaceDatabase(prebakedRoot);
        this.jitDatabase = new SurfaceDatabase(jitCacheRoot);
        this.jitWriter = new SurfaceRegionCacheWriter(jitCacheRoot);
        this.workers = workers;
        this.jitCompression = configuredJitCompression();
        this.compressedCacheBudget = defaultCompressedCacheBudget();
        this.decodedHotEntries = defaultDecodedHotEntries();
    }

    public static long defaultCompressedCacheBudget() {
        // Example without a property: an 8 GiB heap gives adaptive 2 GiB, capped to 1 GiB, and a
        // 256 MiB heap gives max(128, 64) = 128 MiB.
        long max = Runtime.getRuntime().maxMemory();
        long configuredMiB = Long.getLong("highvelocitystreaming.compressedCacheMiB", 0L);
        // A configured value is capped at half the heap and floored at 64 MiB: with a 4 GiB heap,
        // 300 becomes 300 MiB, 5000 becomes 2048 MiB and 10 becomes 64 MiB.
        if (configuredMiB > 0L) {
            long ceiling = Math.max(64L, max / (2L * MIB));
            return Math.max(64L * MIB, Math.min(configuredMiB, ceiling) * MIB);
        }
        long adaptive = Math.max(128L * MIB, max / 4L);
        return Math.min(DEFAULT_MAX_COMPRESSED_CACHE, adaptive);
    }

    public static int defaultDecodedHotEntries() {
        long max = Runtime.getRuntime().maxMemory();
        // One entry per 16 MiB of heap, clamped to 64..1024: 4 GiB gives 256, 512 MiB gives 64 and
        // 32 GiB gives 1024.
        return Math.max(64, Math.min(1_024, (int) Math.max(1L, max / (16L * MIB))));
    }

    public void setCacheBudgets(long compressedBytes, int decodedEntries) {
        // Floors of 1 MiB and one entry; shrinking evicts oldest entries at once under each
        // cache's own lock, and only compressed evictions are counted.
        compressedCacheBudget = Math.max(MIB, compressedBytes);
        decodedHotEntries = Math.max(1, decodedEntries);

        synchronized (compressedCacheLock) {
            trimCompressedCacheLocked();
        }
        synchronized (decodedCacheLock) {
            trimDecodedCacheLocked();
        }
    }

    /**
     * A hit counts as a RAM hit and becomes most recently used; a miss starts nothing, because
     * lookups are started only by request().
     */
    public SurfaceChunkRecord getCached(int chunkX, int chunkZ) {
        long key = pack(chunkX, chunkZ);
        synchronized (compressedCacheLock) {
            SurfaceChunkRecord cached = compressedCache.getAndMoveToLast(key);
            if (cached != null) {
                ramHits.increment();
            }
            return cached;
        }
    }

    /** Returns the resident decoded value, if any, marking it most recently used; never issues IO. */
    public SurfaceChunkData getDecodedHot(int chunkX, int chunkZ) {
        synchronized (decodedCacheLock) {
            return decodedHotCache.getAndMoveToLast(pack(chunkX, chunkZ));
        }
    }

    /** Durably replaces this column in the JIT cache and returns the stored record. */
    public synchronized SurfaceChunkRecord installRefreshed(SurfaceChunkData data) throws IOException {
        // Synchronizing on the pipeline keeps refresh installs from interleaving with compaction,
        // staged legacy writes, background disk writes and close().
        return installAuthoritative(data, true);
    }

    /** Installs a column into the JIT cache without forcing a sync. */
    public synchronized SurfaceChunkRecord installCompanionPrebaked(SurfaceChunkData data) throws IOException {
        return installAuthoritative(data, false);
    }

    /**
     * Appends a column to the staged legacy prebake. The stage is committed or discarded by
     * {@link #finishCompanionLegacy(boolean)}.
     */
    public synchronized SurfaceChunkRecord installCompanionLegacy(SurfaceChunkData data) throws IOException {
        if (closed) {
            throw new IOException("Surface pipeline is closed");
        }
        // The writer is created on first use, so the next finishCompanionLegacy covers exactly the
        // columns written since the previous finish.
        if (legacyPrebakeWriter == null) {
            legacyPrebakeWriter = new LegacySurfacePrebakeWriter(prebakedRoot);
        }
        return legacyPrebakeWriter.write(data);
    }

    /** Lists the overlay regions present on disk, sorted. */
    public List<Long> overlayRegions() throws IOException {
        // Not synchronized; a missing JIT root gives an empty list, and file names that
        // SurfaceOverlayRegions.parse rejects are skipped.
        Path root = jitDatabase.root();
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        ArrayList<Long> regions = new ArrayList<>();
        try (Stream<Path> files = Files.list(root)) {
            for (Path file : files.toList()) {
                if (!Files.isRegularFile(file)) {
                    continue;
                }
                Long key = SurfaceOverlayRegions.parse(file.getFileName().toString());
                if (key != null) {
                    regions.add(key);
                }
            }
        }
        Collections.sort(regions);
        return regions;
    }

    /**
     * chunks counts the columns copied into the prebake; overlayRemoved reports whether the
     * overlay file was deleted.
     */
    public record CompactedRegion(int chunks, boolean overlayRemoved) {}

    /**
     * Copies the columns of one overlay region into a staged legacy prebake, commits it, and
     * deletes the overlay only if no newer refresh arrived meanwhile.
     */
    public synchronized CompactedRegion compactRegionIntoPrebake(
        int regionX,
        int regionZ
    ) throws IOException {
        if (closed) {
            throw new IOException("Surface pipeline is closed");
        }
        Path overlay = jitDatabase.root().resolve(SurfaceOverlayRegions.fileName(regionX, regionZ));
        // A missing or empty overlay returns at once without opening a stage.
        if (!Files.isRegularFile(overlay) || Files.size(overlay) == 0L) {
            return new CompactedRegion(0, false);
        }
        // Keeps each copied column's overlay revision, so that after the commit it can detect a
        // refresh that happened meanwhile.
        Long2IntOpenHashMap promotedRevisions = new Long2IntOpenHashMap();
        // Counts the columns copied into the prebake.
        int copiedColumns = 0;
        try (SurfaceRegionFile source = SurfaceRegionFile.open(overlay)) {
            // Walks the 32 by 32 columns of the region row by row; for example regionX = -1 with
            // localX = 0 gives chunkX = -32.
            for (int localZ = 0; localZ < 32; localZ++) {
                for (int localX = 0; localX < 32; localX++) {
                    int chunkX = (regionX << 5) + localX;
                    int chunkZ = (regionZ << 5) + localZ;
                    SurfaceChunkRecord recordData = source.readRecord(chunkX, chunkZ);
                    if (recordData == null) {
                        continue;
                    }
                    // Re-enters this monitor and stages the decoded column in the legacy writer.
                    installCompanionLegacy(
                        SurfaceChunkBinaryCodec.decodeRecord(recordData)
                    );
                    promotedRevisions.put(pack(chunkX, chunkZ), recordData.revision());
                    copiedColumns++;
                }
            }
        } catch (IOException | RuntimeException exception) {
            // Any failure discards the half-filled stage before rethrowing, and a failing discard
            // is attached as a suppressed exception.
            try {
                finishCompanionLegacy(false);
            } catch (IOException discardFailure) {
                exception.addSuppressed(discardFailure);
            }
            throw exception;
        }
        if (copiedColumns == 0) {
            // An overlay with no readable columns leaves nothing to commit, so the empty stage is
            // discarded and the file kept.
            finishCompanionLegacy(false);
            return new CompactedRegion(0, false);
        }
        // The commit receives invalidatePrebakedRegion as its callback.
        finishCompanionLegacy(true);
        for (Long2IntMap.Entry entry : promotedRevisions.long2IntEntrySet()) {
            int chunkX = unpackX(entry.getLongKey());
            int chunkZ = unpackZ(entry.getLongKey());
            // If any copied column now has a higher JIT revision than the one copied, the overlay
            // is kept and only the copy count is reported.
            if (jitWriter.currentRevision(chunkX, chunkZ) > entry.getIntValue()) {
                return new CompactedRegion(copiedColumns, false);
            }
        }
        // The writer's region is closed and the JIT reader dropped before the file is deleted, and
        // the caches are purged afterwards so later lookups fall through to the prebake.
        jitWriter.closeRegion(regionX, regionZ);
        jitDatabase.invalidateRegion(regionX << 5, regionZ << 5);
        Files.deleteIfExists(overlay);
        invalidatePrebakedRegion(regionX, regionZ);
        return new CompactedRegion(copiedColumns, true);
    }

    /** Commits or discards the staged legacy prebake, if one exists. */
    public synchronized void finishCompanionLegacy(boolean commit) throws IOException {
        // The field is cleared before committing or discarding, so even a failing commit leaves no
        // stage and the next legacy install opens a fresh one.
        LegacySurfacePrebakeWriter writer = legacyPrebakeWriter;
        legacyPrebakeWriter = null;
        if (writer == null) {
            return;
        }
        if (commit) {
            writer.commit(this::invalidatePrebakedRegion);
        } else {
            writer.discard();
        }
    }

    /** Checks whether the chosen database holds a record of format version 4 for this column. */
    public boolean hasCurrentRecord(
        int chunkX,
        int chunkZ,
        boolean legacyDatabase
    ) throws IOException {
        // A closed pipeline answers false instead of throwing.
        if (closed) {
            return false;
        }
        // true selects the prebaked database, false the JIT cache.
        SurfaceDatabase database = legacyDatabase ? prebakedDatabase : jitDatabase;
        return database.hasRecordWithVersion(
            chunkX,
            chunkZ,
            SurfaceChunkBinaryCodec.RECORD_VERSION
        );
    }

    /** Flushes pending JIT cache writes. */
    public synchronized void flushCompanionPrebake() throws IOException {
        if (closed) {
            throw new IOException("Surface pipeline is closed");
        }
        jitWriter.flush();
    }

    private SurfaceChunkRecord installAuthoritative(
        SurfaceChunkData data,
        boolean forceSync
    ) throws IOException {
        if (closed) {
            throw new IOException("Surface pipeline is closed");
        }
        long key = pack(data.chunkX(), data.chunkZ());
        // Removing and cancelling any lookup for this column stops an older extraction from
        // completing after the refresh; only a true cancel() result runs the stage cleanup, so it
        // happens once.
        RequestContext old = inFlight.remove(key);
        if (old != null && old.cancel()) {
            workers.cancel(old);
            old.marker.cancel(false);
        }

        // The floor starts at the incoming revision and is raised by the revision of the cached
        // wire record.
        int revisionFloor = data.revision();
        synchronized (compressedCacheLock) {
            SurfaceChunkRecord cached = compressedCache.getAndMoveToLast(key);
            if (cached != null) {
                revisionFloor = Math.max(revisionFloor, cached.revision());
            }
        }
        // The revision already stored by the JIT writer also bounds the new revision from below.
        revisionFloor = Math.max(revisionFloor, jitWriter.currentRevision(data.chunkX(), data.chunkZ()));
        // Example: incoming revision 10, cached 12, JIT writer 15, counter 500 and clock 400 give
        // max(400, 501, 16) = 501.
        data = data.withRevision(nextRefreshRevision(revisionFloor));
        SurfaceChunkRecord record = SurfaceChunkBinaryCodec.encodeRecord(data, jitCompression);
        // The disk write comes before any cache update, so a failed write or one refused as older
        // leaves the caches unchanged.
        boolean persisted = forceSync ? jitWriter.writeAndSync(record) : jitWriter.write(record);
        if (!persisted) {
            throw new IOException(
                "A newer Surface refresh revision already exists for "
                    + data.chunkX()
                    + ","
                    + data.chunkZ()
            );
        }
        // Merging with max keeps the highest floor when installs for the same column race.
        authoritativeRevisionFloors.merge(key, record.revision(), Math::max);
        // The boolean result is ignored, so a newer decoded entry already present stays.
        putDecodedHot(key, data);
        // Equal floors let retries succeed idempotently, while older completions cannot win.
        if (!putCompressed(key, SurfaceChunkBinaryCodec.encodeWireRecord(data, SurfaceCompression.ZSTD))) {
            throw new IOException(
                "A newer in-memory Surface refresh revision already exists for "
                    + data.chunkX()
                    + ","
                    + data.chunkZ()
            );
        }
        // Dropping the negative entry lets the next request find the new column at once.
        negativeUntil.remove(key);
        diskWrites.increment();
        try {
            jitDatabase.invalidateRegion(record.chunkX(), record.chunkZ());
        } catch (IOException closeFailure) {
            // The record is already written and cached; a failed reader close is only logged.
            HighVelocityStreamingMod.LOGGER.warn(
                "Closing stale HVS JIT reader after refresh {},{}",
                record.chunkX(),
                record.chunkZ(),
                closeFailure
            );
        }
        return record;
    }

    /**
     * Returns a revision above both the floor and the last issued revision, raised to the
     * current epoch second when that is larger.
     */
    private static int nextRefreshRevision(int floor) throws IOException {
        // At a floor of Integer.MAX_VALUE there is no higher revision to hand out.
        if (floor == Integer.MAX_VALUE) {
            throw new IOException("Surface revision space exhausted");
        }
        // Compare-and-set loop: if another thread issued a revision in the meantime, the candidate
        // is recomputed from the new counter, so concurrent calls never return the same number.
        while (true) {
            int current = REFRESH_REVISION.get();
            if (current == Integer.MAX_VALUE) {
                throw new IOException("Surface revision space exhausted");
            }
            // The clock term never exceeds Integer.MAX_VALUE minus 100 000, so only counter or
            // floor increments can reach the maximum.
            long wallClock = Math.min(Integer.MAX_VALUE - 100_000L, System.currentTimeMillis() / 1_000L);
            long candidate = Math.max(wallClock, Math.max(current + 1L, floor + 1L));
            int next = (int) Math.min(Integer.MAX_VALUE, candidate);
            if (REFRESH_REVISION.compareAndSet(current, next)) {
                return next;
            }
        }
    }

    public void invalidatePrebakedRegion(int regionX, int regionZ) throws IOException {
        // Takes region coordinates; the database receives the chunk coordinates of the region's
        // first column.
        prebakedDatabase.invalidateRegion(regionX << 5, regionZ << 5);
        synchronized (compressedCacheLock) {
            // Drops every cached column in the region, subtracting the same weight putCompressed
            // added; >> 5 rounds down, so chunk -1 is in region -1 and chunk 32 in region 1.
            var iterator = compressedCache.long2ObjectEntrySet().iterator();
            while (iterator.hasNext()) {
                Long2ObjectMap.Entry<SurfaceChunkRecord> entry = iterator.next();
                int chunkX = unpackX(entry.getLongKey());
                int chunkZ = unpackZ(entry.getLongKey());
                if ((chunkX >> 5) == regionX && (chunkZ >> 5) == regionZ) {
                    compressedCacheBytes -= entry.getValue().compressedLength() + 96L;
                    iterator.remove();
                }
            }
        }
        synchronized (decodedCacheLock) {
            var iterator = decodedHotCache.long2ObjectEntrySet().iterator();
            while (iterator.hasNext()) {
                long key = iterator.next().getLongKey();
                if ((unpackX(key) >> 5) == regionX && (unpackZ(key) >> 5) == regionZ) {
                    iterator.remove();
                }
            }
        }
        negativeUntil.keySet().removeIf(
            key -> (unpackX(key) >> 5) == regionX && (unpackZ(key) >> 5) == regionZ
        );
        // Contexts are only flagged; each stage sees the flag at its next check, and
        // finishCancelled then removes the entry and cancels the marker, without counting an
        // obsolete cancellation.
        inFlight.forEach((key, context) -> {
            if ((unpackX(key) >> 5) == regionX && (unpackZ(key) >> 5) == regionZ) {
                context.cancel();
            }
        });
    }

    /**
     * Starts an asynchronous lookup for a column unless it is cached, recently found missing,
     * or already in flight.
     */
    public RequestStatus request(
        ServerLevel level,
        int chunkX,
        int chunkZ,
        RequestPriority priority
    ) {
        if (closed) {
            return RequestStatus.REJECTED;
        }
        long key = pack(chunkX, chunkZ);
        // containsKey neither counts a RAM hit nor changes the LRU order.
        if (containsCached(key)) {
            return RequestStatus.CACHED;
        }

        Long blockedUntil = negativeUntil.get(key);
        long now = System.nanoTime();
        if (blockedUntil != null) {
            if (blockedUntil > now) {
                return RequestStatus.UNAVAILABLE;
            }
            // The expired entry is removed with remove(key, value), so a fresh deadline written
            // meanwhile by markUnavailable survives.
            negativeUntil.remove(key, blockedUntil);
        }

        RequestContext context = new RequestContext(priority);
        // putIfAbsent makes the first caller the owner of the lookup, and later callers coalesce
        // into the same context and marker.
        RequestContext existing = inFlight.putIfAbsent(key, context);
        if (existing != null) {
            coalesced.increment();
            // Only a strictly more urgent priority is adopted; the existing stage tasks are then
            // requeued at the context's current priority.
            if (existing.promote(priority)) {
                workers.reprioritize(existing, existing.priority());
                promoted.increment();
            }
            return RequestStatus.COALESCED;
        }

        try {
            DeadlineTask task = workers.sfrIoExecutor.execute(
                context.priority(), () -> beginLookup(level, chunkX, chunkZ, key, context)
            );
            // The handle is stored only after execute returns, so a concurrent cancel may have
            // seen a null lookupTask; this check then removes the queued task, or otherwise
            // reapplies a priority that a promote may have raised meanwhile.
            context.lookupTask = task;
            if (context.cancelled()) {
                workers.cancel(context);
            } else {
                workers.reprioritize(context, context.priority());
            }
            return RequestStatus.ENQUEUED;
        } catch (RejectedExecutionException exception) {
            // On rejection the reservation is released, and any coalesced waiters see the
            // exception on the marker.
            inFlight.remove(key, context);
            context.marker.completeExceptionally(exception);
            rejected.increment();
            return RequestStatus.REJECTED;
        }
    }

    /** Cancels and removes all in-flight pipeline work outside the desired packed chunk set. */
    public void retainOnly(LongSet desiredKeys) {
        // A null set keeps nothing, so every in-flight request is cancelled.
        LongSet keys = desiredKeys != null ? desiredKeys : LongSets.EMPTY_SET;
        for (Map.Entry<Long, RequestContext> entry : inFlight.entrySet()) {
            if (keys.contains(entry.getKey().longValue())) {
                continue;
            }
            RequestContext context = entry.getValue();
            // Remove only the exact reservation observed above; a just-arrived request must survive.
            if (!inFlight.remove(entry.getKey(), context) || !context.cancel()) {
                continue;
            }
            // Reached only by the caller whose cancel() succeeded, so queued tasks are removed and
            // the cancellation counted exactly once.
            workers.cancel(context);
            context.marker.cancel(false);
            obsoleteCancelled.increment();
        }
    }

    private void beginLookup(
        ServerLevel level,
        int chunkX,
        int chunkZ,
        long key,
        RequestContext context
    ) {
        // The task may run long after queueing, so close or cancellation since then ends it before
        // any IO.
        if (closed || context.cancelled()) {
            finishCancelled(key, context);
            return;
        }
        try {
            // JIT cache first, then prebaked; hits come from disk already, so they are completed
            // without persisting.
            SurfaceChunkRecord record = jitDatabase.readRecord(chunkX, chunkZ);
            if (record != null) {
                jitDiskHits.increment();
                finishRecord(key, context, record, false);
                return;
            }
            if (context.cancelled()) {
                finishCancelled(key, context);
                return;
            }
            record = prebakedDatabase.readRecord(chunkX, chunkZ);
            if (record != null) {
                prebakedHits.increment();
                finishRecord(key, context, record, false);
                return;
            }
        } catch (Throwable exception) {
            // Read failures from either database fail the request and skip the chunk read.
            finishFailure(key, context, exception);
            return;
        }

        if (context.cancelled()) {
            finishCancelled(key, context);
            return;
        }
        // Counts every chunk read attempted, including reads that later turn out missing or fail.
        mcaReads.increment();
        CompletableFuture<Optional<CompoundTag>> read;
        try {
            // A synchronous failure when starting the read is reported like a failed read.
            read = level.getChunkSource().chunkMap.read(new ChunkPos(chunkX, chunkZ));
        } catch (Throwable exception) {
            finishFailure(key, context, exception);
            return;
        }
        // The callback runs on whichever thread completes the read; an empty Optional means no
        // chunk exists there and becomes a five-second negative entry.
        read.whenComplete((nbt, exception) -> {
            if (context.cancelled()) {
                finishCancelled(key, context);
            } else if (exception != null) {
                finishFailure(key, context, exception);
            } else if (nbt == null || nbt.isEmpty()) {
                mcaMissing.increment();
                markUnavailable(key, context);
            } else {
                submitExtraction(chunkX, chunkZ, key, context, nbt.get());
            }
        });
    }

    private void submitExtraction(
        int chunkX,
        int chunkZ,
        long key,
        RequestContext context,
        CompoundTag nbt
    ) {
        if (context.cancelled()) {
            finishCancelled(key, context);
            return;
        }
        try {
            // Cancellation is checked before and after extraction, since extraction may run long
            // after queueing and take time.
            DeadlineTask task = workers.extractionExecutor.execute(context.priority(), () -> {
                if (context.cancelled()) {
                    finishCancelled(key, context);
                    return;
                }
                try {
                    SurfaceChunkData data = AnvilSurfaceExtractor.extract(nbt, chunkX, chunkZ);
                    if (context.cancelled()) {
                        finishCancelled(key, context);
                        return;
                    }
                    extracted.increment();
                    // The decoded column is cached as soon as it exists, so getDecodedHot can
                    // serve it before compression finishes.
                    putDecodedHot(key, data);
                    submitCompression(key, context, data);
                } catch (Throwable exception) {
                    finishFailure(key, context, exception);
                }
            });
            // Same handle race as in request(): a cancel that saw a null extractionTask is caught
            // up here.
            context.extractionTask = task;
            if (context.cancelled()) {
                workers.cancel(context);
            } else {
                workers.reprioritize(context, context.priority());
            }
        } catch (RejectedExecutionException exception) {
            // A full extract queue fails the request; nothing is retried.
            rejected.increment();
            finishFailure(key, context, exception);
        }
    }

    private void submitCompression(
        long key,
        RequestContext context,
        SurfaceChunkData data
    ) {
        if (context.cancelled()) {
            finishCancelled(key, context);
            return;
        }
        try {
            // Encodes twice: a JIT-format record with the configured compression for disk, and a
            // ZSTD wire record for the RAM cache and the waiters.
            DeadlineTask task = workers.compressionExecutor.execute(context.priority(), () -> {
                if (context.cancelled()) {
                    finishCancelled(key, context);
                    return;
                }
                try {
                    SurfaceChunkRecord record = SurfaceChunkBinaryCodec.encodeRecord(data, jitCompression);
                    SurfaceChunkRecord wireRecord = SurfaceChunkBinaryCodec.encodeWireRecord(data, SurfaceCompression.ZSTD);
                    if (context.cancelled()) {
                        finishCancelled(key, context);
                        return;
                    }
                    compressed.increment();
                    finishRecord(key, context, record, wireRecord, true);
                } catch (Throwable exception) {
                    finishFailure(key, context, exception);
                }
            });
            // Same handle race as in request(), for the compression task.
            context.compressionTask = task;
            if (context.cancelled()) {
                workers.cancel(context);
            } else {
                workers.reprioritize(context, context.priority());
            }
        } catch (RejectedExecutionException exception) {
            rejected.increment();
            finishFailure(key, context, exception);
        }
    }

    private void finishRecord(
        long key,
        RequestContext context,
        SurfaceChunkRecord record,
        boolean persist
    ) {
        // Used for disk hits: converts the stored record to wire form, and a conversion failure
        // fails the request.
        if (context.cancelled()) {
            finishCancelled(key, context);
            return;
        }
        SurfaceChunkRecord wireRecord;
        try {
            wireRecord = wireRecord(record);
        } catch (Throwable exception) {
            finishFailure(key, context, exception);
            return;
        }
        finishRecord(key, context, record, wireRecord, persist);
    }

    private void finishRecord(
        long key,
        RequestContext context,
        SurfaceChunkRecord record,
        SurfaceChunkRecord visible,
        boolean persist
    ) {
        if (context.cancelled()) {
            finishCancelled(key, context);
            return;
        }
        // The wire record is cached before the reservation is removed, so a request arriving later
        // answers CACHED instead of coalescing into a finished context.
        boolean stored = putCompressed(key, visible);
        negativeUntil.remove(key);
        inFlight.remove(key, context);
        SurfaceChunkRecord completed = record;
        // When a newer revision blocked the store, waiters get that newer cached record, or the
        // computed one if it was evicted in between.
        if (!stored) {
            synchronized (compressedCacheLock) {
                SurfaceChunkRecord newer = compressedCache.getAndMoveToLast(key);
                if (newer != null) {
                    completed = newer;
                }
            }
        }
        context.marker.complete(completed);
        // Only freshly computed records that won the cache store are written to disk.
        if (persist && stored) {
            submitDiskWrite(record);
        }
    }

    private void submitDiskWrite(SurfaceChunkRecord record) {
        try {
            workers.diskWriterExecutor.execute(() -> {
                // Holds the pipeline lock so writes do not interleave with compaction or close.
                synchronized (SurfaceRuntimePipeline.this) {
                    if (closed) {
                        return;
                    }
                    try {
                        // A false result from the writer neither invalidates the reader nor counts
                        // as a disk write.
                        if (jitWriter.write(record)) {
                            jitDatabase.invalidateRegion(record.chunkX(), record.chunkZ());
                            diskWrites.increment();
                        }
                    } catch (Throwable exception) {
                        failures.increment();
                        HighVelocityStreamingMod.LOGGER.warn(
                            "HVS JIT Surface cache write failed for {},{}",
                            record.chunkX(),
                            record.chunkZ(),
                            exception
                        );
                    }
                }
            });
        } catch (RejectedExecutionException exception) {
            // When the writer queue is full, the record stays only in RAM and the drop is counted
            // as a rejection.
            rejected.increment();
        }
    }

    private void markUnavailable(long key, RequestContext context) {
        if (context.cancelled()) {
            finishCancelled(key, context);
            return;
        }
        // The negative entry is written before the reservation is released, so a request arriving
        // after release answers UNAVAILABLE rather than starting another read.
        negativeUntil.put(key, System.nanoTime() + NEGATIVE_CACHE_NANOS);
        trimNegativeCache();
        inFlight.remove(key, context);
        // Waiters receive null for a missing column.
        context.marker.complete(null);
    }

    private void finishFailure(long key, RequestContext context, Throwable exception) {
        // Cancellation wins over failure, so a cancelled request never increments failures.
        if (context.cancelled()) {
            finishCancelled(key, context);
            return;
        }
        failures.increment();
        inFlight.remove(key, context);
        context.marker.completeExceptionally(exception);
    }

    private void finishCancelled(long key, RequestContext context) {
        inFlight.remove(key, context);
        // Counts nothing; retainOnly counts its own obsolete cancellations.
        context.marker.cancel(false);
    }

    // Present records with section-mask bit 2 set are re-encoded for the wire with ZSTD.
    private static SurfaceChunkRecord wireRecord(SurfaceChunkRecord record) throws IOException {
        // Absent records and records without that mask bit are returned unchanged, exactly as read
        // from disk.
        if (!record.present() || (record.sectionMask() & 2) == 0) {
            return record;
        }
        return SurfaceChunkBinaryCodec.encodeWireRecord(
            SurfaceChunkBinaryCodec.decodeRecord(record),
            SurfaceCompression.ZSTD
        );
    }

    private boolean containsCached(long key) {
        synchronized (compressedCacheLock) {
            return compressedCache.containsKey(key);
        }
    }

    private boolean putCompressed(long key, SurfaceChunkRecord record) {
        // Weight used everywhere for this entry; the same formula is subtracted on replacement,
        // eviction and invalidation.
        long weight = record.compressedLength() + 96L;
        synchronized (compressedCacheLock) {
            Integer revisionFloor = authoritativeRevisionFloors.get(key);
            // A floor or cached revision equal to the new revision passes, so an install retried
            // with the same revision replaces its own entry.
            if (revisionFloor != null && revisionFloor > record.revision()) {
                return false;
            }
            SurfaceChunkRecord existing = compressedCache.get(key);
            if (existing != null && existing.revision() > record.revision()) {
                return false;
            }
            SurfaceChunkRecord old = compressedCache.putAndMoveToLast(key, record);
            if (old != null) {
                compressedCacheBytes -= old.compressedLength() + 96L;
            }
            compressedCacheBytes += weight;
            // When a single entry exceeds the budget it may be evicted here right after insertion;
            // true is still returned.
            trimCompressedCacheLocked();
            return true;
        }
    }

    private void trimCompressedCacheLocked() {
        // Evicts from the least recently used end until within budget; example: budget 1000, 1100
        // bytes held and an oldest entry of length 150 give one eviction, leaving 854.
        while (compressedCacheBytes > compressedCacheBudget && !compressedCache.isEmpty()) {
            SurfaceChunkRecord eldest = compressedCache.removeFirst();
            compressedCacheBytes -= eldest.compressedLength() + 96L;
            evictions.increment();
        }
    }

    private boolean putDecodedHot(long key, SurfaceChunkData data) {
        synchronized (decodedCacheLock) {
            // Same revision rules as putCompressed, but bounded by entry count and with no
            // eviction counter.
            Integer revisionFloor = authoritativeRevisionFloors.get(key);
            if (revisionFloor != null && revisionFloor > data.revision()) {
                return false;
            }
            SurfaceChunkData existing = decodedHotCache.get(key);
            if (existing != null && existing.revision() > data.revision()) {
                return false;
            }
            decodedHotCache.putAndMoveToLast(key, data);
            trimDecodedCacheLocked();
            return true;
        }
    }

    private void trimDecodedCacheLocked() {
        while (decodedHotCache.size() > decodedHotEntries) {
            decodedHotCache.removeFirst();
        }
    }

    private void trimNegativeCache() {
        // Example: with 8 193 entries of which 10 have expired, 8 183 remain; if none expired, the
        // whole map is cleared, so missing columns may be read again before their five seconds
        // pass.
        if (negativeUntil.size() <= MAX_NEGATIVE_ENTRIES) {
            return;
        }
        long now = System.nanoTime();
        negativeUntil.entrySet().removeIf(entry -> entry.getValue() <= now);
        if (negativeUntil.size() > MAX_NEGATIVE_ENTRIES) {
            negativeUntil.clear();
        }
    }

    public MetricsSnapshot snapshot() {
        int compressedEntries;
        long compressedBytes;
        // Each cache is read under its own lock in turn, so figures from different caches can come
        // from slightly different moments.
        synchronized (compressedCacheLock) {
            compressedEntries = compressedCache.size();
            compressedBytes = compressedCacheBytes;
        }
        int decodedEntries;
        synchronized (decodedCacheLock) {
            decodedEntries = decodedHotCache.size();
        }
        return new MetricsSnapshot(
            dimensionId,
            jitCompression,
            compressedCacheBudget,
            compressedEntries,
            compressedBytes,
            decodedHotEntries,
            decodedEntries,
            inFlight.size(),
            negativeUntil.size(),
            workers.sfrIoExecutor.queueSize(),
            workers.extractionExecutor.queueSize(),
            workers.compressionExecutor.queueSize(),
            workers.diskWriterExecutor.getQueue().size(),
            ramHits.sum(),
            jitDiskHits.sum(),
            prebakedHits.sum(),
            mcaReads.sum(),
            mcaMissing.sum(),
            extracted.sum(),
            compressed.sum(),
            diskWrites.sum(),
            coalesced.sum(),
            promoted.sum(),
            obsoleteCancelled.sum(),
            rejected.sum(),
            failures.sum(),
            evictions.sum()
        );
    }

    @Override
    public synchronized void close() throws IOException {
        // Set first, so new requests answer REJECTED and queued disk-writer tasks return without
        // writing.
        closed = true;
        // Cancel pending requests without waiting for running work.
        for (RequestContext context : inFlight.values()) {
            context.cancel();
            context.marker.cancel(false);
        }
        inFlight.clear();
        // Cleared together with inFlight, so floors set by earlier refresh installs no longer
        // block cache stores after close.
        authoritativeRevisionFloors.clear();
        // Every resource is closed even if an earlier one fails, and the first IOException is
        // rethrown at the end.
        IOException failure = null;
        if (legacyPrebakeWriter != null) {
            try {
                legacyPrebakeWriter.discard();
            } catch (IOException exception) {
                failure = exception;
            }
            legacyPrebakeWriter = null;
        }
        try {
            jitDatabase.close();
        } catch (IOException exception) {
            if (failure == null) {
                failure = exception;
            }
        }
        try {
            prebakedDatabase.close();
        } catch (IOException exception) {
            if (failure == null) {
                failure = exception;
            }
        }
        try {
            jitWriter.close();
        } catch (IOException exception) {
            if (failure == null) {
                failure = exception;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private static ThreadPoolExecutor executor(String role, int threads, int queueCapacity) {
        // Fixed-size pool with a bounded queue; AbortPolicy makes a full queue throw
        // RejectedExecutionException instead of running the task on the caller.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
            threads,
            threads,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(queueCapacity),
            namedThreadFactory(role),
            new ThreadPoolExecutor.AbortPolicy()
        );
        // Starts the threads at construction, so the first write does not pay thread start-up.
        executor.prestartAllCoreThreads();
        return executor;
    }

    private static ThreadFactory namedThreadFactory(String role) {
        AtomicInteger counter = new AtomicInteger();
        // Names threads "HVS-" plus role plus a counter starting at 1, and makes them daemons so
        // they do not keep the JVM alive.
        return runnable -> {
            Thread thread = new Thread(runnable, "HVS-" + role + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    private static void shutdown(ThreadPoolExecutor executor) {
        // shutdownNow interrupts running work and drops the queued writes; then waits at most five
        // seconds and restores the interrupt flag if the wait is interrupted.
        executor.shutdownNow();
        try {
            executor.awaitTermination(5L, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private static SurfaceCompression configuredJitCompression() {
        // Defaults to lz4 and is matched case-insensitively against the enum; NONE and unknown
        // names both fall back to LZ4.
        String configured = System.getProperty("highvelocitystreaming.jitCompression", "lz4")
            .trim()
            .toUpperCase(Locale.ROOT);
        try {
            SurfaceCompression compression = SurfaceCompression.valueOf(configured);
            return compression == SurfaceCompression.NONE ? SurfaceCompression.LZ4 : compression;
        } catch (IllegalArgumentException ignored) {
            return SurfaceCompression.LZ4;
        }
    }

    private static long pack(int x, int z) {
        // x goes to the high 32 bits and z, masked, to the low bits; example x = -1, z = 2 gives
        // 0xFFFFFFFF00000002, which unpacks back to -1 and 2.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    private static int unpackX(long key) {
        // Arithmetic shift restores the sign of x.
        return (int) (key >> 32);
    }

    private static int unpackZ(long key) {
        // Truncation keeps the low 32 bits, restoring z with its sign.
        return (int) key;
    }

    /** Per-column request state shared by coalesced callers and the tasks working on it. */
    private static final class RequestContext {
        /**
         * Completed at most once: with a record, with null for a missing column, exceptionally, or
         * by cancellation.
         */
        private final CompletableFuture<SurfaceChunkRecord> marker = new CompletableFuture<>();
        /**
         * Compare-and-set flag, so exactly one caller of cancel() gets true and performs the
         * cleanup.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private volatile RequestPriority priority;
        /**
         * Volatile because the submitting thread stores these after execute while cancelling or
         * promoting threads read them.
         */
        private volatile DeadlineTask lookupTask;
        private volatile DeadlineTask extractionTask;
        private volatile DeadlineTask compressionTask;

        RequestContext(RequestPriority priority) {
            this.priority = priority;
        }

        /**
         * Synchronized so the compare and the update are atomic among concurrent coalescing
         * callers; a cancelled context is never promoted.
         */
        synchronized boolean promote(RequestPriority candidate) {
            if (!cancelled.get() && candidate.moreUrgentThan(priority)) {
                priority = candidate;
                return true;
            }
            return false;
        }

        RequestPriority priority() {
            return priority;
        }

        boolean cancel() {
            return cancelled.compareAndSet(false, true);
        }

        boolean cancelled() {
            return cancelled.get();
        }
    }

    /**
     * Queue entry whose own cancelled flag is separate from the RequestContext flag; its priority
     * is volatile because reprioritize changes it from other threads.
     */
    static final class DeadlineTask implements Comparable<DeadlineTask> {
        private volatile RequestPriority priority;
        private final long sequence;
        private final Runnable action;
        private final AtomicBoolean cancelled = new AtomicBoolean();

        DeadlineTask(RequestPriority priority, long sequence, Runnable action) {
            this.priority = priority;
            this.sequence = sequence;
            this.action = action;
        }

        @Override
        public int compareTo(DeadlineTask other) {
            // Orders by class, then deadline, then submission sequence: class 1 with deadline 50
            // runs before class 2 with deadline 0, and equal priorities run first-in first-out.
            int byClass = Integer.compare(priority.priorityClass(), other.priority.priorityClass());
            if (byClass != 0) {
                return byClass;
            }
            int byDeadline = Long.compare(priority.deadlineNanos(), other.priority.deadlineNanos());
            if (byDeadline != 0) {
                return byDeadline;
            }
            return Long.compare(sequence, other.sequence);
        }
    }

    static final class DeadlineExecutor implements Closeable {
        private final Object lock = new Object();
        /**
         * Heap ordered by DeadlineTask.compareTo and guarded by lock.
         */
        private final PriorityQueue<DeadlineTask> queue = new PriorityQueue<>();
        private final ArrayList<Thread> threads = new ArrayList<>();
        private final int capacity;
        /**
         * Incremented under lock for each task, giving FIFO order among equal priorities.
         */
        private long sequence;
        private boolean closed;

        DeadlineExecutor(String role, int threadCount, int capacity) {
            this.capacity = capacity;
            ThreadFactory factory = namedThreadFactory(role);
            for (int i = 0; i < threadCount; i++) {
                // Workers start immediately and block on lock until tasks arrive.
                Thread thread = factory.newThread(this::runWorker);
                threads.add(thread);
                thread.start();
            }
        }

        DeadlineTask execute(RequestPriority priority, Runnable action) {
            synchronized (lock) {
                // Throws instead of blocking when closed or when the queue holds capacity tasks.
                if (closed || queue.size() >= capacity) {
                    throw new RejectedExecutionException("HVS deadline queue is full");
                }
                DeadlineTask task = new DeadlineTask(priority, sequence++, action);
                queue.add(task);
                // One new task needs one idle worker.
                lock.notify();
                return task;
            }
        }

        void reprioritize(DeadlineTask task, RequestPriority priority) {
            if (task == null || task.cancelled.get()) {
                return;
            }
            synchronized (lock) {
                // remove matches by identity, because DeadlineTask does not override equals, and
                // the task must leave the heap before its priority changes, since PriorityQueue
                // does not reorder mutated elements.
                if (queue.remove(task)) {
                    task.priority = priority;
                    queue.add(task);
                    lock.notify();
                } else {
                    // A task that is not queued, whether running or finished, only has its field
                    // updated, which no longer affects ordering.
                    task.priority = priority;
                }
            }
        }

        void cancel(DeadlineTask task) {
            if (task == null) {
                return;
            }
            // Running work is not interrupted; a queued task is dropped and skipped if already polled.
            task.cancelled.set(true);
            synchronized (lock) {
                queue.remove(task);
            }
        }

        int queueSize() {
            synchronized (lock) {
                return queue.size();
            }
        }

        private void runWorker() {
            while (true) {
                DeadlineTask task;
                synchronized (lock) {
                    while (queue.isEmpty() && !closed) {
                        try {
                            // An interrupt without close is swallowed and the worker keeps
                            // waiting.
                            lock.wait();
                        } catch (InterruptedException ignored) {
                            if (closed) {
                                return;
                            }
                        }
                    }
                    // Exits only once closed and empty; close() clears the queue, so workers stop
                    // without running the remaining tasks.
                    if (closed && queue.isEmpty()) {
                        return;
                    }
                    task = queue.poll();
                }
                // Runs outside the lock, so other workers and submitters are not blocked by long
                // work.
                if (task != null && !task.cancelled.get()) {
                    try {
                        task.action.run();
                    } catch (Throwable failure) {
                        HighVelocityStreamingMod.LOGGER.error("Uncaught HVS SFR worker failure", failure);
                    }
                }
            }
        }

        @Override
        public void close() {
            synchronized (lock) {
                closed = true;
                // Marks every queued task cancelled before clearing, so holders of a handle see it
                // as cancelled.
                for (DeadlineTask task : queue) {
                    task.cancelled.set(true);
                }
                queue.clear();
                lock.notifyAll();
            }
            for (Thread thread : threads) {
                // Interrupts wake workers blocked in wait and also reach tasks that respond to
                // interruption.
                thread.interrupt();
            }
            for (Thread thread : threads) {
                try {
                    // Waits up to five seconds per worker; if this thread is interrupted, it
                    // restores the flag and stops waiting for the remaining workers.
                    thread.join(5_000L);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }
}
