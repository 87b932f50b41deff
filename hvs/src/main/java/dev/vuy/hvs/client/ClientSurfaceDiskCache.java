/*
 * Keeps a disk copy of received Surface records and reads it back into the client's chunk cache.
 * storeReceived queues each record on a single writer thread that writes it through the session's
 * per-dimension region writer; requestPlan queues reads for planned chunks on two reader threads,
 * whose results go to a completed queue that pump applies on the caller's thread. One lock guards
 * the session, dimension, generation and the pending and miss key sets; each switch of session or
 * dimension bumps the generation and clears those sets, so results of older reads are dropped. A
 * session's close is queued on the writer thread behind writes already queued for it.
 */
package dev.vuy.hvs.client;

import dev.vuy.hvs.HighVelocityStreamingMod;
import dev.vuy.hvs.runtime.SurfaceDatabase;
import dev.vuy.hvs.runtime.SurfaceRegionCacheWriter;
import dev.vuy.hvs.runtime.SurfaceStreamingScheduler;
import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceStoragePaths;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

/**
 * The client's on-disk copy of the Surface records it received, per server and per dimension, in
 * the region format at {@code <root>/<dimension storage name>/r.X.Z.sfr}. Cold loads go into a
 * {@link SurfaceChunkCache} as local entries, which never override what the server sent.
 */
public final class ClientSurfaceDiskCache {
    private static final Logger LOGGER = HighVelocityStreamingMod.LOGGER;
    /**
     * The constructor is private, so this is the only instance.
     */
    public static final ClientSurfaceDiskCache INSTANCE = new ClientSurfaceDiskCache();
    private static final int READ_THREADS = 2;
    /** Reads queued or running; the read queue holds this many, so a submit is never rejected. */
    private static final int MAX_IN_FLIGHT = 256;
    /**
     * With one writer thread, the 4097th write waiting behind it is rejected and counted in
     * writesRejected.
     */
    private static final int WRITE_QUEUE = 4096;
    /**
     * When this many misses are remembered, the whole set is cleared before the next is added
     * rather than evicting single entries.
     */
    private static final int MAX_REMEMBERED_MISSES = 65536;
    /**
     * Caps the work one pump call does on the caller's thread; anything left waits for the next
     * call.
     */
    private static final int MAX_APPLIED_PER_PUMP = 512;

    private final Object lock = new Object();
    private final ThreadPoolExecutor readers = executor("HVS client SFR reader", READ_THREADS, MAX_IN_FLIGHT);
    /** One thread, so writes land in the order they were received. */
    private final ThreadPoolExecutor writer = executor("HVS client SFR writer", 1, WRITE_QUEUE);
    private final ConcurrentLinkedQueue<ReadResult> completed = new ConcurrentLinkedQueue<>();
    /**
     * Rises when a read is submitted and falls in the read's finally, so it covers queued and
     * running reads.
     */
    private final AtomicInteger inFlight = new AtomicInteger();
    private final LongAdder hits = new LongAdder();
    private final LongAdder misses = new LongAdder();
    private final LongAdder submitted = new LongAdder();
    private final LongAdder rejected = new LongAdder();
    private final LongAdder bytesRead = new LongAdder();
    private final LongAdder writesSubmitted = new LongAdder();
    private final LongAdder writesCompleted = new LongAdder();
    private final LongAdder writesSkipped = new LongAdder();
    private final LongAdder writesRejected = new LongAdder();
    private final LongAdder writeFailures = new LongAdder();
    private final LongAdder bytesWritten = new LongAdder();
    private volatile boolean enabled = HvsClientSettings.INSTANCE.diskCacheEnabled();
    /**
     * Set only by shutdown and never cleared.
     */
    private volatile boolean stopped;

    // Guarded by lock. The generation changes with the session and the dimension; reads of an
    // older generation are dropped.
    private Session session;
    private ResourceKey<Level> dimension;
    private long generation;
    /**
     * Chunks with a read queued, running or awaiting pump in the current generation, so the same
     * chunk is not read twice.
     */
    private final LongOpenHashSet pendingKeys = new LongOpenHashSet();
    /**
     * Chunks found absent on disk; they are not read again until a write for that chunk removes
     * them or the generation changes.
     */
    private final LongOpenHashSet rememberedMisses = new LongOpenHashSet();

    private ClientSurfaceDiskCache() {
    }

    public void beginSession(Minecraft client, String remoteAddress) {
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore: "host:25565" becomes "host_25565".
        String folder = remoteAddress == null ? "" : remoteAddress.replaceAll("[^A-Za-z0-9._-]", "_");
        if (folder.length() > 80) folder = folder.substring(0, 80);
        // Empty names and names that would resolve to the current or parent folder are replaced,
        // so each server's data stays in its own subfolder.
        if (folder.isEmpty() || folder.equals(".") || folder.equals("..")) folder = "unknown";
        switchSession(new Session(baseRoot(client).resolve(folder)));
    }

    /** Drops the session (its queued writes still land); the counters stay. */
    public void clearSession() {
        // Switches to a session at the base folder itself rather than to no session.
        switchSession(new Session(baseRoot(Minecraft.getInstance())));
    }

    public void setEnabled(boolean enabled) {
        // Only affects later stores and plan requests; reads and writes already queued still run.
        // The choice is also saved in the client settings.
        this.enabled = enabled;
        HvsClientSettings.INSTANCE.setDiskCacheEnabled(enabled);
    }

    public void storeReceived(ResourceKey<Level> dimension, SurfaceChunkRecord record) {
        // A record that is neither present nor empty is not stored; read applies the same test to
        // treat such a record as a miss.
        if (!enabled || stopped || dimension == null || record == null || (!record.present() && !record.empty())) {
            return;
        }
        Session target;
        // The session is captured at submit time, so the write lands in that session even if
        // another one starts before it runs.
        synchronized (lock) {
            target = current();
        }
        // Counted before the submit, so writesSubmitted also includes writes that end up rejected.
        writesSubmitted.increment();
        try {
            writer.execute(() -> write(target, dimension, record));
        } catch (RejectedExecutionException e) {
            writesRejected.increment();
        }
    }

    public void requestPlan(ResourceKey<Level> dimension, SurfaceStreamingScheduler.Plan plan, SurfaceChunkCache cache) {
        if (!enabled || stopped || dimension == null || plan == null) {
            return;
        }
        synchronized (lock) {
            // A dimension change bumps the generation and clears the key sets, so reads still
            // running for the old dimension are dropped when pumped.
            if (!dimension.equals(this.dimension)) {
                this.dimension = dimension;
                resetLocked();
            }
            Session target = current();
            // Captured with the session under the same lock; read and pump compare it with the
            // current generation to spot stale results.
            long readGeneration = generation;
            String storage = SurfaceStoragePaths.dimensionStorageName(dimension);
            for (SurfaceStreamingScheduler.Candidate candidate : plan.candidates()) {
                if (inFlight.get() >= MAX_IN_FLIGHT) {
                    // Returns rather than skipping, so the rest of the plan waits for a later call
                    // once reads finish.
                    return;
                }
                int chunkX = candidate.chunkX();
                int chunkZ = candidate.chunkZ();
                long key = pack(chunkX, chunkZ);
                // Skips chunks already being read, known to be missing locally, or already in the
                // cache.
                if (pendingKeys.contains(key) || rememberedMisses.contains(key) || cache.contains(chunkX, chunkZ)) {
                    continue;
                }
                // Marked and counted before the submit, so the read's decrement in its finally can
                // never run before this increment.
                pendingKeys.add(key);
                inFlight.incrementAndGet();
                submitted.increment();
                try {
                    readers.execute(() -> read(target, storage, readGeneration, chunkX, chunkZ));
                } catch (RejectedExecutionException e) {
                    // Undoes the marking so a later plan can try the chunk again, then stops
                    // submitting for this call.
                    inFlight.decrementAndGet();
                    pendingKeys.remove(key);
                    rejected.increment();
                    return;
                }
            }
        }
    }

    /** Applies finished reads of the current session to the cache; the renderer is not touched. */
    public void pump(SurfaceChunkCache cache) {
        ReadResult result;
        // A dropped stale result still advances applied, so it counts toward the per-call cap.
        for (int applied = 0; applied < MAX_APPLIED_PER_PUMP && (result = completed.poll()) != null; applied++) {
            synchronized (lock) {
                // Stale results need no cleanup: resetLocked already cleared their pending keys.
                if (result.generation() != generation) {
                    continue;
                }
                pendingKeys.remove(pack(result.chunkX(), result.chunkZ()));
            }
            // data is null only for an empty record, which becomes an empty local entry with the
            // record's revision.
            if (result.data() != null) {
                cache.putLocal(result.data());
            } else {
                cache.putLocalEmpty(result.chunkX(), result.chunkZ(), result.revision());
            }
        }
    }

    /** Drains the queued writes, closes the files and stops the threads; later calls do nothing. */
    public void shutdown() {
        Session last;
        synchronized (lock) {
            if (stopped) {
                return;
            }
            // Set under the lock, so switchSession and later calls see it and do nothing.
            stopped = true;
            last = session;
            session = null;
            resetLocked();
        }
        // Readers stop first (up to 10 s); then the last session's close is queued behind pending
        // writes; only then does the writer shut down, waiting up to 60 s.
        readers.shutdown();
        try {
            readers.awaitTermination(10, TimeUnit.SECONDS);
            if (last != null) {
                closeBehindWrites(last);
            }
            writer.shutdown();
            writer.awaitTermination(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public Metrics metrics() {
        String root;
        int remembered;
        synchronized (lock) {
            // Only these two are read under the lock; the counters are read separately, so the
            // snapshot is not consistent across all fields.
            root = session == null ? "" : session.root.toString();
            remembered = rememberedMisses.size();
        }
        return new Metrics(enabled, root, hits.sum(), misses.sum(), submitted.sum(), inFlight.get(),
                readers.getQueue().size(), remembered, rejected.sum(), bytesRead.sum(),
                writesSubmitted.sum(), writesCompleted.sum(), writesSkipped.sum(), writer.getQueue().size(),
                writesRejected.sum(), writeFailures.sum(), bytesWritten.sum());
    }

    private void switchSession(Session next) {
        Session previous;
        synchronized (lock) {
            if (stopped) {
                return;
            }
            previous = session;
            session = next;
            // The new generation makes pump drop any read still running for the previous session.
            resetLocked();
        }
        if (previous != null) {
            // Behind the writes already queued for it.
            try {
                writer.execute(previous::close);
            } catch (RejectedExecutionException e) {
                // Reached when the write queue is full or the writer is shut down;
                // closeBehindWrites handles both cases.
                closeBehindWrites(previous);
            }
        }
    }

    /** Queues the close on the writer thread once there is room; closes here only after the writer stopped. */
    private void closeBehindWrites(Session previous) {
        try {
            if (!writer.isShutdown()) {
                // put blocks until the queue has room instead of being rejected, but it does not
                // start a thread; with core threads allowed to time out, none may be running, so
                // prestartAllCoreThreads starts one to take the close.
                writer.getQueue().put(previous::close);
                writer.prestartAllCoreThreads();
                return;
            }
            // Once the writer has stopped, this waits for its remaining writes, up to 60 s, before
            // closing on this thread.
            writer.awaitTermination(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        previous.close();
    }

    private Session current() {
        if (session == null) {
            // Creates a session at the base folder on first use; callers hold the lock.
            session = new Session(baseRoot(Minecraft.getInstance()));
        }
        return session;
    }

    private void resetLocked() {
        // The caller must hold the lock; clearing completed also drops results posted but not yet
        // pumped.
        generation++;
        pendingKeys.clear();
        rememberedMisses.clear();
        completed.clear();
    }

    private void read(Session target, String storage, long readGeneration, int chunkX, int chunkZ) {
        try {
            // A closed session makes reader throw, which the catch below counts as a miss.
            SurfaceChunkRecord record = target.reader(storage).readRecord(chunkX, chunkZ);
            if (record == null || (!record.present() && !record.empty())) {
                misses.increment();
                synchronized (lock) {
                    // Only updates the sets if the generation is still current; otherwise they
                    // have already been reset.
                    if (readGeneration == generation) {
                        long key = pack(chunkX, chunkZ);
                        pendingKeys.remove(key);
                        if (rememberedMisses.size() >= MAX_REMEMBERED_MISSES) rememberedMisses.clear();
                        rememberedMisses.add(key);
                    }
                }
                return;
            }
            // Only present records are decoded; empty ones carry null data through to pump.
            SurfaceChunkData data = record.present() ? SurfaceChunkBinaryCodec.decodeRecord(record) : null;
            hits.increment();
            bytesRead.add(record.compressedLength());
            // The pending key stays until pump applies this result, so the chunk is not requested
            // again in between.
            completed.add(new ReadResult(readGeneration, chunkX, chunkZ, record.revision(), data));
        } catch (Exception e) {
            // An unreadable local copy counts as a miss; the server copy still arrives.
            misses.increment();
            synchronized (lock) {
                if (readGeneration == generation) pendingKeys.remove(pack(chunkX, chunkZ));
            }
        } finally {
            // Runs on every path, including the early miss return and the exception path.
            inFlight.decrementAndGet();
        }
    }

    private void write(Session target, ResourceKey<Level> dimension, SurfaceChunkRecord record) {
        String storage = SurfaceStoragePaths.dimensionStorageName(dimension);
        try {
            SurfaceRegionCacheWriter regionWriter = target.writer(storage);
            // A record equal to the stored one is counted as skipped and does not touch the disk.
            if (regionWriter.containsEquivalent(record)) {
                writesSkipped.increment();
                return;
            }
            if (!regionWriter.writeReplacing(record)) {
                writesSkipped.increment();
                return;
            }
            writesCompleted.increment();
            bytesWritten.add(record.compressedLength());
            target.reader(storage).invalidateRegion(record.chunkX(), record.chunkZ());
            synchronized (lock) {
                // The miss set belongs to the current session and dimension, so a write for
                // another is not allowed to change it.
                if (session == target && dimension.equals(this.dimension)) {
                    rememberedMisses.remove(pack(record.chunkX(), record.chunkZ()));
                }
            }
        } catch (IOException | RuntimeException e) {
            // A failed write is only counted and logged; the record is already in memory from the
            // server.
            writeFailures.increment();
            LOGGER.warn("Could not store Surface chunk {},{} in the client cache {}",
                    record.chunkX(), record.chunkZ(), target.root, e);
        }
    }

    private static Path baseRoot(Minecraft client) {
        // A non-blank system property overrides the folder inside the game directory.
        String configured = System.getProperty("highvelocitystreaming.clientCacheDir");
        if (configured != null && !configured.isBlank()) {
            return Path.of(configured);
        }
        // Without a client the path is relative to the working directory.
        Path game = client == null ? Path.of("") : client.gameDirectory.toPath();
        return game.resolve("hvs-client-cache");
    }

    private static long pack(int chunkX, int chunkZ) {
        // X fills the high 32 bits and Z is masked to the low 32 so a negative Z does not
        // sign-extend over X: (1, -1) packs to 0x1_FFFFFFFF.
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFF_FFFFL);
    }

    private static ThreadPoolExecutor executor(String name, int threads, int queue) {
        AtomicInteger serial = new AtomicInteger();
        // Core and maximum sizes are equal and the queue is bounded, so once the threads are busy
        // and the queue is full, execute throws RejectedExecutionException.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queue), runnable -> {
                    Thread thread = new Thread(runnable, name + " " + serial.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
        // Idle threads end after 30 s; the pool starts new ones on a later execute.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /** One cache folder: readers are used by the read threads, writers only by the writer thread. */
    private static final class Session {
        private final Path root;
        /**
         * Concurrent because reader threads reach it; reader is also synchronized with close.
         */
        private final Map<String, SurfaceDatabase> databases = new ConcurrentHashMap<>();
        /**
         * A plain map: it is used by the writer thread, or by close once the writer has stopped.
         */
        private final Map<String, SurfaceRegionCacheWriter> writers = new HashMap<>();
        private volatile boolean closed;

        Session(Path root) {
            this.root = root;
        }

        synchronized SurfaceDatabase reader(String storage) throws IOException {
            if (closed) throw new IOException("HVS client cache session is closed");
            return databases.computeIfAbsent(storage, name -> new SurfaceDatabase(root.resolve(name)));
        }

        SurfaceRegionCacheWriter writer(String storage) throws IOException {
            // Not synchronized; it relies on being called only from the writer thread, and a
            // closed session surfaces in write as a failure.
            if (closed) throw new IOException("HVS client cache session is closed");
            return writers.computeIfAbsent(storage, name -> new SurfaceRegionCacheWriter(root.resolve(name)));
        }

        /**
         * closed is set first so later reader and writer calls throw; writers are closed before
         * the read databases.
         */
        synchronized void close() {
            closed = true;
            for (SurfaceRegionCacheWriter regionWriter : writers.values()) {
                try {
                    regionWriter.close();
                } catch (IOException e) {
                    LOGGER.warn("Could not close the client Surface cache {}", root, e);
                }
            }
            writers.clear();
            for (SurfaceDatabase database : databases.values()) {
                try {
                    database.close();
                } catch (IOException ignored) {
                    // Read handles only.
                }
            }
            databases.clear();
        }
    }

    private record ReadResult(long generation, int chunkX, int chunkZ, int revision, SurfaceChunkData data) {
    }

    /**
     * queueDepth is the reader queue; writeQueueDepth is the writer queue.
     */
    public record Metrics(boolean enabled, String root, long hits, long misses, long submitted, int inFlight,
            int queueDepth, int rememberedMisses, long rejected, long compressedBytesRead, long writesSubmitted,
            long writesCompleted, long writesSkipped, int writeQueueDepth, long writesRejected,
            long writeFailures, long compressedBytesWritten) {
    }
}
