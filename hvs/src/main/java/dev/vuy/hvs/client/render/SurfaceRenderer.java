/*
 * Draws cached Surface terrain meshes into the level, mainly by keeping them resident in a shared
 * GPU arena and drawing them with indexed multi-draws after opaque terrain. When that path is off,
 * it replays each mesh quad by quad through submitted custom geometry instead. Each frame,
 * drawPersistentGpu drops every resident mesh if the shader-pack state, the face shades or the
 * material generation changed. syncGpuMeshes then uploads missing or stale meshes within
 * per-frame, rate and capacity budgets and evicts others. The visible subset is drawn solid, then
 * cutout, then water. GPU_MESHES, residentGpuBytes and gpuArena are shared state that every upload
 * and eviction keeps in step, and a separate public hook feeds the same meshes into a shader
 * pack's shadow-depth pass.
 */
package dev.vuy.hvs.client.render;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.vuy.hvs.HighVelocityStreamingMod;
import dev.vuy.hvs.client.HighVelocityStreamingClient;
import dev.vuy.hvs.mixin.FrustumAccessor;
import dev.vuy.hvs.mixin.LevelRendererAccessor;
import dev.vuy.hvs.runtime.SurfaceStreamingScheduler;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4fStack;

/**
 * All state is static, so there is one renderer per client, and the only constructor is private.
 */
public final class SurfaceRenderer {
    /**
     * Half-width, in chunks, of the square around the camera chunk that main-pass visibility
     * accepts. It is also the upper cap for the shadow pass and the outer edge of distance ring 0.
     */
    public static final int MAX_DISTANCE_CHUNKS = 32;
    // Plane mask passed to JOML's AABB test for chunks that vanilla's frustum check rejects.
    private static final int HVS_MAIN_FRUSTUM_MASK = 31;
    /**
     * Counts only meshes actually uploaded in one sync; candidates that already match their
     * resident mesh do not use up this cap.
     */
    private static final int MAX_GPU_UPLOADS_PER_FRAME = 12;
    /**
     * Read from a system property with a default of 40, then clamped to 0..240.
     */
    private static final int MAX_BACKGROUND_GPU_UPLOADS_PER_SECOND = Math.max(0,
            Math.min(240, Integer.getInteger(
                    "highvelocitystreaming.backgroundGpuUploadsPerSecond", 40)));
    /**
     * One fifth of the per-second rate, kept within 1..16; with the default of 40 the limiter can
     * hold a burst of 8.
     */
    private static final double MAX_BACKGROUND_GPU_UPLOAD_BURST =
            Math.max(1D, Math.min(16D, MAX_BACKGROUND_GPU_UPLOADS_PER_SECOND / 5D));
    /**
     * Five-second window over which the recent steady background upload rate is averaged for
     * metrics.
     */
    private static final long BACKGROUND_UPLOAD_RATE_WINDOW_NANOS =
            5_000_000_000L;
    /**
     * 8 MiB of uploaded GPU bytes per frame; the first upload of a frame is exempt, so one mesh
     * larger than this still gets through.
     */
    private static final long MAX_GPU_UPLOAD_BYTES_PER_FRAME = 8L * 1024L * 1024L;
    /**
     * Number of chunk columns in the LOD square, from a radius property clamped to 0..64. The
     * default radius of 32 gives 65 * 65 = 4225 columns.
     */
    private static final int HORIZON_COLUMNS = columnsInHorizon(Math.max(0,
            Math.min(64, Integer.getInteger("highvelocitystreaming.lodChunks", 32))));
    /**
     * The default is the larger of 3072 and the horizon plus a quarter; with 4225 columns that is
     * 4225 + 1056 = 5281. A property can override it, and the result is clamped to 256..32768.
     */
    private static final int MAX_GPU_MESHES = Math.max(256, Math.min(32768,
            Integer.getInteger("highvelocitystreaming.gpuCacheMeshes",
                    Math.max(3072, HORIZON_COLUMNS + HORIZON_COLUMNS / 4))));

    /**
     * Side length 2r + 1 squared; a radius of 0 gives the single camera column.
     */
    private static int columnsInHorizon(int radiusChunks) {
        return (radiusChunks * 2 + 1) * (radiusChunks * 2 + 1);
    }
    /**
     * Byte budget from a MiB property (default 2048, at least 64), converted to bytes. The same
     * value sizes the arena when it is created.
     */
    private static final long MAX_GPU_BYTES =
            Math.max(64L, Long.getLong("highvelocitystreaming.gpuCacheMiB", 2048))
                    * 1024L * 1024L;
    /**
     * Slots and bytes below the capacity limits that background uploads may not fill, so visible
     * and warm misses can still be uploaded when the cache is nearly full.
     */
    private static final int BACKGROUND_GPU_RESERVED_MESHES = 256;
    private static final long BACKGROUND_GPU_RESERVED_BYTES = 64L * 1024L * 1024L;
    /**
     * Unprotected meshes farther than this Chebyshev distance in chunks from the camera chunk are
     * pruned each frame.
     */
    private static final int GPU_HISTORY_RETENTION_CHUNKS = 64;
    private static final int MAX_DISTANT_GPU_EVICTIONS_PER_FRAME = 64;
    /** Small upward offset applied to Surface geometry. */
    private static final double SURFACE_EPSILON = 0.035D;

    /**
     * Resident meshes keyed by pack(chunkX, chunkZ). The linked order is refreshed by
     * getAndMoveToLast on every sync visit, so iteration runs from the least recently seen to the
     * most recently seen.
     */
    private static final Long2ObjectLinkedOpenHashMap<SurfaceGpuMesh> GPU_MESHES =
            new Long2ObjectLinkedOpenHashMap<>(256, 0.75F);
    /**
     * Per-chunk latch consulted in LOD mode to decide whether a mesh is hidden in favour of
     * vanilla terrain.
     */
    private static final VanillaCoverageLatch LOD_COVERAGE = new VanillaCoverageLatch();
    private static int lastLodMeshesHiddenByVanilla;
    private static int lastLodMeshesHeldOverMissingTerrain;

    /**
     * Read once at class load. It falls back to a second property and then to true, and it is
     * switched off here after a persistent-path failure.
     */
    private static boolean persistentGpuEnabled = Boolean.parseBoolean(System.getProperty(
            "highvelocitystreaming.persistentGpu",
            System.getProperty("surfaceflight.persistentGpu", "true")));
    private static boolean loggedGpuFailure;
    /**
     * Null until the first successful persistent frame; afterwards it holds the shader-pack flag
     * last logged, so the backend line is logged again only when that flag changes.
     */
    private static Boolean loggedGpuShaderMode;
    /**
     * Sum of gpuBytes() over every mesh in GPU_MESHES. Each put and remove in this class adjusts
     * it, and clearGpuMeshes zeroes it.
     */
    private static long residentGpuBytes;
    /**
     * Created lazily by syncGpuMeshes with the active vertex stride, and closed and nulled by
     * clearGpuMeshes, so a stride change is picked up through a clear.
     */
    private static SurfaceGpuArena gpuArena;
    /**
     * Starts at -1, so the first persistent frame clears the cache unless the resolver generation
     * is itself -1.
     */
    private static int residentMaterialGeneration = -1;
    private static boolean residentShaderPack;
    private static boolean residentShaderStateKnown;
    /**
     * Null at first; since Arrays.equals(null, shades) is false, the first frame clears the cache
     * and records the shades.
     */
    private static float[] residentFaceShades;
    private static long persistentFrames;
    private static long fallbackFrames;
    private static long shadowFrames;
    private static int lastShadowVisibleMeshes;
    /**
     * Set false after a shadow-pass failure; only resetDiagnostics sets it back to true.
     */
    private static boolean shadowIntegrationEnabled = true;
    private static boolean shadowOutputSafe;
    private static boolean shadowOutputChecked;
    private static boolean loggedShadowPass;
    private static boolean loggedTranslucentPass;
    private static String lastShadowFailure = "";
    /**
     * Color attachment reused across shadow passes while the depth size and color format stay the
     * same; ensureShadowScratchColor and closeShadowScratchColor own it.
     */
    private static com.mojang.blaze3d.textures.GpuTexture shadowScratchColor;
    private static com.mojang.blaze3d.textures.GpuTextureView shadowScratchColorView;
    private static com.mojang.blaze3d.GpuFormat shadowScratchColorFormat;
    private static long totalGpuUploads;
    private static long totalGpuUploadBytes;
    private static long totalWarmGpuUploads;
    private static long totalSteadyBackgroundGpuUploads;
    private static long totalPreparingGpuUploads;
    private static long totalGpuCapacityEvictions;
    private static long totalForcedVisibleGpuCapacityEvictions;
    private static long totalDistantGpuEvictions;
    private static long totalGpuInvalidations;
    private static long totalGpuReplacements;
    private static long totalGpuSameRevisionReplacements;
    private static long totalGpuRevisionReplacements;
    private static int lastPersistentLogicalDraws;
    private static int lastPersistentMultiDrawCalls;
    /**
     * Cleared the first time multiDrawIndexed throws UnsupportedOperationException; from then on
     * every batch is drawn with per-mesh drawIndexed until resetDiagnostics.
     */
    private static boolean separateMultiDrawEnabled = true;
    private static boolean loggedMultiDrawFallback;
    /**
     * Token limiter for steady background uploads: refilled once per sync outside the preparing
     * state, and consumed once per background upload.
     */
    private static final SurfaceUploadRateLimiter BACKGROUND_UPLOAD_LIMITER =
            new SurfaceUploadRateLimiter(MAX_BACKGROUND_GPU_UPLOADS_PER_SECOND,
                    MAX_BACKGROUND_GPU_UPLOAD_BURST);
    private static final SurfaceUploadRateWindow BACKGROUND_UPLOAD_RATE_WINDOW =
            new SurfaceUploadRateWindow(BACKGROUND_UPLOAD_RATE_WINDOW_NANOS);
    /**
     * Zero means steady background uploading has not started; it is set on the first sync outside
     * the preparing state and used as the base for the average rate.
     */
    private static long steadyBackgroundStartNanos;
    private static int lastVisibleMeshes;
    private static int lastUploads;
    private static long lastUploadBytes;
    /**
     * Five distance-ring counters from the last sync (see distanceRing). Each sync replaces the
     * arrays rather than clearing them.
     */
    private static int[] lastCpuResidencyRings = new int[5];
    private static int[] lastCpuVanillaVisibleRings = new int[5];
    private static int[] lastCpuVisibleRings = new int[5];
    private static String lastGpuFailure = "";
    private static String lastBackend = "";

    private SurfaceRenderer() {
    }

    /**
     * Hooks the persistent path after opaque terrain and the fallback into submit collection; each
     * handler returns early when it is not the active path.
     */
    public static void register() {
        SurfaceMaterialResolver.register();
        LevelRenderEvents.AFTER_OPAQUE_TERRAIN.register(SurfaceRenderer::drawPersistentGpu);
        LevelRenderEvents.COLLECT_SUBMITS.register(SurfaceRenderer::collectFallback);
    }

    /**
     * Closes every mesh, then the arena, so all GPU memory held here is released. It also resets
     * the background limiter and the shadow scratch target; the next sync builds a fresh arena.
     */
    public static void clearGpuMeshes() {
        for (SurfaceGpuMesh mesh : GPU_MESHES.values()) {
            mesh.close();
        }
        GPU_MESHES.clear();
        LOD_COVERAGE.clear();
        residentGpuBytes = 0L;
        if (gpuArena != null) {
            gpuArena.close();
            gpuArena = null;
        }
        BACKGROUND_UPLOAD_LIMITER.reset();
        closeShadowScratchColor();
    }

    /**
     * Removes and closes the resident GPU mesh of the given chunk, if any, so the next
     * frame uploads its current geometry.
     */
    public static void invalidateGpuMesh(int chunkX, int chunkZ) {
        // GPU buffers and the shared map are only touched on the render thread.
        RenderSystem.assertOnRenderThread();
        SurfaceGpuMesh removed = GPU_MESHES.remove(pack(chunkX, chunkZ));
        if (removed == null) {
            return;
        }
        // Byte accounting is kept in step before the buffer is released. A later sync finds no
        // entry for this key and lists the CPU mesh as an upload candidate again.
        residentGpuBytes -= removed.gpuBytes();
        removed.close();
        totalGpuInvalidations++;
    }

    /**
     * Besides zeroing counters, this re-enables the shadow hook and the multi-draw path after
     * earlier failures; persistentGpuEnabled is left as it is.
     */
    public static void resetDiagnostics() {
        persistentFrames = 0L;
        fallbackFrames = 0L;
        shadowFrames = 0L;
        lastShadowVisibleMeshes = 0;
        shadowIntegrationEnabled = true;
        shadowOutputSafe = false;
        shadowOutputChecked = false;
        loggedShadowPass = false;
        loggedTranslucentPass = false;
        lastShadowFailure = "";
        totalGpuUploads = 0L;
        totalGpuUploadBytes = 0L;
        totalWarmGpuUploads = 0L;
        totalSteadyBackgroundGpuUploads = 0L;
        totalPreparingGpuUploads = 0L;
        totalGpuCapacityEvictions = 0L;
        totalForcedVisibleGpuCapacityEvictions = 0L;
        totalDistantGpuEvictions = 0L;
        totalGpuInvalidations = 0L;
        totalGpuReplacements = 0L;
        totalGpuSameRevisionReplacements = 0L;
        totalGpuRevisionReplacements = 0L;
        steadyBackgroundStartNanos = 0L;
        BACKGROUND_UPLOAD_RATE_WINDOW.reset();
        lastVisibleMeshes = 0;
        lastUploads = 0;
        lastUploadBytes = 0L;
        lastCpuResidencyRings = new int[5];
        lastCpuVanillaVisibleRings = new int[5];
        lastCpuVisibleRings = new int[5];
        lastPersistentLogicalDraws = 0;
        lastPersistentMultiDrawCalls = 0;
        separateMultiDrawEnabled = true;
        loggedMultiDrawFallback = false;
    }

    /**
     * Builds a read-only snapshot from the current static state; it does not change anything.
     */
    public static RenderMetrics metrics() {
        boolean shaderPackActive = IrisShaderCompat.shaderPackActive();
        String activePath = persistentGpuEnabled
                ? (shaderPackActive
                ? "iris-persistent-gpu"
                : "persistent-gpu")
                : (shaderPackActive
                ? "iris-compatible-fallback"
                : "cpu-fallback");
        long now = System.nanoTime();
        // Average steady rate over the whole run. For example, 120 uploads over 3,000,000,000 ns
        // gives 120 * 1e9 / 3e9 = 40 per second; it is zero before the start time is set or if the
        // clock has not advanced.
        double steadyAverageRate = steadyBackgroundStartNanos == 0L || now <= steadyBackgroundStartNanos
                ? 0D
                : totalSteadyBackgroundGpuUploads * 1_000_000_000D
                / (now - steadyBackgroundStartNanos);
        double steadyRecentRate =
                BACKGROUND_UPLOAD_RATE_WINDOW.uploadsPerSecond(now, steadyBackgroundStartNanos);
        return new RenderMetrics(persistentGpuEnabled, shaderPackActive, activePath,
                GPU_MESHES.size(), residentGpuBytes, MAX_GPU_MESHES, MAX_GPU_BYTES,
                residentMaterialGeneration, persistentFrames, fallbackFrames,
                shadowFrames, lastShadowVisibleMeshes,
                IrisShaderCompat.shadowPassIntegrationAvailable(), shadowIntegrationEnabled,
                shadowOutputSafe, lastShadowFailure,
                lastVisibleMeshes, lastUploads, lastUploadBytes, totalGpuUploads,
                totalGpuUploadBytes, totalWarmGpuUploads, totalSteadyBackgroundGpuUploads,
                totalPreparingGpuUploads, steadyAverageRate, steadyRecentRate,
                totalGpuCapacityEvictions, totalForcedVisibleGpuCapacityEvictions,
                totalDistantGpuEvictions, totalGpuInvalidations, totalGpuReplacements,
                totalGpuSameRevisionReplacements, totalGpuRevisionReplacements,
                MAX_BACKGROUND_GPU_UPLOADS_PER_SECOND,
                gpuArena == null ? 0 : gpuArena.pageCount(),
                gpuArena == null ? 0L : gpuArena.physicalBytes(),
                gpuArena == null ? 0L : gpuArena.usedBytes(),
                gpuArena == null ? 0L : gpuArena.freeBytes(),
                gpuArena == null ? 0L : gpuArena.largestFreeRange(),
                lastPersistentLogicalDraws, lastPersistentMultiDrawCalls,
                lastBackend, lastGpuFailure);
    }

    /**
     * Render-thread handler for the persistent path. It brings the resident cache up to date,
     * draws the visible meshes, and turns the whole path off on any throwable so that
     * collectFallback takes over.
     */
    private static void drawPersistentGpu(LevelTerrainRenderContext context) {
        // LOD mode applies only when Surface rendering is inactive and LOD mode is active;
        // visibility then goes through the vanilla-coverage checks.
        boolean lodMode = !HighVelocityStreamingClient.surfaceRenderActive()
                && HighVelocityStreamingClient.lodModeActive();
        if (!persistentGpuEnabled
                || (!HighVelocityStreamingClient.surfaceRenderActive() && !lodMode)) {
            return;
        }
        boolean shaderPackActive = IrisShaderCompat.shaderPackActive();
        CameraRenderState camera = context.levelState().cameraRenderState;
        if (camera == null || camera.pos == null) {
            return;
        }
        try {
            // Resident buffers were built for one shader-pack state and vertex stride, so a change
            // drops them all. The arena is rebuilt too, because syncGpuMeshes throws if the arena
            // stride differs from the active one.
            if (!residentShaderStateKnown || residentShaderPack != shaderPackActive) {
                clearGpuMeshes();
                residentShaderPack = shaderPackActive;
                residentShaderStateKnown = true;
            }
            // Face shades are baked into uploaded colors (they are passed to
            // SurfaceGpuMesh.upload), so different shades make every resident mesh stale.
            float[] faceShades = SurfaceVertexStyle.faceShades(shaderPackActive);
            if (!Arrays.equals(residentFaceShades, faceShades)) {
                clearGpuMeshes();
                residentFaceShades = faceShades;
            }
            // A new material generation also drops every resident mesh, so each one is uploaded
            // again on the following syncs.
            int materialGeneration = SurfaceMaterialResolver.generation();
            if (residentMaterialGeneration != materialGeneration) {
                clearGpuMeshes();
                residentMaterialGeneration = materialGeneration;
            }
            // The sync runs even in frames that end up drawing nothing, so uploads and evictions
            // keep pace with the cache.
            List<SurfaceMesh> cpuMeshes = HighVelocityStreamingClient.CACHE.snapshotMeshes();
            syncGpuMeshes(cpuMeshes, shaderPackActive, camera);
            // While preparing a flight, readiness needs at least 261 of the 17x17 = 289 columns
            // within radius 8 and all 81 columns of the 9x9 square within radius 4. A column
            // counts if it is resident on the GPU or known to be empty.
            if (HighVelocityStreamingClient.flightState()
                    == dev.vuy.hvs.network.HvsFlightState.PREPARING_FLIGHT
                    && gpuNeighborhoodReady(camera.pos, 8, 261)
                    && gpuNeighborhoodReady(camera.pos, 4, 81)) {
                HighVelocityStreamingClient.markRendererReady();
            }
            List<SurfaceGpuMesh> visible = lodMode
                    ? visibleLodMeshes(camera, camera.pos)
                    : visibleGpuMeshes(camera, camera.pos);
            lastVisibleMeshes = visible.size();
            // With nothing visible, no pass is opened and persistentFrames is not incremented.
            if (visible.isEmpty()) {
                return;
            }
            drawGpuOpaqueBatch(context, visible, camera.pos);
            persistentFrames++;
            // Logs the backend and vertex stride once per shader-pack state, using the stride that
            // uploads were built with.
            if (loggedGpuShaderMode == null || loggedGpuShaderMode != shaderPackActive) {
                loggedGpuShaderMode = shaderPackActive;
                lastBackend = shaderPackActive
                        ? "Iris persistent GPU via " + RenderSystem.getBackendDescription()
                        : RenderSystem.getBackendDescription();
                HighVelocityStreamingMod.LOGGER.info(
                        "Persistent Surface GPU renderer active: backend={} shaderPack={} vertexStride={} resident={} visible={}",
                        lastBackend, shaderPackActive,
                        shaderPackActive
                                ? IrisShaderCompat.terrainVertexSize()
                                : DefaultVertexFormat.BLOCK.getVertexSize(),
                        GPU_MESHES.size(), visible.size());
            }
        } catch (Throwable failure) {
            // Any failure, including an int overflow of an upload size or a missing sampler,
            // disables the persistent path. It also releases all GPU meshes and logs the first
            // failure with its stack trace.
            persistentGpuEnabled = false;
            lastGpuFailure = failure.getClass().getName() + ": " + failure.getMessage();
            clearGpuMeshes();
            if (!loggedGpuFailure) {
                loggedGpuFailure = true;
                HighVelocityStreamingMod.LOGGER.warn(
                        "Persistent Surface GPU renderer failed; switching to CPU replay fallback",
                        failure);
            }
        }
    }

    /**
     * Contributes the cached opaque Surface meshes to Iris's shadow-depth pass, drawing into
     * the shadow depth texture Iris provides.
     */
    public static void drawIrisShadowOpaque(Object shadowRenderer) {
        // Runs only when the persistent path and the shadow hook are enabled, Surface rendering is
        // on, and a shader pack is in its shadow pass; otherwise it returns without touching the
        // GPU.
        if (!persistentGpuEnabled || !shadowIntegrationEnabled
                || !HighVelocityStreamingClient.surfaceRenderActive()
                || !IrisShaderCompat.shaderPackActive() || !IrisShaderCompat.shadowPassActive()) {
            return;
        }
        if (GPU_MESHES.isEmpty()) {
            return;
        }
        com.mojang.blaze3d.systems.RenderSystem.assertOnRenderThread();
        Minecraft client = Minecraft.getInstance();
        // The camera position comes from the game renderer, because this hook is called from the
        // shadow renderer without a level-render context.
        Vec3 cameraPos = client.gameRenderer.mainCamera().position();
        Frustum shadowFrustum = IrisShaderCompat.shadowFrustum();
        if (shadowFrustum == null) {
            return;
        }
        GpuTexture shadowDepth = IrisShaderCompat.shadowDepthTexture(shadowRenderer);
        if (shadowDepth == null || shadowDepth.isClosed()) {
            return;
        }
        shadowOutputChecked = true;
        // Meshes beyond both MAX_DISTANCE_CHUNKS and the shader's shadow distance are skipped; for
        // example, a shadow distance of 12 limits the square to 12 chunks.
        int maxDistance = Math.min(MAX_DISTANCE_CHUNKS,
                IrisShaderCompat.shadowRenderDistanceChunks());
        List<SurfaceGpuMesh> visible = visibleGpuMeshes(cameraPos, shadowFrustum,
                maxDistance);
        lastShadowVisibleMeshes = visible.size();
        if (visible.isEmpty()) {
            return;
        }
        // The depth view is created for this call only and closed when the block exits, including
        // on failure.
        try (GpuTextureView depthView =
                     RenderSystem.getDevice().createTextureView(shadowDepth)) {
            drawGpuDepthLayer(visible, cameraPos, SurfaceRenderTypes.solid(),
                    SurfaceGpuMesh::solid, depthView);
            drawGpuDepthLayer(visible, cameraPos, SurfaceRenderTypes.cutout(),
                    SurfaceGpuMesh::cutout, depthView);
            // Recorded as working only after both the solid and cutout layers were submitted
            // without throwing.
            shadowOutputSafe = true;
        } catch (Throwable failure) {
            // Disable only this optional shadow contribution; Surface rendering continues.
            shadowOutputSafe = false;
            // A failure here is not propagated; only the shadow hook is switched off, and the main
            // persistent path keeps running.
            shadowIntegrationEnabled = false;
            lastShadowFailure = failure.getClass().getName() + ": " + failure.getMessage();
            HighVelocityStreamingMod.LOGGER.warn(
                    "Iris Surface shadow-depth contribution failed; disabling only the optional HVS shadow hook",
                    failure);
            return;
        }
        // Counted only for passes that drew at least one mesh and did not fail.
        shadowFrames++;
        if (!loggedShadowPass) {
            loggedShadowPass = true;
            HighVelocityStreamingMod.LOGGER.info(
                    "Iris Surface shadow-depth contribution active: stride={} maxDistanceChunks={} visible={} depth={}x{}",
                    IrisShaderCompat.terrainVertexSize(), maxDistance,
                    visible.size(), shadowDepth.getWidth(0), shadowDepth.getHeight(0));
        }
    }

    /** Draws one Surface layer into the given shadow depth attachment. */
    private static void drawGpuDepthLayer(List<SurfaceGpuMesh> meshes, Vec3 cameraPos,
            RenderType renderType, Function<SurfaceGpuMesh, SurfaceGpuMesh.LayerBuffer> selector,
            GpuTextureView depthView) {
        // The largest index count sizes the shared sequential index buffer, since every draw
        // starts at index 0. With no indices for this layer, no pass is opened.
        int maxIndexCount = 0;
        for (SurfaceGpuMesh mesh : meshes) {
            SurfaceGpuMesh.LayerBuffer layer = selector.apply(mesh);
            if (layer != null) {
                maxIndexCount = Math.max(maxIndexCount, layer.indexCount());
            }
        }
        if (maxIndexCount <= 0) {
            return;
        }

        // prepare() reads the model-view stack, so the camera-relative offset must be pushed
        // around that call and popped afterwards. The other stack users then see it unchanged.
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        PreparedRenderType prepared;
        try {
            modelView.translate((float) -cameraPos.x(),
                    (float) (-cameraPos.y() + SURFACE_EPSILON), (float) -cameraPos.z());
            // prepare() is called while the translated model-view is active.
            prepared = renderType.prepare();
        } finally {
            modelView.popMatrix();
        }
        // Buffers built with a different vertex size would be misread by this pipeline, so a
        // mismatch throws before any pass is opened.
        int pipelineVertexStride =
                prepared.pipeline().getVertexFormatBinding(0).getVertexSize();
        for (SurfaceGpuMesh mesh : meshes) {
            SurfaceGpuMesh.LayerBuffer layer = selector.apply(mesh);
            if (layer != null && layer.indexCount() > 0
                    && layer.vertexStride() != pipelineVertexStride) {
                throw new IllegalStateException(
                        "HVS Iris shadow pipeline/buffer stride mismatch: pipeline="
                                + pipelineVertexStride + " buffer=" + layer.vertexStride());
            }
        }
        // Sequential quad indices shared by all meshes; getBuffer grows the buffer to at least
        // maxIndexCount.
        RenderSystem.AutoStorageIndexBuffer indices =
                RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = indices.getBuffer(maxIndexCount);
        IndexType indexType = indices.type();

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // The pass needs a color attachment; bind a scratch color texture matching the depth
        // size and the pipeline's color format. It is never sampled.
        com.mojang.blaze3d.GpuFormat colorFormat = prepared.pipeline().getColorTargetState().format();
        // The depth view's size and the pipeline's color format decide whether the cached scratch
        // target can be reused.
        GpuTextureView scratchColor =
                ensureShadowScratchColor(depthView.getWidth(0), depthView.getHeight(0), colorFormat);
        RenderPassDescriptor descriptor = RenderPassDescriptor
                .create(() -> "HVS Iris Surface shadow depth")
                .withColorAttachment(scratchColor)
                .withDepthAttachment(depthView)
                .withRenderArea(new RenderPass.RenderArea(
                        0, 0, depthView.getWidth(0), depthView.getHeight(0)));
        // The render area covers the whole depth attachment, and the pass is closed by
        // try-with-resources even if a draw throws.
        try (RenderPass pass = encoder.createRenderPass(descriptor)) {
            pass.setPipeline(prepared.pipeline());
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", prepared.dynamicTransforms());
            for (PreparedRenderType.Texture texture : prepared.textures()) {
                pass.bindTexture(texture.name(), texture.textureView(), texture.sampler());
            }
            pass.setIndexBuffer(indexBuffer, indexType);
            // Passing false keeps shadow draws out of the main-pass draw counters.
            drawArenaMulti(pass, meshes, selector, false);
        }
    }

    /** Reuses one scratch color attachment per active shadow-atlas size/format. */
    private static GpuTextureView ensureShadowScratchColor(
            int width, int height, com.mojang.blaze3d.GpuFormat format) {
        // The cached target is reused only when the texture and its view are both open and the
        // size and format match exactly; any difference closes both and creates new ones.
        RenderSystem.assertOnRenderThread();
        if (shadowScratchColor != null && !shadowScratchColor.isClosed()
                && shadowScratchColorView != null && !shadowScratchColorView.isClosed()
                && shadowScratchColor.getWidth(0) == width
                && shadowScratchColor.getHeight(0) == height
                && shadowScratchColorFormat == format) {
            return shadowScratchColorView;
        }
        // The old target is released before the new one is allocated, so at most one scratch
        // target is held.
        closeShadowScratchColor();
        shadowScratchColor = RenderSystem.getDevice().createTexture(
                "HVS Iris shadow scratch color", 8 /* render attachment usage */,
                format, width, height, 1, 1);
        shadowScratchColorView = RenderSystem.getDevice().createTextureView(shadowScratchColor);
        shadowScratchColorFormat = format;
        return shadowScratchColorView;
    }

    /**
     * The view is closed before its texture, and all three fields are nulled so the next ensure
     * call recreates them.
     */
    private static void closeShadowScratchColor() {
        if (shadowScratchColorView != null && !shadowScratchColorView.isClosed()) {
            shadowScratchColorView.close();
        }
        if (shadowScratchColor != null && !shadowScratchColor.isClosed()) {
            shadowScratchColor.close();
        }
        shadowScratchColorView = null;
        shadowScratchColor = null;
        shadowScratchColorFormat = null;
    }

    /**
     * Brings GPU_MESHES up to date with the CPU snapshot in two passes. The first classifies every
     * CPU mesh and collects those whose resident mesh is missing or stale. The second uploads the
     * best-ranked candidates within the frame cap, the byte budget, the background rate and the
     * capacity limits, evicting others as needed.
     */
    private static void syncGpuMeshes(List<SurfaceMesh> cpuMeshes, boolean shaderPackActive,
                                      CameraRenderState camera) {
        com.mojang.blaze3d.systems.RenderSystem.assertOnRenderThread();
        Vec3 cameraPos = camera.pos;
        // The arena's stride is fixed when it is created; clearGpuMeshes is what lets a new stride
        // take effect.
        int vertexStride = IrisShaderCompat.activeTerrainVertexSize(shaderPackActive);
        if (gpuArena == null) {
            gpuArena = new SurfaceGpuArena(vertexStride, MAX_GPU_BYTES);
        }
        if (gpuArena.vertexStride() != vertexStride) {
            throw new IllegalStateException("Surface GPU arena stride mismatch: arena="
                    + gpuArena.vertexStride() + " active=" + vertexStride);
        }
        ArrayList<UploadCandidate> candidates = new ArrayList<>();
        int cameraChunkX = floorChunk(cameraPos.x);
        int cameraChunkZ = floorChunk(cameraPos.z);
        int[] cpuResidencyRings = new int[5];
        int[] cpuVanillaVisibleRings = new int[5];
        int[] cpuVisibleRings = new int[5];
        // Chunks that are visible this frame or in the warm plan set are protected from distance
        // pruning and from the capacity victim choice.
        LongOpenHashSet protectedWorkingSet = new LongOpenHashSet();
        LongOpenHashSet warmWorkingSet = HighVelocityStreamingClient.CACHE.snapshotWarmPlanMeshes();
        // Built once per sync so the frustum data is read once rather than per mesh.
        MainVisibility visibility = MainVisibility.create(camera, cameraPos);
        for (SurfaceMesh cpu : cpuMeshes) {
            // Ring counts are kept for every CPU mesh, whether or not it needs an upload.
            int ring = distanceRing(cpu.chunkX() - cameraChunkX, cpu.chunkZ() - cameraChunkZ);
            cpuResidencyRings[ring]++;
            // Vanilla-visible chunks feed the vanilla ring counts; extended-far chunks count only
            // as visible.
            int classification = visibility.classify(
                    cpu.chunkX(), cpu.chunkZ(), cpu.minY(), cpu.maxY());
            boolean visible = classification != VISIBILITY_NONE;
            if (classification == VISIBILITY_VANILLA) {
                cpuVanillaVisibleRings[ring]++;
            }
            if (visible) {
                cpuVisibleRings[ring]++;
            }
            long key = pack(cpu.chunkX(), cpu.chunkZ());
            boolean warm = warmWorkingSet.contains(key);
            if (visible || warm) {
                protectedWorkingSet.add(key);
            }
            // Touching the entry moves it to the end of the linked map, so meshes still present in
            // the CPU snapshot sort behind stale history for pruning and victim choice.
            SurfaceGpuMesh gpu = GPU_MESHES.getAndMoveToLast(key);
            if (gpu != null && gpu.matches(cpu, shaderPackActive)) {
                continue;
            }
            // Distance is squared horizontal distance to the chunk centre, used only for ordering.
            candidates.add(new UploadCandidate(cpu, visible, warm, distanceSquared(cpu, cameraPos)));
        }
        // Pruning runs before uploads, so distant history frees slots and bytes that this frame's
        // uploads can use.
        pruneDistantGpuHistory(cameraChunkX, cameraChunkZ, protectedWorkingSet);
        lastCpuResidencyRings = cpuResidencyRings;
        lastCpuVanillaVisibleRings = cpuVanillaVisibleRings;
        lastCpuVisibleRings = cpuVisibleRings;
        // Visible first, then warm, then nearest. For example, a visible chunk 500 blocks away
        // comes before a warm chunk next to the camera.
        candidates.sort((a, b) -> {
            if (a.visible != b.visible) {
                return a.visible ? -1 : 1;
            }
            if (a.warm != b.warm) {
                return a.warm ? -1 : 1;
            }
            return Double.compare(a.distanceSquared, b.distanceSquared);
        });
        int uploads = 0;
        // During flight preparation no candidate counts as background, so the limiter and the
        // reserve are bypassed and the limiter is neither refilled nor consumed.
        boolean preparing = HighVelocityStreamingClient.flightState()
                == dev.vuy.hvs.network.HvsFlightState.PREPARING_FLIGHT;
        long now = System.nanoTime();
        if (!preparing) {
            BACKGROUND_UPLOAD_LIMITER.refill(now);
            if (steadyBackgroundStartNanos == 0L) {
                steadyBackgroundStartNanos = now;
            }
        }
        long uploadBytes = 0L;
        lastUploads = 0;
        lastUploadBytes = 0L;
        for (UploadCandidate candidate : candidates) {
            SurfaceMesh cpu = candidate.mesh;
            long key = pack(cpu.chunkX(), cpu.chunkZ());
            // Re-reads the entry because an eviction earlier in this loop may have removed it, or
            // an earlier upload may have stored a matching mesh under the same key.
            SurfaceGpuMesh gpu = GPU_MESHES.getAndMoveToLast(key);
            if (gpu != null && gpu.matches(cpu, shaderPackActive)) {
                continue;
            }
            // The cap is checked only after the match test, so already-current candidates never
            // end the loop early.
            if (uploads >= MAX_GPU_UPLOADS_PER_FRAME) {
                break;
            }
            // A background candidate is one that is neither visible nor warm outside preparation;
            // visible and warm candidates skip the rate limit and may use the reserved capacity.
            boolean background = !candidate.visible && !candidate.warm && !preparing;
            // Background uploads are rate limited and may not use the mesh slots and bytes
            // reserved for visible misses.
            if (background && !BACKGROUND_UPLOAD_LIMITER.available()
                    || background && (GPU_MESHES.size() >= MAX_GPU_MESHES - BACKGROUND_GPU_RESERVED_MESHES
                    || residentGpuBytes >= MAX_GPU_BYTES - BACKGROUND_GPU_RESERVED_BYTES)) {
                continue;
            }
            // The size is estimated from the CPU vertex count times the active stride. For
            // example, 4000 vertices at 28 bytes each is 112,000 bytes.
            long estimatedBytes = (long) cpu.vertexCount()
                    * IrisShaderCompat.activeTerrainVertexSize(shaderPackActive);
            // Throws ArithmeticException above int range; the caller's catch then disables the
            // persistent path.
            int arenaRequiredBytes = Math.toIntExact(estimatedBytes);
            // The first upload of a frame always proceeds; later ones must fit the per-frame
            // byte budget.
            if (uploads > 0
                    && uploadBytes + estimatedBytes > MAX_GPU_UPLOAD_BYTES_PER_FRAME) {
                continue;
            }
            // A stale resident mesh is released before eviction so that its slot and bytes count
            // as free, and the replacement is counted by whether the revision changed.
            if (gpu != null) {
                GPU_MESHES.remove(key);
                residentGpuBytes -= gpu.gpuBytes();
                if (gpu.revision() == cpu.revision()) {
                    totalGpuSameRevisionReplacements++;
                } else {
                    totalGpuRevisionReplacements++;
                }
                gpu.close();
                totalGpuReplacements++;
            }
            // Evicts one victim at a time while the mesh count, the byte budget or the arena
            // cannot take this upload, and stops when the policy finds nothing more to evict.
            while ((GPU_MESHES.size() >= MAX_GPU_MESHES
                    || residentGpuBytes + estimatedBytes > MAX_GPU_BYTES
                    || !gpuArena.canAllocate(arenaRequiredBytes))
                    && evictOneGpuMesh(protectedWorkingSet)) {
            }
            // Only the arena check decides whether to skip; the count and byte limits are enforced
            // afterwards by trimGpuMeshes.
            if (!gpuArena.canAllocate(arenaRequiredBytes)) {
                continue;
            }
            // The new mesh goes to the end of the linked map as the most recently seen, and both
            // resident and per-frame byte totals grow by its actual size rather than the estimate.
            SurfaceGpuMesh uploaded = SurfaceGpuMesh.upload(cpu, shaderPackActive, residentFaceShades, gpuArena);
            GPU_MESHES.putAndMoveToLast(key, uploaded);
            residentGpuBytes += uploaded.gpuBytes();
            uploadBytes += uploaded.gpuBytes();
            uploads++;
            // Each upload is counted in exactly one of these: preparing, then warm, then
            // background. Visible non-warm uploads appear only in the totals.
            if (preparing) {
                totalPreparingGpuUploads++;
            } else if (candidate.warm) {
                totalWarmGpuUploads++;
            } else if (!candidate.visible) {
                totalSteadyBackgroundGpuUploads++;
                BACKGROUND_UPLOAD_RATE_WINDOW.record(now);
                BACKGROUND_UPLOAD_LIMITER.consume();
            }
        }
        lastUploads = uploads;
        lastUploadBytes = uploadBytes;
        totalGpuUploads += uploads;
        totalGpuUploadBytes += uploadBytes;
        // Final pass so the cache ends the frame within both limits wherever unprotected victims
        // remain.
        if (gpuCapacityExceeded()) {
            trimGpuMeshes(protectedWorkingSet);
        }
    }

    /**
     * Evicts up to {@link #MAX_DISTANT_GPU_EVICTIONS_PER_FRAME} unprotected GPU meshes that
     * lie farther than {@link #GPU_HISTORY_RETENTION_CHUNKS} from the camera chunk.
     */
    private static void pruneDistantGpuHistory(int cameraChunkX, int cameraChunkZ,
            LongOpenHashSet protectedWorkingSet) {
        // Walks the map from its least recently seen end and removes at most 64 meshes per call,
        // which limits per-frame cost after a long jump.
        int evicted = 0;
        var iterator = GPU_MESHES.long2ObjectEntrySet().iterator();
        while (iterator.hasNext() && evicted < MAX_DISTANT_GPU_EVICTIONS_PER_FRAME) {
            Long2ObjectMap.Entry<SurfaceGpuMesh> entry = iterator.next();
            if (protectedWorkingSet.contains(entry.getLongKey())) {
                continue;
            }
            SurfaceGpuMesh mesh = entry.getValue();
            int distance = Math.max(Math.abs(mesh.chunkX() - cameraChunkX),
                    Math.abs(mesh.chunkZ() - cameraChunkZ));
            if (distance <= GPU_HISTORY_RETENTION_CHUNKS) {
                continue;
            }
            iterator.remove();
            residentGpuBytes -= mesh.gpuBytes();
            mesh.close();
            totalDistantGpuEvictions++;
            evicted++;
        }
    }

    /**
     * Evicts until the cache is within limits or the policy returns no victim; the parameter is
     * the same protected working set used during uploads.
     */
    private static void trimGpuMeshes(LongOpenHashSet protectedVisible) {
        while (gpuCapacityExceeded() && evictOneGpuMesh(protectedVisible)) {
        }
    }

    /**
     * Returns false only when the policy offers no victim. A selected key with no resident mesh
     * still returns true, so callers retry the loop.
     */
    private static boolean evictOneGpuMesh(LongOpenHashSet protectedVisible) {
        SurfaceGpuCachePolicy.CapacityVictim selected =
                SurfaceGpuCachePolicy.chooseCapacityVictim(
                        GPU_MESHES.keySet(), protectedVisible::contains);
        if (selected == null) {
            return false;
        }
        SurfaceGpuMesh victim = GPU_MESHES.remove(selected.key());
        if (victim == null) {
            return true;
        }
        residentGpuBytes -= victim.gpuBytes();
        victim.close();
        // A forced-visible eviction means the policy took a protected key; such evictions are
        // counted separately.
        if (selected.forcedVisible()) {
            totalForcedVisibleGpuCapacityEvictions++;
        } else {
            totalGpuCapacityEvictions++;
        }
        return true;
    }

    /**
     * Uses strict greater-than, whereas the upload loop evicts at greater-or-equal, so trimming is
     * needed only when the cache is actually over a limit.
     */
    private static boolean gpuCapacityExceeded() {
        return GPU_MESHES.size() > MAX_GPU_MESHES || residentGpuBytes > MAX_GPU_BYTES;
    }

    /**
     * Square check in chunk space; for example, a camera at x = -0.5 is in chunk -1, so chunk 31
     * is accepted (32 away) and chunk 32 is not.
     */
    private static boolean withinDistanceLimit(int chunkX, int chunkZ, Vec3 cameraPos) {
        int dx = chunkX - floorChunk(cameraPos.x);
        int dz = chunkZ - floorChunk(cameraPos.z);
        return Math.abs(dx) <= MAX_DISTANCE_CHUNKS && Math.abs(dz) <= MAX_DISTANCE_CHUNKS;
    }

    /**
     * Box covering the whole 16x16 column, from minY up to maxY + 1 so the top block is included.
     */
    private static net.minecraft.world.phys.AABB surfaceBounds(
            int chunkX, int chunkZ, int minY, int maxY) {
        double worldX = chunkX * 16D;
        double worldZ = chunkZ * 16D;
        return new net.minecraft.world.phys.AABB(
                worldX, minY, worldZ,
                worldX + 16D, maxY + 1D, worldZ + 16D);
    }

    /**
     * Results of MainVisibility.classify; only VISIBILITY_NONE means culled.
     */
    private static final int VISIBILITY_NONE = 0;
    private static final int VISIBILITY_VANILLA = 1;
    private static final int VISIBILITY_EXTENDED_FAR = 2;

    /**
     * Classifies chunk columns against the main camera frustum: visible to vanilla's check,
     * visible only to the JOML plane test, or hidden.
     */
    private record MainVisibility(
            CameraRenderState camera,
            Vec3 cameraPos,
            FrustumIntersection intersection,
            double frustumCamX,
            double frustumCamY,
            double frustumCamZ) {
        /**
         * Without a cull frustum, the intersection is left null and the camera position stands in
         * for the frustum origin, so classify accepts every chunk within the distance limit.
         */
        static MainVisibility create(CameraRenderState camera, Vec3 cameraPos) {
            if (camera.cullFrustum == null) {
                return new MainVisibility(camera, cameraPos, null,
                        cameraPos.x, cameraPos.y, cameraPos.z);
            }
            Frustum frustum = camera.cullFrustum;
            FrustumIntersection intersection = ((FrustumAccessor) frustum).hvs$getIntersection();
            return new MainVisibility(camera, cameraPos, intersection,
                    frustum.getCamX(), frustum.getCamY(), frustum.getCamZ());
        }

        /**
         * Three steps: the distance square, then vanilla's frustum test, then a JOML plane test
         * limited by HVS_MAIN_FRUSTUM_MASK for chunks vanilla rejects.
         */
        int classify(int chunkX, int chunkZ, int minY, int maxY) {
            if (!withinDistanceLimit(chunkX, chunkZ, cameraPos)) {
                return VISIBILITY_NONE;
            }
            if (intersection == null) {
                return VISIBILITY_VANILLA;
            }
            AABB bounds = surfaceBounds(chunkX, chunkZ, minY, maxY);
            if (camera.cullFrustum.isVisible(bounds)) {
                return VISIBILITY_VANILLA;
            }
            // JOML tests boxes relative to the frustum origin, so the world bounds are shifted by
            // the frustum camera position and narrowed to float.
            int result = intersection.intersectAab(
                    (float) (bounds.minX - frustumCamX),
                    (float) (bounds.minY - frustumCamY),
                    (float) (bounds.minZ - frustumCamZ),
                    (float) (bounds.maxX - frustumCamX),
                    (float) (bounds.maxY - frustumCamY),
                    (float) (bounds.maxZ - frustumCamZ),
                    HVS_MAIN_FRUSTUM_MASK);
            // JOML returns a negative value when the box is inside or intersecting the masked
            // planes, and a plane index (zero or more) when it is outside one of them.
            return result < 0 ? VISIBILITY_EXTENDED_FAR : VISIBILITY_NONE;
        }

        boolean isVisible(int chunkX, int chunkZ, int minY, int maxY) {
            return classify(chunkX, chunkZ, minY, maxY) != VISIBILITY_NONE;
        }
    }

    /**
     * Squared horizontal distance from the camera to the column centre; for chunk (2, 0) with the
     * camera at x = 0, z = 0 that is 40 * 40 + 8 * 8 = 1664.
     */
    private static double distanceSquared(SurfaceMesh mesh, Vec3 cameraPos) {
        double x = mesh.chunkX() * 16D + 8D - cameraPos.x;
        double z = mesh.chunkZ() * 16D + 8D - cameraPos.z;
        return x * x + z * z;
    }

    /**
     * Scans the square row by row and returns as soon as required columns count as present; a null
     * camera or a non-positive requirement returns false.
     */
    private static boolean gpuNeighborhoodReady(Vec3 cameraPos, int radius, int required) {
        if (cameraPos == null || required <= 0) {
            return false;
        }
        int centerX = floorChunk(cameraPos.x);
        int centerZ = floorChunk(cameraPos.z);
        int present = 0;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int chunkX = centerX + dx;
                int chunkZ = centerZ + dz;
                boolean gpuReady = GPU_MESHES.containsKey(pack(chunkX, chunkZ));
                // A key cached with a null mesh counts as confirmed empty, so it satisfies
                // readiness without a GPU upload.
                boolean confirmedEmpty = HighVelocityStreamingClient.CACHE.contains(chunkX, chunkZ)
                        && HighVelocityStreamingClient.CACHE.get(chunkX, chunkZ) == null;
                if (gpuReady || confirmedEmpty) {
                    present++;
                    if (present >= required) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Ranking data held for one sync; the CPU mesh is kept so the upload can use it directly.
     */
    private record UploadCandidate(SurfaceMesh mesh, boolean visible, boolean warm, double distanceSquared) {
    }

    /**
     * LOD-mode visibility. A resident mesh inside vanilla's render range is hidden through
     * LOD_COVERAGE once real terrain is loaded around it, and otherwise it goes through the same
     * frustum classification as the main path.
     */
    private static List<SurfaceGpuMesh> visibleLodMeshes(CameraRenderState camera, Vec3 cameraPos) {
        int vanillaChunks = vanillaRenderDistanceChunks();
        MainVisibility visibility = MainVisibility.create(camera, cameraPos);
        // A mesh inside vanilla's coverage is treated as replaced by real terrain only once the
        // chunk and its eight neighbours are loaded on the client.
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client == null ? null : client.level;
        ArrayList<SurfaceGpuMesh> visible = new ArrayList<>();
        int hidden = 0;
        int heldOverMissingTerrain = 0;
        // The grid extends two chunks past the vanilla distance so that neighbour checks near the
        // edge still hit the cache; lookups outside it go straight to the level.
        VanillaReadyGrid vanillaReady = level == null
                ? null
                : new VanillaReadyGrid(level, floorChunk(cameraPos.x),
                floorChunk(cameraPos.z), vanillaChunks + 2);
        // Lets the latch size its storage to the current resident mesh count before this frame's
        // lookups.
        LOD_COVERAGE.retainAbout(GPU_MESHES.size());
        for (SurfaceGpuMesh mesh : GPU_MESHES.values()) {
            boolean wouldDraw = VanillaTerrainCoverage.covers(
                    mesh.chunkX(), mesh.chunkZ(), mesh.minY(), mesh.maxY(),
                    cameraPos.x, cameraPos.y, cameraPos.z, vanillaChunks);
            // The neighbour check runs only for meshes vanilla would draw, and without a level no
            // mesh counts as having terrain.
            boolean hasTerrain = wouldDraw && vanillaReady != null
                    && vanillaReady.ready(mesh.chunkX(), mesh.chunkZ());
            if (wouldDraw && !hasTerrain) {
                heldOverMissingTerrain++;
            }
            // The latch gets this frame's terrain state per chunk key and decides whether the mesh
            // is hidden; hidden meshes skip the frustum test.
            if (LOD_COVERAGE.hide(pack(mesh.chunkX(), mesh.chunkZ()), hasTerrain)) {
                hidden++;
                continue;
            }
            if (visibility.isVisible(mesh.chunkX(), mesh.chunkZ(), mesh.minY(), mesh.maxY())) {
                visible.add(mesh);
            }
        }
        lastLodMeshesHiddenByVanilla = hidden;
        lastLodMeshesHeldOverMissingTerrain = heldOverMissingTerrain;
        return visible;
    }

    /** Number of LOD meshes hidden in favour of vanilla terrain in the last LOD frame. */
    public static int lodMeshesHiddenByVanilla() {
        return lastLodMeshesHiddenByVanilla;
    }

    /** Number of LOD meshes inside vanilla's range whose terrain was not yet loaded in the last LOD frame. */
    public static int lodMeshesHeldOverMissingTerrain() {
        return lastLodMeshesHeldOverMissingTerrain;
    }

    /** Caches client chunk-loaded checks around the camera for one frame. */
    private static final class VanillaReadyGrid {
        /**
         * Zero is UNKNOWN, so a freshly allocated state array starts with every cell unqueried.
         */
        private static final byte UNKNOWN = 0;
        private static final byte LOADED = 1;
        private static final byte MISSING = 2;
        private final ClientLevel level;
        private final int minX;
        private final int minZ;
        private final int size;
        private final byte[] state;

        /**
         * The grid holds (2r + 1) squared cells; a radius of 10 gives 21 * 21 = 441 cells,
         * starting at the centre minus r on both axes.
         */
        VanillaReadyGrid(ClientLevel level, int centreX, int centreZ, int radius) {
            this.level = level;
            minX = centreX - radius;
            minZ = centreZ - radius;
            size = radius * 2 + 1;
            state = new byte[size * size];
        }

        /**
         * Requires the chunk and all eight neighbours to be loaded, and stops at the first missing
         * one.
         */
        boolean ready(int chunkX, int chunkZ) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (!loaded(chunkX + dx, chunkZ + dz)) return false;
                }
            }
            return true;
        }

        /**
         * Memoizes level.hasChunk per cell for this grid's lifetime, so repeated neighbour checks
         * cost one lookup per chunk.
         */
        private boolean loaded(int chunkX, int chunkZ) {
            int x = chunkX - minX;
            int z = chunkZ - minZ;
            if (x < 0 || z < 0 || x >= size || z >= size) {
                return level.hasChunk(chunkX, chunkZ);
            }
            // Row-major index; with size 21, local cell (x 3, z 2) is 2 * 21 + 3 = 45.
            int index = z * size + x;
            byte known = state[index];
            if (known == UNKNOWN) {
                known = level.hasChunk(chunkX, chunkZ) ? LOADED : MISSING;
                state[index] = known;
            }
            return known == LOADED;
        }
    }

    /**
     * At least 2 chunks; 8 when the client or its options are not available.
     */
    private static int vanillaRenderDistanceChunks() {
        Minecraft client = Minecraft.getInstance();
        if (client != null && client.options != null) {
            return Math.max(2, client.options.getEffectiveRenderDistance());
        }
        return 8;
    }

    /**
     * Main-pass visibility over every resident mesh, with no vanilla-coverage hiding.
     */
    private static List<SurfaceGpuMesh> visibleGpuMeshes(CameraRenderState camera, Vec3 cameraPos) {
        MainVisibility visibility = MainVisibility.create(camera, cameraPos);
        ArrayList<SurfaceGpuMesh> visible = new ArrayList<>();
        for (SurfaceGpuMesh mesh : GPU_MESHES.values()) {
            if (visibility.isVisible(mesh.chunkX(), mesh.chunkZ(), mesh.minY(), mesh.maxY())) {
                visible.add(mesh);
            }
        }
        return visible;
    }

    /**
     * Shadow-pass culling: a square distance limit, then the given frustum over the full column
     * bounds; a null frustum keeps every mesh within the distance.
     */
    private static List<SurfaceGpuMesh> visibleGpuMeshes(Vec3 cameraPos, Frustum frustum, int maxDistanceChunks) {
        int cameraChunkX = floorChunk(cameraPos.x);
        int cameraChunkZ = floorChunk(cameraPos.z);
        ArrayList<SurfaceGpuMesh> visible = new ArrayList<>();
        for (SurfaceGpuMesh mesh : GPU_MESHES.values()) {
            int dx = mesh.chunkX() - cameraChunkX;
            int dz = mesh.chunkZ() - cameraChunkZ;
            if (Math.abs(dx) > maxDistanceChunks || Math.abs(dz) > maxDistanceChunks) {
                continue;
            }
            double worldX = mesh.chunkX() * 16D;
            double worldZ = mesh.chunkZ() * 16D;
            if (frustum != null) {
                AABB bounds = new AABB(
                        worldX, mesh.minY(), worldZ,
                        worldX + 16D, mesh.maxY() + 1D, worldZ + 16D);
                if (!frustum.isVisible(bounds)) {
                    continue;
                }
            }
            visible.add(mesh);
        }
        return visible;
    }

    /**
     * Both counters restart here and are summed over the layer passes this frame, so they describe
     * one frame.
     */
    private static void drawGpuOpaqueBatch(LevelTerrainRenderContext context,
                                           List<SurfaceGpuMesh> visible, Vec3 cameraPos) {
        lastPersistentLogicalDraws = 0;
        lastPersistentMultiDrawCalls = 0;
        // SOLID first, then CUTOUT.
        drawGpuLayer(context, visible, cameraPos, ChunkSectionLayer.SOLID,
                SurfaceGpuMesh::solid, false);
        drawGpuLayer(context, visible, cameraPos, ChunkSectionLayer.CUTOUT,
                SurfaceGpuMesh::cutout, false);
        // Generated water is drawn far to near through the SOLID layer during the opaque phase.
        int waterMeshes = 0;
        // Counts meshes with water indices so the extra pass, and its one-time log, happen only
        // when there is water to draw.
        for (SurfaceGpuMesh mesh : visible) {
            SurfaceGpuMesh.LayerBuffer layer = mesh.translucent();
            if (layer != null && layer.indexCount() > 0) {
                waterMeshes++;
            }
        }
        if (waterMeshes > 0) {
            drawGpuLayer(context, visible, cameraPos, ChunkSectionLayer.SOLID,
                    SurfaceGpuMesh::translucent, true);
            if (!loggedTranslucentPass) {
                loggedTranslucentPass = true;
                HighVelocityStreamingMod.LOGGER.info(
                        "HVS Surface water visibility pass active: mode=solid-opaque-phase meshes={} shaderPack={}",
                        waterMeshes, IrisShaderCompat.shaderPackActive());
            }
        }
    }

    /**
     * Without a shader pack, draws one layer with the vanilla chunk pipeline straight into the
     * opaque output target, binding the terrain atlas, the chunk sampler and the lightmap itself.
     * With a shader pack active, the work goes to the prepared-render-type path.
     */
    private static void drawGpuLayer(LevelTerrainRenderContext context,
                                     List<SurfaceGpuMesh> visible, Vec3 cameraPos,
                                     ChunkSectionLayer chunkLayer,
                                     Function<SurfaceGpuMesh, SurfaceGpuMesh.LayerBuffer> layerGetter,
                                     boolean farToNear) {
        if (IrisShaderCompat.shaderPackActive()) {
            drawGpuLayerPreparedIris(visible, cameraPos,
                    renderTypeForLayer(chunkLayer), layerGetter, farToNear);
            return;
        }
        com.mojang.blaze3d.systems.RenderSystem.assertOnRenderThread();
        int maxIndexCount = 0;
        for (SurfaceGpuMesh mesh : visible) {
            SurfaceGpuMesh.LayerBuffer layer = layerGetter.apply(mesh);
            if (layer != null) {
                maxIndexCount = Math.max(maxIndexCount, layer.indexCount());
            }
        }
        if (maxIndexCount <= 0) {
            return;
        }
        // Far-to-near order is built on a copy, so the caller's visible list keeps its order for
        // the next layer.
        List<SurfaceGpuMesh> ordered = visible;
        if (farToNear && visible.size() > 1) {
            ordered = new ArrayList<>(visible);
            ordered.sort((a, b) -> Double.compare(
                    distanceSquared(b, cameraPos), distanceSquared(a, cameraPos)));
        }

        com.mojang.blaze3d.pipeline.RenderPipeline pipeline = chunkLayer.pipeline();
        int pipelineVertexStride = IrisShaderCompat.activeTerrainVertexSize(
                IrisShaderCompat.shaderPackActive());
        // Every buffer drawn must match the pipeline's vertex stride.
        for (SurfaceGpuMesh mesh : ordered) {
            SurfaceGpuMesh.LayerBuffer layer = layerGetter.apply(mesh);
            if (layer != null && layer.indexCount() > 0
                    && layer.vertexStride() != pipelineVertexStride) {
                throw new IllegalStateException(
                        "HVS Surface pipeline/buffer stride mismatch: pipeline="
                                + pipelineVertexStride + " buffer=" + layer.vertexStride()
                                + " shaderPack=" + IrisShaderCompat.shaderPackActive());
            }
        }
        // Color and depth come from the opaque layer group's target; the pass below sets no clear
        // values, so existing terrain stays and is depth-tested against.
        RenderTarget target = ChunkSectionLayerGroup.OPAQUE.outputTarget();
        GpuTextureView color = target.getColorTextureView();
        GpuTextureView depth = target.getDepthTextureView();
        GpuTextureView atlas = context.sectionsToRender().textureView();
        GpuSampler chunkSampler = ((LevelRendererAccessor) context.levelRenderer()).hvs$getChunkLayerSampler();
        // The sampler is read through an accessor on the level renderer; without it this throws,
        // and drawPersistentGpu turns the persistent path off.
        if (chunkSampler == null) {
            throw new IllegalStateException("HVS terrain chunk sampler unavailable in active main pass");
        }
        GpuTextureView lightmap = Minecraft.getInstance().gameRenderer.lightmap();
        GpuSampler lightmapSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        CameraRenderState camera = context.levelState().cameraRenderState;
        // Without the view rotation the chunk-section uniform cannot be built, so the layer is
        // skipped after its checks have passed.
        if (camera == null || camera.viewRotationMatrix == null) {
            return;
        }
        // One chunk-section uniform with a zero section offset, shared by all Surface meshes.
        GpuBufferSlice chunkSectionUniform = RenderSystem.getDynamicUniforms()
                .writeChunkSections(new DynamicUniforms.ChunkSectionInfo[]{
                        new DynamicUniforms.ChunkSectionInfo(camera.viewRotationMatrix,
                                0, 0, 0, 1.0F, atlas.getWidth(0), atlas.getHeight(0))
                })[0];

        // Shared sequential quad indices sized to the largest mesh in this layer; each draw reads
        // from index 0.
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = indices.getBuffer(maxIndexCount);
        IndexType indexType = indices.type();

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // The pass is closed by try-with-resources, including when a draw throws.
        try (RenderPass pass = encoder.createRenderPass(
                () -> "HVS Surface persistent " + chunkLayer.label(), color, Optional.empty(),
                depth, OptionalDouble.empty())) {
            pass.setPipeline(pipeline);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("ChunkSection", chunkSectionUniform);
            pass.bindTexture("Sampler0", atlas, chunkSampler);
            pass.bindTexture("Sampler2", lightmap, lightmapSampler);
            pass.setIndexBuffer(indexBuffer, indexType);
            drawArenaMulti(pass, ordered, layerGetter, true);
        }
    }

    /**
     * Shader-pack path: prepare() on the Surface render type supplies the pipeline, transforms,
     * textures, scissor and output target, and the pass uses those instead of the vanilla chunk
     * bindings.
     */
    private static void drawGpuLayerPreparedIris(List<SurfaceGpuMesh> visible, Vec3 cameraPos,
            RenderType renderType,
            Function<SurfaceGpuMesh, SurfaceGpuMesh.LayerBuffer> layerGetter,
            boolean farToNear) {
        com.mojang.blaze3d.systems.RenderSystem.assertOnRenderThread();
        int maxIndexCount = 0;
        for (SurfaceGpuMesh mesh : visible) {
            SurfaceGpuMesh.LayerBuffer layer = layerGetter.apply(mesh);
            if (layer != null) {
                maxIndexCount = Math.max(maxIndexCount, layer.indexCount());
            }
        }
        if (maxIndexCount <= 0) {
            return;
        }
        List<SurfaceGpuMesh> ordered = visible;
        if (farToNear && visible.size() > 1) {
            ordered = new ArrayList<>(visible);
            ordered.sort((a, b) -> Double.compare(
                    distanceSquared(b, cameraPos), distanceSquared(a, cameraPos)));
        }

        // Translate by the camera position plus the Surface vertical offset while prepare()
        // captures the active program, textures and transforms.
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        PreparedRenderType prepared;
        try {
            modelView.translate((float) -cameraPos.x(),
                    (float) (-cameraPos.y() + SURFACE_EPSILON), (float) -cameraPos.z());
            prepared = renderType.prepare();
        } finally {
            modelView.popMatrix();
        }
        int pipelineVertexStride =
                prepared.pipeline().getVertexFormatBinding(0).getVertexSize();
        for (SurfaceGpuMesh mesh : ordered) {
            SurfaceGpuMesh.LayerBuffer layer = layerGetter.apply(mesh);
            if (layer != null && layer.indexCount() > 0
                    && layer.vertexStride() != pipelineVertexStride) {
                throw new IllegalStateException(
                        "HVS Surface Iris pipeline/buffer stride mismatch: pipeline="
                                + pipelineVertexStride + " buffer=" + layer.vertexStride());
            }
        }

        // Render into the output texture overrides when set, otherwise the prepared type's target.
        RenderTarget target = prepared.outputTarget().getRenderTarget();
        // The override textures, when set, take precedence over the prepared target's own views.
        GpuTextureView color = RenderSystem.outputColorTextureOverride != null
                ? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
        GpuTextureView depth = null;
        // A target without depth gets a pass with a null depth attachment rather than the
        // override.
        if (target.useDepth) {
            depth = RenderSystem.outputDepthTextureOverride != null
                    ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView();
        }
        RenderSystem.AutoStorageIndexBuffer indices =
                RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = indices.getBuffer(maxIndexCount);
        IndexType indexType = indices.type();
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        try (RenderPass pass = encoder.createRenderPass(
                () -> "HVS Surface persistent Iris " + renderType, color, Optional.empty(),
                depth, OptionalDouble.empty())) {
            pass.setPipeline(prepared.pipeline());
            // The prepared scissor is applied only when it is enabled, so a disabled state leaves
            // the full target writable.
            if (prepared.scissorState().enabled()) {
                pass.enableScissor(prepared.scissorState().x(), prepared.scissorState().y(),
                        prepared.scissorState().width(), prepared.scissorState().height());
            }
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", prepared.dynamicTransforms());
            for (PreparedRenderType.Texture texture : prepared.textures()) {
                pass.bindTexture(texture.name(), texture.textureView(), texture.sampler());
            }
            pass.setIndexBuffer(indexBuffer, indexType);
            drawArenaMulti(pass, ordered, layerGetter, true);
        }
    }

    /**
     * Groups draws by arena buffer and submits one indexed multi-draw per buffer. If the
     * backend lacks separate indexed multi-draw, falls back to one indexed draw per mesh.
     */
    private static void drawArenaMulti(RenderPass pass, List<SurfaceGpuMesh> ordered,
                                       Function<SurfaceGpuMesh, SurfaceGpuMesh.LayerBuffer> layerGetter,
                                       boolean recordMainPassMetrics) {
        // Meshes are grouped by the identity of their arena buffer, because one vertex buffer is
        // bound per group and the meshes in it are told apart only by base vertex.
        IdentityHashMap<GpuBuffer, ArenaDrawBatch> batches = new IdentityHashMap<>();
        int logicalDraws = 0;
        for (SurfaceGpuMesh mesh : ordered) {
            SurfaceGpuMesh.LayerBuffer layer = layerGetter.apply(mesh);
            if (layer == null || layer.indexCount() <= 0) {
                continue;
            }
            SurfaceGpuArena.Allocation allocation = layer.allocation();
            // Within a batch, draws keep the order of the list passed in, which preserves
            // far-to-near sorting among meshes that share a buffer.
            ArenaDrawBatch batch = batches.computeIfAbsent(
                    allocation.buffer(), ignored -> new ArenaDrawBatch());
            batch.indexCounts.add(layer.indexCount());
            batch.baseVertices.add(allocation.baseVertex());
            logicalDraws++;
        }
        int submittedCalls = 0;
        for (Map.Entry<GpuBuffer, ArenaDrawBatch> entry : batches.entrySet()) {
            ArenaDrawBatch batch = entry.getValue();
            int drawCount = batch.indexCounts.size();
            if (drawCount <= 0) {
                continue;
            }
            // All draws in the batch read this buffer; the base vertex picks each mesh's range
            // inside it.
            pass.setVertexBuffer(0, entry.getKey().slice());
            if (separateMultiDrawEnabled) {
                // Stack-allocated arrays for one multi-draw call, released when the block closes.
                try (org.lwjgl.system.MemoryStack stack = org.lwjgl.system.MemoryStack.stackPush()) {
                    org.lwjgl.PointerBuffer firstIndexOffsets = stack.mallocPointer(drawCount);
                    java.nio.IntBuffer indexCounts = stack.mallocInt(drawCount);
                    java.nio.IntBuffer vertexOffsets = stack.mallocInt(drawCount);
                    for (int i = 0; i < drawCount; i++) {
                        // Every draw starts at index 0 of the shared sequential index buffer, so
                        // the first-index offset is zero for each.
                        firstIndexOffsets.put(i, 0L);
                        indexCounts.put(i, batch.indexCounts.getInt(i));
                        vertexOffsets.put(i, batch.baseVertices.getInt(i));
                    }
                    pass.multiDrawIndexed(firstIndexOffsets, indexCounts, vertexOffsets, drawCount);
                    submittedCalls++;
                } catch (UnsupportedOperationException unsupported) {
                    separateMultiDrawEnabled = false;
                    if (!loggedMultiDrawFallback) {
                        loggedMultiDrawFallback = true;
                        HighVelocityStreamingMod.LOGGER.warn(
                                "Surface GPU backend lacks separate indexed multi-draw; using shared-arena draw fallback");
                    }
                }
                if (separateMultiDrawEnabled) {
                    continue;
                }
            }
            // Per-mesh fallback: one indexed draw per mesh with an instance count of 1. For
            // example, 3 meshes in buffer A and 2 in B give 5 calls here instead of 2 multi-draws.
            for (int i = 0; i < drawCount; i++) {
                pass.drawIndexed(batch.indexCounts.getInt(i), 1, 0,
                        batch.baseVertices.getInt(i), 0);
                submittedCalls++;
            }
        }
        // Logical draws count meshes drawn and submitted calls count GPU calls, so their ratio
        // shows how much batching was achieved.
        if (recordMainPassMetrics) {
            lastPersistentLogicalDraws += logicalDraws;
            lastPersistentMultiDrawCalls += submittedCalls;
        }
    }

    private static final class ArenaDrawBatch {
        private final IntArrayList indexCounts = new IntArrayList();
        private final IntArrayList baseVertices = new IntArrayList();
    }

    /**
     * Only SOLID and CUTOUT map to their own types; any other layer gets the translucent type.
     */
    private static RenderType renderTypeForLayer(ChunkSectionLayer layer) {
        if (layer == ChunkSectionLayer.SOLID) {
            return SurfaceRenderTypes.solid();
        }
        if (layer == ChunkSectionLayer.CUTOUT) {
            return SurfaceRenderTypes.cutout();
        }
        return SurfaceRenderTypes.translucent();
    }

    /**
     * Same squared centre distance as for CPU meshes, used here to sort water far to near.
     */
    private static double distanceSquared(SurfaceGpuMesh mesh, Vec3 cameraPos) {
        double x = mesh.chunkX() * 16D + 8D - cameraPos.x;
        double z = mesh.chunkZ() * 16D + 8D - cameraPos.z;
        return x * x + z * z;
    }

    /**
     * Counts resident GPU meshes per distance ring around the given chunk.
     */
    public static String residencyRingSummary(int centerChunkX, int centerChunkZ) {
        int[] gpu = new int[5];
        for (SurfaceGpuMesh mesh : GPU_MESHES.values()) {
            int dx = mesh.chunkX() - centerChunkX;
            int dz = mesh.chunkZ() - centerChunkZ;
            gpu[distanceRing(dx, dz)]++;
        }
        return ringArray(gpu);
    }

    /**
     * The rescued count is visible minus vanilla-visible per ring, which is the chunks kept only
     * by the extended plane test.
     */
    public static String visibilityRingSummary() {
        return "cpu=" + ringArray(lastCpuResidencyRings)
                + " vanillaVisible=" + ringArray(lastCpuVanillaVisibleRings)
                + " rescuedPastVanillaFar=" + ringDifference(
                lastCpuVisibleRings, lastCpuVanillaVisibleRings)
                + " hvsVisible=" + ringArray(lastCpuVisibleRings);
    }

    /**
     * Per-ring difference clamped at zero, so a ring where the baseline is higher reports 0 rather
     * than a negative value.
     */
    private static String ringDifference(int[] total, int[] baseline) {
        int[] difference = new int[5];
        for (int i = 0; i < difference.length; i++) {
            difference[i] = Math.max(0, total[i] - baseline[i]);
        }
        return ringArray(difference);
    }

    /** Counts resident GPU meshes for plan candidates in the READY, VISUAL_CORE and VISUAL_MARGIN zones. */
    public static int gpuMeshesForPlan(SurfaceStreamingScheduler.Plan plan) {
        if (plan == null) {
            return 0;
        }
        int present = 0;
        for (SurfaceStreamingScheduler.Candidate candidate : plan.candidates()) {
            // Candidates in any other zone are not counted, even if they are resident.
            if (candidate.zone() != SurfaceStreamingScheduler.Zone.READY
                    && candidate.zone() != SurfaceStreamingScheduler.Zone.VISUAL_CORE
                    && candidate.zone() != SurfaceStreamingScheduler.Zone.VISUAL_MARGIN) {
                continue;
            }
            if (GPU_MESHES.containsKey(pack(candidate.chunkX(), candidate.chunkZ()))) {
                present++;
            }
        }
        return present;
    }

    /**
     * Chebyshev distance in chunks. Rings end at 32, 48, 64 and 80 inclusive, and everything
     * farther is ring 4; for example, dx 40 and dz -10 gives distance 40, which is ring 1.
     */
    private static int distanceRing(int dx, int dz) {
        int distance = Math.max(Math.abs(dx), Math.abs(dz));
        if (distance <= MAX_DISTANCE_CHUNKS) {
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

    /**
     * Formats exactly five counters, so callers must pass arrays of length five.
     */
    private static String ringArray(int[] values) {
        return "[" + values[0] + "," + values[1] + "," + values[2] + ","
                + values[3] + "," + values[4] + "]";
    }

    /**
     * CPU replay path, used only after the persistent path is disabled. It culls the cached meshes
     * with the main visibility test and submits one custom-geometry node per layer.
     */
    private static void collectFallback(LevelRenderContext context) {
        boolean shaderPackActive = IrisShaderCompat.shaderPackActive();
        // LOD mode has no fallback here; only active Surface rendering is replayed.
        if (persistentGpuEnabled || !HighVelocityStreamingClient.surfaceRenderActive()) {
            return;
        }
        CameraRenderState camera = context.levelState().cameraRenderState;
        if (camera == null || camera.pos == null) {
            return;
        }
        Vec3 cameraPos = camera.pos;
        List<SurfaceMesh> meshes = HighVelocityStreamingClient.CACHE.snapshotMeshes();
        if (meshes.isEmpty()) {
            return;
        }
        MainVisibility visibility = MainVisibility.create(camera, cameraPos);
        ArrayList<SurfaceMesh> visible = new ArrayList<>();
        for (SurfaceMesh mesh : meshes) {
            if (!visibility.isVisible(mesh.chunkX(), mesh.chunkZ(), mesh.minY(), mesh.maxY())) {
                continue;
            }
            visible.add(mesh);
        }
        if (visible.isEmpty()) {
            return;
        }
        // Frame statistics are updated only when something is visible; uploads are reported as
        // zero because nothing is kept on the GPU.
        lastVisibleMeshes = visible.size();
        lastUploads = 0;
        lastUploadBytes = 0L;
        fallbackFrames++;
        if (shaderPackActive) {
            lastBackend = "Iris shader-compatible geometry path";
        }
        PoseStack poseStack = context.poseStack();
        submitFallbackLayer(context, poseStack, visible, cameraPos,
                SurfaceRenderTypes.solid(), ChunkSectionLayer.SOLID);
        submitFallbackLayer(context, poseStack, visible, cameraPos,
                SurfaceRenderTypes.cutout(), ChunkSectionLayer.CUTOUT);
        submitFallbackLayer(context, poseStack, visible, cameraPos,
                SurfaceRenderTypes.translucent(), ChunkSectionLayer.TRANSLUCENT);
        // Readiness is signalled on every fallback frame that submits geometry, with no
        // neighbourhood check.
        HighVelocityStreamingClient.markRendererReady();
    }

    /**
     * The callback holds the visible list and camera position, and replays them when the collector
     * runs it. Each layer callback walks every quad and keeps only those whose material resolves
     * to its layer.
     */
    private static void submitFallbackLayer(LevelRenderContext context, PoseStack poseStack,
                                            List<SurfaceMesh> visible, Vec3 cameraPos,
                                            RenderType renderType, ChunkSectionLayer layer) {
        context.submitNodeCollector().submitCustomGeometry(poseStack, renderType,
                (pose, consumer) -> replayBatch(visible, cameraPos, pose, consumer, layer));
    }

    /**
     * Emits four vertices per quad, relative to the camera, with shaded tint, atlas UVs and packed
     * light. A face normal is added only when a shader pack is active.
     */
    private static void replayBatch(List<SurfaceMesh> meshes, Vec3 cameraPos,
                                    PoseStack.Pose pose, VertexConsumer consumer,
                                    ChunkSectionLayer targetLayer) {
        boolean shaderPackActive = IrisShaderCompat.shaderPackActive();
        float[] faceShades = SurfaceVertexStyle.faceShades(shaderPackActive);
        for (SurfaceMesh mesh : meshes) {
            // Positions hold three shorts per vertex and four vertices per quad, local to the
            // chunk column.
            short[] positions = mesh.positions();
            // Chunk origin minus camera gives camera-relative floats; the Y base also adds the
            // small Surface offset.
            float baseX = (float) (mesh.chunkX() * 16D - cameraPos.x);
            float baseY = (float) (-cameraPos.y + SURFACE_EPSILON);
            float baseZ = (float) (mesh.chunkZ() * 16D - cameraPos.z);
            for (int quad = 0; quad < mesh.quadCount(); quad++) {
                SurfaceMaterialResolver.ResolvedMaterial material =
                        SurfaceMaterialResolver.resolve(mesh, quad);
                if (material.layer() != targetLayer) {
                    continue;
                }
                TextureAtlasSprite sprite = material.sprite();
                // With a shader pack, the baked per-quad shade is ignored, so only the face shade
                // scales the tint.
                float bakedShade = shaderPackActive
                        ? 1F
                        : Byte.toUnsignedInt(mesh.quadShade()[quad]) / 255F;
                int rgb = shade(SurfaceMaterialResolver.tintRgb(mesh, quad, material),
                        faceShades[mesh.quadFaces()[quad]] * bakedShade);
                // Every vertex is emitted fully opaque, whatever the layer.
                int alpha = 255;
                float quadY = baseY + SurfaceVertexStyle.yOffset(mesh, quad);
                int light = packedVertexLight(mesh, positions, mesh.quadFaces()[quad], quad,
                        material.blockState().getLightEmission());
                // UVs are inset slightly from the sprite edges on both axes.
                float u0 = sprite.getU(0.001953125F);
                float u1 = sprite.getU(0.998046875F);
                float v0 = sprite.getV(0.001953125F);
                float v1 = sprite.getV(0.998046875F);
                int firstVertex = quad * 4;
                // Corner UVs run (u0,v0), (u0,v1), (u1,v1), (u1,v0), matching the mesh's vertex
                // order for each quad.
                for (int i = 0; i < 4; i++) {
                    int pi = (firstVertex + i) * 3;
                    float u = i == 0 || i == 1 ? u0 : u1;
                    float v = i == 0 || i == 3 ? v0 : v1;
                    VertexConsumer vertex = consumer
                            .addVertex(pose, baseX + positions[pi], quadY + positions[pi + 1], baseZ + positions[pi + 2])
                            .setColor((rgb >>> 16) & 255, (rgb >>> 8) & 255, rgb & 255, alpha)
                            .setUv(u, v)
                            .setLight(light);
                    if (shaderPackActive) {
                        // Shader packs get an explicit per-vertex face normal.
                        setNormal(vertex, pose, mesh.quadFaces()[quad]);
                    }
                }
            }
        }
    }

    /**
     * Picks one light sample per quad from the column's 16x16 packed-light table and returns it as
     * the vertex light value, with block light raised to at least the material's emission.
     */
    private static int packedVertexLight(SurfaceMesh mesh, short[] positions, byte face,
                                         int quad, int emission) {
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int first = quad * 4;
        for (int vertex = 0; vertex < 4; vertex++) {
            int pi = (first + vertex) * 3;
            minX = Math.min(minX, positions[pi]);
            minZ = Math.min(minZ, positions[pi + 2]);
        }
        // East- and south-facing quads sample one block back on their axis; for example, an east
        // quad with a minimum x of 5 reads column 4. The result is clamped to 0..15.
        int blockX = face == SurfaceMesh.FACE_EAST ? minX - 1 : minX;
        int blockZ = face == SurfaceMesh.FACE_SOUTH ? minZ - 1 : minZ;
        int localX = Math.max(0, Math.min(15, blockX));
        int localZ = Math.max(0, Math.min(15, blockZ));
        // Row-major by z then x; local (x 4, z 2) reads entry 2 * 16 + 4 = 36.
        int packed = Byte.toUnsignedInt(mesh.packedLight()[(localZ << 4) | localX]);
        int sky = (packed >>> 4) & 15;
        int blockLight = Math.max(packed & 15, Math.max(0, Math.min(15, emission)));
        // The high nibble is sky light and the low nibble is block light. For example, a stored
        // 0xF3 with emission 7 gives sky 15 and block 7, so the result is (15 << 20) | (7 << 4) =
        // 0xF00070.
        return (sky << 20) | (blockLight << 4);
    }

    /**
     * The four side faces get their axis normals; any other face value gets straight up.
     */
    private static void setNormal(VertexConsumer consumer, PoseStack.Pose pose, byte face) {
        switch (face) {
            case SurfaceMesh.FACE_WEST -> consumer.setNormal(pose, -1F, 0F, 0F);
            case SurfaceMesh.FACE_EAST -> consumer.setNormal(pose, 1F, 0F, 0F);
            case SurfaceMesh.FACE_NORTH -> consumer.setNormal(pose, 0F, 0F, -1F);
            case SurfaceMesh.FACE_SOUTH -> consumer.setNormal(pose, 0F, 0F, 1F);
            default -> consumer.setNormal(pose, 0F, 1F, 0F);
        }
    }

    /**
     * Scales each channel and caps it at 255. For example, 0x80C040 at 0.5 gives 0x406020.
     */
    private static int shade(int rgb, float factor) {
        int r = Math.min(255, Math.round(((rgb >>> 16) & 0xFF) * factor));
        int g = Math.min(255, Math.round(((rgb >>> 8) & 0xFF) * factor));
        int b = Math.min(255, Math.round((rgb & 0xFF) * factor));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Immutable metrics snapshot assembled by metrics(); the recent rate covers the five-second
     * window.
     */
    public record RenderMetrics(boolean persistentGpuEnabled, boolean shaderPackActive,
                                String activePath, int residentGpuMeshes,
                                long residentGpuBytes, int gpuMeshLimit,
                                long gpuByteLimit, int materialGeneration,
                                long persistentFrames, long fallbackFrames,
                                long shadowFrames, int lastShadowVisibleMeshes,
                                boolean shadowPassIntegrationAvailable,
                                boolean shadowIntegrationEnabled, boolean shadowOutputSafe,
                                String lastShadowFailure,
                                int lastVisibleMeshes, int lastUploads, long lastUploadBytes,
                                long totalGpuUploads, long totalGpuUploadBytes,
                                long totalWarmGpuUploads,
                                long totalSteadyBackgroundGpuUploads,
                                long totalPreparingGpuUploads,
                                double steadyBackgroundAverageUploadsPerSecond,
                                double steadyBackgroundRecent5sUploadsPerSecond,
                                long totalGpuCapacityEvictions,
                                long totalForcedVisibleGpuCapacityEvictions,
                                long totalDistantGpuEvictions,
                                long totalGpuInvalidations,
                                long totalGpuReplacements,
                                long totalGpuSameRevisionReplacements,
                                long totalGpuRevisionReplacements,
                                int backgroundGpuUploadsPerSecond,
                                int arenaPages, long arenaPhysicalBytes,
                                long arenaUsedBytes, long arenaFreeBytes,
                                long arenaLargestFreeRange,
                                int lastPersistentLogicalDraws,
                                int lastPersistentMultiDrawCalls,
                                String backend, String lastGpuFailure) {
    }

    /**
     * x fills the high 32 bits and z the low 32 bits; pack(1, -1) is 0x00000001FFFFFFFF.
     */
    private static long pack(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFF_FFFFL);
    }

    /**
     * Floors the coordinate first, so negative positions map correctly; -0.5 gives block -1, which
     * is chunk -1, and 31.9 gives chunk 1.
     */
    private static int floorChunk(double blockCoordinate) {
        return Math.floorDiv((int) Math.floor(blockCoordinate), 16);
    }
}
