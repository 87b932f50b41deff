/*
 * Runs a per-player flight state machine (NORMAL_WORLD, PREPARING_FLIGHT, FLIGHT_WORLD,
 * RESTORING_NORMAL) on the server tick and, while a player flies fast or high, streams prebuilt
 * surface chunks in place of Vanilla chunk delivery under a per-player byte budget. register hooks
 * the lifecycle, tick, connection and packet events; tick samples each player's motion, rejects
 * teleports, updates the mode, refreshes chunk tickets, then calls stream or streamLod, which pull
 * records from one SurfaceRuntimePipeline per dimension. Client acknowledgements that echo the
 * current session id gate entry into FLIGHT_WORLD and the return to NORMAL_WORLD. Shared state is
 * the UUID-keyed players map, the dimension-keyed pipelines and the forced entity set kept by the
 * altitude bridge, which entity-tick and tracking hooks query through the public methods. Tick-end
 * timing opens a stall window that the next tick start hands to each connection once.
 */
package dev.vuy.hvs.runtime;

import dev.vuy.hvs.HighVelocityStreamingMod;
import dev.vuy.hvs.api.HvsStallResync;
import dev.vuy.hvs.api.HvsVehicleAdapter;
import dev.vuy.hvs.api.HvsVehicleAdapters;
import dev.vuy.hvs.internal.ChunkMapEntityTrackingAccess;
import dev.vuy.hvs.internal.PlayerChunkSenderPendingAccess;
import dev.vuy.hvs.mixin.PersistentEntitySectionManagerAccessor;
import dev.vuy.hvs.mixin.ServerLevelAccessor;
import dev.vuy.hvs.network.HvsFlightState;
import dev.vuy.hvs.network.HvsNetworking;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceStoragePaths;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityLookup;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.EntityTickList;
import net.minecraft.world.level.entity.Visibility;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Server-side HVS state machine and bandwidth scheduler. */
public final class HvsRuntime {
    /**
     * The one instance; register hooks it into the server. Packet receivers re-post their work
     * onto the server executor, so handlers that touch the players map run where the tick code
     * runs.
     */
    public static final HvsRuntime INSTANCE = new HvsRuntime();

    /**
     * Entry and exit thresholds form a hysteresis band: entering needs at least 100 b/s, but a
     * flight only ends on speed after EXIT_HOLD_TICKS consecutive ticks below 80, so cruising at
     * 90 b/s keeps a flight going once started.
     */
    public static final double ENTER_SPEED = 100.0; // blocks/s
    public static final double EXIT_SPEED = 80.0;   // blocks/s
    /**
     * Floor of every movement tolerance and the value returned when no stream state exists;
     * moveToleranceBlocks never returns less than this.
     */
    public static final double MOVE_TOO_QUICKLY_BLOCKS_PER_PACKET = 194.0;
    // Seconds of the current speed the per-packet movement tolerance allows.
    public static final double MOVE_TOLERANCE_SECONDS = Math.max(0.25, readDoubleProperty(
            "highvelocitystreaming.moveToleranceSeconds", 1.0));
    // Cached and local surface chunks the client must report before FLIGHT_WORLD is entered.
    public static final int MIN_READY_CHUNKS = 261;
    // Whether HVS hides the high-speed player's Vanilla chunk delivery during FLIGHT_WORLD.
    // Vanilla chunks are restored on flight exit.
    // -Dhighvelocitystreaming.suppressVanillaChunks=false disables it.
    public static final boolean SUPPRESS_VANILLA_CHUNKS = Boolean.parseBoolean(System.getProperty(
            "highvelocitystreaming.suppressVanillaChunks", System.getProperty(
            "surfaceflight.suppressVanillaChunks", "true")));

    // High-altitude terrain mode. -Dhighvelocitystreaming.highAltitudeTerrain=false disables it.
    public static final boolean HIGH_ALTITUDE_TERRAIN_CULLING = Boolean.parseBoolean(System.getProperty(
            "highvelocitystreaming.highAltitudeTerrain", "true"));
    /**
     * Altitude at or above which the high-altitude latch switches on; see nextHighAltitudeState
     * for the hysteresis with the exit height.
     */
    public static final double HIGH_ALTITUDE_ENTER_Y =
            readDoubleProperty("highvelocitystreaming.highAltitudeEnterY", 700.0);
    /**
     * The exit height is clamped at least one block below the enter height, so a configured pair
     * such as enter 700 and exit 750 becomes exit 699 and the latch keeps a gap to stop flapping.
     */
    public static final double HIGH_ALTITUDE_EXIT_Y =
            Math.min(HIGH_ALTITUDE_ENTER_Y - 1.0, readDoubleProperty(
                    "highvelocitystreaming.highAltitudeExitY", 680.0));

    /** Keeps Minecraft's player chunk loading enabled even above the high-altitude threshold. */
    public static final boolean HIGH_ALTITUDE_KEEP_PLAYER_CHUNKS = Boolean.parseBoolean(System.getProperty(
            "highvelocitystreaming.highAltitudeKeepPlayerChunks", "false"));
    /** While flying over the surface world, only HVS' corridor tickets load chunks for the player. */
    public static final boolean FLIGHT_CORRIDOR_ONLY = Boolean.parseBoolean(System.getProperty(
            "highvelocitystreaming.flightCorridorOnly", "true"));

    // Upper bound on nearby unpiloted aircraft that get radius-2 corridor tickets per player.
    private static final int MAX_AIRCRAFT_CORRIDORS = 8;

    /**
     * Consecutive ticks below EXIT_SPEED needed to end a flight on speed; at 20 ticks per second
     * this is two seconds, and any tick at or above EXIT_SPEED resets the count.
     */
    private static final int EXIT_HOLD_TICKS = 40;
    // Per-player per-tick caps; the byte budget is the real network bound.
    private static final int MAX_SURFACE_CHUNKS_PER_TICK = 64;
    /**
     * Counts only requests the pipeline reports as ENQUEUED; cached hits and other statuses do not
     * consume this quota.
     */
    private static final int MAX_SURFACE_REQUESTS_PER_TICK = 96;

    // Peak server-to-client HVS chunk bandwidth (bytes/s) a single player may receive.
    private static final double PEAK_BYTES_PER_SECOND = 1024.0 * readDoubleProperty(
            "highvelocitystreaming.peakBandwidthKib", 1024.0);

    // Fixed burst depth override; 0 keeps the default depth.
    private static final double SURFACE_BURST_OVERRIDE_BYTES = 1024.0 * readDoubleProperty(
            "highvelocitystreaming.surfaceBurstKib", 0.0);

    /**
     * Tracked chunks dropped from the client per tick after suppression begins, so a large view
     * distance is unloaded over several ticks rather than in one burst.
     */
    private static final int VANILLA_DROP_BUDGET_PER_TICK = 128;
    // Vanilla chunks re-marked for sending per tick while restoring.
    private static final int VANILLA_RESTORE_BUDGET_PER_TICK = 24;
    /**
     * While surface streaming is active the mode packet is resent every 20 ticks, so a client that
     * missed a transition catches up within about a second.
     */
    private static final int STATE_HEARTBEAT_TICKS = 20;
    // RESTORING_NORMAL stops waiting for the client ACK after this many ticks.
    private static final int RESTORE_FAIL_OPEN_TICKS = 200;
    // Minimum per-tick displacement treated as a teleport/discontinuity.
    private static final double TELEPORT_RESET_DISTANCE = 256.0;
    // Cap on the stall time added to movement tolerances.
    public static final double STALL_ALLOWANCE_MAX_SECONDS = 10.0;
    // How long a camera hint stays fresh.
    private static final long CAMERA_HINT_FRESH_NANOS = 1_000_000_000L;

    // Throttle for the border-turnaround chat warning.
    private static final long BORDER_WARN_INTERVAL_NANOS = 2_000_000_000L;

    // HVS world-border enforcement is opt-in.
    static final boolean HVS_BORDER_ENFORCEMENT =
            Boolean.getBoolean("highvelocitystreaming.hvsBorderEnforcement");

    // Speed (blocks/s) the vehicle is sent back inward with at the border; 0 stops it.
    private static final double BORDER_TURNAROUND_SPEED =
            Math.max(0.0, readDoubleProperty("highvelocitystreaming.borderTurnaroundSpeed", 100.0));

    // Distant-LOD stream bandwidth (bytes/s), a separate budget from the surface stream.
    private static final double LOD_BYTES_PER_SECOND =
            1024.0 * readDoubleProperty("highvelocitystreaming.lodBandwidthKib", 256.0);
    /**
     * The LOD send cap; requests have a separate quota so the scan can keep enqueueing generation
     * after sends stop.
     */
    private static final int MAX_LOD_CHUNKS_PER_TICK = 24;    // sends per tick
    private static final int MAX_LOD_REQUESTS_PER_TICK = 32; // generation enqueues only; cached replies do not consume request quota
    /**
     * A LOD state older than five seconds stops LOD streaming in tick until the client reports
     * again.
     */
    private static final long LOD_STATE_FRESH_NANOS = 5_000_000_000L;
    /**
     * Minimum gap between Vanilla passenger-state resends for one player during a continuity
     * mismatch.
     */
    private static final long VEHICLE_CONTINUITY_RESEND_MIN_NANOS = 250_000_000L;
    /**
     * Throttle for the repaired-pairing warning; the counter still counts every repair.
     */
    private static final long VEHICLE_TRACKING_REPAIR_LOG_INTERVAL_NANOS = 1_000_000_000L;

    /**
     * Per-player state keyed by UUID; created lazily by tick and sendDiagnostics, removed on
     * disconnect and cleared on server stop, so a rejoin starts a fresh state.
     */
    private final Map<UUID, PlayerState> players = new HashMap<>();
    /**
     * One pipeline per dimension, created on demand by pipelineFor; each addition rebalances the
     * shared cache budgets across all entries.
     */
    private final Map<ResourceKey<Level>, SurfaceRuntimePipeline> pipelines = new HashMap<>();
    /**
     * Worker pool shared by every pipeline; created at server start and closed after the pipelines
     * at stop.
     */
    private SurfaceRuntimePipeline.WorkerGroup workers;
    private long globalCompressedCacheBudget;
    private int globalDecodedHotEntries;
    private Path gameDir;
    /**
     * Ring buffer of the last 200 tick durations; tickNanosCursor is the next slot to overwrite
     * and tickNanosCount stops growing at the array length.
     */
    private final long[] tickNanos = new long[200];
    private int tickNanosCount;
    private int tickNanosCursor;
    /**
     * Session ids increase from 1 for each server run; a state whose sessionId is still 0 and has
     * no stream dimension has never had a session, which failOpenReset treats as the initial
     * state.
     */
    private long nextSessionId = 1L;
    /**
     * Reset to true on every server start, so an administrator disable does not outlive a restart.
     */
    private volatile boolean highSpeedEnabled = true;
    /** Server-wide streaming plan applied to every flier; changed at runtime by administrator command. */
    private volatile SurfaceStreamingScheduler.PlanMode planMode = SurfaceStreamingScheduler.PlanMode.LOW;
    // Entities the altitude bridge ticks this tick, and entities currently forced into
    // tracking and ticking.
    private final Set<Entity> bridged = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Concurrent set, because forcesAlwaysTicking and protectsChunkFromEntityUnload may be reached
     * from entity and chunk manager hooks while reconcileForced rewrites it.
     */
    private final Set<Entity> forced = ConcurrentHashMap.newKeySet();
    /**
     * Only the first bridge tick failure is logged; the flag is not reset on server start.
     */
    private boolean bridgeFailureLogged;
    // Fast path: while no player is PREPARING/FLIGHT, vehicles skip the passenger scan.
    // Refreshed at the start of each server tick.
    private volatile boolean anyPilotOutrunningTerrain;
    // A heightmap top more than this far above the entity's feet is a roof, not ground beneath it.
    private static final double ROOF_OVERHEAD_BLOCKS = 2.0;
    // Bound on vehicle-of-vehicle hops walked, against cycles.
    private static final int MAX_RIDING_CHAIN_HOPS = 8;

    /**
     * Wall-clock end of the previous server tick; 0 means no tick has been measured yet, so the
     * first gap after a start is skipped.
     */
    private long lastServerTickEndNanos;
    // The stall window opened at the end of a stalled tick and answered at the next tick's start.
    private long stallWindowId;
    /**
     * True from the end of a stalled tick until applyStallBacklogs consumes it at the next tick
     * start; stallWindowId() reports -1 while it is false.
     */
    private boolean stallWindowOpen;
    /**
     * Length of the last stall, used for movement allowances and the resync logs.
     */
    private double stallWindowSeconds;
    /**
     * Wall-clock bounds of the last stall, published with every resync.
     */
    private long lastStallStartMillis;
    private long lastStallEndMillis;
    /**
     * When resyncs were last pushed to the object share; drives the once-per-second republish.
     */
    private long stallResyncsPublishedMillis;
    // player UUID -> that player's latest resync.
    private final Map<String, HvsStallResync.Resync> stallResyncs = new LinkedHashMap<>();

    private HvsRuntime() {
    }

    /**
     * END_SERVER_TICK listeners run in registration order, so the stall measurement precedes the
     * main tick, and START_SERVER_TICK applies whatever window that measurement opened.
     */
    public void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(this::started);
        ServerLifecycleEvents.SERVER_STOPPING.register(this::stopping);
        // A second stopping listener drops stall state and withdraws the shared resync object, so
        // a later start does not publish stale data.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> clearStallResyncs());
        // Measure first: a stall window opened at the end of this tick is applied at the next tick's start.
        ServerTickEvents.END_SERVER_TICK.register(this::measureServerTick);
        // Main per-player work; a no-op until started sets gameDir.
        ServerTickEvents.END_SERVER_TICK.register(this::tick);
        // Runs before the tick's entity work, refreshing the outrunning-pilot flag and applying an
        // open stall window.
        ServerTickEvents.START_SERVER_TICK.register(this::applyStallBacklogs);
        // Dropping the state on disconnect means a returning player is seen as new and goes
        // through the initial fail-open reset on their first tick.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            players.remove(handler.player.getUUID());
            VanillaChunkTraffic.forget(handler.player.getUUID());
        });
        // Tell the client the server's bandwidth cap as soon as it joins.
        ServerPlayConnectionEvents.JOIN.register(
                (handler, sender, server) -> sendBandwidthCap(handler.player));
        // Each receiver re-posts the handler onto the server thread via execute, because the
        // handlers read and mutate the players map and game objects.
        ServerPlayNetworking.registerGlobalReceiver(HvsNetworking.FLIGHT_READY, (payload, context) ->
                context.server().execute(() -> acknowledgeReady(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(HvsNetworking.FLIGHT_RESTORE_READY, (payload, context) ->
                context.server().execute(() -> acknowledgeRestore(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(HvsNetworking.VEHICLE_CONTINUITY_REQUEST, (payload, context) ->
                context.server().execute(() -> handleVehicleContinuityRequest(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(HvsNetworking.CAMERA_HINT, (payload, context) ->
                context.server().execute(() -> acceptCameraHint(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(HvsNetworking.LOD_STATE, (payload, context) ->
                context.server().execute(() -> acceptLodState(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(HvsNetworking.DIAGNOSTICS_REQUEST, (payload, context) ->
                context.server().execute(
                        () -> sendDiagnostics(context.player(), payload.requestId())));
    }

    /** Whether high-speed streaming is currently enabled. */
    public boolean highSpeedEnabled() {
        return highSpeedEnabled;
    }

    /** The current server-wide streaming plan. */
    public SurfaceStreamingScheduler.PlanMode planMode() {
        return planMode;
    }

    /** Switch the server streaming plan at runtime and update the surface bandwidth cap to the plan's.
     *  Returns the previous plan. */
    public SurfaceStreamingScheduler.PlanMode setPlanMode(SurfaceStreamingScheduler.PlanMode mode) {
        // The new mode is stored before the cap changes, so the next tick's plan and budget agree;
        // the log reports the cap value returned by networking, converted from bytes to KiB.
        SurfaceStreamingScheduler.PlanMode previous = this.planMode;
        this.planMode = mode;
        double kib = HvsNetworking.setSurfaceBytesPerSecondCapKib(mode.bandwidthKib()) / 1024.0;
        HighVelocityStreamingMod.LOGGER.info(
                "HVS plan mode {} -> {} by administrator command (surface bandwidth cap {} KiB/s)",
                previous.id(), mode.id(), kib);
        return previous;
    }

    /** Send the current bandwidth cap to every connected player. */
    public void broadcastBandwidthCap(MinecraftServer server) {
        // Pushes the cap to every online player; clients without the channel are skipped inside
        // sendBandwidthCap.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendBandwidthCap(player);
        }
    }

    /**
     * Sends the surface cap, the peak rate (never below the cap, see peakBytesPerSecond) and
     * whether Vanilla chunk traffic shares the budget; skipped when the client never registered
     * the channel.
     */
    private static void sendBandwidthCap(ServerPlayer player) {
        if (!ServerPlayNetworking.canSend(player, HvsNetworking.BANDWIDTH_CAP)) {
            return;
        }
        ServerPlayNetworking.send(player, new HvsNetworking.BandwidthCapPayload(
                HvsNetworking.surfaceBytesPerSecondCap(), peakBytesPerSecond(),
                VanillaChunkTraffic.CAP_VANILLA_CHUNKS));
    }

    /** Change server policy without restart. Disabling sends every PREPARING/FLIGHT player
     * into RESTORING_NORMAL. */
    public boolean setHighSpeedEnabled(MinecraftServer server, boolean enabled) {
        // Disabling clears the altitude and bubble flags and starts a paced restore for any
        // preparing or flying player at once; RESTORING and NORMAL players are left alone.
        // Enabling changes no state here, as tick picks it up. The return value reports only
        // whether the flag flipped.
        boolean changed = highSpeedEnabled != enabled;
        highSpeedEnabled = enabled;
        if (!enabled) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                PlayerState state = players.get(player.getUUID());
                if (state == null) {
                    continue;
                }
                state.highAltitudeTerrainActive = false;
                state.bubbleActive = false;
                if (state.mode == HvsFlightState.PREPARING_FLIGHT || state.mode == HvsFlightState.FLIGHT_WORLD) {
                    beginRestoring(player, state, state.lastSpeedBlocksPerSecond, "admin-disable");
                }
            }
        }
        if (changed) {
            HighVelocityStreamingMod.LOGGER.info("HVS high-speed mode {} by administrator command",
                    enabled ? "enabled" : "disabled");
        }
        return changed;
    }

    /**
     * gameDir is set first because pipelineFor resolves storage paths from it and tick returns
     * early while it is null; per-run counters and the tick ring are reset so diagnostics start
     * clean.
     */
    private void started(MinecraftServer server) {
        gameDir = FabricLoader.getInstance().getGameDir();
        highSpeedEnabled = true;
        tickNanosCount = 0;
        tickNanosCursor = 0;
        nextSessionId = 1L;
        Arrays.fill(tickNanos, 0L);
        // Workers and global budgets must exist before pipelines are built, since each pipeline
        // gets the worker group and rebalanceCacheBudgets divides these totals.
        workers = new SurfaceRuntimePipeline.WorkerGroup();
        globalCompressedCacheBudget = SurfaceRuntimePipeline.defaultCompressedCacheBudget();
        globalDecodedHotEntries = SurfaceRuntimePipeline.defaultDecodedHotEntries();
        // Every loaded level gets its pipeline up front, so the first flight in any dimension does
        // not pay for construction mid-tick.
        for (ServerLevel level : server.getAllLevels()) {
            pipelineFor(level);
        }
        HighVelocityStreamingMod.LOGGER.info("""
                HVS Phase 6 streaming state machine enabled; NORMAL/PREPARING/FLIGHT/RESTORING with protocol-session ACK gating, highAltitudeTerrain={} enterY={} exitY={}, nearfield=9x9 visual={}degx{}ch core={}deg predictiveCorridor={}-wide/2-5s warmAhead={}ch decoded-client-retention=32768-default""",
                HIGH_ALTITUDE_TERRAIN_CULLING, HIGH_ALTITUDE_ENTER_Y, HIGH_ALTITUDE_EXIT_Y,
                120,
                SurfaceStreamingScheduler.VISUAL_DEPTH_CHUNKS,
                90,
                17,
                SurfaceStreamingScheduler.WARM_AHEAD_CHUNKS);
    }

    /**
     * Pipelines close before the worker group they were built on; an IOException from one pipeline
     * is logged so the rest still close. Clearing gameDir last turns later ticks into no-ops.
     */
    private void stopping(MinecraftServer server) {
        players.clear();
        bridged.clear();
        forced.clear();
        for (SurfaceRuntimePipeline pipeline : pipelines.values()) {
            try {
                pipeline.close();
            } catch (IOException exception) {
                HighVelocityStreamingMod.LOGGER.warn("Closing HVS pipeline", exception);
            }
        }
        pipelines.clear();
        if (workers != null) {
            workers.close();
        }
        workers = null;
        globalCompressedCacheBudget = 0L;
        globalDecodedHotEntries = 0;
        gameDir = null;
    }

    /**
     * Per player: charge bandwidth, sample motion, enforce the border, reset on dimension change,
     * death or a position jump, then update the mode and tickets and stream. Keys wanted by every
     * player are gathered per pipeline so each pipeline can drop work nobody needs.
     */
    private void tick(MinecraftServer server) {
        if (gameDir == null) {
            return;
        }
        // Taken once so every player this tick shares one timestamp; the finally block records the
        // tick duration even if a player's work throws.
        long tickStarted = System.nanoTime();
        try {
        // Runs before the player loop, so the bridge uses modes and flags left by the previous
        // tick.
        tickAltitudeBridge(server);
        Map<SurfaceRuntimePipeline, LongOpenHashSet> desiredByPipeline = new HashMap<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // A new state has no stream dimension, so the dimension check below sends it through
            // failOpenReset with its initial flag set, which assigns a session without logging.
            PlayerState state = players.computeIfAbsent(player.getUUID(), ignored -> new PlayerState());
            // Budget tokens are refilled and Vanilla bytes charged before any send this tick.
            chargeBandwidth(player, state);
            ResourceKey<Level> dimension = player.level().dimension();
            HvsVehicleAdapters.MotionSample motion = HvsVehicleAdapters.sample(player);
            Vec3 velocity = motion.velocity();

            // When the vehicle adapter disallows flight, speed counts as zero, so updateMode can
            // never enter on speed and a flier counts down toward the speed exit.
            double speed = motion.allowFlightWorld() ? motion.speedBlocksPerSecond() : 0.0;
            // Clearance is measured under the root vehicle, so a player riding a stack is judged
            // by the bottom entity's box.
            state.lastGroundClearance = groundClearance(
                    player.level(), motion.controlledEntity().getRootVehicle());
            double streamX = motion.controlledEntity().getX();
            double streamZ = motion.controlledEntity().getZ();
            // Border correction moves the entity before its position is read for the discontinuity
            // check, so a snap back can itself trip that check.
            if (HVS_BORDER_ENFORCEMENT && HvsWorldBorder.enabled()) {
                enforceWorldBorder(player, state, motion.controlledEntity());
            }
            if (!dimension.equals(state.streamDimension)) {
                failOpenReset(player, state, dimension, "dimension-change");
                continue;
            }
            if (!player.isAlive()) {
                if (state.mode != HvsFlightState.NORMAL_WORLD || state.vanillaSuppressed) {
                    failOpenReset(player, state, dimension, "player-not-alive");
                }
                state.highAltitudeTerrainActive = false;
                state.bubbleActive = false;
                continue;
            }
            // Skipped for a couple of ticks after a reset. Example: at 300 b/s with a one-second
            // tolerance and 0.05 s since the last tick, allowed is max(256, 300 × 1.05) = 315
            // blocks, so a 400-block horizontal jump resets; at 100 b/s the 256 floor applies.
            if (state.reentryGuardTicks == 0 && state.haveLastStreamPosition) {
                double dx = streamX - state.lastStreamX;
                double dz = streamZ - state.lastStreamZ;
                double allowed = discontinuityDistanceBlocks(
                        state.lastSpeedBlocksPerSecond, elapsedSeconds(state, tickStarted));
                if (dx * dx + dz * dz > allowed * allowed) {
                    failOpenReset(player, state, dimension, "teleport/discontinuity");
                    continue;
                }
            }
            // The anchor is saved only after the check passes, so the next tick measures from a
            // trusted position.
            state.lastStreamX = streamX;
            state.lastStreamZ = streamZ;
            state.haveLastStreamPosition = true;
            state.lastTickNanos = tickStarted;
            // During the guard ticks speed and velocity read as zero, keeping movement tolerances
            // at their floor and the mode machine idle until motion settles after a reset.
            if (state.reentryGuardTicks > 0) {
                state.reentryGuardTicks--;
                state.lastSpeedBlocksPerSecond = 0.0;
                state.lastVelocityX = 0.0;
                state.lastVelocityY = 0.0;
                state.lastVelocityZ = 0.0;
                state.lastPlayerY = player.getY();
                continue;
            }
            state.lastSpeedBlocksPerSecond = speed;
            state.lastVelocityX = velocity.x();
            state.lastVelocityY = velocity.y();
            state.lastVelocityZ = velocity.z();

            state.lastPlayerY = player.getY();
            // With high speed disabled both altitude flags stay false, so suspended chunk loading
            // cannot latch on.
            if (highSpeedEnabled) {
                updateHighAltitudeState(player, state, state.lastPlayerY);
                updateAltitudeBubble(player, state, state.lastPlayerY);
            } else {
                state.highAltitudeTerrainActive = false;
                state.bubbleActive = false;
            }
            // A client missing any flight channel fails open unless it is already plain NORMAL_WORLD.
            state.protocolCapable = ServerPlayNetworking.canSend(player, HvsNetworking.FLIGHT_MODE)
                    && ServerPlayNetworking.canSend(player, HvsNetworking.TERRAIN_SUPPRESSION)
                    && ServerPlayNetworking.canSend(player, HvsNetworking.VEHICLE_CONTINUITY);
            if (!state.protocolCapable) {
                if (state.mode == HvsFlightState.NORMAL_WORLD && !state.vanillaSuppressed) {
                    continue;
                }
                failOpenReset(player, state, dimension,
                        "client-missing-flight-protocol-v2/entity-tick-bridge/vehicle-continuity");
                continue;
            }
            // Mode changes first so tickets, restores and streaming below act on this tick's mode.
            updateMode(player, state, speed);
            notePlayerChunkLoading(player, state);
            // Vehicle and aircraft tickets are refreshed every tick; skipping a tick lets them
            // expire.
            refreshControlledVehicleSafetyTickets(
                    player, state, motion.controlledEntity(), velocity);
            refreshNearbyAircraftTickets(player, state, motion.controlledEntity());
            // transitionNormal keeps the paced restore queue, so chunks not yet re-marked when a
            // restore ends keep draining in NORMAL_WORLD.
            if (state.mode == HvsFlightState.NORMAL_WORLD && !state.pendingVanillaRestores.isEmpty()) {
                drainVanillaRestores(player, state);
            }
            // LOD streaming runs only in NORMAL_WORLD, with a positive client radius and a LOD
            // state reported within the last five seconds.
            if (state.mode == HvsFlightState.NORMAL_WORLD && state.lodRadiusChunks > 0
                    && System.nanoTime() - state.lodStateNanos <= LOD_STATE_FRESH_NANOS) {
                SurfaceRuntimePipeline lodPipeline = pipelineFor(player.level());
                streamLod(player, state, lodPipeline,
                        desiredByPipeline.computeIfAbsent(lodPipeline, ignored -> new LongOpenHashSet()),
                        streamX, streamZ, System.nanoTime());
            }
            // In RESTORING_NORMAL this branch only drains the paced restore queue; in the flight
            // modes it streams surface chunks and, while suppressed in FLIGHT_WORLD, drops Vanilla
            // chunks from the client.
            if (state.mode.surfaceActive()) {
                if (state.mode == HvsFlightState.RESTORING_NORMAL) {
                    drainVanillaRestores(player, state);
                } else {
                    SurfaceRuntimePipeline pipeline = pipelineFor(player.level());
                    LongOpenHashSet desired = desiredByPipeline.computeIfAbsent(pipeline, ignored -> new LongOpenHashSet());
                    stream(player, state, pipeline, velocity, speed, motion.prediction(), streamX, streamZ, desired);
                    if (state.mode == HvsFlightState.FLIGHT_WORLD && state.vanillaSuppressed) {
                        drainVanillaDrops(player, state);
                    }
                }
                // The heartbeat counter runs only in this branch and is reset by every transition.
                state.stateHeartbeatTicks++;
                if (state.stateHeartbeatTicks >= STATE_HEARTBEAT_TICKS) {
                    state.stateHeartbeatTicks = 0;
                    sendMode(player, state, speed);
                }
            }
        }
        // A pipeline nobody asked for this tick receives the empty set, so its queued or cached
        // work can be trimmed; keys from several players on one pipeline are unioned.
        for (SurfaceRuntimePipeline pipeline : pipelines.values()) {
            LongSet desired = desiredByPipeline.get(pipeline);
            pipeline.retainOnly(desired == null ? LongSets.EMPTY_SET : desired);
        }
        } finally {
            recordTickNanos(System.nanoTime() - tickStarted);
        }
    }

    /**
     * With high speed disabled, flying states are sent to restore and NORMAL_WORLD stays put,
     * while RESTORING_NORMAL falls through so its timeout still runs.
     */
    private void updateMode(ServerPlayer player, PlayerState state, double speed) {
        if (!highSpeedEnabled) {
            if (state.mode == HvsFlightState.PREPARING_FLIGHT ||
                    state.mode == HvsFlightState.FLIGHT_WORLD) {
                beginRestoring(player, state, speed, "runtime-disabled");
                return;
            } else if (state.mode == HvsFlightState.NORMAL_WORLD) {
                return;
            }
        }
        switch (state.mode) {
            case NORMAL_WORLD -> {
                // The high-altitude latch enters preparation regardless of speed or ground
                // clearance.
                if (state.highAltitudeTerrainActive) {
                    beginPreparing(player, state, speed, "high-altitude-enter");
                    break;
                }
                // Speed alone is not enough: the ground judge must report CLEAR, and a hold is
                // logged once per hold until the next clear entry.
                if (speed >= ENTER_SPEED) {
                    GroundOperations.Verdict ground = GroundOperations.judge(
                            false, state.lastGroundClearance, speed);
                    if (ground == GroundOperations.Verdict.CLEAR) {
                        state.groundHoldLogged = false;
                        beginPreparing(player, state, speed, "speed-enter");
                    } else if (!state.groundHoldLogged) {
                        state.groundHoldLogged = true;
                        HighVelocityStreamingMod.LOGGER.info("{} HVS flight mode held for ground operations: {} at {} b/s, {} m clearance",
                                player.getGameProfile().name(), ground,
                                String.format(Locale.ROOT, "%.0f", speed),
                                String.format(Locale.ROOT, "%.1f", state.lastGroundClearance));
                    }
                }
            }
            // FLIGHT_WORLD re-syncs suppression each tick, so crossing the altitude threshold
            // mid-flight can start or end Vanilla suppression.
            case PREPARING_FLIGHT, FLIGHT_WORLD -> {
                if (state.mode == HvsFlightState.FLIGHT_WORLD) {
                    syncVanillaSuppressionPolicy(player, state);
                }
                // At high altitude the exit and ground checks do not apply.
                if (state.highAltitudeTerrainActive) {
                    state.belowExitTicks = 0;
                    state.approachTicks = 0;
                    break;
                }
                // The in-flight judge is used, so the verdict can differ from the one that allowed
                // entry.
                GroundOperations.Verdict ground = GroundOperations.judge(
                        true, state.lastGroundClearance, speed);
                if (ground == GroundOperations.Verdict.TOUCHING) {
                    state.approachTicks = 0;
                    beginRestoring(player, state, speed, "touchdown");
                    break;
                }
                // APPROACH must hold for APPROACH_HOLD_TICKS consecutive ticks; any other verdict
                // resets the count.
                if (ground == GroundOperations.Verdict.APPROACH) {
                    // A sustained ground approach ends the flight regardless of speed.
                    state.approachTicks++;
                    if (state.approachTicks >= GroundOperations.APPROACH_HOLD_TICKS) {
                        state.approachTicks = 0;
                        beginRestoring(player, state, speed, "ground-approach");
                        break;
                    }
                } else {
                    state.approachTicks = 0;
                }
                // Example: 40 consecutive ticks below 80 b/s end the flight, but a single tick at
                // 80 or more restarts the count from zero.
                if (speed < EXIT_SPEED) {
                    state.belowExitTicks++;
                } else {
                    state.belowExitTicks = 0;
                }
                // belowExitTicks is not reset here; beginRestoring zeroes it.
                if (state.belowExitTicks >= EXIT_HOLD_TICKS) {
                    beginRestoring(player, state, speed, "speed-exit-hold");
                }
            }
            // Ends the restore without the client's ACK once the policy reports a timeout, so a
            // client that never answers is not left in RESTORING_NORMAL.
            case RESTORING_NORMAL -> {
                state.restoreTicks++;
                if (VanillaRestoreBarrierPolicy.restoreTimedOut(
                        state.restoreTicks, RESTORE_FAIL_OPEN_TICKS)) {
                    transitionNormal(player, state, speed, "restore-timeout-fail-open");
                }
            }
            default -> {
            }
        }
    }

    /**
     * Only a change of the latch is logged, with whether player chunk loading is now suspended.
     */
    private void updateHighAltitudeState(ServerPlayer player, PlayerState state, double playerY) {
        boolean old = state.highAltitudeTerrainActive;
        state.highAltitudeTerrainActive = nextHighAltitudeState(
                old, playerY);
        if (old != state.highAltitudeTerrainActive) {
            HighVelocityStreamingMod.LOGGER.info("""
                    {} HVS high-altitude terrain mode={} y={} thresholds={}/{}; ChunkTrackingView remains intact, player chunk loading {}""",
                    player.getGameProfile().name(), state.highAltitudeTerrainActive,
                    String.format(Locale.ROOT, "%.1f", playerY), HIGH_ALTITUDE_ENTER_Y, HIGH_ALTITUDE_EXIT_Y,
                    suspendsPlayerChunks(state) ? "suspended" : "vanilla");
        }
    }

    /**
     * Logs only changes of the suspension result, which can flip from the altitude latch or from
     * entering and leaving suppressed FLIGHT_WORLD.
     */
    private void notePlayerChunkLoading(ServerPlayer player, PlayerState state) {
        boolean suspended = suspendsPlayerChunks(state);
        if (suspended == state.playerChunksSuspended) {
            return;
        }
        state.playerChunksSuspended = suspended;
        // The corridor mode can suspend player chunk loading below the high-altitude threshold too.
        HighVelocityStreamingMod.LOGGER.info("""
                {} HVS player chunk loading {} ({}) mode={} y={}; {}""",
                player.getGameProfile().name(), suspended ? "suspended" : "vanilla",
                state.highAltitudeTerrainActive ? "high altitude"
                        : suspended ? "flight corridor only" : "not flying",
                state.mode, String.format(Locale.ROOT, "%.1f", state.lastPlayerY),
                suspended ? "terrain loads only under the aircraft and along its path ahead"
                        : "the player ticket is back");
    }

    /** Hysteresis latch for the high-altitude terrain mode. */
    static boolean nextHighAltitudeState(boolean active, double playerY) {
        // Example with enter 700 and exit 680: rising through 690 stays false and turns true at
        // 700; falling, 690 stays true and 680 turns false. A non-finite Y or disabled culling
        // always yields false.
        if (!HIGH_ALTITUDE_TERRAIN_CULLING || !Double.isFinite(playerY)) {
            return false;
        }
        return active ? playerY > HIGH_ALTITUDE_EXIT_Y : playerY >= HIGH_ALTITUDE_ENTER_Y;
    }

    /**
     * Refused when the barrier policy forbids it or the client cannot receive the mode packet. Any
     * paced restore queue left from the last flight is dropped, and the sent set is emptied so the
     * new session resends every surface chunk.
     */
    private void beginPreparing(ServerPlayer player, PlayerState state, double speed, String reason) {
        if (!VanillaRestoreBarrierPolicy.mayBeginPreparing(state.mode)) {
            return;
        }
        if (!ServerPlayNetworking.canSend(player, HvsNetworking.FLIGHT_MODE)) {
            return;
        }
        if (state.vanillaSuppressed) {
            leaveVanillaSuppression(player, state);
        }
        state.pendingVanillaRestores.clear();
        long now = System.nanoTime();
        state.mode = HvsFlightState.PREPARING_FLIGHT;
        // Set immediately rather than waiting for the next tick-start refresh, so vehicles ticked
        // later this tick already see their pilot as outrunning terrain.
        this.anyPilotOutrunningTerrain = true;
        // The client's ready ACK must echo this id; older ACKs are ignored.
        state.sessionId = nextSessionId++;
        state.streamDimension = player.level().dimension();
        state.transitionReason = reason;
        state.stateEnterNanos = now;
        state.stateHeartbeatTicks = 0;
        state.belowExitTicks = 0;
        state.restoreTicks = 0;
        state.clientReady = false;
        // Refills the byte bucket only when Vanilla traffic is not counted against it; see
        // resetBandwidthForSession.
        resetBandwidthForSession(state);
        state.surfaceChunksSent = 0;
        state.surfaceBytesSent = 0;
        state.surfaceCompressedBytesSent = 0;
        state.flightEnterNanos = now;
        state.flightEndNanos = 0;
        state.rateWindowStartNanos = now;
        state.rateWindowBytes = 0;
        state.lastCompletedRateBytesPerSecond = 0.0;
        state.sent.clear();
        state.cameraHintNanos = 0;
        state.vanillaRestoreChunksQueued = 0;
        state.vanillaRestoreChunksMarked = 0;
        clearVehicleContinuityRecovery(state);
        sendMode(player, state, speed);
        HighVelocityStreamingMod.LOGGER.info("{} HVS {} session={} at {} b/s reason={}",
                player.getGameProfile().name(), state.mode, state.sessionId,
                String.format(Locale.ROOT, "%.1f", speed), reason);
    }

    /**
     * Only a preparing state can enter flight; the caller has already set clientReady. Suppression
     * is applied before the mode packet goes out.
     */
    private void enterFlightWorld(ServerPlayer player, PlayerState state, double speed, String reason) {
        if (state.mode != HvsFlightState.PREPARING_FLIGHT) {
            return;
        }
        state.mode = HvsFlightState.FLIGHT_WORLD;
        state.transitionReason = reason;
        state.stateEnterNanos = System.nanoTime();
        state.stateHeartbeatTicks = 0;
        state.belowExitTicks = 0;

        syncVanillaSuppressionPolicy(player, state);
        sendMode(player, state, speed);
        HighVelocityStreamingMod.LOGGER.info("{} HVS FLIGHT_WORLD session={} clientReady=true "
                        + "suppressVanilla={} cachedSurfaceChunks={} local17x17={} reason={}",
                player.getGameProfile().name(), state.sessionId,
                state.vanillaSuppressed, state.lastReadyCachedChunks, state.lastReadyLocalChunks,
                reason);
    }

    /**
     * Suppression follows configuration or the altitude latch, and either transition is applied,
     * so a flight with suppression configured off still suppresses while above the altitude
     * threshold.
     */
    private void syncVanillaSuppressionPolicy(ServerPlayer player, PlayerState state) {
        boolean shouldSuppress = SUPPRESS_VANILLA_CHUNKS || state.highAltitudeTerrainActive;
        if (shouldSuppress && !state.vanillaSuppressed) {
            enterVanillaSuppression(player, state);
        } else if (!shouldSuppress && state.vanillaSuppressed) {
            leaveVanillaSuppression(player, state);
        }
    }

    /**
     * A suppressed flight gets a paced nearest-first restore rather than a bulk re-queue. The
     * session id is kept, so the client's restore ACK can match it.
     */
    private void beginRestoring(ServerPlayer player, PlayerState state, double speed, String reason) {
        if (state.vanillaSuppressed) {
            beginPacedVanillaRestore(player, state);
        }
        HighVelocityStreamingMod.LOGGER.info("{} HVS Surface session={} stream totals: {} chunks, {} KiB",
                player.getGameProfile().name(), state.sessionId, state.surfaceChunksSent, state.surfaceBytesSent / 1024);
        state.mode = HvsFlightState.RESTORING_NORMAL;
        state.transitionReason = reason;
        state.stateEnterNanos = System.nanoTime();
        state.stateHeartbeatTicks = 0;
        state.belowExitTicks = 0;
        state.restoreTicks = 0;
        state.clientReady = false;
        clearVehicleContinuityRecovery(state);
        sendMode(player, state, speed);
        HighVelocityStreamingMod.LOGGER.info("{} HVS RESTORING_NORMAL session={} at {} b/s reason={}",
                player.getGameProfile().name(), state.sessionId,
                String.format(Locale.ROOT, "%.1f", speed), reason);
    }

    /**
     * The paced restore queue is kept so it finishes draining. At least two guard ticks follow, so
     * position checks and mode decisions skip the settling period.
     */
    private void transitionNormal(ServerPlayer player, PlayerState state, double speed, String reason) {
        if (state.vanillaSuppressed) {
            leaveVanillaSuppression(player, state);
        }
        state.mode = HvsFlightState.NORMAL_WORLD;
        state.transitionReason = reason;
        state.stateEnterNanos = System.nanoTime();
        state.stateHeartbeatTicks = 0;
        state.belowExitTicks = 0;
        state.restoreTicks = 0;
        state.clientReady = false;
        state.flightEndNanos = System.nanoTime();
        state.sent.clear();
        state.pendingVanillaDrops.clear();
        state.lastVehicleTicketCenters = 0;
        clearVehicleContinuityRecovery(state);
        state.reentryGuardTicks = Math.max(state.reentryGuardTicks, 2);
        sendMode(player, state, speed);
        HighVelocityStreamingMod.LOGGER.info("{} HVS NORMAL_WORLD session={} reason={}",
                player.getGameProfile().name(), state.sessionId, reason);
    }

    /**
     * Same-dimension live players who were suppressed get a paced restore under the same session.
     * Otherwise suppression is lifted without resending chunks, the state is forced to
     * NORMAL_WORLD under a new session with all queues and history cleared, and two guard ticks
     * follow.
     */
    private void failOpenReset(ServerPlayer player, PlayerState state, ResourceKey<Level> dimension, String reason) {
        // A player's first stream state is not a fail-open. Suppressed terrain in the same
        // dimension is restored progressively instead of being dropped.
        boolean initial = state.streamDimension == null && state.sessionId == 0;
        // The paced path needs the stream dimension unchanged, since the tracked chunks to resend
        // belong to the current level.
        boolean sameDimension = dimension.equals(state.streamDimension);
        if (!initial && state.vanillaSuppressed && sameDimension && player.isAlive()) {
            beginPacedVanillaRestore(player, state);
            state.mode = HvsFlightState.RESTORING_NORMAL;
            state.transitionReason = reason;
            state.stateEnterNanos = System.nanoTime();
            state.stateHeartbeatTicks = 0;
            state.belowExitTicks = 0;
            state.restoreTicks = 0;
            state.clientReady = false;
            state.haveLastStreamPosition = false;
            state.reentryGuardTicks = 0;
            state.flightEndNanos = System.nanoTime();
            clearVehicleContinuityRecovery(state);
            // The session is kept so the client's restore ACK still matches it.
            sendMode(player, state, state.lastSpeedBlocksPerSecond);
            HighVelocityStreamingMod.LOGGER.warn("""
                    {} HVS fail-open restore session={} dimension={} reason={} pacedVanilla=true""",
                    player.getGameProfile().name(), state.sessionId, dimension.identifier(), reason);
            return;
        }
        if (state.vanillaSuppressed) {
            disableVanillaSuppressionWithoutBulkRestore(player, state);
        }
        state.mode = HvsFlightState.NORMAL_WORLD;
        state.sessionId = nextSessionId++;
        state.streamDimension = dimension;
        state.transitionReason = reason;
        state.stateEnterNanos = System.nanoTime();
        state.stateHeartbeatTicks = 0;
        state.belowExitTicks = 0;
        state.restoreTicks = 0;
        state.clientReady = false;
        state.vanillaSuppressed = false;
        state.pendingVanillaDrops.clear();
        state.pendingVanillaRestores.clear();
        state.sent.clear();
        state.haveLastStreamPosition = false;
        // Two guard ticks skip the discontinuity check and mode updates while the new position
        // settles.
        state.reentryGuardTicks = 2;
        state.lastSpeedBlocksPerSecond = 0.0;
        state.lastVelocityX = 0.0;
        state.lastVelocityY = 0.0;
        state.lastVelocityZ = 0.0;
        resetBandwidthForSession(state);
        state.flightEndNanos = System.nanoTime();
        state.lastVehicleTicketCenters = 0;
        clearVehicleContinuityRecovery(state);
        sendMode(player, state, state.lastSpeedBlocksPerSecond);
        if (!initial) {
            HighVelocityStreamingMod.LOGGER.info("{} HVS fail-open reset session={} dimension={} reason={}",
                    player.getGameProfile().name(), state.sessionId, dimension.identifier(), reason);
        }
    }

    /**
     * Falls back to the player's current dimension before a stream dimension exists. Every mode
     * packet is followed by a continuity packet naming the controlled entity.
     */
    private void sendMode(ServerPlayer player, PlayerState state, double speed) {
        if (!ServerPlayNetworking.canSend(player, HvsNetworking.FLIGHT_MODE)) {
            return;
        }
        ResourceKey<Level> dimension = state.streamDimension != null
                ? state.streamDimension : player.level().dimension();
        ServerPlayNetworking.send(player, new HvsNetworking.FlightModePayload(
                HvsNetworking.FLIGHT_PROTOCOL_VERSION, state.sessionId, dimension.identifier().toString(), state.mode, (float) speed));
        sendVehicleContinuity(player, state, dimension);
    }

    /** Tells the client which entity it controls (its vehicle, or itself). */
    private void sendVehicleContinuity(ServerPlayer player, PlayerState state,
                                           ResourceKey<Level> dimension) {
        if (!ServerPlayNetworking.canSend(player, HvsNetworking.VEHICLE_CONTINUITY)) {
            return;
        }
        Entity vehicle = player.getVehicle();
        Entity controlled = vehicle != null && vehicle != player ? vehicle : player;
        if (state.lastControlledEntityId >= 0
                && (state.lastControlledEntityId != controlled.getId()
                || state.lastVehicleControlled != (controlled != player))) {
            // A different controlled entity starts fresh instead of inheriting
            // recovery state from the previous one.
            clearVehicleContinuityRecovery(state);
        }
        state.lastControlledEntityId = controlled.getId();
        state.lastVehicleControlled = controlled != player;
        ServerPlayNetworking.send(player, new HvsNetworking.VehicleContinuityPayload(
                HvsNetworking.VEHICLE_CONTINUITY_PROTOCOL_VERSION, state.sessionId, dimension.identifier().toString(), controlled.getId(),
                controlled != player));
    }

    /**
     * The center count is zeroed first so diagnostics show zero whenever no tickets are placed.
     * Only a live vehicle in the player's level gets tickets, and only while surface streaming is
     * active.
     */
    private void refreshControlledVehicleSafetyTickets(
            ServerPlayer player, PlayerState state, Entity controlled, Vec3 velocity) {
        state.lastVehicleTicketCenters = 0;
        if (!state.mode.surfaceActive() || controlled == null || controlled == player
                || controlled.isRemoved() || controlled.level() != player.level()) {
            return;
        }
        if (state.bubbleActive) {
            // The altitude bubble suspends the vehicle ticket.
            state.lastVehicleTicketRadius = 0;
            return;
        }
        // With player chunk loading suspended, a lean radius-2 corridor ticket; otherwise radius 4.
        boolean lean = suspendsPlayerChunks(state);
        // Lean mode pairs the smaller radius with the high-altitude lookahead and center cap of
        // the policy; otherwise the policy's default plan and radius apply.
        int radius = lean ? ControlledVehicleTicketPolicy.HIGH_ALTITUDE_TICKET_RADIUS : ControlledVehicleTicketPolicy.TICKET_RADIUS;
        LongSet centers = lean
                ? ControlledVehicleTicketPolicy.plan(controlled.getX(), controlled.getZ(),
                velocity.x(), velocity.z(), ControlledVehicleTicketPolicy.HIGH_ALTITUDE_LOOKAHEAD_TICKS,
                ControlledVehicleTicketPolicy.HIGH_ALTITUDE_MAX_CENTERS)
                : ControlledVehicleTicketPolicy.plan(
                controlled.getX(), controlled.getZ(), velocity.x(), velocity.z());
        var iterator = centers.iterator();
        // These tickets last only while refreshed, so leaving flight or the bubble releases the
        // chunks without explicit removal.
        while (iterator.hasNext()) {
            // Tickets are refreshed every tick and expire once no longer refreshed.
            player.level().getChunkSource().addTicketWithRadius(
                    ControlledVehicleTicketHolder.TYPE, ChunkPos.unpack(iterator.nextLong()), radius);
        }
        state.lastVehicleTicketCenters = centers.size();
        state.lastVehicleTicketRadius = radius;
        state.vehicleTicketRefreshes++;
        state.vehicleTicketCentersRefreshed += centers.size();
    }

    /**
     * Holds the ticket type shared by the controlled-vehicle and nearby-aircraft tickets; as a
     * nested class it is initialized on first use.
     */
    private static final class ControlledVehicleTicketHolder {
        private static final net.minecraft.server.level.TicketType TYPE =
                new net.minecraft.server.level.TicketType(11L, 14);
    }

    /**
     * Descent is -velocityY × 20 blocks per second, positive when falling: a velocity of -2 per
     * tick is 40 b/s. The bubble needs the altitude latch and altitude chunk skipping enabled,
     * then AltitudeBubble decides.
     */
    private void updateAltitudeBubble(ServerPlayer player, PlayerState state, double playerY) {
        boolean old = state.bubbleActive;
        double descent = -state.lastVelocityY * 20.0;
        state.bubbleActive = state.highAltitudeTerrainActive && skipPlayerChunkLoading(true)
                && AltitudeBubble.next(old, playerY, descent, player.level().getMaxY());
        if (old != state.bubbleActive) {
            HighVelocityStreamingMod.LOGGER.info("""
                    {} HVS altitude bubble={} y={} descent={} b/s thresholds={}/{}; corridor \
                    tickets {}""",
                    player.getGameProfile().name(), state.bubbleActive,
                    String.format(Locale.ROOT, "%.1f", playerY),
                    String.format(Locale.ROOT, "%.0f", descent),
                    AltitudeBubble.ENTER_Y, AltitudeBubble.EXIT_Y,
                    state.bubbleActive ? "suspended, entities bridged" : "resumed");
        }
    }

    /** The altitude bridge. Flying players' riding chains, and qualifying entities near players
     * whose chunk loading is suspended, are forced into tracking and ticking; those that the main
     * entity loop would not tick are ticked here. */
    private void tickAltitudeBridge(MinecraftServer server) {
        bridged.clear();
        Set<Entity> desired = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PlayerState state = players.get(player.getUUID());
            if (state == null) {
                continue;
            }
            state.bridgedNow = 0;
            if (state.mode.surfaceActive()) {
                for (Entity vehicle : ridingChain(player)) {
                    if (!vehicle.isRemoved()) {
                        desired.add(vehicle);
                    }
                }
            }
            if (!suspendsPlayerChunks(state)) {
                continue;
            }
            ServerLevel level = player.level();
            double floor = AltitudeBubble.bridgeFloorY(level.getMaxY());
            // The search reaches one chunk past the view distance: view distance 10 scans a 21 ×
            // 21 chunk square around the player.
            int reachChunks = level.getServer().getPlayerList().getViewDistance() + 1;
            int count = 0;
            EntityTickList tickList = ((ServerLevelAccessor) level).hvs$getEntityTickList();
            DistanceManager distances = level.getChunkSource().chunkMap.getDistanceManager();
            // Passengers are skipped because their vehicle ticks them; frozen entities and those
            // AltitudeBubble rejects for their height and ticking position are also left out.
            for (Entity entity : entitiesNear(level, player.chunkPosition(), reachChunks)) {
                if (entity.isRemoved() || entity.getVehicle() != null
                        || !AltitudeBubble.shouldBridge(entity.getY(),
                        level.isPositionEntityTicking(entity.blockPosition()),
                        entity instanceof Player, floor)
                        || level.tickRateManager().isEntityFrozen(entity)) {
                    continue;
                }
                desired.add(entity);
                // Tick only entities the main loop would not tick, and each at most once.
                if (!AltitudeBubble.bridgeTicks(tickList.contains(entity),
                        distances.inEntityTickingRange(entity.chunkPosition().pack()))
                        || !bridged.add(entity)) {
                    continue;
                }
                count++;
            }
            state.bridgedNow = count;
            state.bridgedTotal += count;
        }
        reconcileForced(desired);
        if (bridged.isEmpty()) {
            return;
        }
        // The bridging flag and a per-entity air-read scope bracket each tick; a failure is logged
        // once and the loop moves on, leaving later entities ticked.
        HvsTickContext.bridging(true);
        try {
            // Iterates a copy of the selection while entities tick.
            for (Entity entity : List.copyOf(bridged)) {
                if (entity.isRemoved() || !(entity.level() instanceof ServerLevel level)) {
                    continue;
                }
                HvsAirRead.enter();
                try {
                    level.tickNonPassenger(entity);
                } catch (Throwable failure) {
                    if (!bridgeFailureLogged) {
                        bridgeFailureLogged = true;
                        HighVelocityStreamingMod.LOGGER.warn("""
                                HVS altitude bridge failed ticking {}; Vanilla resumes when its chunk loads""", entity, failure);
                    }
                } finally {
                    HvsAirRead.exit();
                }
            }
        } finally {
            HvsTickContext.bridging(false);
        }
    }

    /** Entities in the square of chunks around {@code center}; walks whichever is smaller,
     * the square or the set of chunks with entity sections. */
    private static List<Entity> entitiesNear(ServerLevel level, ChunkPos center, int reachChunks) {
        EntitySectionStorage<Entity> sections = ((PersistentEntitySectionManagerAccessor)
                ((ServerLevelAccessor) level).hvs$getEntityManager()).hvs$sectionStorage();
        List<Entity> found = new ArrayList<>();
        LongSet populated = sections.getAllChunksWithExistingSections();
        long span = 2L * reachChunks + 1;
        if (span * span < populated.size()) {
            for (int chunkX = center.x() - reachChunks; chunkX <= center.x() + reachChunks; chunkX++) {
                for (int chunkZ = center.z() - reachChunks; chunkZ <= center.z() + reachChunks; chunkZ++) {
                    long key = ChunkPos.pack(chunkX, chunkZ);
                    if (!populated.contains(key)) {
                        continue;
                    }
                    sections.getExistingSectionsInChunk(key)
                            .forEach(section -> section.getEntities().forEach(found::add));
                }
            }
            return found;
        }
        LongIterator packed = populated.iterator();
        while (packed.hasNext()) {
            long key = packed.nextLong();
            if (Math.abs(ChunkPos.getX(key) - center.x()) <= reachChunks
                    && Math.abs(ChunkPos.getZ(key) - center.z()) <= reachChunks) {
                sections.getExistingSectionsInChunk(key)
                        .forEach(section -> section.getEntities().forEach(found::add));
            }
        }
        return found;
    }

    /** Keep the forced set equal to the current bridge selection. Entities leaving it fall back
     * to what their chunk's visibility allows; entities joining it start tracking and ticking. */
    private void reconcileForced(Set<Entity> desired) {
        for (Entity entity : List.copyOf(forced)) {
            if (desired.contains(entity)) {
                continue;
            }
            forced.remove(entity);
            if (!entity.isRemoved() && entity.level() instanceof ServerLevel level) {
                PersistentEntitySectionManagerAccessor manager =
                        (PersistentEntitySectionManagerAccessor)
                                ((ServerLevelAccessor) level).hvs$getEntityManager();
                EntityTickList tickList = ((ServerLevelAccessor) level).hvs$getEntityTickList();
                Visibility visibility = manager.hvs$chunkVisibility().get(entity.chunkPosition().pack());
                if (visibility == null) {
                    visibility = Visibility.HIDDEN;
                }
                if (!visibility.isTicking() && tickList.contains(entity)) {
                    manager.hvs$stopTicking(entity);
                }
                if (!visibility.isAccessible()
                        && manager.hvs$visibleEntityStorage().getEntity(entity.getId()) != null) {
                    manager.hvs$stopTracking(entity);
                }
            }
        }
        for (Entity entity : desired) {
            if (!forced.add(entity) || !(entity.level() instanceof ServerLevel level)) {
                continue;
            }
            PersistentEntitySectionManagerAccessor manager =
                    (PersistentEntitySectionManagerAccessor) ((ServerLevelAccessor) level).hvs$getEntityManager();
            EntityLookup<Entity> visible = manager.hvs$visibleEntityStorage();
            if (visible.getEntity(entity.getId()) == null) {
                manager.hvs$startTracking(entity);
            }
            if (!((ServerLevelAccessor) level).hvs$getEntityTickList().contains(entity)) {
                manager.hvs$startTicking(entity);
            }
        }
    }

    /**
     * Must be paired with endEntityTick, since both enter and exit the tick context. Players get
     * air reads whenever they outrun terrain; other entities check loaded state and ticket range
     * only when their position is not entity-ticking.
     */
    public boolean beginEntityTick(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            boolean airReads = outrunsTerrain(player);
            HvsTickContext.enter(entity, airReads, false, true, true, true);
            return airReads;
        }
        boolean keptAlive = forcesAlwaysTicking(entity);
        boolean entityTicking = true;
        boolean loaded = true;
        boolean underTicket = true;
        if (entity.level() instanceof ServerLevel level) {
            entityTicking = level.isPositionEntityTicking(entity.blockPosition());
            if (!entityTicking) {
                ChunkPos chunk = entity.chunkPosition();
                loaded = level.getChunkSource().getChunkNow(chunk.x(), chunk.z()) != null;
                underTicket = level.getChunkSource().chunkMap.getDistanceManager().inEntityTickingRange(chunk.pack());
            }
        }
        // Air reads are granted from whether the entity carries an outrunning pilot, is
        // force-ticked, or stands in an entity-ticking position, as HvsAirRead decides.
        boolean airReads = HvsAirRead.coversEntityTick(carriesOutrunningPilot(entity), keptAlive, entityTicking);
        HvsTickContext.enter(entity, airReads, keptAlive, entityTicking, loaded, underTicket);
        return airReads;
    }

    public void endEntityTick() {
        HvsTickContext.exit();
    }

    /**
     * Called at each tick start; it can clear the flag that beginPreparing set eagerly once no
     * player is preparing or flying.
     */
    private void refreshOutrunningPilots() {
        boolean any = false;
        for (PlayerState state : players.values()) {
            if (state.mode == HvsFlightState.PREPARING_FLIGHT || state.mode == HvsFlightState.FLIGHT_WORLD) {
                any = true;
                break;
            }
        }
        anyPilotOutrunningTerrain = any;
    }

    /**
     * Walks every indirect passenger, so a pilot several seats deep still counts.
     */
    private boolean carriesOutrunningPilot(Entity entity) {
        if (!anyPilotOutrunningTerrain || !entity.isVehicle()) {
            return false;
        }
        for (Entity rider : entity.getIndirectPassengers()) {
            if (rider instanceof ServerPlayer player && outrunsTerrain(player)) {
                return true;
            }
        }
        return false;
    }

    // ── Predictive vehicle tracking diagnostics ──────────────────────────

    /** Counts, per riding player, a controlled vehicle whose tracking was held through an
     * entity-manager untrack. */
    public void recordHeldTrackedVehicle(Entity entity) {
        for (Entity passenger : entity.getPassengers()) {
            if (!(passenger instanceof ServerPlayer player)) {
                continue;
            }
            PlayerState state = players.get(player.getUUID());
            if (state == null) {
                continue;
            }
            state.heldTrackedRemovals++;
            if (state.heldTrackedRemovals == 1) {
                HighVelocityStreamingMod.LOGGER.info(
                        "{} HVS held tracking of controlled vehicle entityId={} session={} through an entity-manager untrack",
                        player.getGameProfile().name(), entity.getId(), state.sessionId);
            }
        }
    }

    /** Counts repaired pairings of a controlled vehicle, logging at most once per interval. */
    public void recordControlledVehicleRepairedPairing(ServerPlayer player, Entity entity) {
        PlayerState state = players.get(player.getUUID());
        if (state == null) {
            return;
        }
        state.vehicleTrackingRepairs++;
        long now = System.nanoTime();
        if (state.lastVehicleTrackingRepairLogNanos == 0L
                || now - state.lastVehicleTrackingRepairLogNanos
                        >= VEHICLE_TRACKING_REPAIR_LOG_INTERVAL_NANOS) {
            state.lastVehicleTrackingRepairLogNanos = now;
            HighVelocityStreamingMod.LOGGER.warn(
                    "{} HVS re-paired controlled vehicle entityId={} session={} state={} totalRepairs={}",
                    player.getGameProfile().name(), entity.getId(), state.sessionId,
                    state.mode, state.vehicleTrackingRepairs);
        }
    }

    /**
     * The hint must match protocol, session and both dimension checks and be finite; it is stored
     * as a unit vector, so (3, 4) becomes (0.6, 0.8), and a near-zero direction is ignored.
     */
    private void acceptCameraHint(ServerPlayer player, HvsNetworking.CameraHintPayload payload) {
        PlayerState state = players.get(player.getUUID());
        if (state == null || !state.mode.surfaceActive()) {
            return;
        }
        if (payload.protocolVersion() != HvsNetworking.FLIGHT_PROTOCOL_VERSION || payload.sessionId() != state.sessionId) {
            return;
        }
        if (!payload.dimensionId().equals(player.level().dimension().identifier().toString())) {
            return;
        }
        if (!player.level().dimension().equals(state.streamDimension)) {
            return;
        }
        double x = payload.directionX();
        double z = payload.directionZ();
        if (!Double.isFinite(x) || !Double.isFinite(z)) {
            return;
        }
        double magnitude = Math.hypot(x, z);
        if (magnitude < 1.0E-6) {
            return;
        }
        state.cameraDirectionX = x / magnitude;
        state.cameraDirectionZ = z / magnitude;
        state.cameraHintNanos = System.nanoTime();
    }

    /**
     * Builds a plain-text report from per-player counters, pipeline metrics and heap use, and
     * replies with the caller's request id. Asking creates a state for a player not yet seen.
     */
    private void sendDiagnostics(ServerPlayer player, long requestId) {
        PlayerState state = players.computeIfAbsent(player.getUUID(), ignored -> new PlayerState());
        long now = System.nanoTime();
        double flightSeconds = state.flightSeconds(now);
        double averageBytesPerSecond = flightSeconds > 0.0 ? state.surfaceBytesSent / flightSeconds : 0.0;
        double recentBytesPerSecond = state.recentSurfaceBytesPerSecond(now);
        TickStats tickStats = tickStats();
        StringBuilder report = new StringBuilder(4096);
        report.append("HVS SERVER DIAGNOSTICS\n");
        report.append("player=").append(player.getGameProfile().name()).append('\n');
        report.append("dimension=").append(player.level().dimension().identifier()).append('\n');
        report.append("state=").append(state.mode)
                .append(" sessionId=").append(state.sessionId)
                .append(" highSpeedEnabled=").append(highSpeedEnabled)
                .append(" protocolV2Capable=").append(state.protocolCapable)
                .append(" transitionReason=").append(state.transitionReason)
                .append(" stateElapsedTicks=").append(state.stateEnterNanos == 0L ? 0L
                        : Math.max(0L, (now - state.stateEnterNanos) / 50_000_000L))
                .append('\n');
        report.append("flightWorld=").append(state.mode == HvsFlightState.FLIGHT_WORLD)
                .append(" clientReady=").append(state.clientReady)
                .append(" suppressVanillaConfigured=").append(SUPPRESS_VANILLA_CHUNKS)
                .append(" vanillaSuppressed=").append(state.vanillaSuppressed)
                .append('\n');
        // The verdict is recomputed with the in-flight judge for any mode other than NORMAL_WORLD.
        report.append(String.format(Locale.ROOT, """
                        groundOperations clearance=%.1f verdict=%s enterClearance=%.0f exitClearance=%.0f lowPassSpeed=%.0f approachTicks=%d%n""",
                state.lastGroundClearance, GroundOperations.judge(
                state.mode != HvsFlightState.NORMAL_WORLD, state.lastGroundClearance,
                state.lastSpeedBlocksPerSecond),
                GroundOperations.ENTER_CLEARANCE, GroundOperations.EXIT_CLEARANCE,
                GroundOperations.LOW_PASS_SPEED, state.approachTicks));
        report.append(String.format(Locale.ROOT, """
                        highAltitudeTerrain enabled=%s active=%s playerY=%.3f enterY=%.1f exitY=%.1f trackingViewPreserved=true playerChunksSkipped=%s flightCorridorOnly=%s aircraftCorridors=%d/%d\n""",
                HIGH_ALTITUDE_TERRAIN_CULLING, state.highAltitudeTerrainActive,
                state.lastPlayerY, HIGH_ALTITUDE_ENTER_Y, HIGH_ALTITUDE_EXIT_Y,
                suspendsPlayerChunks(state), FLIGHT_CORRIDOR_ONLY,
                state.lastAircraftCorridors, state.aircraftCorridorsTotal));
        report.append(String.format(Locale.ROOT, """
                        altitudeBubble active=%s enterY=%.1f exitY=%.1f bridgedNow=%d bridgedTotal=%d airReadsServed=%d\n""",
                state.bubbleActive, AltitudeBubble.ENTER_Y, AltitudeBubble.EXIT_Y,
                state.bridgedNow, state.bridgedTotal,
                HvsAirRead.served()));
        report.append("readyAck cached=").append(state.lastReadyCachedChunks)
                .append(" local17x17=").append(state.lastReadyLocalChunks)
                .append(" restoreAckNearbyFull=").append(state.lastRestoreNearbyFullChunks)
                .append(" restoreTicks=").append(state.restoreTicks)
                .append('\n');
        report.append(String.format(Locale.ROOT, "speed=%.3f b/s velocity=(%.4f, %.4f, %.4f)\n",
                state.lastSpeedBlocksPerSecond, state.lastVelocityX, state.lastVelocityY,
                state.lastVelocityZ));
        // Reports the direct vehicle, which can differ from the root vehicle used for clearance.
        Entity diagnosticControlled = player.getVehicle() != null ? player.getVehicle() : player;
        AABB diagnosticBox = diagnosticControlled.getBoundingBox();
        Vec3 diagnosticVelocity = diagnosticControlled.getDeltaMovement();
        LivingEntity controllingPassenger = diagnosticControlled.getControllingPassenger();
        boolean diagnosticChunkMapTracked = ((ChunkMapEntityTrackingAccess)
                player.level().getChunkSource().chunkMap).hvs$isEntityTracked(diagnosticControlled.getId());
        report.append(String.format(Locale.ROOT, """
                        controlledEntityNow id=%d class=%s removed=%s alive=%s chunkMapTracked=%s position=(%.3f,%.3f,%.3f) bboxY=[%.3f,%.3f] delta=(%.4f,%.4f,%.4f) onGround=%s passengers=%d playerPassengerPresent=%s controllingPassengerId=%d playerControls=%s\n""",
                diagnosticControlled.getId(), diagnosticControlled.getClass().getName(),
                diagnosticControlled.isRemoved(), diagnosticControlled.isAlive(), diagnosticChunkMapTracked,
                diagnosticControlled.getX(), diagnosticControlled.getY(), diagnosticControlled.getZ(),
                diagnosticBox.minY, diagnosticBox.maxY, diagnosticVelocity.x(), diagnosticVelocity.y(),
                diagnosticVelocity.z(), diagnosticControlled.onGround(),
                diagnosticControlled.getPassengers().size(),
                diagnosticControlled.getPassengers().contains(player),
                controllingPassenger == null ? -1 : controllingPassenger.getId(),
                controllingPassenger == player));
        report.append("vehicleContinuity controlledEntityId=").append(state.lastControlledEntityId)
                .append(" vehicleControlled=").append(state.lastVehicleControlled)
                .append(" mismatchRequests=").append(state.vehicleContinuityMismatchRequests)
                .append(" passengerResends=").append(state.vehicleContinuityResends)
                .append(" fullRepairs=").append(state.vehicleContinuityFullRepairs)
                .append(" directFullRepairs=").append(state.vehicleContinuityDirectFullRepairs)
                .append(" fullRepairMisses=").append(state.vehicleContinuityFullRepairMisses)
                .append(" serverGraphChanged=").append(state.vehicleContinuityServerGraphChanged)
                .append(" trackingRepairs=").append(state.vehicleTrackingRepairs)
                .append(" recoveryReports=").append(state.vehicleContinuityRecoveryReports)
                .append(" mismatchStreak=").append(state.vehicleContinuityMismatchStreak)
                .append(" failOpenDeferrals=").append(state.vehicleContinuityFailOpenDeferrals)
                .append(" delayedFailOpens=").append(state.vehicleContinuityDelayedFailOpens)
                .append(" heldTrackedRemovals=").append(state.heldTrackedRemovals)
                .append(" vehicleMovesSnapped=").append(state.vehicleMovesSnapped)
                .append(" stallResyncs=").append(state.stallResyncs)
                .append(" stallMovesMerged=").append(state.stallMovesMerged)
                .append(" stallBacklogsToVanilla=").append(state.stallBacklogsHandedToVanilla)
                .append(" vehicleSnapColumns=").append(state.vehicleSnapColumns)
                .append(" ticketCentersNow=").append(state.lastVehicleTicketCenters)
                .append(" ticketRadius=").append(state.lastVehicleTicketRadius)
                .append(" ticketRefreshes=").append(state.vehicleTicketRefreshes)
                .append(" ticketCentersTotal=").append(state.vehicleTicketCentersRefreshed)
                .append('\n');
        report.append(String.format(Locale.ROOT, """
                        flightElapsed=%.3f s surfaceChunksSent=%d compressedPayload=%.3f MiB estimatedWire=%.3f MiB\n""",
                flightSeconds, state.surfaceChunksSent, state.surfaceCompressedBytesSent / 1_048_576.0,
                state.surfaceBytesSent / 1_048_576.0));
        report.append(String.format(Locale.ROOT, """
                        surfaceAverage=%.3f MiB/s surfaceRecentWindow=%.3f MiB/s byteTokens=%.1f KiB sentHistory=%d historyPrunes=%d entriesPruned=%d\n""",
                averageBytesPerSecond / 1_048_576.0, recentBytesPerSecond / 1_048_576.0,
                state.bandwidth.tokens() / 1024.0, state.sent.size(), state.surfaceSentHistoryPrunes,
                state.surfaceSentHistoryEntriesPruned));
        report.append(String.format(Locale.ROOT, """
                        budget cap=%.0f KiB/s peak=%.0f KiB/s depth=%.0f KiB coversVanilla=%s lastSecond=%.1f KiB vanillaChunkEstimate=%.1f KiB vanillaChunkWireSinceJoin=%.3f MiB\n""",
                HvsNetworking.surfaceBytesPerSecondCap() / 1024.0, peakBytesPerSecond() / 1024.0,
                surfaceBurstBytes() / 1024.0, VanillaChunkTraffic.CAP_VANILLA_CHUNKS,
                state.bandwidth.lastSecondBytes() / 1024.0,
                state.bandwidth.vanillaChunkEstimate() / 1024.0,
                state.vanillaChunkBytesSent / 1_048_576.0));
        report.append("planMode=").append(planMode.id())
                .append(" schedulerCandidates=").append(state.lastPlanCandidates)
                .append(" visualDepth=").append(state.lastPlanVisualDepth)
                .append(" coreDepth=").append(state.lastPlanVisualCoreDepth)
                .append(" farDepth=").append(state.lastPlanVisualFarDepth)
                .append(" zones=").append(state.lastPlanReady)
                .append('/').append(state.lastPlanVisualCore)
                .append('/').append(state.lastPlanVisualMargin)
                .append('/').append(state.lastPlanWarm)
                .append('/').append(state.lastPlanConversion)
                .append('/').append(state.lastPlanPrefetch)
                .append(" [ready/core90/margin120/warm/conversion/prefetch]")
                .append(" cameraHintFresh=").append(state.lastCameraHintFresh)
                .append(String.format(Locale.ROOT, " cameraHint=(%.4f,%.4f)",
                        state.cameraDirectionX, state.cameraDirectionZ))
                .append(" sentThisTick=").append(state.lastSentThisTick)
                .append(" requestedThisTick=").append(state.lastRequestedThisTick)
                .append(" requestSaturated=").append(state.lastRequestSaturated)
                .append(" networkSaturated=").append(state.lastNetworkSaturated)
                .append(" capTicks[send/request/network]=")
                .append(state.surfaceSendCapTicks).append('/')
                .append(state.surfaceRequestCapTicks).append('/')
                .append(state.surfaceNetworkSaturatedTicks)
                .append('\n');
        report.append("vanillaHandoff pendingDrops=").append(state.pendingVanillaDrops.size())
                .append(" pendingRestores=").append(state.pendingVanillaRestores.size())
                .append(" senderPending=").append(((PlayerChunkSenderPendingAccess)
                        player.connection.chunkSender).hvs$pendingChunkCount())
                .append(" restoreQueued=").append(state.vanillaRestoreChunksQueued)
                .append(" restoreMarked=").append(state.vanillaRestoreChunksMarked)
                .append(" restoreBudgetPerTick=").append(VANILLA_RESTORE_BUDGET_PER_TICK)
                .append('\n');
        report.append(SurfacePrebakeService.INSTANCE.diagnosticStatus()).append('\n');
        report.append(String.format(Locale.ROOT,
                "hvsServerTickLast200 avg=%.3f ms p95=%.3f ms max=%.3f ms samples=%d\n",
                tickStats.averageNanos / 1_000_000.0, tickStats.p95Nanos / 1_000_000.0,
                tickStats.maxNanos / 1_000_000.0, tickStats.samples));
        // Pipeline metrics appear only when the player's dimension already has a pipeline.
        SurfaceRuntimePipeline pipeline = pipelines.get(player.level().dimension());
        if (pipeline != null) {
            SurfaceRuntimePipeline.MetricsSnapshot metrics = pipeline.snapshot();
            report.append("\nHVS PIPELINE\n");
            report.append("jitCompression=").append(metrics.jitCompression())
                    .append(" compressedCacheEntries=").append(metrics.compressedCacheEntries())
                    .append(" compressedCacheMiB=").append(String.format(Locale.ROOT, "%.2f",
                            metrics.compressedCacheBytes() / 1_048_576.0))
                    .append(" decodedCacheEntries=").append(metrics.decodedCacheEntries())
                    .append('/').append(metrics.decodedCacheBudgetEntries())
                    .append('\n');
            report.append("inFlight=").append(metrics.inFlight())
                    .append(" negativeEntries=").append(metrics.negativeEntries())
                    .append(" queues[sfr/extract/compress/write]=")
                    .append(metrics.sfrIoBacklog()).append('/')
                    .append(metrics.extractionBacklog()).append('/')
                    .append(metrics.compressionBacklog()).append('/')
                    .append(metrics.diskWriteBacklog()).append('\n');
            report.append("hits[ram/jitSfr/prebaked]=").append(metrics.ramHits())
                    .append('/').append(metrics.jitDiskHits()).append('/')
                    .append(metrics.prebakedHits())
                    .append(" mcaReads=").append(metrics.mcaReads())
                    .append(" mcaMissing=").append(metrics.mcaMissing())
                    .append('\n');
            report.append("work[extracted/compressed/diskWrites]=")
                    .append(metrics.extracted()).append('/')
                    .append(metrics.compressed()).append('/')
                    .append(metrics.diskWrites())
                    .append(" coalesced=").append(metrics.coalesced())
                    .append(" promoted=").append(metrics.promoted())
                    .append('\n');
            report.append("cancelledObsolete=").append(metrics.obsoleteCancelled())
                    .append(" rejected=").append(metrics.rejected())
                    .append(" failures=").append(metrics.failures())
                    .append(" evictions=").append(metrics.evictions())
                    .append('\n');
        }
        Runtime runtime = Runtime.getRuntime();
        long usedHeap = runtime.totalMemory() - runtime.freeMemory();
        report.append(String.format(Locale.ROOT,
                "serverHeapUsed=%.1f MiB serverHeapCommitted=%.1f MiB serverHeapMax=%.1f MiB\n",
                usedHeap / 1_048_576.0, runtime.totalMemory() / 1_048_576.0,
                runtime.maxMemory() / 1_048_576.0));
        ServerPlayNetworking.send(player,
                new HvsNetworking.DiagnosticsSnapshotPayload(requestId, report.toString()));
    }

    /**
     * Overwrites the oldest sample once 200 are held; the count saturates at the buffer length.
     */
    private void recordTickNanos(long nanos) {
        tickNanos[tickNanosCursor] = nanos;
        tickNanosCursor = (tickNanosCursor + 1) % tickNanos.length;
        if (tickNanosCount < tickNanos.length) {
            tickNanosCount++;
        }
    }

    /**
     * Sorts a copy to read percentiles. Example: 200 samples give p95 index ceil(190) − 1 = 189; a
     * single sample gives index 0. The average uses integer division.
     */
    private TickStats tickStats() {
        if (tickNanosCount == 0) {
            return new TickStats(0, 0L, 0L, 0L);
        }
        long[] copy = Arrays.copyOf(tickNanos, tickNanosCount);
        Arrays.sort(copy);
        long total = 0L;
        for (long value : copy) {
            total += value;
        }
        int p95Index = Math.min(copy.length - 1, (int) Math.ceil(copy.length * 0.95) - 1);
        return new TickStats(copy.length, total / copy.length, copy[p95Index], copy[copy.length - 1]);
    }

    /**
     * True only after the client's ready ACK passed and the state entered FLIGHT_WORLD.
     */
    public boolean isFlightWorldReady(ServerPlayer player) {
        PlayerState state = players.get(player.getUUID());
        return state != null && state.mode == HvsFlightState.FLIGHT_WORLD && state.clientReady;
    }

    /** The movement gate's per-packet tolerance in blocks for this player's current speed,
     * or the fixed fallback when HVS has no stream state for them. */
    public double moveToleranceBlocksPerPacket(ServerPlayer player) {
        if (player == null) {
            return MOVE_TOO_QUICKLY_BLOCKS_PER_PACKET;
        }
        PlayerState state = players.get(player.getUUID());
        return state == null ? MOVE_TOO_QUICKLY_BLOCKS_PER_PACKET
                : moveToleranceBlocks(gateSpeedBlocksPerSecond(
                        state.lastSpeedBlocksPerSecond, state.lastVelocityX, state.lastVelocityY,
                        state.lastVelocityZ));
    }

    /** The larger of the horizontal speed and this tick's full 3D speed from velocity;
     * non-finite inputs count as zero. */
    static double gateSpeedBlocksPerSecond(double horizontalBlocksPerSecond,
                                                   double velocityX, double velocityY,
                                                   double velocityZ) {
        double total = Math.sqrt(velocityX * velocityX + velocityY * velocityY
                + velocityZ * velocityZ) * 20.0;
        if (!Double.isFinite(total)) {
            total = 0.0;
        }
        double horizontal = Double.isFinite(horizontalBlocksPerSecond)
                ? horizontalBlocksPerSecond : 0.0;
        return Math.max(horizontal, total);
    }

    /** Tolerance without any stall time. */
    public static double moveToleranceBlocks(double speedBlocksPerSecond) {
        return moveToleranceBlocks(speedBlocksPerSecond, 0.0);
    }

    /** MOVE_TOLERANCE_SECONDS plus the clamped stall time, times the current speed, floored at
     * MOVE_TOO_QUICKLY_BLOCKS_PER_PACKET. */
    public static double moveToleranceBlocks(double speedBlocksPerSecond, double elapsedSeconds) {
        if (!Double.isFinite(speedBlocksPerSecond) || speedBlocksPerSecond <= 0.0) {
            return MOVE_TOO_QUICKLY_BLOCKS_PER_PACKET;
        }
        double seconds = MOVE_TOLERANCE_SECONDS + clampStall(elapsedSeconds);
        return Math.max(MOVE_TOO_QUICKLY_BLOCKS_PER_PACKET, speedBlocksPerSecond * seconds);
    }

    /**
     * Same formula as the move tolerance but floored at 256 blocks, the threshold the tick uses
     * for teleport resets.
     */
    public static double discontinuityDistanceBlocks(double speedBlocksPerSecond,
                                                         double elapsedSeconds) {
        if (!Double.isFinite(speedBlocksPerSecond) || speedBlocksPerSecond <= 0.0) {
            return TELEPORT_RESET_DISTANCE;
        }
        double seconds = MOVE_TOLERANCE_SECONDS + clampStall(elapsedSeconds);
        return Math.max(TELEPORT_RESET_DISTANCE, speedBlocksPerSecond * seconds);
    }

    /**
     * Non-finite or non-positive input adds nothing; a 30 s gap is clamped to 10 s.
     */
    private static double clampStall(double elapsedSeconds) {
        if (!Double.isFinite(elapsedSeconds) || elapsedSeconds <= 0.0) {
            return 0.0;
        }
        return Math.min(STALL_ALLOWANCE_MAX_SECONDS, elapsedSeconds);
    }

    /**
     * Zero until the state has recorded a tick; a backwards clock is clamped to zero.
     */
    private static double elapsedSeconds(PlayerState state, long nowNanos) {
        if (state.lastTickNanos == 0L) {
            return 0.0;
        }
        return Math.max(0.0, (nowNanos - state.lastTickNanos) / 1_000_000_000.0);
    }

    // ── HVS World Border bounding ────────────────────────────────────────

    /** Turns the controlled root vehicle (or the player) back inside the HVS world border:
     * snaps it to the turnaround position and heading and gives it inward velocity. */
    private void enforceWorldBorder(ServerPlayer player, PlayerState state, Entity controlled) {
        Entity subject = controlled == null ? player : controlled.getRootVehicle();
        double x = subject.getX();
        double z = subject.getZ();
        if (!HvsWorldBorder.outside(x, z)) {
            return;
        }
        Vec3 velocity = subject.getDeltaMovement();
        HvsWorldBorder.Turnaround turn = HvsWorldBorder.turnaround(x, z,
                velocity.x, velocity.z, BORDER_TURNAROUND_SPEED / 20.0);
        // Keep Y but drop vertical motion.
        double y = subject.getY();
        subject.setDeltaMovement(turn.velocityX(), 0.0, turn.velocityZ());
        subject.absSnapTo(turn.x(), y, turn.z(), turn.yaw(), subject.getXRot());
        subject.setYHeadRot(turn.yaw());
        // A vehicle's position is client-driven, so the rider's client is told directly.
        if (subject != player && player.connection != null) {
            player.connection.send(
                    net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket.fromEntity(subject));
        }
        long turnNow = System.nanoTime();
        // Throttled so a sustained correction doesn't spray the action bar every tick.
        if (state.borderWarnNanos == 0L || turnNow - state.borderWarnNanos >= BORDER_WARN_INTERVAL_NANOS) {
            state.borderWarnNanos = turnNow;
            player.sendSystemMessage(HvsText.of("highvelocitystreaming.border.turned_back",
                    String.format(Locale.ROOT, "%.0f", BORDER_TURNAROUND_SPEED)), true);
        }
    }

    // ── Vehicle stall resyncs ────────────────────────────────────────

    /** Measures the wall-clock gap between server tick ends and opens a stall window when it
     * counts as a stall while players are online. */
    private void measureServerTick(MinecraftServer server) {
        long now = System.nanoTime();
        long previous = lastServerTickEndNanos;
        lastServerTickEndNanos = now;
        if (previous == 0L) {
            return;
        }
        double seconds = (now - previous) / 1e9;
        if (!VehicleStallResync.isStall(seconds) || server.getPlayerCount() == 0) {
            return;
        }
        stallWindowId++;
        stallWindowOpen = true;
        stallWindowSeconds = seconds;
        lastStallEndMillis = System.currentTimeMillis();
        lastStallStartMillis = lastStallEndMillis - Math.round(seconds * 1000.0);
        publishStallResyncs(lastStallEndMillis);
    }

    /** At tick start: refreshes the outrunning-pilot flag, lets every connection apply an open
     * stall window once, and republishes retained resyncs at most once a second. */
    private void applyStallBacklogs(MinecraftServer server) {
        refreshOutrunningPilots();
        if (stallWindowOpen) {
            stallWindowOpen = false;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player.connection instanceof HvsVehicleResync resyncConnection) {
                    resyncConnection.hvs$applyStallResync();
                }
            }
        }
        if (!stallResyncs.isEmpty()) {
            long now = System.currentTimeMillis();
            if (now - stallResyncsPublishedMillis >= 1_000L) {
                publishStallResyncs(now);
            }
        }
    }

    /** Identifies the open stall window; -1 while no window is open. */
    public long stallWindowId() {
        return stallWindowOpen ? stallWindowId : -1L;
    }

    /** Whether this player's move backlog is merged under the open stall window. */
    public boolean mergesStallBacklog(ServerPlayer player) {
        return stallWindowOpen && outrunsTerrain(player);
    }

    /** How far a backlogged move may reach across the stall. Zero when the flier has no stream state. */
    public double stallResyncAllowanceBlocks(ServerPlayer player) {
        PlayerState state = players.get(player.getUUID());
        if (state == null) {
            return 0.0;
        }
        double speed = gateSpeedBlocksPerSecond(state.lastSpeedBlocksPerSecond,
                state.lastVelocityX, state.lastVelocityY, state.lastVelocityZ);
        return VehicleStallResync.allowanceBlocks(speed, stallWindowSeconds,
                moveToleranceBlocks(speed));
    }

    /** Records a vehicle resynced across a stall and moves the stream anchor to the vehicle. */
    public void recordStallResync(ServerPlayer player, int merged, double distanceBlocks, double vehicleX,
                                      double vehicleZ) {
        PlayerState state = players.get(player.getUUID());
        if (state != null) {
            state.stallResyncs++;
            state.stallMovesMerged += merged;
            if (state.haveLastStreamPosition) {
                state.lastStreamX = vehicleX;
                state.lastStreamZ = vehicleZ;
            }
        }
        long now = System.currentTimeMillis();
        stallResyncs.put(player.getUUID().toString(),
                new HvsStallResync.Resync(lastStallStartMillis, lastStallEndMillis, now, merged, distanceBlocks));
        publishStallResyncs(now);
        HighVelocityStreamingMod.LOGGER.info(
                "{} HVS resynced its vehicle across a {} s stall: {} queued move(s) merged, put {} blocks on at the newest",
                player.getGameProfile().name(),
                String.format(Locale.ROOT, "%.1f", stallWindowSeconds), merged,
                String.format(Locale.ROOT, "%.0f", distanceBlocks));
    }

    /** Counts vehicle moves applied by snapping over ungenerated columns; logs the first. */
    public void recordVehicleMoveSnappedOverUngeneratedTerrain(ServerPlayer player, int columns) {
        PlayerState state = players.get(player.getUUID());
        if (state == null) {
            return;
        }
        state.vehicleMovesSnapped++;
        state.vehicleSnapColumns += columns;
        if (state.vehicleMovesSnapped == 1) {
            HighVelocityStreamingMod.LOGGER.info(
                    "{} HVS applied a vehicle move by snapping over {} ungenerated column(s) instead of sweeping them, session={}",
                    player.getGameProfile().name(), columns, state.sessionId);
        }
    }

    /** Records a stall backlog left to Vanilla's move handling. */
    public void recordStallBacklogHandedToVanilla(ServerPlayer player, double displacementBlocks,
                                                      double allowanceBlocks, boolean withinBorder) {
        PlayerState state = players.get(player.getUUID());
        if (state != null) {
            state.stallBacklogsHandedToVanilla++;
        }
        HighVelocityStreamingMod.LOGGER.warn(
                "{} HVS left a {} s stall's backlog to Vanilla: a move {} blocks out against {} allowed{}",
                player.getGameProfile().name(),
                String.format(Locale.ROOT, "%.1f", stallWindowSeconds),
                String.format(Locale.ROOT, "%.0f", displacementBlocks),
                String.format(Locale.ROOT, "%.0f", allowanceBlocks),
                withinBorder ? "" : ", past the world border");
    }

    /**
     * Drops resyncs older than the retention period, then replaces the shared object with a fresh
     * snapshot carrying the last stall's bounds.
     */
    private void publishStallResyncs(long nowMillis) {
        // Resyncs stay published for 5 s.
        stallResyncs.values().removeIf(resync -> nowMillis - resync.resyncedAtMillis() > HvsStallResync.RETAIN_MILLIS);
        stallResyncsPublishedMillis = nowMillis;
        FabricLoader.getInstance().getObjectShare().put(HvsStallResync.OBJECT_SHARE_KEY,
                HvsStallResync.toShared(lastStallStartMillis, lastStallEndMillis,
                        stallWindowSeconds, stallResyncs, nowMillis));
    }

    /**
     * Zeroing the tick-end time makes the first tick after a restart skip its gap instead of
     * counting the downtime as a stall.
     */
    private void clearStallResyncs() {
        stallWindowOpen = false;
        lastServerTickEndNanos = 0L; // a restart's first tick must not measure the downtime in between
        stallResyncs.clear();
        FabricLoader.getInstance().getObjectShare().remove(HvsStallResync.OBJECT_SHARE_KEY);
    }

    /**
     * Lists the player's carriers from the direct vehicle outward, excluding the player, and stops
     * after eight hops so a vehicle cycle cannot loop forever.
     */
    private static List<Entity> ridingChain(ServerPlayer player) {
        if (player == null) {
            return List.of();
        }
        List<Entity> chain = new ArrayList<>(2);
        Entity carrier = player.getVehicle();
        for (int hop = 0; carrier != null && hop < MAX_RIDING_CHAIN_HOPS; hop++) {
            chain.add(carrier);
            carrier = carrier.getVehicle();
        }
        return chain;
    }

    /** Whether tracking of {@code entity} stays pinned for this flying player because the player rides it. */
    public boolean shouldPinControlledVehicleTracking(ServerPlayer player, Entity entity) {
        if (player == null || entity == null || entity == player || entity.isRemoved()) {
            return false;
        }
        PlayerState state = players.get(player.getUUID());
        if (state == null || !state.mode.surfaceActive()) {
            return false;
        }
        return ridesInChain(player, entity);
    }

    private static boolean ridesInChain(ServerPlayer player, Entity entity) {
        if (player == null || entity == null) {
            return false;
        }
        Entity carrier = player.getVehicle();
        for (int hop = 0; carrier != null && hop < MAX_RIDING_CHAIN_HOPS; hop++) {
            if (carrier == entity) {
                return true;
            }
            carrier = carrier.getVehicle();
        }
        return false;
    }

    /**
     * Players are never held; any other live entity is held while it is in the forced set.
     */
    public boolean shouldHoldTrackedVehicle(Entity entity) {
        if (entity == null || entity.isRemoved() || entity instanceof ServerPlayer) {
            return false;
        }
        return forcesAlwaysTicking(entity);
    }

    /**
     * True in PREPARING_FLIGHT and FLIGHT_WORLD only; RESTORING_NORMAL does not count.
     */
    private boolean outrunsTerrain(ServerPlayer player) {
        PlayerState state = players.get(player.getUUID());
        return state != null && (state.mode == HvsFlightState.PREPARING_FLIGHT
                || state.mode == HvsFlightState.FLIGHT_WORLD);
    }

    /**
     * Height of the entity's bounding box above the motion-blocking surface under its center.
     * Returns +∞ when the column is not loaded, or when the surface lies more than
     * ROOF_OVERHEAD_BLOCKS above the entity.
     */
    static double groundClearance(ServerLevel level, Entity subject) {
        AABB box = subject.getBoundingBox();
        int blockX = Mth.floor((box.minX + box.maxX) * 0.5);
        int blockZ = Mth.floor((box.minZ + box.maxZ) * 0.5);
        LevelChunk chunk = level.getChunkSource().getChunkNow(blockX >> 4, blockZ >> 4);
        if (chunk == null) {
            return Double.POSITIVE_INFINITY;
        }
        int top = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, blockX & 15, blockZ & 15);
        double clearance = box.minY - (top + 1.0);
        return clearance < -ROOF_OVERHEAD_BLOCKS ? Double.POSITIVE_INFINITY : clearance;
    }

    /**
     * The emptiness check skips the hash lookup in the common case where nothing is forced.
     */
    public boolean forcesAlwaysTicking(Entity entity) {
        return entity != null && !forced.isEmpty() && forced.contains(entity);
    }

    /**
     * True when a live forced entity of the level managed by {@code entityManager}, or one of its
     * direct passengers, stands in chunk {@code chunk}.
     */
    public boolean protectsChunkFromEntityUnload(Object entityManager, long chunk) {
        if (forced.isEmpty()) {
            return false;
        }
        for (Entity entity : forced) {
            if (entity.isRemoved() || !(entity.level() instanceof ServerLevel level)) {
                continue;
            }
            if (((ServerLevelAccessor) level).hvs$getEntityManager() != entityManager) {
                continue;
            }
            if (entity.chunkPosition().pack() == chunk) {
                return true;
            }
            for (Entity passenger : entity.getPassengers()) {
                if (passenger.chunkPosition().pack() == chunk) {
                    return true;
                }
            }
        }
        return false;
    }

    // ─── Mod-side player chunk-loading override ─────────────────────────────

    /** Whether HVS tickets, rather than the player's own chunk loading, load chunks for this player. */
    public boolean shouldSkipPlayerChunkLoading(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        PlayerState state = players.get(player.getUUID());
        return state != null && suspendsPlayerChunks(state);
    }

    private static boolean suspendsPlayerChunks(PlayerState state) {
        return skipPlayerChunkLoading(state.highAltitudeTerrainActive,
                flyingOverSurface(state.mode, state.vanillaSuppressed));
    }

    static boolean skipPlayerChunkLoading(boolean highAltitudeActive) {
        return skipPlayerChunkLoading(highAltitudeActive, false);
    }

    /** Either ownership mode suspends player chunk loading: high altitude, or the flight corridor. */
    static boolean skipPlayerChunkLoading(boolean highAltitudeActive, boolean flyingOverSurface) {
        boolean atAltitude = HIGH_ALTITUDE_TERRAIN_CULLING
                && !HIGH_ALTITUDE_KEEP_PLAYER_CHUNKS
                && highAltitudeActive;
        return atAltitude || FLIGHT_CORRIDOR_ONLY && flyingOverSurface;
    }

    /** FLIGHT_WORLD with Vanilla chunk delivery suppressed. */
    static boolean flyingOverSurface(HvsFlightState mode, boolean vanillaSuppressed) {
        return mode == HvsFlightState.FLIGHT_WORLD && vanillaSuppressed;
    }

    /** A candidate from the same mod namespace as the pilot's vehicle with no player aboard. */
    static boolean isUnpilotedAircraftOf(String pilotVehicleNamespace, String candidateNamespace,
                                             boolean humanAboard) {
        return pilotVehicleNamespace != null && pilotVehicleNamespace.equals(candidateNamespace)
                && !humanAboard;
    }

    /** Gives nearby unpiloted aircraft of the pilot's vehicle mod corridor tickets while the
     * player's own chunk loading is suspended. */
    private void refreshNearbyAircraftTickets(ServerPlayer player, PlayerState state, Entity controlled) {
        state.lastAircraftCorridors = 0;
        if (!suspendsPlayerChunks(state)) {
            return;
        }
        if (controlled == null || controlled == player || controlled.isRemoved()) {
            return;
        }
        String namespace = EntityType.getKey(controlled.getType()).getNamespace();
        ServerLevel level = player.level();
        double reach = (level.getServer().getPlayerList().getViewDistance() + 1) * 16.0;
        AABB scan = new AABB(controlled.getX() - reach, -20000.0, controlled.getZ() - reach,
                controlled.getX() + reach, 20000.0, controlled.getZ() + reach);
        List<Entity> aircraft = level.getEntities(controlled, scan,
                candidate -> !(candidate instanceof Player) && !candidate.isRemoved()
                        && candidate.getVehicle() == null && isUnpilotedAircraftOf(namespace,
                        EntityType.getKey(candidate.getType()).getNamespace(), carriesPlayer(candidate)));
        int corridors = 0;
        // At most eight aircraft get corridors, taken in the order the level returns them; crafts
        // skipped by the bubble do not count toward the cap.
        for (Entity craft : aircraft) {
            if (corridors >= MAX_AIRCRAFT_CORRIDORS) {
                break;
            }
            Vec3 motion = craft.getDeltaMovement();
            // While the bubble is active, craft above the bridge floor that are not closing on
            // build height are left without tickets.
            if (state.bubbleActive && craft.getY() >= AltitudeBubble.bridgeFloorY(level.getMaxY())
                    && !AltitudeBubble.closingOnBuildHeight(craft.getY(), -motion.y() * 20.0, level.getMaxY())) {
                continue;
            }
            LongSet centers = ControlledVehicleTicketPolicy.plan(craft.getX(), craft.getZ(),
                    motion.x(), motion.z(), ControlledVehicleTicketPolicy.HIGH_ALTITUDE_LOOKAHEAD_TICKS,
                    ControlledVehicleTicketPolicy.HIGH_ALTITUDE_MAX_CENTERS);
            LongIterator iterator = centers.iterator();
            while (iterator.hasNext()) {
                level.getChunkSource().addTicketWithRadius(
                        ControlledVehicleTicketHolder.TYPE, ChunkPos.unpack(iterator.nextLong()),
                        ControlledVehicleTicketPolicy.HIGH_ALTITUDE_TICKET_RADIUS);
            }
            corridors++;
        }
        state.lastAircraftCorridors = corridors;
        state.aircraftCorridorsTotal += corridors;
    }

    /**
     * Checks direct passengers only.
     */
    private static boolean carriesPlayer(Entity entity) {
        for (Entity passenger : entity.getPassengers()) {
            if (passenger instanceof Player) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the plan's candidates in order. A chunk already sent is skipped, an uncached one is
     * requested, and a cached one is sent if its wire size fits the bucket. The first chunk that
     * does not fit stops sending for the rest of the tick, even when a smaller later chunk would
     * fit.
     */
    private void stream(ServerPlayer player, PlayerState state, SurfaceRuntimePipeline pipeline, Vec3 velocity,
                        double speed, Optional<HvsVehicleAdapter.Prediction> prediction, double streamX,
                        double streamZ, LongSet desired) {
        long now = System.nanoTime();
        SurfaceStreamingScheduler.PlanMode mode = planMode;
        // Preparation uses the fixed preparing radius; flight lets the plan mode choose a radius
        // from speed.
        int readyRadius = state.mode == HvsFlightState.PREPARING_FLIGHT ? SurfaceStreamingScheduler.PREPARING_READY_RADIUS_CHUNKS : mode.flightReadyRadiusChunks(speed);
        // A camera hint steers the plan only within one second of its arrival.
        Optional<Vec3> cameraDirection = state.cameraHintNanos != 0L
                && now - state.cameraHintNanos <= CAMERA_HINT_FRESH_NANOS
                ? Optional.of(new Vec3(state.cameraDirectionX, 0.0, state.cameraDirectionZ)) : Optional.empty();
        SurfaceStreamingScheduler.SpeedTier previousTier = state.speedTier;
        // The tier moves with speed via SurfaceStreamingScheduler.nextTier; changes are logged
        // unless the plan mode is corridor-only.
        state.speedTier = SurfaceStreamingScheduler.nextTier(previousTier, speed);
        if (state.speedTier != previousTier && !mode.corridorOnly()) {
            HighVelocityStreamingMod.LOGGER.info("HVS visual tier {} -> {} for {} at {} b/s (cone core {} deg x {} ch, outer {} deg x {} ch, lateral reach {} chunks)",
                    previousTier, state.speedTier, player.getGameProfile().name(),
                    Math.round(speed), Math.round(state.speedTier.coreFovDegrees()),
                    state.speedTier.coreDepthChunks(),
                    Math.round(state.speedTier.outerFovDegrees()),
                    state.speedTier.outerDepthChunks(),
                    String.format(Locale.ROOT, "%.1f", state.speedTier.lateralReachChunks()));
        }
        SurfaceStreamingScheduler.Plan plan = SurfaceStreamingScheduler.plan(streamX, streamZ, velocity, speed,
                prediction, readyRadius, cameraDirection, state.speedTier, mode);
        state.lastPlanCandidates = plan.candidates().size();
        state.lastPlanVisualDepth = plan.visualDepthChunks();
        state.lastPlanVisualCoreDepth = plan.visualCoreDepthChunks();
        state.lastPlanVisualFarDepth = plan.visualFarDepthChunks();
        // Every planned key is kept desired, sent or not, so the pipeline retains work for it.
        plan.addChunkKeysTo(desired);
        state.lastPlanReady = plan.zoneCount(SurfaceStreamingScheduler.Zone.READY);
        state.lastPlanVisualCore = plan.zoneCount(SurfaceStreamingScheduler.Zone.VISUAL_CORE);
        state.lastPlanVisualMargin = plan.zoneCount(SurfaceStreamingScheduler.Zone.VISUAL_MARGIN);
        state.lastPlanWarm = plan.zoneCount(SurfaceStreamingScheduler.Zone.WARM);
        state.lastPlanConversion = plan.zoneCount(SurfaceStreamingScheduler.Zone.CONVERSION);
        state.lastPlanPrefetch = plan.zoneCount(SurfaceStreamingScheduler.Zone.PREFETCH);
        int sentThisTick = 0;
        int requestedThisTick = 0;
        boolean requestSaturated = false;
        boolean networkSaturated = false;
        List<SurfaceStreamingScheduler.Candidate> candidates = plan.candidates();
        for (int index = 0; index < candidates.size(); index++) {
            // The loop ends only when both sending and requesting are finished, so requests
            // continue after the send cap is reached and vice versa.
            boolean sendingDone = networkSaturated || sentThisTick >= MAX_SURFACE_CHUNKS_PER_TICK;
            boolean requestingDone = requestSaturated || requestedThisTick >= MAX_SURFACE_REQUESTS_PER_TICK;
            if (sendingDone && requestingDone) {
                break;
            }
            SurfaceStreamingScheduler.Candidate candidate = candidates.get(index);
            long key = pack(candidate.chunkX(), candidate.chunkZ());
            if (state.sent.contains(key)) {
                continue;
            }
            SurfaceChunkRecord record = pipeline.getCached(candidate.chunkX(), candidate.chunkZ());
            if (record == null) {
                if (!requestingDone) {
                    // Example: a 0.5 s deadline becomes now plus 500,000,000 ns.
                    long deadlineNanos = now + (long) (candidate.deadlineSeconds() * 1e9);
                    SurfaceRuntimePipeline.RequestStatus request = pipeline.request(player.level(),
                            candidate.chunkX(), candidate.chunkZ(),
                            new SurfaceRuntimePipeline.RequestPriority(candidate.zone().priorityClass(),
                                    deadlineNanos));
                    if (request == SurfaceRuntimePipeline.RequestStatus.ENQUEUED) {
                        requestedThisTick++;
                    }
                    // A REJECTED request ends requesting for the tick; only ENQUEUED counts toward
                    // the cap, and any other status counts toward neither.
                    if (request == SurfaceRuntimePipeline.RequestStatus.REJECTED) {
                        requestSaturated = true;
                    }
                }
            } else if (!sendingDone) {
                // Compressed payload plus packet framing.
                int wireBytes = record.compressedLength() + HvsNetworking.SURFACE_WIRE_OVERHEAD_BYTES;
                if (wireBytes > state.bandwidth.sendable(true)) {
                    networkSaturated = true;
                } else {
                    ServerPlayNetworking.send(player, HvsNetworking.SurfaceChunkPayload.fromRecord(record));
                    state.sent.add(key);
                    state.bandwidth.charge(wireBytes);
                    state.surfaceChunksSent++;
                    state.surfaceBytesSent += wireBytes;
                    state.surfaceCompressedBytesSent += record.compressedLength();
                    state.recordSurfaceBytes(wireBytes, now);
                    sentThisTick++;
                }
            }
        }
        state.lastSentThisTick = sentThisTick;
        state.lastRequestedThisTick = requestedThisTick;
        state.lastRequestSaturated = requestSaturated;
        state.lastNetworkSaturated = networkSaturated;
        state.lastCameraHintFresh = cameraDirection.isPresent();
        if (sentThisTick >= MAX_SURFACE_CHUNKS_PER_TICK) {
            state.surfaceSendCapTicks++;
        }
        if (requestSaturated || requestedThisTick >= MAX_SURFACE_REQUESTS_PER_TICK) {
            state.surfaceRequestCapTicks++;
        }
        if (networkSaturated) {
            state.surfaceNetworkSaturatedTicks++;
        }
        // History is pruned only once it exceeds 8192 keys, with the current plan's keys handed to
        // the policy.
        if (state.sent.size() > 8192) {
            LongOpenHashSet currentPlan = new LongOpenHashSet(plan.candidates().size());
            plan.addChunkKeysTo(currentPlan);
            SurfaceSentHistoryPolicy.PruneResult prune = SurfaceSentHistoryPolicy.pruneIfNeeded(
                    state.sent, currentPlan, 8192);
            if (prune.pruned()) {
                state.surfaceSentHistoryPrunes++;
                state.surfaceSentHistoryEntriesPruned += prune.entriesPruned();
            }
        }
    }

    /**
     * Cached by dimension. The overworld's prebaked store sits under a fixed name and other
     * dimensions under their storage name; each new pipeline triggers a budget rebalance. gameDir
     * must be set, which started ensures before the first call.
     */
    private SurfaceRuntimePipeline pipelineFor(ServerLevel level) {
        SurfaceRuntimePipeline existing = pipelines.get(level.dimension());
        if (existing != null) {
            return existing;
        }
        String storageName = SurfaceStoragePaths.dimensionStorageName(level.dimension());
        Path prebaked = level.dimension().equals(Level.OVERWORLD)
                ? gameDir.resolve("surface-flight-db").resolve("overworld")
                : gameDir.resolve("surface-flight-db").resolve(storageName);
        Path jitCache = gameDir.resolve("hvs-cache").resolve("surface-region").resolve(storageName);
        SurfaceRuntimePipeline pipeline = new SurfaceRuntimePipeline(level.dimension().identifier().toString(),
                prebaked, jitCache, workers);
        pipelines.put(level.dimension(), pipeline);
        rebalanceCacheBudgets();
        SurfaceRuntimePipeline.MetricsSnapshot metrics = pipeline.snapshot();
        HighVelocityStreamingMod.LOGGER.info("HVS Surface pipeline {}: prebaked={} jitCache={} jitCompression={} compressedCache={} MiB decodedHot={} entries",
                metrics.dimensionId(), prebaked.toAbsolutePath(), jitCache.toAbsolutePath(),
                metrics.jitCompression(), metrics.compressedCacheBudget() / 1_048_576L,
                metrics.decodedCacheBudgetEntries());
        return pipeline;
    }

    SurfaceRuntimePipeline existingPipeline(ResourceKey<Level> dimension) {
        return pipelines.get(dimension);
    }

    SurfaceRuntimePipeline pipelineForRefresh(ServerLevel level) {
        return pipelineFor(level);
    }

    public SurfaceRuntimePipeline pipelineForCompanionPrebake(ServerLevel level) {
        return pipelineFor(level);
    }

    public void publishCompanionPrebake(ResourceKey<Level> dimension, LongSet keys) {
        resendSurfaceChunks(dimension, keys);
    }

    /** Forgets that the given chunks were sent, so active fliers in the dimension receive them again. */
    void resendSurfaceChunks(ResourceKey<Level> dimension, LongSet keys) {
        if (keys == null || keys.isEmpty()) {
            return;
        }
        for (PlayerState state : players.values()) {
            if (dimension.equals(state.streamDimension) && state.mode.surfaceActive()) {
                // The keys come as ChunkPos.pack (x low); the sent set holds pack keys (x high).
                keys.forEach((long key) -> state.sent.remove(pack(ChunkPos.getX(key), ChunkPos.getZ(key))));
            }
        }
    }

    /** Splits the global cache budgets evenly across dimension pipelines. */
    private void rebalanceCacheBudgets() {
        int dimensions = Math.max(1, pipelines.size());
        long compressedPerDimension = Math.max(1_048_576L, globalCompressedCacheBudget / dimensions);
        int decodedPerDimension = Math.max(1, globalDecodedHotEntries / dimensions);
        for (SurfaceRuntimePipeline pipeline : pipelines.values()) {
            pipeline.setCacheBudgets(compressedPerDimension, decodedPerDimension);
        }
    }

    /**
     * Honored only while preparing, for the current protocol, session and dimension. The client
     * must report its renderer ready and at least MIN_READY_CHUNKS both cached and local; a lower
     * report is ignored and the state keeps preparing.
     */
    private void acknowledgeReady(ServerPlayer player, HvsNetworking.FlightReadyPayload payload) {
        PlayerState state = players.get(player.getUUID());
        if (state == null || state.mode != HvsFlightState.PREPARING_FLIGHT) {
            return;
        }
        if (payload.protocolVersion() != HvsNetworking.FLIGHT_PROTOCOL_VERSION || payload.sessionId() != state.sessionId) {
            return;
        }
        if (!payload.dimensionId().equals(player.level().dimension().identifier().toString())) {
            return;
        }
        if (!player.level().dimension().equals(state.streamDimension)) {
            return;
        }
        boolean ready = payload.rendererReady() && payload.cachedChunks() >= MIN_READY_CHUNKS
                && payload.localChunks() >= MIN_READY_CHUNKS;
        if (!ready) {
            return;
        }
        state.clientReady = true;
        state.lastReadyCachedChunks = payload.cachedChunks();
        state.lastReadyLocalChunks = payload.localChunks();
        enterFlightWorld(player, state, state.lastSpeedBlocksPerSecond, "renderer-ready-ack");
    }

    /**
     * Honored only while restoring and for the current session and dimension. The switch to
     * NORMAL_WORLD needs the client's center chunk loaded and at least 21 nearby full chunks;
     * otherwise the restore continues until the timeout.
     */
    private void acknowledgeRestore(ServerPlayer player, HvsNetworking.FlightRestoreReadyPayload payload) {
        PlayerState state = players.get(player.getUUID());
        if (state == null || state.mode != HvsFlightState.RESTORING_NORMAL) {
            return;
        }
        if (payload.protocolVersion() != HvsNetworking.FLIGHT_PROTOCOL_VERSION || payload.sessionId() != state.sessionId) {
            return;
        }
        if (!payload.dimensionId().equals(player.level().dimension().identifier().toString())) {
            return;
        }
        if (payload.centerLoaded() && payload.nearbyFullChunks() >= 21) {
            state.lastRestoreNearbyFullChunks = payload.nearbyFullChunks();
            transitionNormal(player, state, state.lastSpeedBlocksPerSecond, "client-vanilla-restored-ack");
        }
    }

    /** Handles a client report about its controlled vehicle: clears recovery on a match, re-sends
     * the continuity target when the server passenger graph changed, otherwise repairs the pairing
     * or passenger state and eventually fails open. */
    private void handleVehicleContinuityRequest(ServerPlayer player,
                                                HvsNetworking.VehicleContinuityRequestPayload payload) {
        PlayerState state = players.get(player.getUUID());
        if (state == null || !state.mode.surfaceActive()) {
            return;
        }
        if (payload.protocolVersion() != HvsNetworking.VEHICLE_CONTINUITY_PROTOCOL_VERSION || payload.sessionId() != state.sessionId) {
            return;
        }
        if (!payload.dimensionId().equals(player.level().dimension().identifier().toString())) {
            return;
        }
        if (!player.level().dimension().equals(state.streamDimension)) {
            return;
        }
        Entity vehicle = player.getVehicle();
        boolean sameVehicle = vehicle != null && vehicle != player && vehicle.getId() == payload.expectedVehicleId();
        if (sameVehicle && payload.clientEntityPresent() && payload.clientVehicleId() == vehicle.getId()) {
            int repairedAfterReports = state.vehicleContinuityMismatchStreak;
            state.vehicleContinuityRecoveryReports++;
            clearVehicleContinuityRecovery(state);
            if (repairedAfterReports > 0) {
                HighVelocityStreamingMod.LOGGER.info("{} HVS vehicle continuity recovered session={} vehicleId={} after {} report(s); Surface flight remains active",
                        player.getGameProfile().name(), state.sessionId, vehicle.getId(), repairedAfterReports);
            }
            return;
        }
        if (!sameVehicle) {
            state.vehicleContinuityServerGraphChanged++;
            HighVelocityStreamingMod.LOGGER.warn("{} HVS vehicle continuity mismatch session={}: expectedVehicleId={} clientVehicleId={} currentServerVehicleId={}; server passenger graph changed before repair",
                    player.getGameProfile().name(), state.sessionId,
                    payload.expectedVehicleId(), payload.clientVehicleId(),
                    vehicle != null && vehicle != player ? vehicle.getId() : -1);
            clearVehicleContinuityRecovery(state);
            sendVehicleContinuity(player, state, player.level().dimension());
            return;
        }
        state.vehicleContinuityMismatchRequests++;
        // The streak comes from the policy given the previous report tick; the first report of a
        // streak stamps the start tick the fail-open grace is measured from.
        long currentTick = player.level().getServer().getTickCount();
        state.vehicleContinuityMismatchStreak = VehicleContinuityRecoveryPolicy.nextReportStreak(
                state.vehicleContinuityMismatchStreak, state.lastVehicleContinuityMismatchTick, currentTick);
        if (state.vehicleContinuityMismatchStreak == 1) {
            state.firstVehicleContinuityMismatchTick = currentTick;
        }
        state.lastVehicleContinuityMismatchTick = currentTick;
        boolean fullPairingSent = false;
        // The vehicle's tickets are refreshed before the repair, so its chunk is held while the
        // pairing is rebuilt.
        if (!payload.clientEntityPresent()) {
            refreshControlledVehicleSafetyTickets(player, state, vehicle, vehicle.getDeltaMovement());
            ChunkMapEntityTrackingAccess.RepairResult repair = ((ChunkMapEntityTrackingAccess)
                    player.level().getChunkSource().chunkMap).hvs$repairEntityPairing(player, vehicle);
            fullPairingSent = repair.fullPairingSent();
            if (fullPairingSent) {
                state.vehicleContinuityFullRepairs++;
                if (repair == ChunkMapEntityTrackingAccess.RepairResult.DIRECT_PAIRING) {
                    state.vehicleContinuityDirectFullRepairs++;
                }
                HighVelocityStreamingMod.LOGGER.warn("{} HVS vehicle continuity session={}: client missing entity {}; resent full entity pairing via {}",
                        player.getGameProfile().name(), state.sessionId, vehicle.getId(), repair);
            } else {
                state.vehicleContinuityFullRepairMisses++;
                HighVelocityStreamingMod.LOGGER.warn("{} HVS vehicle continuity session={}: live vehicle {} was unavailable for full re-pair",
                        player.getGameProfile().name(), state.sessionId, vehicle.getId());
            }
        }
        long now = System.nanoTime();
        // Skipped when a full pairing was already sent, and otherwise limited to one resend per
        // 250 ms.
        if (!fullPairingSent && (state.lastVehicleContinuityResendNanos == 0L
                || now - state.lastVehicleContinuityResendNanos >= VEHICLE_CONTINUITY_RESEND_MIN_NANOS)) {
            state.lastVehicleContinuityResendNanos = now;
            state.vehicleContinuityResends++;
            player.connection.send(new ClientboundSetPassengersPacket(vehicle));
            HighVelocityStreamingMod.LOGGER.warn("{} HVS vehicle continuity mismatch session={}: serverVehicleId={} clientVehicleId={}; resent vanilla passenger state",
                    player.getGameProfile().name(), state.sessionId, vehicle.getId(), payload.clientVehicleId());
        }
        if (state.mode == HvsFlightState.FLIGHT_WORLD && state.vanillaSuppressed) {
            if (VehicleContinuityRecoveryPolicy.shouldFailOpen(state.vehicleContinuityMismatchStreak,
                    state.firstVehicleContinuityMismatchTick, currentTick)) {
                state.vehicleContinuityDelayedFailOpens++;
                failOpenReset(player, state, player.level().dimension(),
                        "sustained-client-vehicle-continuity-mismatch");
            } else {
                state.vehicleContinuityFailOpenDeferrals++;
                if (state.vehicleContinuityMismatchStreak == 1) {
                    HighVelocityStreamingMod.LOGGER.warn("{} HVS vehicle continuity repair grace started session={} vehicleId={}; deferring Vanilla restore for at least {} ticks",
                            player.getGameProfile().name(), state.sessionId, vehicle.getId(),
                            VehicleContinuityRecoveryPolicy.MIN_FAIL_OPEN_TICKS);
                }
            }
        }
    }

    /**
     * Streak, tick stamps and resend throttle are cleared together so a new streak starts from
     * nothing.
     */
    private static void clearVehicleContinuityRecovery(PlayerState state) {
        state.vehicleContinuityMismatchStreak = 0;
        state.firstVehicleContinuityMismatchTick = -1L;
        state.lastVehicleContinuityMismatchTick = -1L;
        state.lastVehicleContinuityResendNanos = 0L;
    }

    /**
     * Accepted whenever the dimension matches. A zero or changed radius drops the cached plan so
     * streamLod rebuilds it; the timestamp feeds the freshness check in tick.
     */
    private void acceptLodState(ServerPlayer player, HvsNetworking.LodStatePayload payload) {
        PlayerState state = players.get(player.getUUID());
        if (state == null) {
            return;
        }
        if (!payload.dimensionId().equals(player.level().dimension().identifier().toString())) {
            return;
        }
        int previousRadius = state.lodRadiusChunks;
        state.lodRadiusChunks = payload.radiusChunks();
        state.lodStateNanos = System.nanoTime();
        if (state.lodRadiusChunks <= 0 || state.lodRadiusChunks != previousRadius) {
            state.lodPlan = null;
            state.lodPlanChunkKey = Long.MIN_VALUE;
        }
    }

    /** Streams distant-LOD surface chunks from its own byte budget, resuming the plan scan at
     * the cursor. Sends wait while Vanilla chunks are pending when Vanilla traffic is capped. */
    private void streamLod(ServerPlayer player, PlayerState state, SurfaceRuntimePipeline pipeline,
                           LongOpenHashSet desired, double x, double z, long now) {
        state.lodByteTokens = Math.min(LOD_BYTES_PER_SECOND, state.lodByteTokens + LOD_BYTES_PER_SECOND / 20.0);
        // Floor before the shift keeps negative coordinates correct: x = −1.5 floors to −2, which
        // shifts to chunk −1.
        long chunkKey = pack((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
        // The plan is rebuilt and the cursor reset only when the player enters a new chunk.
        if (state.lodPlan == null || state.lodPlanChunkKey != chunkKey) {
            state.lodPlan = SurfaceStreamingScheduler.planLod(x, z, state.lodRadiusChunks);
            state.lodPlanChunkKey = chunkKey;
            state.lodCursor = 0;
        }
        List<SurfaceStreamingScheduler.Candidate> candidates = state.lodPlan.candidates();
        if (candidates.isEmpty()) {
            return;
        }
        // While Vanilla traffic shares the budget and the chunk sender has chunks pending, LOD
        // sends wait but requests still go out.
        boolean vanillaFirst = VanillaChunkTraffic.CAP_VANILLA_CHUNKS
                && ((PlayerChunkSenderPendingAccess) player.connection.chunkSender).hvs$pendingChunkCount() > 0;
        int sent = 0;
        int requested = 0;
        int scanned = 0;
        int limit = candidates.size();
        while (scanned < limit && (sent < MAX_LOD_CHUNKS_PER_TICK || requested < MAX_LOD_REQUESTS_PER_TICK)) {
            if (state.lodCursor >= limit) {
                state.lodCursor = 0;
            }
            SurfaceStreamingScheduler.Candidate candidate = candidates.get(state.lodCursor++);
            scanned++;
            long key = pack(candidate.chunkX(), candidate.chunkZ());
            if (state.sent.contains(key)) {
                continue;
            }
            // Unsent keys are marked desired so retainOnly keeps the pipeline's work for them.
            desired.add(key);
            SurfaceChunkRecord record = pipeline.getCached(candidate.chunkX(), candidate.chunkZ());
            if (record == null) {
                if (requested >= MAX_LOD_REQUESTS_PER_TICK) {
                    continue;
                }
                long deadlineNanos = now + (long) (candidate.deadlineSeconds() * 1e9);
                if (pipeline.request(player.level(), candidate.chunkX(), candidate.chunkZ(),
                        new SurfaceRuntimePipeline.RequestPriority(candidate.zone().priorityClass(), deadlineNanos))
                        == SurfaceRuntimePipeline.RequestStatus.ENQUEUED) {
                    requested++;
                }
                continue;
            }
            if (sent >= MAX_LOD_CHUNKS_PER_TICK || vanillaFirst) {
                continue;
            }
            int wireBytes = record.compressedLength() + HvsNetworking.SURFACE_WIRE_OVERHEAD_BYTES;
            // Both the LOD bucket and the shared surface bucket must cover the send; running short
            // ends the scan, and since the cursor has already advanced, that chunk is revisited
            // only when the cursor wraps.
            if (wireBytes > state.lodByteTokens || wireBytes > state.bandwidth.sendable(true)) {
                break;
            }
            ServerPlayNetworking.send(player, HvsNetworking.SurfaceChunkPayload.fromRecord(record));
            state.sent.add(key);
            state.lodByteTokens -= wireBytes;
            state.bandwidth.charge(wireBytes);
            sent++;
        }
    }

    /**
     * Unlimited when Vanilla traffic is not capped or the player has no state; the allowance is
     * computed with the flag false only while restoring.
     */
    public int vanillaChunkAllowance(ServerPlayer player) {
        if (!VanillaChunkTraffic.CAP_VANILLA_CHUNKS) {
            return Integer.MAX_VALUE;
        }
        PlayerState state = players.get(player.getUUID());
        if (state == null) {
            return Integer.MAX_VALUE;
        }
        return state.bandwidth.vanillaChunkAllowance(state.mode != HvsFlightState.RESTORING_NORMAL);
    }

    /**
     * Charges one chunk at a time so each chunk goes through the bandwidth's own accounting; zero
     * or negative counts do nothing.
     */
    public void chargeVanillaChunks(ServerPlayer player, int chunks) {
        if (!VanillaChunkTraffic.CAP_VANILLA_CHUNKS || chunks <= 0) {
            return;
        }
        PlayerState state = players.get(player.getUUID());
        if (state == null) {
            return;
        }
        for (int i = 0; i < chunks; i++) {
            state.bandwidth.chargeVanillaChunk();
        }
    }

    /**
     * True only in FLIGHT_WORLD with suppression on.
     */
    public boolean shouldSuppressVanillaChunks(ServerPlayer player) {
        PlayerState state = players.get(player.getUUID());
        return state != null && state.mode == HvsFlightState.FLIGHT_WORLD && state.vanillaSuppressed;
    }

    /**
     * The client is told before any drops are queued; the whole tracking view is queued and
     * drained at 128 per tick, and any earlier drop or restore queue is discarded.
     */
    private void enterVanillaSuppression(ServerPlayer player, PlayerState state) {
        state.vanillaSuppressed = true;
        ServerPlayNetworking.send(player, new HvsNetworking.TerrainSuppressionPayload(
                HvsNetworking.FLIGHT_PROTOCOL_VERSION, state.sessionId, player.level().dimension().identifier().toString(), true));
        state.pendingVanillaDrops.clear();
        state.pendingVanillaRestores.clear();
        player.getChunkTrackingView().forEach(state.pendingVanillaDrops::addLast);
        HighVelocityStreamingMod.LOGGER.info("{} suppressing Vanilla chunk delivery; queued {} client chunk drops",
                player.getGameProfile().name(), state.pendingVanillaDrops.size());
    }

    /**
     * Stops early when the queue empties; each drop removes one chunk from the client.
     */
    private void drainVanillaDrops(ServerPlayer player, PlayerState state) {
        int budget = VANILLA_DROP_BUDGET_PER_TICK;
        while (budget-- > 0) {
            ChunkPos pos = state.pendingVanillaDrops.pollFirst();
            if (pos == null) {
                break;
            }
            player.connection.chunkSender.dropChunk(player, pos);
        }
    }

    /** Ends suppression and queues the tracked Vanilla chunks nearest-first for paced re-sending. */
    private void beginPacedVanillaRestore(ServerPlayer player, PlayerState state) {
        state.vanillaSuppressed = false;
        if (ServerPlayNetworking.canSend(player, HvsNetworking.TERRAIN_SUPPRESSION)) {
            ServerPlayNetworking.send(player, new HvsNetworking.TerrainSuppressionPayload(
                    HvsNetworking.FLIGHT_PROTOCOL_VERSION, state.sessionId, player.level().dimension().identifier().toString(), false));
        }
        state.pendingVanillaDrops.clear();
        state.pendingVanillaRestores.clear();
        int suppressedBacklog = ((PlayerChunkSenderPendingAccess) player.connection.chunkSender)
                .hvs$clearPendingChunks();
        ChunkPos center = player.chunkPosition();
        ArrayList<ChunkPos> restore = new ArrayList<>();
        player.getChunkTrackingView().forEach(restore::add);
        restore.sort(Comparator.comparingLong(pos -> {
            long dx = (long) pos.x() - center.x();
            long dz = (long) pos.z() - center.z();
            return dx * dx + dz * dz;
        }));
        state.pendingVanillaRestores.addAll(restore);
        state.vanillaRestoreChunksQueued += restore.size();
        HighVelocityStreamingMod.LOGGER.info("{} restoring Vanilla chunk delivery progressively; clearedSuppressedPending={} queued={} budget={}/tick",
                player.getGameProfile().name(), suppressedBacklog, restore.size(), VANILLA_RESTORE_BUDGET_PER_TICK);
    }

    /**
     * A chunk not yet ready goes to the back of the queue and still uses up a slot, so a tick with
     * only unready chunks marks nothing, and at most 24 chunks are handled per tick.
     */
    private void drainVanillaRestores(ServerPlayer player, PlayerState state) {
        int budget = VANILLA_RESTORE_BUDGET_PER_TICK;
        ChunkMap chunkMap = player.level().getChunkSource().chunkMap;
        while (budget-- > 0) {
            ChunkPos pos = state.pendingVanillaRestores.pollFirst();
            if (pos == null) {
                break;
            }
            LevelChunk chunk = chunkMap.getChunkToSend(pos.pack());
            if (chunk == null) {
                // Not ready yet; retry later.
                state.pendingVanillaRestores.addLast(pos);
                continue;
            }
            player.connection.chunkSender.markChunkPendingToSend(chunk);
            state.vanillaRestoreChunksMarked++;
        }
    }

    /**
     * Unlike the paced restore, every ready tracked chunk is re-marked at once; chunks not ready
     * now are not queued for later.
     */
    private void leaveVanillaSuppression(ServerPlayer player, PlayerState state) {
        state.vanillaSuppressed = false;
        if (ServerPlayNetworking.canSend(player, HvsNetworking.TERRAIN_SUPPRESSION)) {
            ServerPlayNetworking.send(player, new HvsNetworking.TerrainSuppressionPayload(
                    HvsNetworking.FLIGHT_PROTOCOL_VERSION, state.sessionId, player.level().dimension().identifier().toString(), false));
        }
        state.pendingVanillaDrops.clear();
        state.pendingVanillaRestores.clear();
        ChunkMap chunkMap = player.level().getChunkSource().chunkMap;
        int[] queued = {0};
        player.getChunkTrackingView().forEach(pos -> {
            LevelChunk chunk = chunkMap.getChunkToSend(pos.pack());
            if (chunk != null) {
                player.connection.chunkSender.markChunkPendingToSend(chunk);
                queued[0]++;
            }
        });
        HighVelocityStreamingMod.LOGGER.info("{} restoring Vanilla chunk delivery; re-queued {} ready chunks",
                player.getGameProfile().name(), queued[0]);
    }

    /**
     * Tells the client suppression ended and clears all pending chunk queues without re-sending
     * anything, leaving redelivery to later Vanilla activity.
     */
    private void disableVanillaSuppressionWithoutBulkRestore(ServerPlayer player, PlayerState state) {
        state.vanillaSuppressed = false;
        if (ServerPlayNetworking.canSend(player, HvsNetworking.TERRAIN_SUPPRESSION)) {
            ServerPlayNetworking.send(player, new HvsNetworking.TerrainSuppressionPayload(
                    HvsNetworking.FLIGHT_PROTOCOL_VERSION, state.sessionId, player.level().dimension().identifier().toString(), false));
        }
        state.pendingVanillaDrops.clear();
        state.pendingVanillaRestores.clear();
        int clearedPending = ((PlayerChunkSenderPendingAccess) player.connection.chunkSender).hvs$clearPendingChunks();
        HighVelocityStreamingMod.LOGGER.info("{} disabled Vanilla suppression without bulk restore; clearedPending={}",
                player.getGameProfile().name(), clearedPending);
    }

    /**
     * Puts x in the high 32 bits and z in the low 32, masked so a negative z does not smear into
     * x: (1, −1) becomes 0x1FFFFFFFF.
     */
    private static long pack(int x, int z) {
        return (long) x << 32 ^ z & 0xFFFFFFFFL;
    }

    /**
     * Drains the Vanilla chunk bytes and frames counted since the last call, adds them to the
     * running total, and opens the tick's budget from the current cap, peak and burst depth.
     */
    private static void chargeBandwidth(ServerPlayer player, PlayerState state) {
        VanillaChunkTraffic.Drained vanilla = VanillaChunkTraffic.drain(player.getUUID());
        state.vanillaChunkBytesSent += vanilla.bytes();
        state.bandwidth.beginTick(HvsNetworking.surfaceBytesPerSecondCap(), peakBytesPerSecond(), surfaceBurstBytes(),
                vanilla.bytes(), vanilla.frames(), VanillaChunkTraffic.CAP_VANILLA_CHUNKS);
    }

    /**
     * When Vanilla traffic is not counted, each new session starts with a full burst; when it is
     * counted, the balance carries over.
     */
    private static void resetBandwidthForSession(PlayerState state) {
        if (!VanillaChunkTraffic.CAP_VANILLA_CHUNKS) {
            state.bandwidth.fill(surfaceBurstBytes());
        }
    }

    /**
     * Per-player state, mutated on the server thread by the tick and the re-posted packet
     * handlers. Most fields are diagnostics counters; mode, sessionId, vanillaSuppressed, the sent
     * set and the two Vanilla queues drive behavior.
     */
    private static final class PlayerState {
        HvsFlightState mode = HvsFlightState.NORMAL_WORLD;
        long sessionId;
        String transitionReason = "initial";
        long stateEnterNanos;
        int stateHeartbeatTicks;
        boolean clientReady;
        boolean vanillaSuppressed;
        boolean highAltitudeTerrainActive;
        boolean playerChunksSuspended;
        boolean bubbleActive;
        int bridgedNow;
        long bridgedTotal;
        long lastTickNanos;
        long heldTrackedRemovals;
        int lastAircraftCorridors;
        int lastVehicleTicketRadius; // 0 while the altitude bubble suspends the ticket
        long aircraftCorridorsTotal;
        long vehicleMovesSnapped;
        long vehicleSnapColumns;
        long stallResyncs;
        long stallMovesMerged;
        long stallBacklogsHandedToVanilla;
        int belowExitTicks;
        /**
         * Starts at infinity, read as no ground below, until the first tick measures it.
         */
        double lastGroundClearance = Double.POSITIVE_INFINITY;
        int approachTicks;
        boolean groundHoldLogged;
        int restoreTicks;
        int lastReadyCachedChunks;
        int lastReadyLocalChunks;
        int lastRestoreNearbyFullChunks;
        /**
         * Starts with one burst depth computed at construction.
         */
        final PlayerBandwidth bandwidth = new PlayerBandwidth(surfaceBurstBytes());
        long vanillaChunkBytesSent;
        long borderWarnNanos;
        // Distant-LOD stream state: the client-requested radius and its own byte budget. lodPlan
        // is rebuilt when the player crosses a chunk; lodCursor lets each tick resume the scan.
        int lodRadiusChunks;
        long lodStateNanos;
        double lodByteTokens;
        SurfaceStreamingScheduler.Plan lodPlan;
        /**
         * Long.MIN_VALUE never equals a real chunk key, so the first LOD pass always builds a
         * plan.
         */
        long lodPlanChunkKey = Long.MIN_VALUE;
        int lodCursor;
        SurfaceStreamingScheduler.SpeedTier speedTier = SurfaceStreamingScheduler.SpeedTier.NORMAL;
        long surfaceChunksSent;
        long surfaceBytesSent;
        long surfaceCompressedBytesSent;
        long flightEnterNanos;
        long flightEndNanos;
        long rateWindowStartNanos;
        long rateWindowBytes;
        double lastCompletedRateBytesPerSecond;
        double lastSpeedBlocksPerSecond;
        double lastVelocityX;
        double lastVelocityY;
        double lastVelocityZ;
        double cameraDirectionX;
        double cameraDirectionZ;
        long cameraHintNanos;
        double lastPlayerY;
        double lastStreamX;
        double lastStreamZ;
        boolean haveLastStreamPosition;
        int reentryGuardTicks;
        int lastPlanCandidates;
        int lastPlanVisualDepth;
        int lastPlanVisualCoreDepth;
        int lastPlanVisualFarDepth;
        int lastPlanReady;
        int lastPlanVisualCore;
        int lastPlanVisualMargin;
        int lastPlanWarm;
        int lastPlanConversion;
        int lastPlanPrefetch;
        boolean lastCameraHintFresh;
        int lastSentThisTick;
        int lastRequestedThisTick;
        boolean lastRequestSaturated;
        boolean lastNetworkSaturated;
        long surfaceSendCapTicks;
        long surfaceRequestCapTicks;
        long surfaceNetworkSaturatedTicks;
        long surfaceSentHistoryPrunes;
        long surfaceSentHistoryEntriesPruned;
        boolean protocolCapable;
        /**
         * -1 means no continuity packet has been sent for this state.
         */
        int lastControlledEntityId = -1;
        boolean lastVehicleControlled;
        long vehicleContinuityMismatchRequests;
        long vehicleContinuityResends;
        long vehicleContinuityFullRepairs;
        long vehicleContinuityDirectFullRepairs;
        long vehicleContinuityFullRepairMisses;
        long vehicleContinuityServerGraphChanged;
        long vehicleTrackingRepairs;
        long vehicleContinuityRecoveryReports;
        int vehicleContinuityMismatchStreak;
        long firstVehicleContinuityMismatchTick = -1L;
        long lastVehicleContinuityMismatchTick = -1L;
        long vehicleContinuityFailOpenDeferrals;
        long vehicleContinuityDelayedFailOpens;
        long lastVehicleContinuityResendNanos;
        long lastVehicleTrackingRepairLogNanos;
        int lastVehicleTicketCenters;
        long vehicleTicketRefreshes;
        long vehicleTicketCentersRefreshed;
        long vanillaRestoreChunksQueued;
        long vanillaRestoreChunksMarked;
        ResourceKey<Level> streamDimension;
        /**
         * Keys use this class's pack layout; surface and LOD streams share the set, so a chunk
         * sent by one is skipped by the other.
         */
        final LongOpenHashSet sent = new LongOpenHashSet();
        final ArrayDeque<ChunkPos> pendingVanillaDrops = new ArrayDeque<>();
        final ArrayDeque<ChunkPos> pendingVanillaRestores = new ArrayDeque<>();

        /**
         * Fixed one-second windows: once a second or more has passed, the completed rate is
         * computed from bytes before this send and a new window opens with it. Example: 600,000
         * bytes over 1.2 s records 500,000 bytes per second.
         */
        void recordSurfaceBytes(long bytes, long now) {
            if (rateWindowStartNanos == 0L) {
                rateWindowStartNanos = now;
            }
            long elapsed = now - rateWindowStartNanos;
            if (elapsed >= 1_000_000_000L) {
                lastCompletedRateBytesPerSecond = elapsed > 0
                        ? rateWindowBytes * 1_000_000_000.0 / elapsed : 0.0;
                rateWindowStartNanos = now;
                rateWindowBytes = 0;
            }
            rateWindowBytes += bytes;
        }

        /**
         * Zero until a flight starts; measured to now while streaming is active or no end is
         * stamped, otherwise to the stamped end.
         */
        double flightSeconds(long now) {
            if (flightEnterNanos == 0L) {
                return 0.0;
            }
            long end = mode.surfaceActive() || flightEndNanos == 0L ? now : flightEndNanos;
            return Math.max(0L, end - flightEnterNanos) / 1_000_000_000.0;
        }

        /**
         * Reports the open window's rate so far; an empty window a second or older reads zero, and
         * a missing or zero-length window falls back to the last completed rate.
         */
        double recentSurfaceBytesPerSecond(long now) {
            if (rateWindowStartNanos == 0L) {
                return lastCompletedRateBytesPerSecond;
            }
            long elapsed = now - rateWindowStartNanos;
            if (elapsed <= 0L) {
                return lastCompletedRateBytesPerSecond;
            }
            if (rateWindowBytes == 0L && elapsed >= 1_000_000_000L) {
                return 0.0;
            }
            return rateWindowBytes * 1_000_000_000.0 / elapsed;
        }
    }

    private record TickStats(int samples, long averageNanos, long p95Nanos, long maxNanos) {
    }

    /**
     * One twentieth of the per-second cap, matching 20 ticks per second.
     */
    static double surfaceBytesPerTick() {
        return HvsNetworking.surfaceBytesPerSecondCap() / 20.0;
    }

    /** Burst depth a player may bank for surface chunks: the override when set, otherwise derived
     * from the cap and the peak. */
    static double surfaceBurstBytes() {
        if (SURFACE_BURST_OVERRIDE_BYTES > 0.0) {
            return SURFACE_BURST_OVERRIDE_BYTES;
        }
        return PlayerBandwidth.depthBytes(HvsNetworking.surfaceBytesPerSecondCap(), peakBytesPerSecond());
    }

    /**
     * Never below the surface cap: a 2048 KiB/s cap over a 1024 KiB/s peak yields 2048.
     */
    static double peakBytesPerSecond() {
        return Math.max(PEAK_BYTES_PER_SECOND, HvsNetworking.surfaceBytesPerSecondCap());
    }

    /**
     * Missing, blank, unparseable, NaN or infinite values fall back to the default; negative
     * values pass through for callers to clamp.
     */
    private static double readDoubleProperty(String name, double fallback) {
        String value = System.getProperty(name);
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) ? parsed : fallback;
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }
}
