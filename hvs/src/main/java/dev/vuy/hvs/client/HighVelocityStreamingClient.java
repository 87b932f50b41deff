/*
 * Runs the client side of a server-driven terrain streaming session and a client-local Low LOD
 * mode. Server packets move a small flight-state machine (preparing, flight, restoring, normal).
 * Surface chunk records flow from packets into CACHE, which feeds GPU meshes and the disk cache.
 * Each tick compares local readiness against fixed thresholds and sends ready, restore,
 * camera-hint, LOD-state and vehicle-continuity packets back to the server. All session state
 * lives in static fields. Packet handlers use the client's execute for most changes. Tick
 * callbacks read those fields. Disconnect resets everything, and a protocol or dimension mismatch
 * drops to normal state locally.
 */
package dev.vuy.hvs.client;

import dev.vuy.hvs.HighVelocityStreamingMod;
import dev.vuy.hvs.client.render.SurfaceRenderer;
import dev.vuy.hvs.network.HvsFlightState;
import dev.vuy.hvs.network.HvsNetworking;
import dev.vuy.hvs.runtime.SurfaceStreamingScheduler;
import dev.vuy.hvs.runtime.VehicleControlGraph;
import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceChunkRecord;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

public final class HighVelocityStreamingClient implements ClientModInitializer {
    /**
     * Shared store of received Surface chunks. Packet handlers fill it, and the renderer, the
     * ready check and the disk cache read from it.
     */
    public static final SurfaceChunkCache CACHE = new SurfaceChunkCache();
    /**
     * Last flight state accepted from the server, or forced back to NORMAL_WORLD by fail-open and
     * disconnect. It is volatile, so readers outside the client thread see the latest write.
     */
    private static volatile HvsFlightState flightState = HvsFlightState.NORMAL_WORLD;
    /**
     * Carries the previous tier into SurfaceStreamingScheduler.nextTier each tick, so the chosen
     * tier depends on both current speed and the last tier.
     */
    private static SurfaceStreamingScheduler.SpeedTier clientSpeedTier = SurfaceStreamingScheduler.SpeedTier.NORMAL;
    /** Low LOD horizon radius in chunks, read from the highvelocitystreaming.lodChunks property and clamped to 0..64. */
    public static final int LOD_RADIUS_CHUNKS = Math.max(0, Math.min(HvsNetworking.MAX_LOD_RADIUS_CHUNKS,
            Integer.getInteger("highvelocitystreaming.lodChunks", 32)));
    /**
     * True from PREPARING_FLIGHT until finishSurfaceRestore retires the Surface renderer. It also
     * switches activeHorizonChunks to its fixed 32-chunk value.
     */
    private static volatile boolean surfaceRenderActive;
    /**
     * Set when the server leaves flight while Surface is still rendering. While true, tickClient
     * checks each tick whether Vanilla chunks around the player are loaded before turning Surface
     * off.
     */
    private static boolean restoringFullWorld;
    /**
     * rendererReady, readyAckSent and restoreAckSent make each acknowledgement go out at most once
     * per phase. They are cleared again on a new session or a state change.
     */
    private static boolean rendererReady;
    private static boolean readyAckSent;
    private static boolean restoreAckSent;
    /**
     * Highest session id accepted from the server. Zero means no session. Packets with a lower id
     * are dropped, and most other packets must match it exactly.
     */
    private static long sessionId;
    /**
     * Dimension of the current session as a string identifier. Acks and hints are only sent while
     * the client's level is in this dimension.
     */
    private static String sessionDimension = "";
    /**
     * Ticks spent in the restore loop. It is only used in logs and diagnostics.
     */
    private static int restoreTicks;
    private static boolean restoreVehicleWaitLogged;
    /**
     * Alternates camera hints so one goes out every other qualifying tick.
     */
    private static int cameraHintTicks;
    private static float lastServerSpeed;
    private static boolean terrainSuppressionActive;
    /**
     * Once turned on by a terrain-suppression packet, it stays on until finishSurfaceRestore. A
     * later inactive suppression packet does not turn it off.
     */
    private static boolean entityTickBridgeActive;
    /**
     * Session id of the last accepted vehicle-continuity packet. The three server* fields below
     * only count when this equals sessionId.
     */
    private static long vehicleContinuitySessionId;
    private static int serverControlledEntityId = -1;
    private static boolean serverVehicleControlled;
    /**
     * Consecutive ticks the local passenger graph disagreed with the server. The counter resets as
     * soon as they agree or continuity no longer applies.
     */
    private static int vehicleContinuityMismatchTicks;
    private static int vehicleContinuityRequestCooldownTicks;
    private static boolean vehicleContinuityMismatchLogged;
    private static long vehicleContinuityMismatchEvents;
    private static long vehicleContinuityRequestsSent;

    /**
     * Incremented at the start of every client tick. SurfaceCollisionProvider compares entity tick
     * records against it to detect a vehicle that was not ticked this tick.
     */
    private static long clientTickSerial;
    private static long forcedVehicleTickRecoveries;
    private static boolean forcedVehicleTickLogged;
    private static final int ENTITY_TICK_CORE_RADIUS = 2;
    /**
     * Packed ChunkPos values for which this class has started entity ticking. A packed position is
     * only removed after a stop decision, so start and stop calls stay paired per chunk.
     */
    private static final LongOpenHashSet FORCED_ENTITY_TICKING = new LongOpenHashSet();
    private static long preservedEntityUnloadStops;

    /**
     * The restore check scans a 5x5 chunk square, 25 chunks, around the player and requires 21 of
     * them to be Full, including the center.
     */
    private static final int RESTORE_CHECK_RADIUS = 2;
    private static final int RESTORE_REQUIRED_CHUNKS = 21;
    /**
     * The ready check scans a 17x17 square (289 chunks) and needs 261 cached. The inner 9x9 square
     * has exactly 81 chunks, so every inner chunk must be cached.
     */
    private static final int READY_LOCAL_RADIUS = 8;
    private static final int READY_LOCAL_REQUIRED = 261;
    private static final int READY_INNER_RADIUS = 4;
    private static final int READY_INNER_REQUIRED = 81;
    /**
     * After a continuity report is sent, the next ten ticks only count down. During a lasting
     * mismatch, reports therefore go out on ticks 1, 12, 23 and so on.
     */
    private static final int VEHICLE_CONTINUITY_REQUEST_INTERVAL_TICKS = 10;

    /**
     * Starts at -1, so the first LOD-state send always counts as a change. It is only updated
     * after a packet is actually sent.
     */
    private static int lodStateAnnouncedRadius = -1;
    private static long lodStateSentNanos;
    private static final long LOD_STATE_INTERVAL_NANOS = 1_000_000_000L;

    /**
     * Active horizon in chunks:
     *   - 32 while a Surface session renders projected terrain.
     *   - {@link #LOD_RADIUS_CHUNKS} in Low LOD without Surface.
     *   - 0 otherwise.
     */
    public static int activeHorizonChunks() {
        if (surfaceRenderActive) {
            return 32;
        }
        // With Surface not rendering, the horizon is the configured LOD radius if Low LOD applies,
        // and zero otherwise.
        return lodModeActive() ? LOD_RADIUS_CHUNKS : 0;
    }

    /**
     * Client-local Low LOD. True when a non-zero radius is configured, no Surface session is rendering,
     * the flight state is normal and a level and player are present.
     */
    public static boolean lodModeActive() {
        // The cheap field checks come first, so the Minecraft instance is only consulted when Low
        // LOD could apply.
        if (LOD_RADIUS_CHUNKS <= 0 || surfaceRenderActive || flightState != HvsFlightState.NORMAL_WORLD) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        return client != null && client.level != null && client.player != null;
    }

    @Override
    public void onInitializeClient() {
        SurfaceRenderer.register();
        HvsDiagnostics.register();
        HvsClientControl.register();
        // START_CLIENT_TICK refreshes the entity-ticking core before the client tick runs.
        // END_CLIENT_TICK then runs tickClient and the play-area tick in registration order.
        ClientTickEvents.START_CLIENT_TICK.register(HighVelocityStreamingClient::startClientTick);
        ClientTickEvents.END_CLIENT_TICK.register(HighVelocityStreamingClient::tickClient);
        ClientTickEvents.END_CLIENT_TICK.register(ClientPlayArea::tick);
        // Every connection starts a fresh traffic counter and a disk-cache session keyed by the
        // remote address string.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            ClientNetworkTraffic.beginConnection();
            ClientSurfaceDiskCache.INSTANCE.beginSession(client, handler.getConnection().getRemoteAddress().toString());
        });
        // Disconnect wipes all session state, caches and GPU meshes, so nothing from one server
        // carries over to the next.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            resetClientState();
            ClientPlayArea.forget(client);
        });
        ClientPlayNetworking.registerGlobalReceiver(HvsNetworking.BANDWIDTH_CAP, (message, context) ->
                ClientNetworkTraffic.acceptServerCap(message));
        ClientPlayNetworking.registerGlobalReceiver(HvsNetworking.PLAY_AREA, (message, context) ->
                context.client().execute(() -> ClientPlayArea.accept(message, context.client())));
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> ClientSurfaceDiskCache.INSTANCE.shutdown());
        ClientPlayNetworking.registerGlobalReceiver(HvsNetworking.SURFACE_CHUNK,
                (message, context) -> {
                    HvsDiagnostics.recordSurfacePayload(message);
                    // A payload whose revision the cache already holds at or above is counted and
                    // skipped before any decoding is done.
                    if (CACHE.hasAuthoritativeRevisionAtLeast(message.chunkX(), message.chunkZ(), message.revision())) {
                        HvsDiagnostics.recordDuplicateSurfacePayloadSkipped();
                        // The skipped payload still triggers a ready check, because the cache may
                        // already meet the thresholds.
                        context.client().execute(HighVelocityStreamingClient::trySendReadyAck);
                        return;
                    }
                    try {
                        SurfaceChunkRecord record = message.toRecord();
                        // Empty records skip binary decoding and are stored as empty entries, so
                        // the chunk still counts as present for the ready check.
                        if (record.empty()) {
                            context.client().execute(() -> {
                                // Mesh invalidation and the disk write happen only when putEmpty
                                // reports true. The disk write also needs a level, which supplies
                                // the dimension key.
                                if (CACHE.putEmpty(record.chunkX(), record.chunkZ(), record.revision())) {
                                    SurfaceRenderer.invalidateGpuMesh(record.chunkX(), record.chunkZ());
                                    if (context.client().level != null) {
                                        ClientSurfaceDiskCache.INSTANCE.storeReceived(context.client().level.dimension(), record);
                                    }
                                }
                                trySendReadyAck();
                            });
                            return;
                        }
                        // Decoding runs in the receiver itself. If it throws, nothing is queued
                        // and the catch below counts the payload as rejected.
                        SurfaceChunkData chunk = SurfaceChunkBinaryCodec.decodeRecord(record);
                        context.client().execute(() -> {
                            // Same pattern as the empty path: only a cache change invalidates the
                            // mesh and persists the raw record, but the ready check runs either
                            // way.
                            if (CACHE.put(chunk)) {
                                SurfaceRenderer.invalidateGpuMesh(chunk.chunkX(), chunk.chunkZ());
                                if (context.client().level != null) {
                                    ClientSurfaceDiskCache.INSTANCE.storeReceived(context.client().level.dimension(), record);
                                }
                            }
                            trySendReadyAck();
                        });
                    } catch (Exception e) {
                        HvsDiagnostics.recordRejectedSurfacePayload();
                        HighVelocityStreamingMod.LOGGER.warn("Rejected SurfaceChunk payload", e);
                    }
                });
        ClientPlayNetworking.registerGlobalReceiver(HvsNetworking.FLIGHT_MODE,
                (message, context) -> context.client().execute(() -> {
                    // An unknown flight protocol version makes the client fall back to normal
                    // world locally instead of following packets it cannot interpret.
                    if (message.protocolVersion() != HvsNetworking.FLIGHT_PROTOCOL_VERSION) {
                        HighVelocityStreamingMod.LOGGER.warn("Ignoring incompatible HVS flight protocol {} (expected {})",
                                message.protocolVersion(), HvsNetworking.FLIGHT_PROTOCOL_VERSION);
                        failOpenClientState();
                        return;
                    }

                    // Packets from an older session must never overwrite a newer one.
                    if (message.sessionId() < sessionId) {
                        return;
                    }

                    var client = context.client();
                    // With no level loaded, the current dimension is empty and the dimension
                    // filter below accepts the packet.
                    String currentDimension = client.level == null
                            ? ""
                            : client.level.dimension().identifier().toString();
                    if (!currentDimension.isEmpty() && !currentDimension.equals(message.dimensionId())) {
                        HighVelocityStreamingMod.LOGGER.debug(
                                "Ignoring HVS state {} session={} for dimension {} while client is in {}",
                                message.state(), message.sessionId(), message.dimensionId(), currentDimension);
                        return;
                    }

                    HvsFlightState previous = flightState;
                    String previousDimension = sessionDimension;
                    // A higher id starts a new session, so every per-session flag and continuity
                    // field is reset before the new state is applied.
                    boolean newSession = message.sessionId() != sessionId;
                    if (newSession) {
                        sessionId = message.sessionId();
                        sessionDimension = message.dimensionId();
                        rendererReady = false;
                        readyAckSent = false;
                        restoreAckSent = false;
                        restoreTicks = 0;
                        restoreVehicleWaitLogged = false;
                        vehicleContinuitySessionId = 0L;
                        serverControlledEntityId = -1;
                        serverVehicleControlled = false;
                        vehicleContinuityMismatchTicks = 0;
                        vehicleContinuityRequestCooldownTicks = 0;
                        vehicleContinuityMismatchLogged = false;
                        // Cached Surface chunks and GPU meshes are only dropped when a previous
                        // session existed in another dimension. A new session in the same
                        // dimension reuses them.
                        if (!previousDimension.isEmpty() && !previousDimension.equals(sessionDimension)) {
                            CACHE.clear();
                            SurfaceRenderer.clearGpuMeshes();
                        }
                    }
                    // The server's state and speed are always taken once the packet passes the
                    // filters, whether or not it starts a new session.
                    flightState = message.state();
                    lastServerSpeed = message.speedBlocksPerSecond();

                    switch (flightState) {
                        case PREPARING_FLIGHT -> {
                            // Diagnostics and ready flags are reset only on the first
                            // PREPARING_FLIGHT of a Surface phase. Repeated preparing packets keep
                            // the ready progress already made.
                            boolean enteringSurface = !surfaceRenderActive || newSession;
                            surfaceRenderActive = true;
                            restoringFullWorld = false;
                            restoreTicks = 0;
                            restoreAckSent = false;
                            if (enteringSurface) {
                                rendererReady = false;
                                readyAckSent = false;
                                cameraHintTicks = 0;
                                preservedEntityUnloadStops = 0L;
                                forcedVehicleTickRecoveries = 0L;
                                forcedVehicleTickLogged = false;
                                HvsDiagnostics.beginFlight();
                                SurfaceRenderer.resetDiagnostics();
                            }
                        }
                        // Entering flight cancels any restore in progress and keeps Surface
                        // rendering.
                        case FLIGHT_WORLD -> { surfaceRenderActive = true; restoringFullWorld = false; restoreTicks = 0; }
                        case RESTORING_NORMAL -> {
                            // restoreTicks is only reset on entering RESTORING_NORMAL, so repeated
                            // restoring packets do not restart the count.
                            if (previous != HvsFlightState.RESTORING_NORMAL) {
                                restoreTicks = 0;
                                restoreVehicleWaitLogged = false;
                            }
                            rendererReady = false;
                            readyAckSent = false;
                            // A restore loop is only needed if Surface was rendering. Otherwise
                            // there is nothing to retire.
                            restoringFullWorld = surfaceRenderActive;
                        }
                        case NORMAL_WORLD -> {
                            rendererReady = false;
                            readyAckSent = false;
                            // A direct jump to NORMAL_WORLD with Surface active still goes through
                            // the restore loop, but the restore ack below is only sent in
                            // RESTORING_NORMAL.
                            if (surfaceRenderActive) restoringFullWorld = true;
                        }
                    }
                    HighVelocityStreamingMod.LOGGER.info(
                            "Client HVS state={} session={} restoringFullWorld={} speed={} b/s cache={}",
                            flightState, sessionId, restoringFullWorld,
                            message.speedBlocksPerSecond(), CACHE.size());
                }));
        ClientPlayNetworking.registerGlobalReceiver(HvsNetworking.VEHICLE_CONTINUITY,
                (message, context) -> context.client().execute(() -> {
                    if (message.protocolVersion() != HvsNetworking.VEHICLE_CONTINUITY_PROTOCOL_VERSION) return;
                    // Continuity data must belong to exactly the current session. A newer session
                    // id is not adopted here, unlike in the flight-mode handler.
                    if (message.sessionId() != sessionId) return;
                    var client = context.client();
                    String currentDimension = client.level == null
                            ? ""
                            : client.level.dimension().identifier().toString();
                    if (!message.dimensionId().equals(sessionDimension)
                            || (!currentDimension.isEmpty() && !message.dimensionId().equals(currentDimension))) return;
                    // Any change in session, controlled entity or vehicle flag restarts the
                    // mismatch tracking, so an earlier mismatch is not carried into the new
                    // identity.
                    boolean identityChanged = vehicleContinuitySessionId != message.sessionId()
                            || serverControlledEntityId != message.controlledEntityId()
                            || serverVehicleControlled != message.vehicleControlled();
                    vehicleContinuitySessionId = message.sessionId();
                    serverControlledEntityId = message.controlledEntityId();
                    serverVehicleControlled = message.vehicleControlled();
                    if (identityChanged) {
                        vehicleContinuityMismatchTicks = 0;
                        vehicleContinuityRequestCooldownTicks = 0;
                        vehicleContinuityMismatchLogged = false;
                    }
                    // New continuity data can complete the last missing ready condition.
                    trySendReadyAck();
                }));
        ClientPlayNetworking.registerGlobalReceiver(HvsNetworking.TERRAIN_SUPPRESSION,
                (message, context) -> context.client().execute(() -> {
                    // This payload is checked against the flight protocol version, not the vehicle
                    // continuity version.
                    if (message.protocolVersion() != HvsNetworking.FLIGHT_PROTOCOL_VERSION) return;
                    if (message.sessionId() != sessionId) return;
                    var client = context.client();
                    String currentDimension = client.level == null
                            ? ""
                            : client.level.dimension().identifier().toString();
                    if (!message.dimensionId().equals(sessionDimension)
                            || (!currentDimension.isEmpty() && !message.dimensionId().equals(currentDimension))) {
                        return;
                    }
                    // On activation the core is refreshed at once, rather than at the next tick
                    // start, so entity ticking is in place when terrain is suppressed.
                    terrainSuppressionActive = message.active();
                    if (terrainSuppressionActive) {
                        entityTickBridgeActive = true;
                        tickEntityOnlyCore(client);
                    }
                    HighVelocityStreamingMod.LOGGER.info(
                            "Client HVS Vanilla terrain suppression={} session={} entityTickCoreRadius={}",
                            terrainSuppressionActive, sessionId, ENTITY_TICK_CORE_RADIUS);
                }));
    }
    public static boolean flightWorld() { return flightState == HvsFlightState.FLIGHT_WORLD; }
    public static HvsFlightState flightState() { return flightState; }
    public static boolean surfaceRenderActive() { return surfaceRenderActive; }

    /** True while the server reports that Vanilla terrain is suppressed for this session. */
    public static boolean terrainSuppressionActive() { return terrainSuppressionActive; }

    /**
     * True when the entity is the one the server has reported as controlled by this client in the
     * current session.
     */
    public static boolean isAuthoritativeControlledEntity(Entity entity) {
        // All four conditions must hold. An entity from an older continuity session or one of
        // another id returns false even if the client rides it.
        return entity != null
                && vehicleContinuitySessionId == sessionId
                && serverVehicleControlled
                && entity.getId() == serverControlledEntityId;
    }

    /**
     * While the entity-tick bridge is active, records the chunk as forced entity ticking and reports that
     * its entity ticking should be kept on terrain unload.
     */
    public static boolean shouldPreserveEntityTicking(ChunkPos pos) {
        if (!entityTickBridgeActive) return false;
        // The chunk joins the forced set, so a later tickEntityOnlyCore or release pass decides
        // whether to stop its entity ticking.
        FORCED_ENTITY_TICKING.add(pos.pack());
        preservedEntityUnloadStops++;
        // Only the first interception of a flight is logged. The counter is reset when a Surface
        // phase begins and on disconnect.
        if (preservedEntityUnloadStops == 1L) {
            HighVelocityStreamingMod.LOGGER.info(
                    "HVS entity-tick bridge intercepted first terrain unload at chunk {},{}; entity ticking remains independent of Full Chunk residency",
                    pos.x(), pos.z());
        }
        return true;
    }

    public static int forcedEntityTickingChunks() { return FORCED_ENTITY_TICKING.size(); }
    public static long preservedEntityUnloadStops() { return preservedEntityUnloadStops; }
    public static boolean entityTickBridgeActive() { return entityTickBridgeActive; }

    public static long clientTickSerial() { return clientTickSerial; }

    public static long forcedVehicleTickRecoveries() { return forcedVehicleTickRecoveries; }

    /** Surface collision is used while Vanilla terrain is suppressed or while the Vanilla restore is in progress. */
    public static boolean surfaceCollisionFallbackActive() {
        return terrainSuppressionActive || restoringFullWorld;
    }

    public static ClientState diagnosticState() {
        // Builds a fresh snapshot of the fields on each call. The restore-readiness value is
        // computed live from the current client.
        return new ClientState(flightState, flightWorld(), surfaceRenderActive,
                restoringFullWorld, rendererReady, readyAckSent, restoreAckSent,
                sessionId, sessionDimension, restoreTicks,
                vehicleContinuityReadyForRestore(Minecraft.getInstance()), lastServerSpeed,
                vehicleContinuitySessionId, serverControlledEntityId, serverVehicleControlled,
                vehicleContinuityMismatchTicks, vehicleContinuityMismatchEvents,
                vehicleContinuityRequestsSent);
    }

    public static void markRendererReady() {
        // Outside PREPARING_FLIGHT the call is ignored entirely, so a late renderer signal cannot
        // mark a later phase ready.
        if (flightState != HvsFlightState.PREPARING_FLIGHT) return;
        if (!rendererReady) rendererReady = true;
        trySendReadyAck();
    }

    private static void trySendReadyAck() {
        // The ack goes out at most once per preparing phase and only after the renderer has
        // reported ready.
        if (flightState != HvsFlightState.PREPARING_FLIGHT || !rendererReady || readyAckSent) return;
        int cached = CACHE.size();
        // A total cache size below the local requirement cannot pass the 17x17 count, so the scan
        // is skipped.
        if (cached < READY_LOCAL_REQUIRED) return;
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;
        if (!vehicleContinuityReady(client)) return;
        // Block to chunk by floor then shift right by four. For example, x = -0.5 gives floor -1
        // and chunk -1, and x = 37.2 gives chunk 2.
        int centerX = (int) Math.floor(client.player.getX()) >> 4;
        int centerZ = (int) Math.floor(client.player.getZ()) >> 4;
        // The chunk under the player must be cached, whatever the counts.
        if (!CACHE.contains(centerX, centerZ)) return;
        int local = 0;
        int inner = 0;
        // One scan of the 17x17 square counts both totals. A cached chunk within four of the
        // center on both axes adds to inner as well.
        for (int dz = -READY_LOCAL_RADIUS; dz <= READY_LOCAL_RADIUS; dz++) {
            for (int dx = -READY_LOCAL_RADIUS; dx <= READY_LOCAL_RADIUS; dx++) {
                if (CACHE.contains(centerX + dx, centerZ + dz)) {
                    local++;
                    if (Math.abs(dx) <= READY_INNER_RADIUS && Math.abs(dz) <= READY_INNER_RADIUS) {
                        inner++;
                    }
                }
            }
        }
        // For example, 270 local but 80 inner still fails, because a single missing inner chunk
        // blocks the ack.
        if (local < READY_LOCAL_REQUIRED || inner < READY_INNER_REQUIRED) return;
        String dimension = client.level == null ? "" : client.level.dimension().identifier().toString();
        // The ack is only valid for the session's dimension. A client without a level compares an
        // empty string and never sends.
        if (!dimension.equals(sessionDimension)) return;
        // The ack reports both the total cache size and the local count.
        ClientPlayNetworking.send(new HvsNetworking.FlightReadyPayload(
                HvsNetworking.FLIGHT_PROTOCOL_VERSION, sessionId, sessionDimension,
                true, cached, local));
        readyAckSent = true;
        HighVelocityStreamingMod.LOGGER.info("Surface renderer ready ack sent session={} with {} cached chunks ({} local {}x{}, inner{}x{}={})",
                sessionId, cached, local, READY_LOCAL_RADIUS * 2 + 1, READY_LOCAL_RADIUS * 2 + 1,
                READY_INNER_RADIUS * 2 + 1, READY_INNER_RADIUS * 2 + 1, inner);
    }

    /**
     * Announces the LOD radius to the server at most once per second unless the radius changes.
     * When the channel cannot send, nothing is recorded and the next tick retries.
     */
    private static void maybeSendLodState(Minecraft client, int radiusChunks) {
        if (client == null || client.level == null) {
            return;
        }
        long now = System.nanoTime();
        boolean changed = radiusChunks != lodStateAnnouncedRadius;
        // Same radius within one second of the last send is skipped. A different radius is sent at
        // once.
        if (!changed && now - lodStateSentNanos < LOD_STATE_INTERVAL_NANOS) {
            return;
        }
        if (!ClientPlayNetworking.canSend(HvsNetworking.LOD_STATE)) {
            return;
        }
        ClientPlayNetworking.send(new HvsNetworking.LodStatePayload(radiusChunks,
                client.level.dimension().identifier().toString()));
        lodStateAnnouncedRadius = radiusChunks;
        lodStateSentNanos = now;
    }

    /**
     * Per-tick driver run at end of client tick. It updates continuity and recovery, moves mesh
     * and disk work forward, plans streaming around the controlled entity and runs the restore
     * loop last.
     */
    private static void tickClient(Minecraft client) {
        tickVehicleContinuity(client);
        recoverMissedControlledVehicleTick(client);
        HvsDiagnostics.tick(client);
        double meshPumpSpeed = 0.0;
        // Leaving the session's dimension while Surface renders turns Surface off locally. The
        // session id stays, so stale packets are still rejected.
        if (surfaceRenderActive && client.level != null
                && !sessionDimension.isEmpty()
                && !sessionDimension.equals(client.level.dimension().identifier().toString())) {
            HighVelocityStreamingMod.LOGGER.info("HVS client dimension changed away from active Surface session {}; failing open locally",
                    sessionId);
            failOpenClientState();
        }
        boolean lodMode = lodModeActive();
        // When Low LOD stops, a zero radius is announced once, and only if a positive radius was
        // announced before.
        if (!lodMode && lodStateAnnouncedRadius > 0) {
            maybeSendLodState(client, 0);
        }
        if ((surfaceRenderActive || lodMode) && client.player != null) {
            int centerX = (int) Math.floor(client.player.getX()) >> 4;
            int centerZ = (int) Math.floor(client.player.getZ()) >> 4;
            // The mesh neighborhood matches the radius the ready check scans in PREPARING_FLIGHT
            // (8), and is 4 otherwise.
            int meshNeighborhoodRadius = flightState == HvsFlightState.PREPARING_FLIGHT
                    ? READY_LOCAL_RADIUS
                    : READY_INNER_RADIUS;
            CACHE.ensureMeshNeighborhood(centerX, centerZ, meshNeighborhoodRadius, 32);
            if (client.level != null) {
                // This branch only runs with a player present, so the controlled entity is never
                // null here. It is the ridden vehicle, the server-named entity or the player.
                Entity subject = controlledEntityForHvs(client);
                Vec3 velocity = subject.getDeltaMovement();
                // Delta movement is in blocks per tick, and times 20 gives blocks per second. For
                // example, 0.5 per tick becomes 10 b/s, which also drives mesh pumping below.
                double speed = velocity.length() * 20.0;
                meshPumpSpeed = speed;
                Optional<Vec3> visualDirection = currentVisualDirection(client);
                int readyRadius = flightState == HvsFlightState.PREPARING_FLIGHT ? READY_LOCAL_RADIUS : READY_INNER_RADIUS;
                // The tier is updated on every branch, even in LOD mode where the plan does not
                // use it.
                clientSpeedTier = SurfaceStreamingScheduler.nextTier(clientSpeedTier, speed);
                // LOD plans ignore velocity and view direction, and LOD sends no camera hint.
                SurfaceStreamingScheduler.Plan plan = lodMode
                        ? SurfaceStreamingScheduler.planLod(subject.getX(), subject.getZ(), LOD_RADIUS_CHUNKS)
                        : SurfaceStreamingScheduler.plan(subject.getX(), subject.getZ(), velocity, speed,
                        Optional.empty(), readyRadius, visualDirection, clientSpeedTier);
                // Up to 64 meshes for the planned chunks are requested per tick.
                CACHE.ensureMeshesForPlan(plan, 64);
                if (lodMode) {
                    maybeSendLodState(client, LOD_RADIUS_CHUNKS);
                    ClientSurfaceDiskCache.INSTANCE.requestPlan(client.level.dimension(), plan, CACHE);
                } else if (flightState != HvsFlightState.RESTORING_NORMAL) {
                    maybeSendCameraHint(client, visualDirection);
                    ClientSurfaceDiskCache.INSTANCE.requestPlan(client.level.dimension(), plan, CACHE);
                }
            }
        }
        // Disk-cache results and pending mesh builds are pumped every tick, even with no session,
        // so queued work drains.
        ClientSurfaceDiskCache.INSTANCE.pump(CACHE);
        CACHE.pumpMeshBuilds(meshPumpSpeed);

        if (!restoringFullWorld) return;
        // A new flight state arriving during restore cancels the restore and keeps Surface
        // rendering.
        if (flightState == HvsFlightState.PREPARING_FLIGHT || flightState == HvsFlightState.FLIGHT_WORLD) {
            restoringFullWorld = false;
            restoreTicks = 0;
            return;
        }

        // Without a level or player there is nothing to check, so Surface is retired immediately
        // and no restore ack is sent.
        if (client.level == null || client.player == null) {
            finishSurfaceRestore();
            return;
        }

        restoreTicks++;
        int centerX = (int) Math.floor(client.player.getX()) >> 4;
        int centerZ = (int) Math.floor(client.player.getZ()) >> 4;
        int loaded = 0;
        boolean centerLoaded = false;
        // The chunk lookup passes false as its last argument. It counts the 25 squares of the 5x5
        // area that are already Full.
        for (int dz = -RESTORE_CHECK_RADIUS; dz <= RESTORE_CHECK_RADIUS; dz++) {
            for (int dx = -RESTORE_CHECK_RADIUS; dx <= RESTORE_CHECK_RADIUS; dx++) {
                LevelChunk c = client.level.getChunkSource().getChunk(centerX + dx, centerZ + dz, ChunkStatus.FULL, false);
                if (c != null) {
                    loaded++;
                    if (dx == 0 && dz == 0) centerLoaded = true;
                }
            }
        }
        // Keep Surface until the center chunk and most of the surrounding restore radius are Full.
        if (!centerLoaded || loaded < RESTORE_REQUIRED_CHUNKS) {
            return;
        }

        // Terrain alone is not enough. While the player does not ride the server's vehicle as its
        // controller, Surface and the entity bridge stay alive, logged once per restore.
        if (!vehicleContinuityReadyForRestore(client)) {
            if (!restoreVehicleWaitLogged) {
                restoreVehicleWaitLogged = true;
                HighVelocityStreamingMod.LOGGER.warn("Vanilla terrain ready but vehicle continuity is not; keeping Surface/entity bridge alive session={} serverVehicleId={} localVehicleId={}",
                        sessionId, serverControlledEntityId,
                client.player.getVehicle() == null ? -1 : client.player.getVehicle().getId());
            }
            return;
        }

        HighVelocityStreamingMod.LOGGER.info("Vanilla local world restored after {} ticks ({} nearby Full chunks); retiring Surface renderer",
                restoreTicks, loaded);
        // The restore ack is only sent in RESTORING_NORMAL, at most once, and in the session's
        // dimension. Surface is retired either way.
        if (flightState == HvsFlightState.RESTORING_NORMAL
                && !restoreAckSent
                && client.level.dimension().identifier().toString().equals(sessionDimension)) {
            ClientPlayNetworking.send(new HvsNetworking.FlightRestoreReadyPayload(
                    HvsNetworking.FLIGHT_PROTOCOL_VERSION, sessionId, sessionDimension,
                    true, loaded));
            restoreAckSent = true;
            HighVelocityStreamingMod.LOGGER.info("Vanilla restore ack sent session={} nearbyFull={}", sessionId, loaded);
        }
        finishSurfaceRestore();
    }


    private static void startClientTick(Minecraft client) {
        // Incrementing first gives this tick a new serial, so ticks recorded against the previous
        // serial no longer count as this tick.
        clientTickSerial++;
        // Refresh the entity-only ticking core at the start of each client tick.
        tickEntityOnlyCore(client);
    }

    /**
     * While the Surface collision fallback and entity-tick bridge are active, ticks the server-confirmed
     * local vehicle once via tickNonPassenger if it was not ticked during this client tick.
     */
    private static void recoverMissedControlledVehicleTick(Minecraft client) {
        // Recovery applies only with Surface collision fallback and the entity bridge on, and a
        // vehicle confirmed by the server for the current session.
        if (!surfaceCollisionFallbackActive() || !entityTickBridgeActive || client == null
                || client.level == null || client.player == null || vehicleContinuitySessionId != sessionId
                || !serverVehicleControlled || serverControlledEntityId < 0) {
            return;
        }
        Entity vehicle = client.level.getEntity(serverControlledEntityId);
        // A vehicle that is itself a passenger is skipped here, since tickNonPassenger is only
        // applied to vehicles that are not passengers.
        if (vehicle == null || vehicle.isRemoved() || vehicle.isPassenger()) return;
        if (client.player.getVehicle() != vehicle || !vehicle.getPassengers().contains(client.player)
                || !localControlAuthorityReady(client.player, vehicle)) {
            return;
        }
        // Frozen entities are skipped, so the tick rate manager's freeze is respected.
        if (client.level.tickRateManager().isEntityFrozen(vehicle)) return;
        // If the vehicle was ticked normally this client tick, nothing is done. This keeps it to
        // at most one forced tick per client tick.
        if (SurfaceCollisionProvider.wasEntityTickedThisClientTick(vehicle, clientTickSerial)) return;

        forcedVehicleTickRecoveries++;
        SurfaceCollisionProvider.recordForcedVehicleTick(vehicle, clientTickSerial);
        if (!forcedVehicleTickLogged || forcedVehicleTickRecoveries % 200L == 0L) {
            forcedVehicleTickLogged = true;
            HighVelocityStreamingMod.LOGGER.warn(
                    "HVS recovered missed client vehicle tick session={} entityId={} class={} recoveries={} tickingList={}",
                    sessionId, vehicle.getId(), vehicle.getClass().getName(), forcedVehicleTickRecoveries,
                    client.level.isTickingEntity(vehicle));
        }
        // The recovery is recorded before the tick runs. The first recovery is logged and then
        // every 200th, for example 200 and 400.
        client.level.tickNonPassenger(vehicle);
    }

    /**
     * Keeps entity ticking on for the chunks of all rendered entities, the chunk each is heading into on the
     * next tick, and a square core around the controlled entity; chunks no longer wanted are released.
     */
    private static void tickEntityOnlyCore(Minecraft client) {
        // With no level there is nothing to call stop on, so the forced set is simply forgotten.
        if (client.level == null) {
            FORCED_ENTITY_TICKING.clear();
            return;
        }
        // Without a player or an active bridge, every forced chunk is released instead of
        // recomputed.
        if (client.player == null) {
            releaseEntityOnlyCore(client);
            return;
        }
        if (!entityTickBridgeActive) {
            releaseEntityOnlyCore(client);
            return;
        }

        // The desired set is rebuilt from scratch each call and then compared with
        // FORCED_ENTITY_TICKING.
        LongOpenHashSet desired = new LongOpenHashSet();
        ClientEntityTickingAccess access = (ClientEntityTickingAccess) client.level;
        for (Entity entity : client.level.entitiesForRendering()) {
            if (entity == null || entity.isRemoved()) continue;

            long home = entity.chunkPosition().pack();
            desired.add(home);

            Vec3 velocity = entity.getDeltaMovement();
            double nextX = entity.getX() + velocity.x();
            double nextZ = entity.getZ() + velocity.z();
            // The next position must be finite and within ±30,000,000 before the floor and int
            // cast. For example, x 100.5 with velocity 20 gives 120.5 and chunk 7.
            if (Double.isFinite(nextX) && Double.isFinite(nextZ)
                    && nextX >= -30_000_000.0D && nextX <= 30_000_000.0D
                    && nextZ >= -30_000_000.0D && nextZ <= 30_000_000.0D) {
                int nextChunkX = (int) Math.floor(nextX) >> 4;
                int nextChunkZ = (int) Math.floor(nextZ) >> 4;
                desired.add(ChunkPos.pack(nextChunkX, nextChunkZ));
            }
        }
        {
            // A 5x5 chunk square around the controlled entity is always kept ticking, whether or
            // not entities are in it.
            Entity controlled = controlledEntityForHvs(client);
            int centerX = (int) Math.floor(controlled.getX()) >> 4;
            int centerZ = (int) Math.floor(controlled.getZ()) >> 4;
            for (int dz = -ENTITY_TICK_CORE_RADIUS; dz <= ENTITY_TICK_CORE_RADIUS; dz++) {
                for (int dx = -ENTITY_TICK_CORE_RADIUS; dx <= ENTITY_TICK_CORE_RADIUS; dx++) {
                    desired.add(ChunkPos.pack(centerX + dx, centerZ + dz));
                }
            }
        }

        LongIterator desiredIterator = desired.iterator();
        while (desiredIterator.hasNext()) {
            long packed = desiredIterator.nextLong();
            // add returns true only for chunks not already forced, so start is called once per
            // chunk while it stays desired.
            if (FORCED_ENTITY_TICKING.add(packed)) {
                access.hvs$startEntityTicking(ChunkPos.unpack(packed));
            }
        }

        LongIterator iterator = FORCED_ENTITY_TICKING.iterator();
        while (iterator.hasNext()) {
            long packed = iterator.nextLong();
            // Chunks no longer desired are removed from the set.
            if (desired.contains(packed)) continue;

            ChunkPos pos = ChunkPos.unpack(packed);
            // Stop is only sent for chunks that are not Full. A Full chunk is left to Vanilla's
            // own entity ticking, but it still leaves the forced set.
            if (client.level.getChunkSource().getChunk(pos.x(), pos.z(), ChunkStatus.FULL, false) == null) {
                access.hvs$stopEntityTicking(pos);
            }
            iterator.remove();
        }
    }

    /**
     * Releases every forced chunk using the same rule as above. Stop is sent only where no Full
     * chunk exists, and the set ends empty.
     */
    private static void releaseEntityOnlyCore(Minecraft client) {
        if (FORCED_ENTITY_TICKING.isEmpty()) return;
        if (client.level == null) {
            FORCED_ENTITY_TICKING.clear();
            return;
        }
        ClientEntityTickingAccess access = (ClientEntityTickingAccess) client.level;
        LongIterator iterator = FORCED_ENTITY_TICKING.iterator();
        while (iterator.hasNext()) {
            ChunkPos pos = ChunkPos.unpack(iterator.nextLong());
            if (client.level.getChunkSource().getChunk(pos.x(), pos.z(), ChunkStatus.FULL, false) == null) {
                access.hvs$stopEntityTicking(pos);
            }
            iterator.remove();
        }
    }

    /**
     * Ends a Surface phase. Rendering, suppression, the entity bridge and the restore loop all
     * turn off, and forced chunks are released. The cache and session id are kept.
     */
    private static void finishSurfaceRestore() {
        restoringFullWorld = false;
        surfaceRenderActive = false;
        restoreTicks = 0;
        restoreVehicleWaitLogged = false;
        terrainSuppressionActive = false;
        entityTickBridgeActive = false;
        releaseEntityOnlyCore(Minecraft.getInstance());
    }

    private static boolean vehicleContinuityReadyForRestore(Minecraft client) {
        // If the server reports no vehicle control, restore does not wait on continuity. Otherwise
        // the player must ride that exact live vehicle as its coherent controller.
        if (!serverVehicleControlled || serverControlledEntityId < 0) return true;
        if (client == null || client.player == null || client.level == null) return false;
        Entity vehicle = client.player.getVehicle();
        return vehicle != null
                && vehicle.getId() == serverControlledEntityId
                && client.level.getEntity(serverControlledEntityId) == vehicle
                && !vehicle.isRemoved()
                && vehicle.getPassengers().contains(client.player)
                && localControlAuthorityReady(client.player, vehicle);
    }

    /**
     * Full reset on disconnect. finishSurfaceRestore runs while the level may still exist, so
     * forced chunks get their stop calls before the caches are cleared.
     */
    private static void resetClientState() {
        flightState = HvsFlightState.NORMAL_WORLD; sessionId = 0; sessionDimension = ""; lastServerSpeed = 0;
        rendererReady = false; readyAckSent = false; restoreAckSent = false; cameraHintTicks = 0;
        restoringFullWorld = false; restoreVehicleWaitLogged = false; entityTickBridgeActive = false;
        preservedEntityUnloadStops = 0L; vehicleContinuitySessionId = 0L;
        serverControlledEntityId = -1; serverVehicleControlled = false;
        vehicleContinuityMismatchTicks = 0; vehicleContinuityRequestCooldownTicks = 0;
        vehicleContinuityMismatchLogged = false; vehicleContinuityMismatchEvents = 0L;
        vehicleContinuityRequestsSent = 0L;
        forcedVehicleTickRecoveries = 0L; forcedVehicleTickLogged = false;
        HvsDiagnostics.resetConnection(); ClientSurfaceDiskCache.INSTANCE.clearSession();
        finishSurfaceRestore(); CACHE.clear();
        SurfaceRenderer.clearGpuMeshes();
    }

    /**
     * Drops to normal world without clearing caches or the session id, so packets from the same or
     * older sessions still pass or fail the same filters.
     */
    private static void failOpenClientState() {
        flightState = HvsFlightState.NORMAL_WORLD; rendererReady = false; readyAckSent = false;
        restoreAckSent = false; restoringFullWorld = false; finishSurfaceRestore();
    }

    /**
     * Watches whether the local passenger graph matches the server's vehicle report during an
     * active Surface session. It logs a mismatch streak once and reports it to the server at a
     * fixed interval.
     */
    private static void tickVehicleContinuity(Minecraft client) {
        if (!flightState.surfaceActive() || !surfaceRenderActive
                || client.level == null || client.player == null
                || sessionId == 0L || vehicleContinuitySessionId != sessionId
                || !serverVehicleControlled || serverControlledEntityId < 0) {
            vehicleContinuityMismatchTicks = 0; vehicleContinuityRequestCooldownTicks = 0;
            vehicleContinuityMismatchLogged = false; return;
        }
        Entity localVehicle = client.player.getVehicle();
        Entity authoritative = client.level.getEntity(serverControlledEntityId);
        // Same conditions as vehicleContinuityReady's vehicle branch: right id, same live entity
        // in the level, player among passengers and coherent control.
        boolean passengerGraphReady = localVehicle != null
                && localVehicle.getId() == serverControlledEntityId
                && authoritative == localVehicle
                && !localVehicle.isRemoved()
                && localVehicle.getPassengers().contains(client.player)
                && localControlAuthorityReady(client.player, localVehicle);
        if (passengerGraphReady) {
            // Recovery after a mismatch streak is reported with entityPresent true. The ready
            // check is retried because continuity was one of its conditions.
            if (vehicleContinuityMismatchTicks > 0) {
                HighVelocityStreamingMod.LOGGER.info(
                        "HVS vehicle continuity restored session={} vehicleId={} after {} mismatch tick(s)",
                        sessionId, serverControlledEntityId, vehicleContinuityMismatchTicks);
                sendVehicleContinuityReport(localVehicle.getId(), true);
                trySendReadyAck();
            }
            vehicleContinuityMismatchTicks = 0; vehicleContinuityRequestCooldownTicks = 0;
            vehicleContinuityMismatchLogged = false; return;
        }
        // A streak's first tick logs once and counts one mismatch event. Later ticks only increase
        // the tick count.
        vehicleContinuityMismatchTicks++;
        if (!vehicleContinuityMismatchLogged) {
            vehicleContinuityMismatchLogged = true;
            vehicleContinuityMismatchEvents++;
            HighVelocityStreamingMod.LOGGER.warn(
                    "HVS vehicle continuity mismatch session={}: serverVehicleId={} clientVehicleId={} entityPresent={} passengerPresent={} controllingPassengerId={}; blocking terrain suppression readiness",
                    sessionId, serverControlledEntityId, localVehicle == null ? -1 : localVehicle.getId(),
                    authoritative != null && !authoritative.isRemoved(),
                    authoritative != null && authoritative.getPassengers().contains(client.player),
                    authoritative == null || authoritative.getControllingPassenger() == null
                            ? -1 : authoritative.getControllingPassenger().getId());
        }
        if (vehicleContinuityRequestCooldownTicks > 0) {
            vehicleContinuityRequestCooldownTicks--; return;
        }
        boolean entityPresent = authoritative != null && !authoritative.isRemoved();
        // If the channel cannot send, the cooldown stays zero and the report is retried next tick.
        if (!sendVehicleContinuityReport(localVehicle == null ? -1 : localVehicle.getId(), entityPresent)) return;
        // Repeat the report every interval while the mismatch lasts, not on every tick.
        vehicleContinuityRequestCooldownTicks = VEHICLE_CONTINUITY_REQUEST_INTERVAL_TICKS;
    }

    /**
     * Returns false without counting when the channel is not open. Callers use that to keep
     * retrying.
     */
    private static boolean sendVehicleContinuityReport(int clientVehicleId, boolean entityPresent) {
        if (!ClientPlayNetworking.canSend(HvsNetworking.VEHICLE_CONTINUITY_REQUEST)) return false;
        ClientPlayNetworking.send(new HvsNetworking.VehicleContinuityRequestPayload(
                HvsNetworking.VEHICLE_CONTINUITY_PROTOCOL_VERSION, sessionId, sessionDimension,
                serverControlledEntityId, clientVehicleId, entityPresent));
        vehicleContinuityRequestsSent++;
        return true;
    }

    private static boolean vehicleContinuityReady(Minecraft client) {
        if (client.player == null || vehicleContinuitySessionId != sessionId || serverControlledEntityId < 0) {
            return false;
        }
        // If the server reports no vehicle control, the controlled entity id must be the player's
        // own id.
        if (!serverVehicleControlled) return serverControlledEntityId == client.player.getId();
        Entity localVehicle = client.player.getVehicle();
        return localVehicle != null
                && localVehicle.getId() == serverControlledEntityId
                && client.level != null
                && client.level.getEntity(serverControlledEntityId) == localVehicle
                && !localVehicle.isRemoved()
                && localVehicle.getPassengers().contains(client.player)
                && localControlAuthorityReady(client.player, localVehicle);
    }

    /** Checks via {@link VehicleControlGraph} that the player rides the vehicle as its coherent controlling passenger. */
    private static boolean localControlAuthorityReady(Entity player, Entity vehicle) {
        // The four passenger and controller facts are computed here and the coherence decision is
        // left to VehicleControlGraph.
        if (player == null || vehicle == null) return false;
        LivingEntity controller = vehicle.getControllingPassenger();
        return VehicleControlGraph.coherent(
                vehicle.getPassengers().contains(player), controller != null, controller == player,
                controller != null && controller.getVehicle() == vehicle);
    }

    /**
     * Chooses the entity streaming is planned around: the ridden vehicle first, then the
     * server-named live entity, then the player. It returns null only without a player.
     */
    private static Entity controlledEntityForHvs(Minecraft client) {
        if (client.player == null) return null;
        Entity localVehicle = client.player.getVehicle();
        if (localVehicle != null) return localVehicle;
        if (client.level != null && vehicleContinuitySessionId == sessionId
                && serverVehicleControlled && serverControlledEntityId >= 0) {
            Entity authoritative = client.level.getEntity(serverControlledEntityId);
            if (authoritative != null && !authoritative.isRemoved()) return authoritative;
        }
        return client.player;
    }

    /** Horizontal camera direction, taken from the player's view vector rather than velocity. */
    private static Optional<Vec3> currentVisualDirection(Minecraft client) {
        // The view vector is projected onto the horizontal plane and scaled to length one. For
        // example, x 0.3 and z 0.4 have length 0.5 and become 0.6 and 0.8.
        if (client.player == null) return Optional.empty();
        Vec3 look = client.player.getViewVector(1.0f);
        double horizontal = Math.hypot(look.x, look.z);
        // Looking almost straight up or down leaves no usable horizontal part, so no direction is
        // returned.
        if (!Double.isFinite(horizontal) || horizontal < 1.0e-8D) return Optional.empty();
        return Optional.of(new Vec3(look.x / horizontal, 0.0D, look.z / horizontal));
    }

    /** Sends the horizontal camera direction to the server as a streaming hint. */
    private static void maybeSendCameraHint(Minecraft client, Optional<Vec3> visualDirection) {
        // A hint needs a direction and an active session with a dimension.
        if (visualDirection.isEmpty() || sessionId == 0L || sessionDimension.isEmpty()) return;
        // The counter only advances past the checks above. Counts 0, 2, 4 send and odd counts
        // skip.
        if ((cameraHintTicks++ & 1) != 0) return; // every other tick
        if (!ClientPlayNetworking.canSend(HvsNetworking.CAMERA_HINT)) return;
        String dimension = client.level == null ? "" : client.level.dimension().identifier().toString();
        if (!dimension.equals(sessionDimension)) return;
        Vec3 direction = visualDirection.get();
        ClientPlayNetworking.send(new HvsNetworking.CameraHintPayload(
                HvsNetworking.FLIGHT_PROTOCOL_VERSION, sessionId, sessionDimension,
                (float) direction.x, (float) direction.z));
    }

    /**
     * Immutable diagnostic snapshot built by diagnosticState. Its components follow the static
     * fields of the same names.
     */
    public record ClientState(HvsFlightState state, boolean flightWorld, boolean surfaceRenderActive,
            boolean restoringFullWorld, boolean rendererReady, boolean readyAckSent,
            boolean restoreAckSent, long sessionId, String sessionDimension, int restoreTicks,
            boolean restoreVehicleContinuityReady, float lastServerSpeedBlocksPerSecond,
            long vehicleContinuitySessionId, int serverControlledEntityId,
            boolean serverVehicleControlled, int vehicleContinuityMismatchTicks,
            long vehicleContinuityMismatchEvents, long vehicleContinuityRequestsSent) {}
}
