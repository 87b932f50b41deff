/*
 * Caches decoded surface data per chunk column and builds CPU meshes for those columns on a fixed
 * pool of four daemon worker threads. Inserts through the put methods re-mark the column and its
 * four edge neighbours as dirty, but only where a mesh, a dirty entry or a build already exists.
 * Plan and neighbourhood calls mark visible and warm columns dirty, and pumpMeshBuilds then
 * submits dirty keys in visible, warm, then background order under per-tick budgets. Workers push
 * results onto a concurrent queue, which synchronized methods drain, dropping any result whose
 * generation, epoch or chunk revision no longer matches. Apart from that queue and the counters,
 * all state is guarded by the instance monitor, and both maps are access-ordered and trimmed to
 * size limits.
 */
package dev.vuy.hvs.client;

import dev.vuy.hvs.client.render.SurfaceMesh;
import dev.vuy.hvs.client.render.SurfaceMeshBuilder;
import dev.vuy.hvs.network.HvsNetworking;
import dev.vuy.hvs.runtime.SurfaceStreamingScheduler;
import dev.vuy.hvs.surface.SurfaceChunkData;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongListIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

public final class SurfaceChunkCache {
    /**
     * A system property clamped to 8192..131072, with a default of 32768; a setting of 4000, for
     * example, becomes 8192.
     */
    private static final int MAX_CHUNKS = Math.max(8192, Math.min(131072, Integer.getInteger("highvelocitystreaming.decodedSurfaceCacheChunks", 32768)));
    /**
     * Clamped to 0..HvsNetworking.MAX_LOD_RADIUS_CHUNKS, with a default of 32 before clamping.
     */
    private static final int LOD_HORIZON_CHUNKS = Math.max(0, Math.min(HvsNetworking.MAX_LOD_RADIUS_CHUNKS, Integer.getInteger("highvelocitystreaming.lodChunks", 32)));
    /**
     * Number of columns in a square of side 2r+1; with r = 32 this is 65 * 65 = 4225.
     */
    private static final int HORIZON_COLUMNS = (LOD_HORIZON_CHUNKS * 2 + 1) * (LOD_HORIZON_CHUNKS * 2 + 1);
    /**
     * The default is the larger of 3072 and 1.25 times the horizon, clamped to 512..32768; with
     * 4225 columns that gives 4225 + 1056 = 5281.
     */
    private static final int MAX_MESHES = Math.max(512, Math.min(32768, Integer.getInteger("highvelocitystreaming.cpuMeshCacheMeshes", Math.max(3072, HORIZON_COLUMNS + HORIZON_COLUMNS / 4))));
    /**
     * urgentSubmitBudget scales between this minimum and the maximum below according to speed.
     */
    private static final int MIN_URGENT_MESH_SUBMITS_PER_TICK = 40;
    private static final int MAX_URGENT_MESH_SUBMITS_PER_TICK = 64;
    private static final int MAX_BACKGROUND_MESH_SUBMITS_PER_TICK = 4;
    /**
     * The pump never submits more builds than would push inFlightMeshes past this count.
     */
    private static final int MAX_PENDING_MESH_BUILDS = 128;
    /**
     * With the executor's AbortPolicy, a submit against a full queue throws
     * RejectedExecutionException, which pumpDirtySet catches.
     */
    private static final int MESH_QUEUE_CAPACITY = 512;
    private static final int MESH_WORKERS = 4;

    /**
     * Access-ordered (third argument true), so every get or put moves the key to the tail and
     * iteration starts at the least recently used column. Keys are packed coordinates, and a null
     * data field marks a column known to be empty.
     */
    private final LinkedHashMap<Long, Entry> chunks = new LinkedHashMap<>(1024, 0.75f, true);
    /**
     * Also access-ordered, so trimMeshesLocked scans from the least recently used mesh.
     */
    private final LinkedHashMap<Long, SurfaceMesh> meshes = new LinkedHashMap<>(256, 0.75f, true);
    /**
     * Each dirty key sits in at most one of the three sets: promoteDirty and enqueueDirty only
     * ever move a key upward and remove it from the lower sets.
     */
    private final LongLinkedOpenHashSet visibleDirtyMeshes = new LongLinkedOpenHashSet();
    private final LongLinkedOpenHashSet warmDirtyMeshes = new LongLinkedOpenHashSet();
    private final LongLinkedOpenHashSet backgroundDirtyMeshes = new LongLinkedOpenHashSet();
    /**
     * Rebuilt by each ensureMeshesForPlan call from the plan's visible zones and its WARM zone.
     * These sets decide the priority of re-marked keys, which dirty keys survive pruning, and
     * which meshes are protected from eviction.
     */
    private final LongOpenHashSet visiblePlanMeshes = new LongOpenHashSet();
    private final LongOpenHashSet warmPlanMeshes = new LongOpenHashSet();
    /**
     * Holds keys submitted to the executor whose result has not been drained yet; a stale result
     * still removes its key.
     */
    private final LongOpenHashSet inFlightMeshes = new LongOpenHashSet();
    /**
     * Per-key counter bumped by every markDirty. A missing key reads as the fastutil default of 0,
     * and a build result is discarded when its captured epoch no longer matches.
     */
    private final Long2LongOpenHashMap meshEpochs = new Long2LongOpenHashMap();
    /**
     * Holds the earliest meshPumpTick at which a key may be submitted; a missing key reads as 0,
     * which means no delay.
     */
    private final Long2LongOpenHashMap meshBuildAfterTicks = new Long2LongOpenHashMap();
    /**
     * The only collection that worker threads write to; buildMesh adds to it without holding the
     * monitor.
     */
    private final ConcurrentLinkedQueue<BuildResult> completedMeshes = new ConcurrentLinkedQueue<>();
    private final ThreadPoolExecutor meshExecutor = new ThreadPoolExecutor(
            MESH_WORKERS,
            MESH_WORKERS,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(MESH_QUEUE_CAPACITY),
            meshThreadFactory(),
            new ThreadPoolExecutor.AbortPolicy()
    );
    private final LongAdder meshBuilds = new LongAdder();
    private final LongAdder staleMeshBuilds = new LongAdder();
    private final LongAdder meshQueueRejected = new LongAdder();
    private final LongAdder staleUrgentDirtyPruned = new LongAdder();
    private final LongAdder staleUrgentMeshesDropped = new LongAdder();
    private final LongAdder backgroundDirtyPruned = new LongAdder();
    private final LongAdder backgroundDirtyMeshesDropped = new LongAdder();
    private final LongAdder meshLruEvictions = new LongAdder();
    private final LongAdder protectedMeshLruFallbacks = new LongAdder();
    /**
     * Bumped by clear and clearMeshes so that results of builds started earlier fail the
     * generation check in drainCompletedLocked.
     */
    private long generation = 1L;
    /**
     * Counts pump calls and acts as the clock for meshBuildAfterTicks; the clear methods reset it
     * to 0.
     */
    private long meshPumpTick;
    private int lastUrgentSubmitBudget = MIN_URGENT_MESH_SUBMITS_PER_TICK;

    public SurfaceChunkCache() {
        // Starts all four workers up front instead of on the first submit.
        meshExecutor.prestartAllCoreThreads();
    }

    /**
     * Authoritative insert; returns false when the replacement rules in putInternal reject the
     * data.
     */
    public synchronized boolean put(SurfaceChunkData data) {
        return putInternal(data, true);
    }

    public synchronized boolean putLocal(SurfaceChunkData data) {
        return putInternal(data, false);
    }

    /**
     * An authoritative entry is never replaced by a local one, while a local entry always yields
     * to an authoritative one whatever the revisions. For the same kind, the revision must be
     * strictly newer. Example: an old local entry at revision 9 is replaced by authoritative
     * revision 2, but an old authoritative entry at revision 5 rejects local revision 9.
     */
    private boolean putInternal(SurfaceChunkData data, boolean authoritative) {
        long key = pack(data.chunkX(), data.chunkZ());
        Entry old = chunks.get(key);
        if (old != null) {
            if (old.authoritative() != authoritative) {
                if (old.authoritative()) return false;
            } else {
                if (old.revision() > data.revision()) return false;
                if (old.revision() == data.revision()) return false;
            }
        }
        // Replacing an existing key still counts as an access, so the column moves to the most
        // recently used end.
        chunks.put(key, new Entry(data, data.revision(), authoritative));
        // Neighbour meshes read this column's edges through BuildInput, so the four adjacent
        // columns are re-marked too, but only those with an active mesh, dirty entry or build.
        markDirtyIfMeshActive(data.chunkX(), data.chunkZ());
        markDirtyIfMeshActive(data.chunkX() - 1, data.chunkZ());
        markDirtyIfMeshActive(data.chunkX() + 1, data.chunkZ());
        markDirtyIfMeshActive(data.chunkX(), data.chunkZ() - 1);
        markDirtyIfMeshActive(data.chunkX(), data.chunkZ() + 1);
        // The column just inserted is at the tail, so trimming evicts from other, less recently
        // used columns.
        trimChunksLocked();
        return true;
    }

    public synchronized boolean putEmpty(int chunkX, int chunkZ, int revision) {
        return putEmptyInternal(chunkX, chunkZ, revision, true);
    }

    public synchronized boolean putLocalEmpty(int chunkX, int chunkZ, int revision) {
        return putEmptyInternal(chunkX, chunkZ, revision, false);
    }

    /**
     * Follows the same replacement rules as putInternal, but stores null data, which means the
     * column is known and has nothing to mesh.
     */
    private boolean putEmptyInternal(int chunkX, int chunkZ, int revision, boolean authoritative) {
        long key = pack(chunkX, chunkZ);
        Entry old = chunks.get(key);
        if (old != null) {
            if (old.authoritative() != authoritative) {
                if (old.authoritative()) return false;
            } else {
                if (old.revision() > revision) return false;
                if (old.revision() == revision) return false;
            }
        }
        chunks.put(key, new Entry(null, revision, authoritative));
        // The mesh is dropped at once; markDirtyIfMeshActive below then finds null data and clears
        // any dirty entry and delay for the key.
        meshes.remove(key);
        markDirtyIfMeshActive(chunkX, chunkZ);
        markDirtyIfMeshActive(chunkX - 1, chunkZ);
        markDirtyIfMeshActive(chunkX + 1, chunkZ);
        markDirtyIfMeshActive(chunkX, chunkZ - 1);
        markDirtyIfMeshActive(chunkX, chunkZ + 1);
        trimChunksLocked();
        return true;
    }

    public synchronized void pumpMeshBuilds() {
        // A speed of 200 gives a factor of 1, so this overload always uses the full urgent budget
        // of 64.
        pumpMeshBuilds(200.0);
    }

    public synchronized void pumpMeshBuilds(double speedBlocksPerSecond) {
        meshPumpTick++;
        // Draining first frees in-flight slots for builds that have already finished, before
        // capacity is computed.
        drainCompletedLocked();
        int urgentBudget = urgentSubmitBudget(speedBlocksPerSecond);
        int pendingCapacity = Math.max(0, MAX_PENDING_MESH_BUILDS - inFlightMeshes.size());
        // Example: with 100 builds in flight and a speed budget of 64, the capacity is 28, so at
        // most 28 urgent submits happen this tick.
        urgentBudget = Math.min(urgentBudget, pendingCapacity);
        lastUrgentSubmitBudget = urgentBudget;
        int submitted = pumpDirtySet(visibleDirtyMeshes, 0, urgentBudget);
        if (submitted < urgentBudget) {
            // Warm keys get only the budget that visible keys left unused.
            submitted = pumpDirtySet(warmDirtyMeshes, submitted, urgentBudget);
        }
        // Background work waits until both urgent sets are empty and capacity remains.
        if (visibleDirtyMeshes.isEmpty() && warmDirtyMeshes.isEmpty() && inFlightMeshes.size() < MAX_PENDING_MESH_BUILDS) {
            // Computed after the urgent submits, so it adds at most 4 more and never goes past the
            // pending cap.
            int backgroundLimit = submitted + Math.min(MAX_BACKGROUND_MESH_SUBMITS_PER_TICK, MAX_PENDING_MESH_BUILDS - inFlightMeshes.size());
            pumpDirtySet(backgroundDirtyMeshes, submitted, backgroundLimit);
        }
    }

    /**
     * Walks the set in insertion order and returns the updated submit count. After a rejection it
     * returns submitLimit, so the caller treats the tick's budget as used up.
     */
    private int pumpDirtySet(LongLinkedOpenHashSet pending, int submitted, int submitLimit) {
        LongListIterator iterator = pending.iterator();
        while (iterator.hasNext() && submitted < submitLimit) {
            long key = iterator.nextLong();
            // Delayed or already in-flight keys stay in the set and are retried on a later pump.
            if (meshBuildAfterTicks.get(key) > meshPumpTick || inFlightMeshes.contains(key)) {
                continue;
            }
            Entry center = chunks.get(key);
            // With no data or no entry there is nothing to build, so the key leaves the queue and
            // any old mesh is dropped.
            if (center == null || center.data() == null) {
                iterator.remove();
                meshes.remove(key);
                continue;
            }
            int chunkX = unpackX(key);
            int chunkZ = unpackZ(key);
                // Epoch and generation are captured now so drainCompletedLocked can tell whether
                // the column changed or was cleared while the build ran.
                long epoch = meshEpochs.get(key);
                long buildGeneration = generation;
                // The neighbour data is snapshotted under the lock so the worker never touches the
                // maps; any neighbour may be null. Each lookup is a get on the access-ordered map,
                // so submitting a build also refreshes the recency of these columns.
                BuildInput input = new BuildInput(
                        center.data(),
                        peekData(chunkX - 1, chunkZ),
                        peekData(chunkX + 1, chunkZ),
                        peekData(chunkX, chunkZ - 1),
                        peekData(chunkX, chunkZ + 1)
                );
            try {
                // The key is added before execute so that a rejection can undo it in the catch
                // block.
                inFlightMeshes.add(key);
                meshExecutor.execute(() -> buildMesh(key, epoch, buildGeneration, input));
                // The key leaves the dirty set only after the executor accepts the task, so a
                // rejected key stays queued for the next tick.
                iterator.remove();
                meshBuildAfterTicks.remove(key);
                submitted++;
            } catch (RejectedExecutionException exception) {
                inFlightMeshes.remove(key);
                meshQueueRejected.increment();
                // Queue is full: stop submitting for this tick.
                return submitLimit;
            }
        }
        return submitted;
    }

    private static int urgentSubmitBudget(double speedBlocksPerSecond) {
        // NaN and infinite speeds count as 0, which yields the minimum budget.
        double speed = Double.isFinite(speedBlocksPerSecond) ? Math.max(0.0, speedBlocksPerSecond) : 0.0;
        // Linear ramp from 80 to 200 blocks per second. Example: 140 gives (140 - 80) / 120 = 0.5,
        // so the budget is 40 + round(0.5 * 24) = 52.
        double factor = Math.max(0.0, Math.min(1.0, (speed - 80.0) / 120.0));
        return MIN_URGENT_MESH_SUBMITS_PER_TICK + (int) Math.round(factor * (MAX_URGENT_MESH_SUBMITS_PER_TICK - MIN_URGENT_MESH_SUBMITS_PER_TICK));
    }

    /**
     * Walks the square of side 2r+1 around the centre and touches existing meshes, promotes dirty
     * keys to visible, or marks new visible dirty keys with no delay. Columns without data are
     * skipped, a negative radius does nothing, and the plan sets are left unchanged.
     */
    public synchronized void ensureMeshNeighborhood(int centerChunkX, int centerChunkZ, int radius, int maxNewDirty) {
        drainCompletedLocked();
        int added = 0;
        // Scans dz, then dx, from the negative corner, so once maxNewDirty is reached the columns
        // later in this order receive no new marks.
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int chunkX = centerChunkX + dx;
                int chunkZ = centerChunkZ + dz;
                long key = pack(chunkX, chunkZ);
                Entry entry = chunks.get(key);
                if (entry == null || entry.data() == null) {
                    continue;
                }
                if (meshes.containsKey(key)) {
                    // Touch the mesh to refresh its LRU position.
                    meshes.get(key);
                } else if (isDirty(key)) {
                    promoteDirty(key, MeshPriority.VISIBLE);
                } else if (!inFlightMeshes.contains(key)) {
                    if (added < maxNewDirty) {
                        markDirty(chunkX, chunkZ, 0, MeshPriority.VISIBLE);
                        added++;
                    }
                }
            }
        }
    }

    public synchronized void ensureMeshesForPlan(SurfaceStreamingScheduler.Plan plan, int maxNewDirty) {
        // An early return here keeps the previous plan sets, so pruning and eviction protection
        // keep using the older plan.
        if (plan == null || maxNewDirty <= 0) {
            return;
        }
        drainCompletedLocked();
        visiblePlanMeshes.clear();
        warmPlanMeshes.clear();
        int added = 0;
        for (SurfaceStreamingScheduler.Candidate candidate : plan.candidates()) {
            // Only the three visible zones and WARM take part; candidates in any other zone are
            // ignored.
            if (candidate.zone() != SurfaceStreamingScheduler.Zone.READY
                    && candidate.zone() != SurfaceStreamingScheduler.Zone.VISUAL_CORE
                    && candidate.zone() != SurfaceStreamingScheduler.Zone.VISUAL_MARGIN
                    && candidate.zone() != SurfaceStreamingScheduler.Zone.WARM) {
                continue;
            }
            long key = pack(candidate.chunkX(), candidate.chunkZ());
            MeshPriority priority = candidate.zone() == SurfaceStreamingScheduler.Zone.WARM
                    ? MeshPriority.WARM
                    : MeshPriority.VISIBLE;
            // Plan membership is recorded before the data check, so columns whose data has not
            // arrived are still protected and prioritised later.
            if (priority == MeshPriority.WARM) {
                warmPlanMeshes.add(key);
            } else {
                visiblePlanMeshes.add(key);
            }
            Entry entry = chunks.get(key);
            if (entry == null || entry.data() == null) {
                continue;
            }
            if (meshes.containsKey(key)) {
                // Touch the mesh to refresh its LRU position.
                meshes.get(key);
                continue;
            }
            if (isDirty(key)) {
                promoteDirty(key, priority);
                continue;
            }
            if (inFlightMeshes.contains(key)) {
                continue;
            }
            // Only newly marked keys count against maxNewDirty; promotions and touches are free.
            if (added < maxNewDirty) {
                markDirty(candidate.chunkX(), candidate.chunkZ(), 0, priority);
                added++;
            }
        }
        // With the plan sets rebuilt, dirty keys that left the plan are dropped, and mesh trimming
        // then uses the new protection sets.
        pruneStaleUrgentDirtyOutsideWorkingSet();
        pruneBackgroundDirtyOutsideWorkingSet();
        trimMeshesLocked();
    }

    public synchronized LongOpenHashSet snapshotWarmPlanMeshes() {
        // A copy, so later plan rebuilds do not change what the caller holds.
        return new LongOpenHashSet(warmPlanMeshes);
    }

    /**
     * Returns null both for unknown columns and for columns known to be empty, and the lookup
     * refreshes the column's recency.
     */
    public synchronized SurfaceChunkData get(int x, int z) {
        Entry entry = chunks.get(pack(x, z));
        return entry == null ? null : entry.data();
    }

    public synchronized boolean contains(int x, int z) {
        // Also true for columns stored through putEmpty or putLocalEmpty with null data.
        return chunks.containsKey(pack(x, z));
    }

    public synchronized boolean hasAuthoritativeRevisionAtLeast(int x, int z, int revision) {
        Entry entry = chunks.get(pack(x, z));
        // Local entries never satisfy this check, whatever their revision.
        return entry != null && entry.authoritative() && entry.revision() >= revision;
    }

    public synchronized List<SurfaceMesh> snapshotMeshes() {
        drainCompletedLocked();
        // The list is a new copy, but the mesh objects in it are the cached instances.
        return new ArrayList<>(meshes.values());
    }

    public synchronized int size() {
        return chunks.size();
    }

    /**
     * Not synchronized, because it returns a constant.
     */
    public int chunkLimit() {
        return MAX_CHUNKS;
    }

    /**
     * Counts known columns, columns with data, and meshes per Chebyshev distance ring around the
     * centre. Ring 3 (distance 65 to 80) also gets offset statistics, reported as data65_80 and
     * cpu65_80. Iterating the maps does not change their access order.
     */
    public synchronized String residencyRingSummary(int centerChunkX, int centerChunkZ) {
        drainCompletedLocked();
        int[] known = new int[5];
        int[] data = new int[5];
        int[] cpu = new int[5];
        RingVectorStats dataFar = new RingVectorStats();
        RingVectorStats cpuFar = new RingVectorStats();
        for (java.util.Map.Entry<Long, Entry> entry : chunks.entrySet()) {
            int dx = unpackX(entry.getKey()) - centerChunkX;
            int dz = unpackZ(entry.getKey()) - centerChunkZ;
            int ring = distanceRing(dx, dz);
            known[ring]++;
            if (entry.getValue().data() != null) {
                data[ring]++;
                if (ring == 3) {
                    dataFar.add(dx, dz);
                }
            }
        }
        for (long key : meshes.keySet()) {
            int dx = unpackX(key) - centerChunkX;
            int dz = unpackZ(key) - centerChunkZ;
            int ring = distanceRing(dx, dz);
            cpu[ring]++;
            if (ring == 3) {
                cpuFar.add(dx, dz);
            }
        }
        return "known=" + ringArray(known)
                + " data=" + ringArray(data)
                + " cpu=" + ringArray(cpu)
                + " data65_80=" + dataFar.summary()
                + " cpu65_80=" + cpuFar.summary();
    }

    public synchronized boolean hasMesh(int chunkX, int chunkZ) {
        drainCompletedLocked();
        return meshes.containsKey(pack(chunkX, chunkZ));
    }

    public synchronized MeshMetrics meshMetrics() {
        drainCompletedLocked();
        int visibleDirty = visibleDirtyMeshes.size();
        int warmDirty = warmDirtyMeshes.size();
        int backgroundDirty = backgroundDirtyMeshes.size();
        return new MeshMetrics(
                meshes.size(),
                MAX_MESHES,
                visibleDirty + warmDirty + backgroundDirty,
                visibleDirty,
                warmDirty,
                backgroundDirty,
                inFlightMeshes.size(),
                meshExecutor.getQueue().size(),
                lastUrgentSubmitBudget,
                meshBuilds.sum(),
                staleMeshBuilds.sum(),
                meshQueueRejected.sum(),
                staleUrgentDirtyPruned.sum(),
                staleUrgentMeshesDropped.sum(),
                backgroundDirtyPruned.sum(),
                backgroundDirtyMeshesDropped.sum(),
                meshLruEvictions.sum(),
                protectedMeshLruFallbacks.sum()
        );
    }

    /**
     * Counts only the three visible zones, not WARM, and reports how many of those columns are
     * known, have data, and have a mesh.
     */
    public synchronized PlanCoverage planCoverage(SurfaceStreamingScheduler.Plan plan) {
        drainCompletedLocked();
        if (plan == null) {
            return new PlanCoverage(0, 0, 0, 0);
        }
        int total = 0;
        int known = 0;
        int data = 0;
        int mesh = 0;
        for (SurfaceStreamingScheduler.Candidate candidate : plan.candidates()) {
            if (candidate.zone() != SurfaceStreamingScheduler.Zone.READY
                    && candidate.zone() != SurfaceStreamingScheduler.Zone.VISUAL_CORE
                    && candidate.zone() != SurfaceStreamingScheduler.Zone.VISUAL_MARGIN) {
                continue;
            }
            total++;
            long key = pack(candidate.chunkX(), candidate.chunkZ());
            Entry entry = chunks.get(key);
            if (entry != null) {
                known++;
                if (entry.data() != null) {
                    data++;
                }
            }
            if (meshes.containsKey(key)) {
                mesh++;
            }
        }
        return new PlanCoverage(total, known, data, mesh);
    }

    public synchronized void clear() {
        // Bumping the generation makes results from builds that are already running stale.
        // Clearing the executor queue drops tasks that have not started, and any result added
        // after completedMeshes.clear is discarded at drain.
        generation++;
        chunks.clear();
        meshes.clear();
        visibleDirtyMeshes.clear();
        warmDirtyMeshes.clear();
        backgroundDirtyMeshes.clear();
        visiblePlanMeshes.clear();
        warmPlanMeshes.clear();
        inFlightMeshes.clear();
        meshEpochs.clear();
        meshBuildAfterTicks.clear();
        completedMeshes.clear();
        meshExecutor.getQueue().clear();
        meshPumpTick = 0L;
    }

    /**
     * Does the same reset as clear but keeps the chunk data, so meshes come back as later plan or
     * neighbourhood calls mark columns dirty again.
     */
    public synchronized void clearMeshes() {
        generation++;
        meshes.clear();
        visibleDirtyMeshes.clear();
        warmDirtyMeshes.clear();
        backgroundDirtyMeshes.clear();
        visiblePlanMeshes.clear();
        warmPlanMeshes.clear();
        inFlightMeshes.clear();
        meshEpochs.clear();
        meshBuildAfterTicks.clear();
        completedMeshes.clear();
        meshExecutor.getQueue().clear();
        meshPumpTick = 0L;
    }

    /**
     * Runs on a worker thread without the monitor and reads only the BuildInput snapshot.
     */
    private void buildMesh(long key, long epoch, long buildGeneration, BuildInput input) {
        // The lookup maps offsets to the snapshot: (center.x - 1, center.z) gives west, while any
        // column farther away, or diagonal, gives null.
        SurfaceMesh mesh = SurfaceMeshBuilder.build(input.center(), (x, z) -> {
            int dx = x - input.center().chunkX();
            int dz = z - input.center().chunkZ();
            if (dx == -1 && dz == 0) return input.west();
            if (dx == 1 && dz == 0) return input.east();
            if (dx == 0 && dz == -1) return input.north();
            if (dx == 0 && dz == 1) return input.south();
            if (dx == 0 && dz == 0) return input.center();
            return null;
        });
        completedMeshes.add(new BuildResult(key, epoch, buildGeneration, mesh));
    }

    /**
     * Every drained result clears its in-flight entry, stale or not. A result is stale when the
     * generation changed, when the epoch moved because the key was re-marked after submit, when
     * the column was evicted or emptied, or when the chunk revision differs from the mesh's.
     * Example: a build submitted at epoch 3 is discarded once a put bumps the key to epoch 4, and
     * the key stays dirty so it is rebuilt.
     */
    private void drainCompletedLocked() {
        BuildResult result;
        while ((result = completedMeshes.poll()) != null) {
            inFlightMeshes.remove(result.key());
            if (result.generation() != generation
                    || meshEpochs.get(result.key()) != result.epoch()
                    || !chunks.containsKey(result.key())) {
                staleMeshBuilds.increment();
                continue;
            }
            Entry current = chunks.get(result.key());
            if (current == null || current.data() == null || current.revision() != result.mesh().revision()) {
                staleMeshBuilds.increment();
                continue;
            }
            meshes.put(result.key(), result.mesh());
            meshBuilds.increment();
        }
        // Accepted results can push meshes past MAX_MESHES, so the mesh map is trimmed here.
        trimMeshesLocked();
    }

    private void markDirty(int chunkX, int chunkZ) {
        // Defaults to background priority with a two-pump delay.
        markDirty(chunkX, chunkZ, 2, MeshPriority.BACKGROUND);
    }

    /**
     * Columns with no mesh, dirty entry or build are left alone. Otherwise the priority comes from
     * the last plan, and the two-pump delay means several updates within that window lead to one
     * build, since the key is queued only once.
     */
    private void markDirtyIfMeshActive(int chunkX, int chunkZ) {
        long key = pack(chunkX, chunkZ);
        if (meshes.containsKey(key) || isDirty(key) || inFlightMeshes.contains(key)) {
            MeshPriority priority = visiblePlanMeshes.contains(key)
                    ? MeshPriority.VISIBLE
                    : warmPlanMeshes.contains(key)
                            ? MeshPriority.WARM
                            : MeshPriority.BACKGROUND;
            markDirty(chunkX, chunkZ, 2, priority);
        }
    }

    /**
     * Bumps the epoch, then either clears all mesh state for a column without data or queues the
     * key. Queuing never lowers an existing priority. The delay is only ever extended: with the
     * tick at 5 and an existing notBefore of 10, a delay of 0 gives 5, which is not greater, so 10
     * stays.
     */
    private void markDirty(int chunkX, int chunkZ, int delayTicks, MeshPriority priority) {
        long key = pack(chunkX, chunkZ);
        // Bumping the epoch invalidates any build already in flight for this key.
        meshEpochs.put(key, meshEpochs.get(key) + 1L);
        Entry entry = chunks.get(key);
        if (entry == null || entry.data() == null) {
            meshes.remove(key);
            removeDirty(key);
            meshBuildAfterTicks.remove(key);
            return;
        }
        // Any existing mesh stays in place while the key is dirty, until a newer build replaces
        // it.
        enqueueDirty(key, priority);
        long notBefore = meshPumpTick + Math.max(0, delayTicks);
        if (notBefore > meshBuildAfterTicks.get(key)) {
            meshBuildAfterTicks.put(key, notBefore);
        }
    }

    private boolean isDirty(long key) {
        return visibleDirtyMeshes.contains(key)
                || warmDirtyMeshes.contains(key)
                || backgroundDirtyMeshes.contains(key);
    }

    /**
     * Only raises priority: a WARM request leaves a visible key where it is.
     */
    private void promoteDirty(long key, MeshPriority priority) {
        if (priority == MeshPriority.VISIBLE) {
            warmDirtyMeshes.remove(key);
            backgroundDirtyMeshes.remove(key);
            visibleDirtyMeshes.add(key);
        } else if (priority == MeshPriority.WARM && !visibleDirtyMeshes.contains(key)) {
            backgroundDirtyMeshes.remove(key);
            warmDirtyMeshes.add(key);
        }
    }

    private void enqueueDirty(long key, MeshPriority priority) {
        if (priority == MeshPriority.VISIBLE) {
            promoteDirty(key, MeshPriority.VISIBLE);
            return;
        }
        if (priority == MeshPriority.WARM) {
            if (!visibleDirtyMeshes.contains(key)) {
                promoteDirty(key, MeshPriority.WARM);
            }
            return;
        }
        // Background is added only when the key is in neither urgent set, so each key stays in a
        // single set.
        if (!visibleDirtyMeshes.contains(key) && !warmDirtyMeshes.contains(key)) {
            backgroundDirtyMeshes.add(key);
        }
    }

    private void removeDirty(long key) {
        visibleDirtyMeshes.remove(key);
        warmDirtyMeshes.remove(key);
        backgroundDirtyMeshes.remove(key);
    }

    private void pruneStaleUrgentDirtyOutsideWorkingSet() {
        pruneUrgentDirtySet(visibleDirtyMeshes);
        pruneUrgentDirtySet(warmDirtyMeshes);
    }

    /**
     * Removes dirty keys that are outside both plan sets, along with their delay and any existing
     * mesh. A column that leaves the plan while dirty therefore does not keep an outdated mesh.
     */
    private void pruneUrgentDirtySet(LongLinkedOpenHashSet pending) {
        LongListIterator iterator = pending.iterator();
        while (iterator.hasNext()) {
            long key = iterator.nextLong();
            if (visiblePlanMeshes.contains(key) || warmPlanMeshes.contains(key)) {
                continue;
            }
            iterator.remove();
            meshBuildAfterTicks.remove(key);
            staleUrgentDirtyPruned.increment();
            if (meshes.remove(key) != null) {
                staleUrgentMeshesDropped.increment();
            }
        }
    }

    /**
     * Applies the same plan filter to background keys, so after a plan update every remaining
     * dirty key belongs to the plan.
     */
    private void pruneBackgroundDirtyOutsideWorkingSet() {
        LongListIterator iterator = backgroundDirtyMeshes.iterator();
        while (iterator.hasNext()) {
            long key = iterator.nextLong();
            if (visiblePlanMeshes.contains(key) || warmPlanMeshes.contains(key)) {
                continue;
            }
            iterator.remove();
            meshBuildAfterTicks.remove(key);
            backgroundDirtyPruned.increment();
            if (meshes.remove(key) != null) {
                backgroundDirtyMeshesDropped.increment();
            }
        }
    }

    /**
     * The head of the access-ordered map is the least recently used column. It is removed together
     * with all its per-key mesh state, and its four neighbours are re-marked because their meshes
     * or pending builds used its edges. An in-flight build for it is discarded at drain by the
     * containsKey check.
     */
    private void trimChunksLocked() {
        while (chunks.size() > MAX_CHUNKS) {
            java.util.Map.Entry<Long, Entry> eldest = chunks.entrySet().iterator().next();
            long evicted = eldest.getKey();
            int evictedX = unpackX(evicted);
            int evictedZ = unpackZ(evicted);
            chunks.remove(evicted);
            meshes.remove(evicted);
            removeDirty(evicted);
            visiblePlanMeshes.remove(evicted);
            warmPlanMeshes.remove(evicted);
            meshEpochs.remove(evicted);
            meshBuildAfterTicks.remove(evicted);
            markDirtyIfMeshActive(evictedX - 1, evictedZ);
            markDirtyIfMeshActive(evictedX + 1, evictedZ);
            markDirtyIfMeshActive(evictedX, evictedZ - 1);
            markDirtyIfMeshActive(evictedX, evictedZ + 1);
        }
        trimMeshesLocked();
    }

    /**
     * Each pass picks the first mesh in LRU order that is outside both plan sets. If there is none
     * it takes the first warm one, and only then the eldest mesh overall, which counts as a
     * protected fallback.
     */
    private void trimMeshesLocked() {
        while (meshes.size() > MAX_MESHES) {
            // Prefer evicting meshes outside the plan, then warm ones, then the LRU eldest.
            Long victim = null;
            Long warmVictim = null;
            for (long key : meshes.keySet()) {
                if (visiblePlanMeshes.contains(key)) {
                    continue;
                }
                if (!warmPlanMeshes.contains(key)) {
                    victim = key;
                    break;
                }
                if (warmVictim == null) {
                    warmVictim = key;
                }
            }
            if (victim == null) {
                victim = warmVictim;
            }
            if (victim == null) {
                victim = meshes.entrySet().iterator().next().getKey();
                protectedMeshLruFallbacks.increment();
            }
            long victimKey = victim;
            meshes.remove(victimKey);
            // A background rebuild of an evicted mesh is dropped as well and counted as pruned;
            // visible and warm dirty entries stay queued.
            if (backgroundDirtyMeshes.remove(victimKey)) {
                meshBuildAfterTicks.remove(victimKey);
                backgroundDirtyPruned.increment();
            }
            meshLruEvictions.increment();
        }
    }

    private SurfaceChunkData peekData(int chunkX, int chunkZ) {
        // Uses get, so the lookup also counts as an access for LRU order.
        Entry entry = chunks.get(pack(chunkX, chunkZ));
        return entry == null ? null : entry.data();
    }

    private static ThreadFactory meshThreadFactory() {
        AtomicInteger sequence = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, "HVS-client-mesh-" + sequence.incrementAndGet());
            // Daemon threads, so the pool does not keep the JVM alive on its own.
            thread.setDaemon(true);
            return thread;
        };
    }

    private static long pack(int x, int z) {
        // Puts x in the high 32 bits and z in the low 32 bits, where the mask stops a negative z
        // from sign-extending into x. Example: x = -1, z = -1 packs to all ones; unpackX's
        // arithmetic shift gives -1, and the int cast in unpackZ gives -1.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    private static int unpackX(long packed) {
        return (int) (packed >> 32);
    }

    private static int unpackZ(long packed) {
        return (int) packed;
    }

    private static int distanceRing(int dx, int dz) {
        // Chebyshev distance mapped to bands of 0..32, 33..48, 49..64, 65..80 and above 80; for
        // example, dx = -70 and dz = 10 give 70, which is ring 3.
        int distance = Math.max(Math.abs(dx), Math.abs(dz));
        if (distance <= 32) {
            return 0;
        }
        if (distance <= 48) {
            return 1;
        }
        if (distance <= 64) {
            return 2;
        }
        if (distance <= 80) {
            return 3;
        }
        return 4;
    }

    private static String ringArray(int[] values) {
        // Expects exactly five entries, one per ring from distanceRing.
        return "[" + values[0] + "," + values[1] + "," + values[2] + "," + values[3] + "," + values[4] + "]";
    }

    /**
     * Tracks the count, the bounding box and the sums of offsets for one ring; the sums are longs
     * so that large totals do not overflow int.
     */
    private static final class RingVectorStats {
        private int count;
        private int minDx = Integer.MAX_VALUE;
        private int maxDx = Integer.MIN_VALUE;
        private int minDz = Integer.MAX_VALUE;
        private int maxDz = Integer.MIN_VALUE;
        private long sumDx;
        private long sumDz;

        private void add(int dx, int dz) {
            count++;
            minDx = Math.min(minDx, dx);
            maxDx = Math.max(maxDx, dx);
            minDz = Math.min(minDz, dz);
            maxDz = Math.max(maxDz, dz);
            sumDx += dx;
            sumDz += dz;
        }

        private String summary() {
            if (count == 0) {
                return "none";
            }
            double meanDx = (double) sumDx / count;
            double meanDz = (double) sumDz / count;
            return "n=" + count
                    + " dx=" + minDx + ".." + maxDx
                    + " dz=" + minDz + ".." + maxDz
                    + " mean=(" + Math.round(meanDx * 10.0) / 10.0 + "," + Math.round(meanDz * 10.0) / 10.0 + ")";
        }
    }

    /**
     * A null data field marks a column known to be empty; revision and authoritative drive the
     * replacement rules in putInternal.
     */
    private record Entry(SurfaceChunkData data, int revision, boolean authoritative) {
    }

    /**
     * Carries the epoch and generation captured at submit, which drainCompletedLocked checks
     * against the current values.
     */
    private record BuildResult(long key, long epoch, long generation, SurfaceMesh mesh) {
    }

    /**
     * Data captured under the lock at submit time; any side may be null when that neighbour is
     * unknown or empty.
     */
    private record BuildInput(
            SurfaceChunkData center,
            SurfaceChunkData west,
            SurfaceChunkData east,
            SurfaceChunkData north,
            SurfaceChunkData south
    ) {
    }

    private enum MeshPriority {
        BACKGROUND,
        WARM,
        VISIBLE
    }

    /**
     * Gauges read at call time, followed by cumulative counters summed from the LongAdders.
     */
    public record MeshMetrics(
            int residentMeshes,
            int meshLimit,
            int dirtyMeshes,
            int visibleDirtyMeshes,
            int warmDirtyMeshes,
            int backgroundDirtyMeshes,
            int inFlightMeshes,
            int queueDepth,
            int urgentSubmitBudget,
            long completedBuilds,
            long staleBuilds,
            long rejectedBuilds,
            long staleUrgentDirtyPruned,
            long staleUrgentMeshesDropped,
            long backgroundDirtyPruned,
            long backgroundDirtyMeshesDropped,
            long meshLruEvictions,
            long protectedMeshLruFallbacks
    ) {
    }

    /**
     * Counts over candidates in the visible zones only, as computed by planCoverage.
     */
    public record PlanCoverage(int total, int known, int data, int meshes) {
    }
}
