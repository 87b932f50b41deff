/*
 * Adds extra collision boxes from cached surface height data when the real chunk is not loaded at
 * FULL status, or when terrain suppression is on. It does this only for the local player, its
 * vehicle chain and the entity the client treats as authoritatively controlled. The two hook
 * methods count their calls and pass to append. append merges the vanilla shapes with one box per
 * cached column, running from below the world floor to the top of the surface block. append,
 * recordEntityTick and recordForcedVehicleTick write shared static counters and "last" fields,
 * which diagnosticSummary reads to re-probe the entity's swept box and name the first failing
 * condition. resetDiagnostics clears most of that state, and a thread-local depth counter tracks
 * nested enter/exit calls.
 */
package dev.vuy.hvs.client;

import dev.vuy.hvs.HighVelocityStreamingMod;
import dev.vuy.hvs.surface.SurfaceChunkData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SurfaceCollisionProvider {
    /**
     * Caps how many x/z columns one query or probe will scan. For example, a 64 by 64 box is 4096
     * columns and is scanned, while 65 by 64 is 4160 and falls back to the vanilla shapes
     * unchanged.
     */
    private static final int MAX_COLUMNS_PER_QUERY = 4096;
    /**
     * Widens box edges before flooring so that an edge on a block boundary also takes in the
     * neighbouring column. For example, minX 3.0 floors to 2 and maxX 5.0 floors to 5.
     */
    private static final double EPSILON = 1.0E-7D;
    /**
     * A 300 ms window within which diagnosticSummary counts a tick or a collision query as recent.
     */
    private static final long RECENT_NANOS = 300_000_000L;
    /**
     * Nesting depth per thread for enterEntityCollideBoundingBoxDelegate and its exit call;
     * withInitial makes get() return 0 before any enter.
     */
    private static final ThreadLocal<Integer> ENTITY_COLLIDE_DELEGATE_DEPTH =
            ThreadLocal.withInitial(() -> 0);

    /**
     * Set the first time append returns extra shapes, so the activation message is logged once;
     * resetDiagnostics clears it so the message can appear again.
     */
    private static boolean loggedActive;
    /**
     * Set once by the collideBoundingBox bridge log and, unlike loggedActive, left alone by
     * resetDiagnostics.
     */
    private static boolean loggedEntityCollideBoundingBoxBridge;
    /**
     * Running counters that only feed diagnosticSummary; resetDiagnostics sets them back to zero.
     */
    private static long providerCalls;
    private static long blockCollisionHooks;
    private static long entityCollideBoundingBoxHooks;
    private static long eligibleCalls;
    private static long ineligibleCalls;
    private static long invalidQueries;
    private static long queriesWithCachedColumns;
    private static long queriesWithShapes;
    private static long totalCachedColumns;
    private static long totalSurfaceShapes;
    private static long controlledEntityTicks;
    private static long playerEntityTicks;
    private static long authoritativeVehicleTicks;
    private static long forcedVehicleTicks;
    /**
     * Describe the latest tick accepted by recordEntityTick; the values -1, "none" and 0 nanos
     * mean nothing has been recorded since the last reset.
     */
    private static long lastControlledEntityTickNanos;
    private static int lastControlledEntityTickId = -1;
    private static String lastControlledEntityTickClass = "none";
    private static long lastControlledEntityTickSerial = -1L;
    private static long lastAuthoritativeVehicleTickNanos;
    private static int lastAuthoritativeVehicleTickId = -1;
    private static long lastAuthoritativeVehicleTickSerial = -1L;
    private static long lastForcedVehicleTickSerial = -1L;
    /**
     * Written by recordLastQuery on every eligible append call, including rejected oversized
     * queries, which record zero cached columns and zero shapes.
     */
    private static long lastQueryNanos;
    private static int lastQueryEntityId = -1;
    private static String lastQueryEntityClass = "none";
    private static AABB lastQueryBox;
    private static long lastQueryColumns;
    private static int lastQueryCachedColumns;
    private static int lastQuerySurfaceShapes;

    private SurfaceCollisionProvider() {
    }

    /**
     * Returns vanilla itself when the entity is not eligible, the box is null or too wide, or no
     * cached column overlaps the box. Otherwise it returns a new list holding the vanilla shapes
     * first, then one surface box per overlapping column.
     */
    public static Iterable<VoxelShape> append(
            Level level,
            Entity entity,
            AABB queryBox,
            Iterable<VoxelShape> vanilla
    ) {
        providerCalls++;
        if (!eligible(level, entity) || queryBox == null) {
            ineligibleCalls++;
            return vanilla;
        }
        eligibleCalls++;

        // Column range of the query. For example, minX 2.3 and maxX 3.7 give columns 2 through 3.
        int minX = (int) Math.floor(queryBox.minX - EPSILON);
        int maxX = (int) Math.floor(queryBox.maxX + EPSILON);
        int minZ = (int) Math.floor(queryBox.minZ - EPSILON);
        int maxZ = (int) Math.floor(queryBox.maxZ + EPSILON);
        // The multiplication is done in long. A non-positive count, or one above
        // MAX_COLUMNS_PER_QUERY, skips the scan.
        long columns = (long) (maxX - minX + 1) * (maxZ - minZ + 1);
        if (columns <= 0L || columns > MAX_COLUMNS_PER_QUERY) {
            invalidQueries++;
            // Rejected queries are still recorded, so diagnosticSummary sees their column count.
            recordLastQuery(entity, queryBox, columns, 0, 0);
            return vanilla;
        }

        // Stays null until the first surface box is found, so the path with no hits allocates no
        // list.
        ArrayList<VoxelShape> result = null;
        int cachedColumns = 0;
        int surfaceShapes = 0;
        // Column boxes start one block below the level's minimum Y, so they reach under the lowest
        // buildable block.
        double bottom = level.getMinY() - 1.0D;

        for (int z = minZ; z <= maxZ; z++) {
            // Shift and mask also work for negative coordinates. For example, z = -1 gives chunk
            // -1 and local 15.
            int chunkZ = z >> 4;
            int localZ = z & 15;
            for (int x = minX; x <= maxX; x++) {
                int chunkX = x >> 4;
                // Cached surface data only stands in where real terrain is suppressed or not loaded.
                if (!HighVelocityStreamingClient.terrainSuppressionActive()
                        && level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false) != null) {
                    continue;
                }

                // Chunks with no cached surface data add nothing and do not count as cached
                // columns.
                SurfaceChunkData data = HighVelocityStreamingClient.CACHE.get(chunkX, chunkZ);
                if (data == null) {
                    continue;
                }
                // Counts every column that has cached data, including columns later skipped for
                // having no height or no overlap.
                cachedColumns++;
                int localX = x & 15;
                // Heights are stored row by row in z, 16 per row. For example, x = 37 and z = -3
                // give localX 5 and localZ 13, so the index is 13 * 16 + 5 = 213.
                int collisionY = data.collisionHeight()[localZ << 4 | localX];
                // Short.MIN_VALUE marks a column without collision height.
                if (collisionY == Short.MIN_VALUE) {
                    continue;
                }
                // The box covers the surface block itself. For example, collisionY 64 gives a
                // column reaching up to 65.0.
                double top = collisionY + 1.0D;
                // Cheap vertical reject before building a box. A column whose top is at most
                // EPSILON above the query's bottom is skipped, so a box resting exactly at 65.0 on
                // a 65.0 top gets no shape from it.
                if (top <= queryBox.minY + EPSILON || bottom >= queryBox.maxY - EPSILON) {
                    continue;
                }
                AABB column = new AABB(x, bottom, z, x + 1.0D, top, z + 1.0D);
                // The x/z range was widened by EPSILON, so edge columns may touch the query only
                // at a face; the full intersects test drops those.
                if (!column.intersects(queryBox)) {
                    continue;
                }
                // Vanilla shapes are copied in only once, at the first hit; a null vanilla acts as
                // empty.
                if (result == null) {
                    result = new ArrayList<>();
                    if (vanilla != null) {
                        for (VoxelShape shape : vanilla) {
                            result.add(shape);
                        }
                    }
                }
                result.add(Shapes.create(column));
                surfaceShapes++;
            }
        }
        if (cachedColumns > 0) {
            queriesWithCachedColumns++;
        }
        if (surfaceShapes > 0) {
            queriesWithShapes++;
        }
        totalCachedColumns += cachedColumns;
        totalSurfaceShapes += surfaceShapes;
        recordLastQuery(entity, queryBox, columns, cachedColumns, surfaceShapes);

        // With no surface boxes, the caller gets back the same iterable it passed in.
        if (result == null) {
            return vanilla;
        }
        if (!loggedActive) {
            loggedActive = true;
            HighVelocityStreamingMod.LOGGER.info(
                    "HVS Surface block-collision provider active: entityClass={} queryColumns={} cachedColumns={} addedShapes={}",
                    entity.getClass().getName(),
                    columns,
                    cachedColumns,
                    surfaceShapes
            );
        }
        return result;
    }

    /**
     * Counts the block-collision hook; the result is exactly what append returns.
     */
    public static Iterable<VoxelShape> appendFromLevelBlockCollisions(
            Level level,
            Entity entity,
            AABB queryBox,
            Iterable<VoxelShape> vanilla
    ) {
        blockCollisionHooks++;
        return append(level, entity, queryBox, vanilla);
    }

    /**
     * List-typed bridge for the entity bounding-box hook; the merging itself happens in append.
     */
    public static List<VoxelShape> appendFromEntityCollideBoundingBox(
            Level level,
            Entity entity,
            AABB queryBox,
            List<VoxelShape> vanilla
    ) {
        entityCollideBoundingBoxHooks++;
        // The bridge message is logged once, and only while the fallback is active on a
        // client-side level.
        if (!loggedEntityCollideBoundingBoxBridge
                && level != null
                && level.isClientSide()
                && HighVelocityStreamingClient.surfaceCollisionFallbackActive()) {
            loggedEntityCollideBoundingBoxBridge = true;
            HighVelocityStreamingMod.LOGGER.info(
                    "HVS Entity.collideBoundingBox Surface bridge active: entityClass={} lithiumSafe=true",
                    entity == null ? "none" : entity.getClass().getName()
            );
        }

        Iterable<VoxelShape> merged = append(level, entity, queryBox, vanilla);
        // append returns either the given vanilla list or its own ArrayList, so in both cases the
        // list is handed back without another copy.
        if (merged instanceof List<?> list) {
            return (List<VoxelShape>) list;
        }
        ArrayList<VoxelShape> copy = new ArrayList<>();
        if (merged != null) {
            for (VoxelShape shape : merged) {
                copy.add(shape);
            }
        }
        return copy;
    }

    /**
     * Each call must be paired with exitEntityCollideBoundingBoxDelegate on the same thread, or
     * the depth stays raised.
     */
    public static void enterEntityCollideBoundingBoxDelegate() {
        ENTITY_COLLIDE_DELEGATE_DEPTH.set(ENTITY_COLLIDE_DELEGATE_DEPTH.get() + 1);
    }

    /**
     * At depth 1 or less the entry is removed, which drops the depth back to the initial 0; extra
     * exits therefore never make it negative.
     */
    public static void exitEntityCollideBoundingBoxDelegate() {
        int depth = ENTITY_COLLIDE_DELEGATE_DEPTH.get();
        if (depth <= 1) {
            ENTITY_COLLIDE_DELEGATE_DEPTH.remove();
        } else {
            ENTITY_COLLIDE_DELEGATE_DEPTH.set(depth - 1);
        }
    }

    /**
     * True on this thread between an enter call and its matching exit.
     */
    public static boolean insideEntityCollideBoundingBoxDelegate() {
        return ENTITY_COLLIDE_DELEGATE_DEPTH.get() > 0;
    }

    /**
     * Records only ticks of the local player, the player's direct vehicle or the authoritative
     * controlled entity, and only while the fallback is active. Each tick is stamped with
     * System.nanoTime and the client tick serial.
     */
    public static void recordEntityTick(Entity entity) {
        if (entity == null || !HighVelocityStreamingClient.surfaceCollisionFallbackActive()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        // Entities from a level other than the client's current one are ignored.
        if (client.player == null || client.level == null || entity.level() != client.level) {
            return;
        }
        boolean playerTick = entity == client.player;
        boolean localVehicleTick = client.player.getVehicle() == entity;
        boolean authoritativeVehicleTick = HighVelocityStreamingClient.isAuthoritativeControlledEntity(entity);
        if (!playerTick && !localVehicleTick && !authoritativeVehicleTick) {
            return;
        }
        long now = System.nanoTime();
        long serial = HighVelocityStreamingClient.clientTickSerial();
        // A player tick that is also the authoritative entity raises controlledEntityTicks once
        // and both sub-counters.
        controlledEntityTicks++;
        if (playerTick) {
            playerEntityTicks++;
        }
        if (authoritativeVehicleTick) {
            authoritativeVehicleTicks++;
            lastAuthoritativeVehicleTickNanos = now;
            lastAuthoritativeVehicleTickId = entity.getId();
            lastAuthoritativeVehicleTickSerial = serial;
        }
        lastControlledEntityTickNanos = now;
        lastControlledEntityTickId = entity.getId();
        lastControlledEntityTickClass = entity.getClass().getName();
        lastControlledEntityTickSerial = serial;
    }

    /**
     * True only if the most recently recorded authoritative tick was this entity in the given tick
     * serial; a later authoritative tick of another entity overwrites the record.
     */
    public static boolean wasEntityTickedThisClientTick(Entity entity, long clientTickSerial) {
        if (entity == null) {
            return false;
        }
        return lastAuthoritativeVehicleTickId == entity.getId()
                && lastAuthoritativeVehicleTickSerial == clientTickSerial;
    }

    /**
     * Only the count and the serial are kept; the entity's id is not stored.
     */
    public static void recordForcedVehicleTick(Entity entity, long clientTickSerial) {
        if (entity == null) {
            return;
        }
        forcedVehicleTicks++;
        lastForcedVehicleTickSerial = clientTickSerial;
    }

    /**
     * Leaves loggedEntityCollideBoundingBoxBridge and every thread's delegate depth as they are.
     */
    public static void resetDiagnostics() {
        providerCalls = 0L;
        blockCollisionHooks = 0L;
        entityCollideBoundingBoxHooks = 0L;
        eligibleCalls = 0L;
        ineligibleCalls = 0L;
        invalidQueries = 0L;
        queriesWithCachedColumns = 0L;
        queriesWithShapes = 0L;
        totalCachedColumns = 0L;
        totalSurfaceShapes = 0L;
        controlledEntityTicks = 0L;
        playerEntityTicks = 0L;
        authoritativeVehicleTicks = 0L;
        forcedVehicleTicks = 0L;
        lastControlledEntityTickNanos = 0L;
        lastControlledEntityTickId = -1;
        lastControlledEntityTickClass = "none";
        lastControlledEntityTickSerial = -1L;
        lastAuthoritativeVehicleTickNanos = 0L;
        lastAuthoritativeVehicleTickId = -1;
        lastAuthoritativeVehicleTickSerial = -1L;
        lastForcedVehicleTickSerial = -1L;
        lastQueryNanos = 0L;
        lastQueryEntityId = -1;
        lastQueryEntityClass = "none";
        lastQueryBox = null;
        lastQueryColumns = 0L;
        lastQueryCachedColumns = 0;
        lastQuerySurfaceShapes = 0;
        loggedActive = false;
    }

    /**
     * Builds a one-line report, checked against the entity actually being simulated, with a
     * failure code chosen from the shared diagnostic state.
     */
    public static String diagnosticSummary(Level level, Entity entity) {
        if (level == null || entity == null) {
            return "collisionProbe entity=none";
        }

        long now = System.nanoTime();
        Minecraft client = Minecraft.getInstance();
        HighVelocityStreamingClient.ClientState state = HighVelocityStreamingClient.diagnosticState();
        // The authoritative entity is looked up only when the client state says the server
        // controls a vehicle and the id is non-negative.
        Entity authoritative = state.serverVehicleControlled() && state.serverControlledEntityId() >= 0
                ? level.getEntity(state.serverControlledEntityId())
                : null;
        // Probes use the authoritative entity while it exists and is not removed, and otherwise
        // the entity passed in.
        Entity physicsEntity = authoritative == null || authoritative.isRemoved() ? entity : authoritative;
        Entity localVehicle = client.player == null ? null : client.player.getVehicle();
        boolean authoritativePresent = authoritative != null && !authoritative.isRemoved();
        boolean playerVehicleMatch = authoritativePresent && localVehicle == authoritative;
        boolean passengerPresent = authoritativePresent
                && client.player != null
                && authoritative.getPassengers().contains(client.player);
        LivingEntity controllingPassenger = authoritativePresent ? authoritative.getControllingPassenger() : null;
        boolean localControlsAuthoritative = controllingPassenger != null && controllingPassenger == client.player;
        boolean clientLevelTicking = authoritativePresent
                && client.level != null
                && client.level.isTickingEntity(authoritative);
        long currentTickSerial = HighVelocityStreamingClient.clientTickSerial();

        AABB box = physicsEntity.getBoundingBox();
        Vec3 velocity = physicsEntity.getDeltaMovement();
        // The swept box covers both the current box and the box after one velocity step. For
        // example, minY 70 with a y velocity of -3 gives a swept minY of 67.
        AABB swept = swept(box, velocity.x(), velocity.y(), velocity.z());
        Probe probe = probe(level, swept);
        // Before any query has been recorded, the last-query probe is an empty placeholder with
        // NaN heights and no intersection.
        Probe lastQueryProbe = lastQueryBox == null
                ? new Probe(0L, 0, Double.NaN, Double.NaN, false)
                : probe(level, lastQueryBox);
        // A 0 nanosecond stamp means never recorded, which is reported as an infinite age.
        double tickAgeMs = lastControlledEntityTickNanos == 0L
                ? Double.POSITIVE_INFINITY
                : (now - lastControlledEntityTickNanos) / 1_000_000.0D;
        double authoritativeTickAgeMs = lastAuthoritativeVehicleTickNanos == 0L
                ? Double.POSITIVE_INFINITY
                : (now - lastAuthoritativeVehicleTickNanos) / 1_000_000.0D;
        double queryAgeMs = lastQueryNanos == 0L
                ? Double.POSITIVE_INFINITY
                : (now - lastQueryNanos) / 1_000_000.0D;
        // In server-vehicle mode, recency follows the authoritative entity's ticks; otherwise it
        // follows the latest controlled tick of the physics entity.
        boolean entityTickRecent = state.serverVehicleControlled()
                ? authoritativePresent
                && lastAuthoritativeVehicleTickId == authoritative.getId()
                && now - lastAuthoritativeVehicleTickNanos <= RECENT_NANOS
                : lastControlledEntityTickId == physicsEntity.getId()
                && now - lastControlledEntityTickNanos <= RECENT_NANOS;
        boolean queryRecent = lastQueryEntityId == physicsEntity.getId()
                && now - lastQueryNanos <= RECENT_NANOS;
        boolean expectedSurfaceCollision = probe.surfaceIntersects()
                || (queryRecent && lastQueryProbe.surfaceIntersects());
        // Checks run in order and only the first failing condition is reported; when the fallback
        // is inactive, the result stays "none".
        String failure = "none";
        if (HighVelocityStreamingClient.surfaceCollisionFallbackActive()) {
            if (state.serverVehicleControlled() && !authoritativePresent) {
                failure = "AUTHORITATIVE_VEHICLE_ENTITY_MISSING";
            } else if (state.serverVehicleControlled() && !playerVehicleMatch) {
                failure = "LOCAL_VEHICLE_LINK_MISSING";
            } else if (state.serverVehicleControlled() && !passengerPresent) {
                failure = "PASSENGER_GRAPH_MISSING";
            } else if (state.serverVehicleControlled() && !localControlsAuthoritative) {
                failure = "LOCAL_CONTROL_AUTHORITY_LOST";
            } else if (!entityTickRecent) {
                failure = state.serverVehicleControlled()
                        ? "AUTHORITATIVE_VEHICLE_NOT_TICKING"
                        : "CONTROLLED_ENTITY_NOT_TICKING";
            } else if (probe.surfaceIntersects() && !queryRecent) {
                failure = "SWEPT_SURFACE_WITHOUT_RECENT_COLLISION_QUERY";
            } else if (expectedSurfaceCollision && lastQueryCachedColumns == 0) {
                failure = "COLLISION_QUERY_CACHE_MISS";
            } else if (expectedSurfaceCollision && lastQuerySurfaceShapes == 0) {
                failure = "COLLISION_SHAPE_MISSING";
            }
        }

        // Locale.ROOT keeps a dot as the decimal separator whatever the system locale is.
        return String.format(Locale.ROOT,
                "collisionProbe failure=%s physicsEntityId=%d class=%s bboxY=[%.3f,%.3f] velocity=(%.4f,%.4f,%.4f) sweptY=[%.3f,%.3f] cachedColumns=%d/%d maxSurfaceTop=%.3f minClearance=%.3f sweptIntersectsSurface=%s authority[serverVehicleId=%d authEntityPresent=%s authClass=%s playerVehicleId=%d playerVehicleMatch=%s passengerPresent=%s controllingPassengerId=%d localControls=%s clientLevelTicking=%s] entityTicks[total=%d player=%d authoritativeVehicle=%d forcedVehicle=%d lastId=%d lastClass=%s lastSerial=%d currentSerial=%d authLastSerial=%d forcedLastSerial=%d] entityTickAgeMs=%.1f authTickAgeMs=%.1f queryAgeMs=%.1f blockCollisionHooks=%d entityCollideBoundingBoxHooks=%d providerCalls=%d eligible=%d ineligible=%d invalid=%d queriesWithCache=%d queriesWithShapes=%d totalCachedColumns=%d totalShapes=%d lastQueryEntityId=%d lastQueryClass=%s lastQueryColumns=%d lastQueryCached=%d lastQueryShapes=%d lastQuerySurfaceIntersects=%s lastQueryProbeCached=%d/%d lastQueryMaxSurfaceTop=%.3f lastQueryBox=%s",
                failure,
                physicsEntity.getId(),
                physicsEntity.getClass().getName(),
                box.minY,
                box.maxY,
                velocity.x(),
                velocity.y(),
                velocity.z(),
                swept.minY,
                swept.maxY,
                probe.cachedColumns(),
                probe.columns(),
                probe.maxSurfaceTop(),
                probe.minClearance(),
                probe.surfaceIntersects(),
                state.serverControlledEntityId(),
                authoritativePresent,
                authoritativePresent ? authoritative.getClass().getName() : "none",
                localVehicle == null ? -1 : localVehicle.getId(),
                playerVehicleMatch,
                passengerPresent,
                controllingPassenger == null ? -1 : controllingPassenger.getId(),
                localControlsAuthoritative,
                clientLevelTicking,
                controlledEntityTicks,
                playerEntityTicks,
                authoritativeVehicleTicks,
                forcedVehicleTicks,
                lastControlledEntityTickId,
                lastControlledEntityTickClass,
                lastControlledEntityTickSerial,
                currentTickSerial,
                lastAuthoritativeVehicleTickSerial,
                lastForcedVehicleTickSerial,
                tickAgeMs,
                authoritativeTickAgeMs,
                queryAgeMs,
                blockCollisionHooks,
                entityCollideBoundingBoxHooks,
                providerCalls,
                eligibleCalls,
                ineligibleCalls,
                invalidQueries,
                queriesWithCachedColumns,
                queriesWithShapes,
                totalCachedColumns,
                totalSurfaceShapes,
                lastQueryEntityId,
                lastQueryEntityClass,
                lastQueryColumns,
                lastQueryCachedColumns,
                lastQuerySurfaceShapes,
                lastQueryProbe.surfaceIntersects(),
                lastQueryProbe.cachedColumns(),
                lastQueryProbe.columns(),
                lastQueryProbe.maxSurfaceTop(),
                formatBox(lastQueryBox)
        );
    }

    /**
     * Only called after eligible has confirmed the entity is non-null. The box is stored as given,
     * for later re-probing.
     */
    private static void recordLastQuery(
            Entity entity,
            AABB queryBox,
            long columns,
            int cachedColumns,
            int surfaceShapes
    ) {
        lastQueryNanos = System.nanoTime();
        lastQueryEntityId = entity.getId();
        lastQueryEntityClass = entity.getClass().getName();
        lastQueryBox = queryBox;
        lastQueryColumns = columns;
        lastQueryCachedColumns = cachedColumns;
        lastQuerySurfaceShapes = surfaceShapes;
    }

    /**
     * Runs the same column scan as append without building shapes. It reports how many columns had
     * cached data, the highest surface top and the clearance; oversized boxes return their column
     * count with NaN heights.
     */
    private static Probe probe(Level level, AABB box) {
        int minX = (int) Math.floor(box.minX - EPSILON);
        int maxX = (int) Math.floor(box.maxX + EPSILON);
        int minZ = (int) Math.floor(box.minZ - EPSILON);
        int maxZ = (int) Math.floor(box.maxZ + EPSILON);
        long columns = (long) (maxX - minX + 1) * (maxZ - minZ + 1);
        if (columns <= 0L || columns > MAX_COLUMNS_PER_QUERY) {
            return new Probe(columns, 0, Double.NaN, Double.NaN, false);
        }

        int cached = 0;
        double maxTop = Double.NEGATIVE_INFINITY;
        boolean intersects = false;
        for (int z = minZ; z <= maxZ; z++) {
            int chunkZ = z >> 4;
            int localZ = z & 15;
            for (int x = minX; x <= maxX; x++) {
                int chunkX = x >> 4;
                if (!HighVelocityStreamingClient.terrainSuppressionActive()
                        && level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false) != null) {
                    continue;
                }
                SurfaceChunkData data = HighVelocityStreamingClient.CACHE.get(chunkX, chunkZ);
                if (data == null) {
                    continue;
                }
                cached++;
                int collisionY = data.collisionHeight()[localZ << 4 | x & 15];
                if (collisionY == Short.MIN_VALUE) {
                    continue;
                }
                double top = collisionY + 1.0D;
                maxTop = Math.max(maxTop, top);
                // Looser than append: a column counts as intersecting when its top is above the
                // box bottom and the box top is above the level floor, with no per-column x/z
                // overlap test.
                if (top > box.minY + EPSILON && box.maxY > level.getMinY() - 1.0D) {
                    intersects = true;
                }
            }
        }

        // Box bottom minus the highest top; positive means above the surface. For example, minY
        // 66.5 and maxTop 65 give 1.5, and NaN when no column had a height.
        double clearance = Double.isFinite(maxTop) ? box.minY - maxTop : Double.NaN;
        return new Probe(
                columns,
                cached,
                Double.isFinite(maxTop) ? maxTop : Double.NaN,
                clearance,
                intersects
        );
    }

    /**
     * Stretches each axis toward the side the movement goes, so the result holds the box both
     * before and after moving by dx, dy and dz.
     */
    private static AABB swept(AABB box, double dx, double dy, double dz) {
        return new AABB(
                Math.min(box.minX, box.minX + dx),
                Math.min(box.minY, box.minY + dy),
                Math.min(box.minZ, box.minZ + dz),
                Math.max(box.maxX, box.maxX + dx),
                Math.max(box.maxY, box.maxY + dy),
                Math.max(box.maxZ, box.maxZ + dz)
        );
    }

    /**
     * Two decimals per coordinate, or "none" when no box has been recorded.
     */
    private static String formatBox(AABB box) {
        if (box == null) {
            return "none";
        }
        return String.format(
                Locale.ROOT,
                "[%.2f,%.2f,%.2f -> %.2f,%.2f,%.2f]",
                box.minX,
                box.minY,
                box.minZ,
                box.maxX,
                box.maxY,
                box.maxZ
        );
    }

    /**
     * Result of one column scan; maxSurfaceTop and minClearance are NaN when no scanned column had
     * a height.
     */
    private record Probe(
            long columns,
            int cachedColumns,
            double maxSurfaceTop,
            double minClearance,
            boolean surfaceIntersects
    ) {
    }

    /**
     * The entity must be in the client's current, client-side level while the fallback is active.
     * It must also be the player, the player's root vehicle, something sharing a vehicle with the
     * player, or the authoritative controlled entity.
     */
    private static boolean eligible(Level level, Entity entity) {
        if (level == null || entity == null || !level.isClientSide()
                || !HighVelocityStreamingClient.surfaceCollisionFallbackActive()) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level != level) {
            return false;
        }
        Entity root = client.player.getRootVehicle();
        return entity == client.player
                || entity == root
                || client.player.isPassengerOfSameVehicle(entity)
                || HighVelocityStreamingClient.isAuthoritativeControlledEntity(entity);
    }
}
