/*
 * Collects a plain-text diagnostics report on the client when the export key is pressed, asks the
 * server for its half through a request payload, and writes the combined text to a timestamped
 * file under the game's logs directory. Surface-chunk receive counters and a rolling byte-rate
 * window are fed by the record methods and read back through networkSnapshot, all guarded by
 * NETWORK_LOCK. beginFlight and resetConnection zero those counters along with the collision and
 * traffic diagnostics. register must run before tick has any effect, since tick does nothing until
 * the key mapping exists. A request is matched to its response by a single pending id, so only the
 * latest export can complete with server data.
 */
package dev.vuy.hvs.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import dev.vuy.hvs.HighVelocityStreamingMod;
import dev.vuy.hvs.client.render.IrisShaderCompat;
import dev.vuy.hvs.client.render.SurfaceRenderer;
import dev.vuy.hvs.network.HvsFlightState;
import dev.vuy.hvs.network.HvsNetworking;
import dev.vuy.hvs.runtime.HvsText;
import dev.vuy.hvs.runtime.SurfaceStreamingScheduler;
import dev.vuy.hvs.surface.SurfaceChunkRecord;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Optional;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class HvsDiagnostics {
    /**
     * Second-resolution stamp used in export file names, so two exports in the same second resolve
     * to the same path.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Guards the receive counters and the rate window so a snapshot reads a consistent set of
     * values; the pending-request fields and the key mapping are not covered by it.
     */
    private static final Object NETWORK_LOCK = new Object();
    private static KeyMapping exportKey;
    private static boolean registered;
    /**
     * Correlation id of the one outstanding server request, zero when none is outstanding; a new
     * export overwrites it, so a response to an earlier press no longer matches.
     */
    private static long pendingRequestId;
    /**
     * Client half of the report, held until the matching server response arrives; null means
     * nothing is waiting.
     */
    private static String pendingClientReport;
    /**
     * Start of the current receive period in nanoTime units; zero means unset, and
     * recordSurfacePayload then starts the period at the first payload.
     */
    private static long receiveStartNanos;
    private static long surfaceChunksReceived;
    private static long surfaceBytesReceived;
    private static long emptySurfaceChunksReceived;
    private static long rejectedSurfacePayloads;
    private static long duplicateSurfacePayloadsSkipped;
    /**
     * Start and byte total of the in-progress rate window; a window is closed only by the first
     * payload arriving at least one second after it began.
     */
    private static long rateWindowStartNanos;
    private static long rateWindowBytes;
    /**
     * Bytes per second of the last closed window, used as the recent rate when the open window has
     * no bytes yet and is under one second old.
     */
    private static double lastCompletedRateBytesPerSecond;

    private HvsDiagnostics() {}

    /**
     * Registers the export key and the snapshot receiver once; the registered flag makes repeat
     * calls no-ops so neither is registered twice.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // The mapping is kept in a field so tick can poll its clicks.
        exportKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.highvelocitystreaming.export_diagnostics",
                InputConstants.Type.KEYSYM,
                298, // GLFW key code for F9
                KeyMapping.Category.DEBUG
        ));
        // The handler defers to the client's execute queue, so receiveServerReport reads and
        // clears the pending fields on the client main thread rather than the networking thread.
        ClientPlayNetworking.registerGlobalReceiver(
                HvsNetworking.DIAGNOSTICS_SNAPSHOT,
                (payload, context) -> context.client().execute(() -> receiveServerReport(
                        context.client(),
                        payload.requestId(),
                        payload.serverReport()
                ))
        );
    }

    /**
     * Starts a fresh measurement period at the moment flight begins. Unlike resetConnection, both
     * timers are stamped with now, so elapsed time and the first rate window count from flight
     * start even before any payload arrives.
     */
    public static void beginFlight() {
        SurfaceCollisionProvider.resetDiagnostics();
        ClientNetworkTraffic.beginFlight();
        synchronized (NETWORK_LOCK) {
            long now = System.nanoTime();
            receiveStartNanos = now;
            surfaceChunksReceived = 0L;
            surfaceBytesReceived = 0L;
            emptySurfaceChunksReceived = 0L;
            rejectedSurfacePayloads = 0L;
            duplicateSurfacePayloadsSkipped = 0L;
            rateWindowStartNanos = now;
            rateWindowBytes = 0L;
            lastCompletedRateBytesPerSecond = 0.0D;
        }
    }

    /**
     * Clears a pending export as well as all counters. With the timers set to zero, the next
     * payload restarts timing lazily, and a server response arriving after this call finds no
     * pending report and is logged as unmatched.
     */
    public static void resetConnection() {
        pendingRequestId = 0L;
        pendingClientReport = null;
        SurfaceCollisionProvider.resetDiagnostics();
        ClientNetworkTraffic.resetConnection();
        synchronized (NETWORK_LOCK) {
            receiveStartNanos = 0L;
            surfaceChunksReceived = 0L;
            surfaceBytesReceived = 0L;
            emptySurfaceChunksReceived = 0L;
            rejectedSurfacePayloads = 0L;
            duplicateSurfacePayloadsSkipped = 0L;
            rateWindowStartNanos = 0L;
            rateWindowBytes = 0L;
            lastCompletedRateBytesPerSecond = 0.0D;
        }
    }

    /**
     * Counts one surface payload by its estimated wire size into the totals and the open rate
     * window.
     */
    public static void recordSurfacePayload(HvsNetworking.SurfaceChunkPayload payload) {
        synchronized (NETWORK_LOCK) {
            long now = System.nanoTime();
            // Lazy start for the zeroed state left by resetConnection or by class initialization.
            if (receiveStartNanos == 0L) {
                receiveStartNanos = now;
            }
            if (rateWindowStartNanos == 0L) {
                rateWindowStartNanos = now;
            }

            // Closes the window before adding this payload's bytes, so the closed rate covers only
            // earlier payloads. Example: a window opened at 0 holding 3,000,000 bytes and closed
            // by a payload at 1.5 s gives 3,000,000 × 1e9 / 1.5e9 = 2,000,000 B/s, and the new
            // payload starts the next window.
            long elapsed = now - rateWindowStartNanos;
            if (elapsed >= 1_000_000_000L) {
                lastCompletedRateBytesPerSecond = elapsed > 0L
                        ? rateWindowBytes * 1_000_000_000.0D / elapsed
                        : 0.0D;
                rateWindowStartNanos = now;
                rateWindowBytes = 0L;
            }

            // These are estimated bytes, not measured ones; the int is widened when added to the
            // long totals.
            int bytes = payload.estimatedWireBytes();
            surfaceChunksReceived++;
            surfaceBytesReceived += bytes;
            rateWindowBytes += bytes;
            // state 2 marks an empty surface chunk
            if (payload.state() == SurfaceChunkRecord.STATE_EMPTY) {
                emptySurfaceChunksReceived++;
            }
        }
    }

    /**
     * Counted separately from received chunks; a rejected payload adds nothing to bytes or the
     * rate window.
     */
    public static void recordRejectedSurfacePayload() {
        synchronized (NETWORK_LOCK) {
            rejectedSurfacePayloads++;
        }
    }

    /**
     * Only increments a counter shown as duplicateDecodeSkipped; the payload's bytes are not added
     * here.
     */
    public static void recordDuplicateSurfacePayloadSkipped() {
        synchronized (NETWORK_LOCK) {
            duplicateSurfacePayloadsSkipped++;
        }
    }

    /**
     * Returns early until register has created the key mapping.
     */
    public static void tick(Minecraft client) {
        if (exportKey == null) {
            return;
        }
        // consumeClick yields once per queued press, so several presses in one tick each start an
        // export, and only the last one stays pending for the server response.
        while (exportKey.consumeClick()) {
            requestExport(client);
        }
    }

    /**
     * Captures the client report first, so the snapshot reflects the moment of the key press.
     * Without a connection the report is written at once with a placeholder server section.
     */
    private static void requestExport(Minecraft client) {
        String clientReport = captureClientReport(client);
        if (client.getConnection() == null) {
            writeReport(client, clientReport + "\n\nHVS SERVER DIAGNOSTICS\nnot connected\n");
            return;
        }

        // nanoTime serves only as a distinct id to match the response; it is not used as a time
        // here.
        long requestId = System.nanoTime();
        // The pending fields are set before sending, so a response handled right afterwards can
        // find them.
        pendingRequestId = requestId;
        pendingClientReport = clientReport;
        try {
            ClientPlayNetworking.send(new HvsNetworking.DiagnosticsRequestPayload(requestId));
            if (client.player != null) {
                client.player.sendSystemMessage(HvsText.of("highvelocitystreaming.diagnostics.requested"));
            }
        } catch (RuntimeException failure) {
            pendingRequestId = 0L;
            pendingClientReport = null;
            writeReport(client, clientReport + "\n\nHVS SERVER DIAGNOSTICS\nrequest failed: " + failure + "\n");
        }
    }

    /**
     * Only a response whose id equals the current pending id, with a report still waiting, is
     * combined and written; anything else, including a second copy of an already-handled response,
     * is logged and dropped.
     */
    private static void receiveServerReport(Minecraft client, long requestId, String serverReport) {
        if (requestId != pendingRequestId || pendingClientReport == null) {
            HighVelocityStreamingMod.LOGGER.warn("Ignoring unmatched HVS diagnostics response id={}", requestId);
            return;
        }
        String report = pendingClientReport + "\n\n" + serverReport;
        // Cleared before writing, so a repeated response with the same id finds no pending report.
        pendingRequestId = 0L;
        pendingClientReport = null;
        writeReport(client, report);
    }

    /**
     * Builds the client section line by line from the flight state, cache, renderer, disk cache,
     * network counters and runtime; each metrics object is fetched once up front and read from
     * there.
     */
    private static String captureClientReport(Minecraft client) {
        long now = System.nanoTime();
        HighVelocityStreamingClient.ClientState state = HighVelocityStreamingClient.diagnosticState();
        SurfaceChunkCache.MeshMetrics mesh = HighVelocityStreamingClient.CACHE.meshMetrics();
        SurfaceRenderer.RenderMetrics render = SurfaceRenderer.metrics();
        ClientSurfaceDiskCache.Metrics localCache = ClientSurfaceDiskCache.INSTANCE.metrics();
        // The network snapshot uses the now taken above, so its elapsed and rate values match the
        // moment the report begins.
        NetworkSnapshot network = networkSnapshot(now);
        // Stays null when there is no player; coverage and visual depth are only reported inside a
        // player check.
        SurfaceStreamingScheduler.Plan diagnosticPlan = null;
        StringBuilder report = new StringBuilder(4096);

        report.append("HVS CLIENT DIAGNOSTICS\n");
        // Falls back to unknown when no mod container is found under that id.
        String version = FabricLoader.getInstance().getModContainer("highvelocitystreaming")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
        report.append("hvsVersion=").append(version).append('\n');
        report.append("timestamp=").append(LocalDateTime.now()).append('\n');
        report.append("state=").append(state.state())
                .append(" sessionId=").append(state.sessionId())
                .append(" sessionDimension=").append(state.sessionDimension()).append('\n');
        report.append("flightWorld=").append(state.flightWorld())
                .append(" surfaceRenderActive=").append(state.surfaceRenderActive())
                .append(" restoringFullWorld=").append(state.restoringFullWorld())
                .append(" rendererReady=").append(state.rendererReady())
                .append(" readyAckSent=").append(state.readyAckSent())
                .append(" restoreAckSent=").append(state.restoreAckSent()).append('\n');
        report.append("terrainSuppressedClient=").append(HighVelocityStreamingClient.terrainSuppressionActive())
                .append(" surfaceCollisionFallbackActive=")
                .append(HighVelocityStreamingClient.surfaceCollisionFallbackActive())
                .append(" entityTickBridgeActive=")
                .append(HighVelocityStreamingClient.entityTickBridgeActive())
                .append(" forcedEntityTickingChunks=")
                .append(HighVelocityStreamingClient.forcedEntityTickingChunks())
                .append(" preservedEntityUnloadStops=")
                .append(HighVelocityStreamingClient.preservedEntityUnloadStops()).append('\n');
        // Locale.ROOT keeps the decimal separator a dot whatever the user's locale, so numbers
        // read the same in every report.
        report.append(String.format(
                Locale.ROOT,
                "serverReportedSpeed=%.3f b/s restoreTicks=%d restoreVehicleContinuityReady=%s\n",
                state.lastServerSpeedBlocksPerSecond(),
                state.restoreTicks(),
                state.restoreVehicleContinuityReady()
        ));
        // -1 is written when there is no player or the player is not riding anything.
        int localVehicleId = client.player == null || client.player.getVehicle() == null
                ? -1 : client.player.getVehicle().getId();
        report.append("vehicleContinuity serverSession=").append(state.vehicleContinuitySessionId())
                .append(" serverControlledEntityId=").append(state.serverControlledEntityId())
                .append(" serverVehicleControlled=").append(state.serverVehicleControlled())
                .append(" localVehicleId=").append(localVehicleId)
                .append(" mismatchTicks=").append(state.vehicleContinuityMismatchTicks())
                .append(" mismatchEvents=").append(state.vehicleContinuityMismatchEvents())
                .append(" requestsSent=").append(state.vehicleContinuityRequestsSent()).append('\n');

        if (client.player != null) {
            // Uses the vehicle when riding, so speed and the plan follow the entity that actually
            // moves.
            Entity controlled = client.player.getVehicle() != null ? client.player.getVehicle() : client.player;
            // Delta movement is per tick; times 20 ticks per second gives blocks per second, e.g.
            // 0.5 blocks per tick is reported as 10.000 b/s.
            double localSpeed = controlled.getDeltaMovement().length() * 20.0D;
            // Picks the scheduler's preparing radius while flight is being prepared and the normal
            // ready radius otherwise.
            int diagnosticReadyRadius = state.state() == HvsFlightState.PREPARING_FLIGHT
                    ? SurfaceStreamingScheduler.PREPARING_READY_RADIUS_CHUNKS
                    : SurfaceStreamingScheduler.READY_RADIUS_CHUNKS;
            // Plans with the larger of the local and server-reported speeds, so a zero on one side
            // does not shrink the plan.
            diagnosticPlan = SurfaceStreamingScheduler.plan(
                    controlled.getX(),
                    controlled.getZ(),
                    controlled.getDeltaMovement(),
                    Math.max(localSpeed, state.lastServerSpeedBlocksPerSecond()),
                    Optional.empty(),
                    diagnosticReadyRadius,
                    Optional.of(client.player.getViewVector(1.0F))
            );
            report.append(String.format(
                    Locale.ROOT,
                    "controlledEntity=%s position=(%.3f, %.3f, %.3f) rotation=(%.2f, %.2f) localVelocity=(%.4f, %.4f, %.4f) localSpeed=%.3f b/s\n",
                    controlled.getType(),
                    controlled.getX(),
                    controlled.getY(),
                    controlled.getZ(),
                    client.player.getYRot(),
                    client.player.getXRot(),
                    controlled.getDeltaMovement().x(),
                    controlled.getDeltaMovement().y(),
                    controlled.getDeltaMovement().z(),
                    localSpeed
            ));
            if (client.level != null) {
                report.append(SurfaceCollisionProvider.diagnosticSummary(client.level, controlled)).append('\n');
            }
        } else {
            report.append("controlledEntity=none\n");
            report.append("collisionProbe entity=none\n");
        }

        // Zero when no level is loaded.
        int vanillaLoaded = client.level != null ? client.level.getChunkSource().getLoadedChunksCount() : 0;
        // Radius 2 spans a 5×5 square, which is why the value is printed over 25.
        int nearbyFull = countNearbyFullChunks(client, 2);
        report.append("surfaceDecodedChunks=")
                .append(HighVelocityStreamingClient.CACHE.size())
                .append('/')
                .append(HighVelocityStreamingClient.CACHE.chunkLimit())
                .append(" vanillaLoadedChunks=")
                .append(vanillaLoaded)
                .append(" nearbyFull5x5=")
                .append(nearbyFull)
                .append("/25\n");
        if (client.player != null) {
            Entity ringEntity = client.player.getVehicle() != null ? client.player.getVehicle() : client.player;
            // Floor before the shift keeps negative positions in the right chunk: x = -0.5 floors
            // to -1 and -1 >> 4 is -1, while truncating would give chunk 0.
            int ringCenterX = (int) Math.floor(ringEntity.getX()) >> 4;
            int ringCenterZ = (int) Math.floor(ringEntity.getZ()) >> 4;
            // The same chunk center is given to the CPU cache and GPU summaries, so the two ring
            // rows can be compared directly.
            report.append("surfaceResidencyRings chebyshev=[0-32,33-48,49-64,65-80,81+] ")
                    .append(HighVelocityStreamingClient.CACHE.residencyRingSummary(ringCenterX, ringCenterZ))
                    .append(" gpu=")
                    .append(SurfaceRenderer.residencyRingSummary(ringCenterX, ringCenterZ))
                    .append('\n');
            report.append("surfaceVisibilityRings ")
                    .append(SurfaceRenderer.visibilityRingSummary())
                    .append('\n');
            // diagnosticPlan was set in the earlier player branch of this method, so here it is
            // the plan built for the same controlled entity.
            SurfaceChunkCache.PlanCoverage coverage = HighVelocityStreamingClient.CACHE.planCoverage(diagnosticPlan);
            report.append("surfacePlanCoverage ready+visual total=")
                    .append(coverage.total())
                    .append(" known=")
                    .append(coverage.known())
                    .append(" data=")
                    .append(coverage.data())
                    .append(" cpuMesh=")
                    .append(coverage.meshes())
                    .append(" gpuMesh=")
                    .append(SurfaceRenderer.gpuMeshesForPlan(diagnosticPlan))
                    .append(" visualDepth=")
                    .append(diagnosticPlan == null ? 0 : diagnosticPlan.visualDepthChunks())
                    .append(" corridorWidth=")
                    .append(17)
                    .append('\n');
        }
        // Byte counters are converted to MiB by dividing by 1,048,576 and printed to three
        // decimals.
        report.append("clientLocalSfr enabled=")
                .append(localCache.enabled())
                .append(" root=")
                .append(localCache.root())
                .append(" hits=").append(localCache.hits())
                .append(" misses=").append(localCache.misses())
                .append(" submitted=").append(localCache.submitted())
                .append(" inFlight=").append(localCache.inFlight())
                .append(" queue=").append(localCache.queueDepth())
                .append(" rememberedMisses=").append(localCache.rememberedMisses())
                .append(" rejected=").append(localCache.rejected())
                .append(" readMiB=").append(String.format(Locale.ROOT, "%.3f", localCache.compressedBytesRead() / 1_048_576.0D))
                .append(" writes=").append(localCache.writesCompleted()).append('/').append(localCache.writesSubmitted())
                .append(" writeSkipped=").append(localCache.writesSkipped())
                .append(" writeQueue=").append(localCache.writeQueueDepth())
                .append(" writeRejected=").append(localCache.writesRejected())
                .append(" writeFailures=").append(localCache.writeFailures())
                .append(" writtenMiB=").append(String.format(Locale.ROOT, "%.3f", localCache.compressedBytesWritten() / 1_048_576.0D))
                .append('\n');
        // Dirty meshes are split into visible, warm and background counts in that order after the
        // slashes.
        report.append("cpuMeshes resident=").append(mesh.residentMeshes()).append('/').append(mesh.meshLimit())
                .append(" dirty=").append(mesh.dirtyMeshes())
                .append(" dirtyPriority[v/w/b]=")
                .append(mesh.visibleDirtyMeshes()).append('/')
                .append(mesh.warmDirtyMeshes()).append('/')
                .append(mesh.backgroundDirtyMeshes())
                .append(" inFlight=").append(mesh.inFlightMeshes())
                .append(" queue=").append(mesh.queueDepth())
                .append(" urgentBudget=").append(mesh.urgentSubmitBudget()).append("/tick")
                .append(" builds=").append(mesh.completedBuilds())
                .append(" stale=").append(mesh.staleBuilds())
                .append(" rejected=").append(mesh.rejectedBuilds())
                .append(" urgentPruned=").append(mesh.staleUrgentDirtyPruned())
                .append(" urgentMeshesDropped=").append(mesh.staleUrgentMeshesDropped())
                .append(" bgPruned=").append(mesh.backgroundDirtyPruned())
                .append(" bgMeshesDropped=").append(mesh.backgroundDirtyMeshesDropped())
                .append(" lruEvictions=").append(mesh.meshLruEvictions())
                .append(" protectedLruFallbacks=").append(mesh.protectedMeshLruFallbacks())
                .append('\n');
        // Stride comes from the shader-pack compat layer when a shader pack is active and from the
        // default block format otherwise.
        report.append("renderer persistentGpuEnabled=").append(render.persistentGpuEnabled())
                .append(" shaderPackActive=").append(render.shaderPackActive())
                .append(" activePath=").append(render.activePath())
                .append(" terrainVertexStride=")
                .append(render.shaderPackActive()
                        ? IrisShaderCompat.terrainVertexSize()
                        : DefaultVertexFormat.BLOCK.getVertexSize())
                .append(" gpuMeshes=").append(render.residentGpuMeshes())
                .append(" gpuMiB=").append(String.format(Locale.ROOT, "%.2f", render.residentGpuBytes() / 1_048_576.0D))
                .append(" gpuLimitMeshes=").append(render.gpuMeshLimit())
                .append(" gpuLimitMiB=").append(String.format(Locale.ROOT, "%.1f", render.gpuByteLimit() / 1_048_576.0D))
                .append(" arenaPages=").append(render.arenaPages())
                .append(" arenaPhysicalMiB=").append(String.format(Locale.ROOT, "%.1f", render.arenaPhysicalBytes() / 1_048_576.0D))
                .append(" arenaUsedMiB=").append(String.format(Locale.ROOT, "%.1f", render.arenaUsedBytes() / 1_048_576.0D))
                .append(" arenaFreeMiB=").append(String.format(Locale.ROOT, "%.1f", render.arenaFreeBytes() / 1_048_576.0D))
                .append(" arenaLargestFreeKiB=").append(String.format(Locale.ROOT, "%.1f", render.arenaLargestFreeRange() / 1024.0D))
                .append(" visible=").append(render.lastVisibleMeshes())
                .append(" logicalDraws=").append(render.lastPersistentLogicalDraws())
                .append(" multiDrawCalls=").append(render.lastPersistentMultiDrawCalls())
                .append(" materialGeneration=").append(render.materialGeneration())
                .append('\n');
        // steadyVisibleUploads is not tracked directly but derived as total uploads minus
        // preparing, warm and steady background uploads, clamped at zero; e.g. 100 − 20 − 30 − 40
        // = 10.
        report.append("rendererFrames persistent=").append(render.persistentFrames())
                .append(" fallback=").append(render.fallbackFrames())
                .append(" irisShadow=").append(render.shadowFrames())
                .append(" shadowVisible=").append(render.lastShadowVisibleMeshes())
                .append(" shadowHookAvailable=").append(render.shadowPassIntegrationAvailable())
                .append(" shadowOutputSafe=").append(render.shadowOutputSafe())
                .append(" lastUploads=").append(render.lastUploads())
                .append(" lastUploadKiB=").append(String.format(Locale.ROOT, "%.1f", render.lastUploadBytes() / 1024.0D))
                .append(" totalUploads=").append(render.totalGpuUploads())
                .append(" totalUploadMiB=").append(String.format(Locale.ROOT, "%.2f", render.totalGpuUploadBytes() / 1_048_576.0D))
                .append(" warmUploads=").append(render.totalWarmGpuUploads())
                .append(" steadyBackgroundUploads=").append(render.totalSteadyBackgroundGpuUploads())
                .append(" preparingUploads=").append(render.totalPreparingGpuUploads())
                .append(" steadyVisibleUploads=").append(Math.max(0L,
                        render.totalGpuUploads()
                                - render.totalPreparingGpuUploads()
                                - render.totalWarmGpuUploads()
                                - render.totalSteadyBackgroundGpuUploads()))
                .append(" steadyBackgroundRateAvg=").append(String.format(
                        Locale.ROOT,
                        "%.2f/s",
                        render.steadyBackgroundAverageUploadsPerSecond()
                ))
                .append(" steadyBackgroundRateRecent5s=").append(String.format(
                        Locale.ROOT,
                        "%.2f/s",
                        render.steadyBackgroundRecent5sUploadsPerSecond()
                ))
                .append(" steadyBackgroundRateLimit=")
                .append(render.backgroundGpuUploadsPerSecond()).append("/s")
                .append(" capacityEvictions=").append(render.totalGpuCapacityEvictions())
                .append(" forcedVisibleCapacityEvictions=").append(render.totalForcedVisibleGpuCapacityEvictions())
                .append(" distantHistoryEvictions=").append(render.totalDistantGpuEvictions())
                .append(" gpuInvalidations=").append(render.totalGpuInvalidations())
                .append(" gpuReplacements=").append(render.totalGpuReplacements())
                .append(" sameRevisionReplacements=").append(render.totalGpuSameRevisionReplacements())
                .append(" revisionReplacements=").append(render.totalGpuRevisionReplacements())
                .append('\n');
        // Empty backend or failure strings are printed as unknown and none, so each key keeps a
        // value.
        report.append("renderBackend=").append(render.backend().isEmpty() ? "unknown" : render.backend()).append('\n');
        report.append("lastGpuFailure=").append(render.lastGpuFailure().isEmpty() ? "none" : render.lastGpuFailure()).append('\n');
        // Rates arrive in bytes per second and are shown in MiB/s.
        report.append(String.format(
                Locale.ROOT,
                "surfaceReceive elapsed=%.3f s chunks=%d empty=%d rejected=%d duplicateDecodeSkipped=%d estimatedWire=%.3f MiB average=%.3f MiB/s recentWindow=%.3f MiB/s\n",
                network.elapsedSeconds,
                network.chunks,
                network.emptyChunks,
                network.rejected,
                network.duplicateSkipped,
                network.bytes / 1_048_576.0D,
                network.averageBytesPerSecond / 1_048_576.0D,
                network.recentBytesPerSecond / 1_048_576.0D
        ));
        // Frame time arrives in nanoseconds and is divided by 1,000,000 for milliseconds.
        report.append(String.format(
                Locale.ROOT,
                "clientPerformance fps=%d frameTime=%.3f ms gpuUtilizationRaw=%.3f\n",
                client.getFps(),
                client.getFrameTimeNs() / 1_000_000.0D,
                client.getGpuUtilization()
        ));
        Runtime runtime = Runtime.getRuntime();
        // Used heap is committed minus free; committed is totalMemory and max is the JVM's upper
        // bound.
        long usedHeap = runtime.totalMemory() - runtime.freeMemory();
        report.append(String.format(
                Locale.ROOT,
                "clientHeapUsed=%.1f MiB clientHeapCommitted=%.1f MiB clientHeapMax=%.1f MiB\n",
                usedHeap / 1_048_576.0D,
                runtime.totalMemory() / 1_048_576.0D,
                runtime.maxMemory() / 1_048_576.0D
        ));
        return report.toString();
    }

    /**
     * Counts chunks in a (2r+1)² square around the player's own chunk, not the vehicle's, that the
     * client already holds at FULL status; passing false to getChunk asks only for present chunks
     * and loads none. Returns zero without a level or player.
     */
    private static int countNearbyFullChunks(Minecraft client, int radius) {
        if (client.level == null || client.player == null) {
            return 0;
        }
        int centerX = (int) Math.floor(client.player.getX()) >> 4;
        int centerZ = (int) Math.floor(client.player.getZ()) >> 4;
        int loaded = 0;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                if (client.level.getChunkSource()
                        .getChunk(centerX + dx, centerZ + dz, ChunkStatus.FULL, false) != null) {
                    loaded++;
                }
            }
        }
        return loaded;
    }

    /**
     * Immutable copy of the receive counters taken under the lock, so the report formats values
     * from one consistent moment.
     */
    private record NetworkSnapshot(
            double elapsedSeconds,
            long chunks,
            long bytes,
            long emptyChunks,
            long rejected,
            long duplicateSkipped,
            double averageBytesPerSecond,
            double recentBytesPerSecond
    ) {}

    /**
     * Computes elapsed time, average and recent rate from the counters at the given now, all
     * within one lock hold.
     */
    private static NetworkSnapshot networkSnapshot(long now) {
        synchronized (NETWORK_LOCK) {
            // Zero elapsed when timing has not started; the max guards against a start later than
            // now.
            double elapsed = receiveStartNanos == 0L ? 0.0D : Math.max(0L, now - receiveStartNanos) / 1_000_000_000.0D;
            // Average is total bytes over the whole elapsed time, e.g. 6 MiB over 3 s gives 2
            // MiB/s; zero when no time has passed.
            double average = elapsed > 0.0D ? surfaceBytesReceived / elapsed : 0.0D;
            double recent = lastCompletedRateBytesPerSecond;
            // Recent rate prefers the open window when it already holds bytes: 500,000 bytes over
            // 0.25 s gives 2,000,000 B/s. An empty window a second or more old reports zero, since
            // traffic has stopped; otherwise the last closed window's rate is kept.
            if (rateWindowStartNanos != 0L) {
                long windowElapsed = now - rateWindowStartNanos;
                if (windowElapsed > 0L && rateWindowBytes > 0L) {
                    recent = rateWindowBytes * 1_000_000_000.0D / windowElapsed;
                } else if (windowElapsed >= 1_000_000_000L) {
                    recent = 0.0D;
                }
            }
            return new NetworkSnapshot(
                    elapsed,
                    surfaceChunksReceived,
                    surfaceBytesReceived,
                    emptySurfaceChunksReceived,
                    rejectedSurfacePayloads,
                    duplicateSurfacePayloadsSkipped,
                    average,
                    recent
            );
        }
    }

    /**
     * Writes the combined report under logs in the game directory, creating the folder if needed,
     * then logs the absolute path and tells the player the file name. Files.writeString with no
     * options creates or truncates the file, so a second export within the same second replaces
     * the first.
     */
    private static void writeReport(Minecraft client, String report) {
        Path path = FabricLoader.getInstance().getGameDir()
                .resolve("logs")
                .resolve("hvs-diagnostics-" + FILE_TIME.format(LocalDateTime.now()) + ".txt");
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, report, StandardCharsets.UTF_8);
            HighVelocityStreamingMod.LOGGER.info("HVS diagnostics exported to {}", path.toAbsolutePath());
            if (client.player != null) {
                client.player.sendSystemMessage(HvsText.of(
                        "highvelocitystreaming.diagnostics.exported",
                        path.getFileName().toString()
                ));
            }
        } catch (IOException exception) {
            // On failure the error is logged and shown to the player; String.valueOf prints null
            // when the exception has no message.
            HighVelocityStreamingMod.LOGGER.error("Could not export HVS diagnostics", exception);
            if (client.player != null) {
                client.player.sendSystemMessage(HvsText.of(
                        "highvelocitystreaming.diagnostics.export_failed",
                        String.valueOf(exception.getMessage())
                ));
            }
        }
    }
}
