/*
 * Resolves Iris classes, fields and methods once by reflection during class initialization, then
 * serves them as plain queries: terrain stride and attribute offsets, block material ids,
 * shader-pack state, directional shading, shadow-pass state, shadow frustum, depth texture and
 * shadow render distance, plus the 'far' uniform adjustment. Each query checks its cached handle
 * first. It returns a fallback value when Iris is absent, the handle was not found or the
 * reflective call throws. Runtime failures in most queries share one flag, so only the first of
 * them is logged as a warning.
 */
package dev.vuy.hvs.client.render;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.vuy.hvs.HighVelocityStreamingMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reflective bridge to Iris's terrain vertex layout, block material map, directional shading and shadow pass.
 * Every lookup tolerates Iris being absent or missing a member.
 */
public final class IrisShaderCompat {
    /**
     * Declared first because the static finders below read it while the class initializes; static
     * fields initialize in textual order, so moving it below them would make each finder see false
     * and skip its lookup.
     */
    private static final boolean IRIS_LOADED = FabricLoader.getInstance().isModLoaded("iris");
    private static final Method PACK_IN_USE = findPackMethod();
    private static final TerrainLayout TERRAIN_LAYOUT = findTerrainLayout();
    private static final MaterialMapAccess MATERIAL_MAP = findMaterialMapAccess();
    private static final Method SHADOW_PASS_ACTIVE = findShadowPassMethod();
    private static final Method SHADOW_RENDER_DISTANCE = findShadowRenderDistanceMethod();
    private static final Field SHADOW_FRUSTUM = findShadowFrustumField();
    private static final Field SHADOW_TARGETS = findShadowTargetsField();
    private static final Method SHADOW_DEPTH_TEXTURE = findShadowDepthTextureMethod();
    private static final DirectionalShadingAccess DIRECTIONAL_SHADING = findDirectionalShadingAccess();
    /**
     * Shared by every logging query, so after the first warning from any of them, later failures
     * in all of them stay silent.
     */
    private static boolean loggedFailure;
    /**
     * Last raised horizon, in blocks, that farUniformBlocks logged; -1 matches no non-negative
     * horizon, so the first raise is logged.
     */
    private static int loggedFarUniform = -1;

    private IrisShaderCompat() {
    }

    public static boolean irisLoaded() {
        return IRIS_LOADED;
    }

    public static int terrainVertexSize() {
        // Falls back to a fixed stride when the layout reports size 0, which is the case for NONE
        // when Iris is absent; the lookup-failure layout carries that same stride directly.
        return TERRAIN_LAYOUT.vertexSize() > 0 ? TERRAIN_LAYOUT.vertexSize() : 52;
    }

    public static int activeTerrainVertexSize(boolean shaderPackActive) {
        // Without an active pack, terrain uses the vanilla block format's stride, so meshes built
        // under one pack state have a different stride than under the other.
        return shaderPackActive ? terrainVertexSize() : DefaultVertexFormat.BLOCK.getVertexSize();
    }

    public static int terrainEntityOffset() {
        // -1 when Iris is absent or its layout could not be inspected.
        return TERRAIN_LAYOUT.entityOffset();
    }

    public static int terrainMidBlockOffset() {
        return TERRAIN_LAYOUT.midBlockOffset();
    }

    public static int blockStateMaterialId(BlockState state) {
        // Returns -1 for a null state, a missing accessor, a non-map result, a state absent from
        // the map or a non-numeric id.
        if (state == null || MATERIAL_MAP == null) {
            return -1;
        }
        try {
            // Fetches the map from Iris on every call instead of caching it, so whatever map the
            // settings instance currently returns is the one consulted.
            Object value = MATERIAL_MAP.getBlockStateIds().invoke(MATERIAL_MAP.instance());
            if (!(value instanceof Map<?, ?> map)) {
                return -1;
            }
            Object id = map.get(state);
            return id instanceof Number number ? number.intValue() : -1;
        } catch (Throwable failure) {
            if (!loggedFailure) {
                loggedFailure = true;
                HighVelocityStreamingMod.LOGGER.warn(
                        "Unable to query Iris block material ids; HVS shader terrain will use unknown material ids",
                        failure
                );
            }
            return -1;
        }
    }

    public static boolean shaderPackActive() {
        if (!IRIS_LOADED || PACK_IN_USE == null) {
            return false;
        }
        try {
            // Only an explicit Boolean.TRUE counts as active; null or any other result reads as
            // false.
            return Boolean.TRUE.equals(PACK_IN_USE.invoke(null));
        } catch (Throwable failure) {
            if (!loggedFailure) {
                loggedFailure = true;
                HighVelocityStreamingMod.LOGGER.warn(
                        "Unable to query Iris shader-pack state; using vanilla HVS render path",
                        failure
                );
            }
            return false;
        }
    }

    /**
     * Whether the active shader pack disables directional shading. Without an active pack this is false;
     * with a pack whose setting cannot be read it is treated as disabled.
     */
    public static boolean directionalShadingDisabled() {
        if (!shaderPackActive()) {
            return false;
        }
        if (DIRECTIONAL_SHADING == null) {
            // Unknown setting: leave Surface faces unshaded.
            return true;
        }
        try {
            // The manager getter is invoked with a null receiver, then the pipeline getter on the
            // manager; a null manager or pipeline reads as disabled.
            Object manager = DIRECTIONAL_SHADING.pipelineManager().invoke(null);
            Object pipeline = manager == null ? null : DIRECTIONAL_SHADING.pipelineNullable().invoke(manager);
            if (pipeline == null) {
                return true;
            }
            // Only an explicit Boolean.FALSE keeps shading on; a null result gives
            // !FALSE.equals(null), which is true, matching the other fallbacks in this method.
            return !Boolean.FALSE.equals(DIRECTIONAL_SHADING.shouldDisable().invoke(pipeline));
        } catch (Throwable failure) {
            if (!loggedFailure) {
                loggedFailure = true;
                HighVelocityStreamingMod.LOGGER.warn(
                        "Unable to query Iris directional shading; HVS Surface faces are left unshaded under the pack",
                        failure
                );
            }
            return true;
        }
    }

    /** Whether Iris's shadow-pass state and live shadow targets are reachable for HVS geometry. */
    public static boolean shadowPassIntegrationAvailable() {
        // SHADOW_RENDER_DISTANCE is not required here, since shadowRenderDistanceChunks has its
        // own fallback.
        return IRIS_LOADED
                && SHADOW_PASS_ACTIVE != null
                && SHADOW_FRUSTUM != null
                && SHADOW_TARGETS != null
                && SHADOW_DEPTH_TEXTURE != null;
    }

    public static boolean shadowPassActive() {
        // Gated on the full handle set, so even when the pass state is readable, a missing
        // frustum, targets field or depth-texture method makes this report false.
        if (!shadowPassIntegrationAvailable()) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(SHADOW_PASS_ACTIVE.invoke(null));
        } catch (Throwable failure) {
            if (!loggedFailure) {
                loggedFailure = true;
                HighVelocityStreamingMod.LOGGER.warn(
                        "Unable to query Iris shadow-pass state; HVS shadow contribution is disabled",
                        failure
                );
            }
            return false;
        }
    }

    /**
     * Keeps Iris's 'far' uniform at least as large as the HVS horizon, logging each new raised value once.
     */
    public static int farUniformBlocks(int irisFarBlocks, int hvsHorizonChunks) {
        // Converts chunks to blocks at 16 per chunk, clamping negative chunk counts to zero.
        // Example: irisFarBlocks 512 with 48 chunks gives 768, which exceeds 512, so 768 is
        // returned and logged; a second call with 48 chunks returns 768 silently, while 20 chunks
        // gives 320 and 512 is returned unchanged.
        int horizonBlocks = Math.max(0, hvsHorizonChunks) * 16;
        if (horizonBlocks <= irisFarBlocks) {
            return irisFarBlocks;
        }
        // Logs only when the raised value differs from the last one logged, so alternating between
        // two horizons logs on each change.
        if (loggedFarUniform != horizonBlocks) {
            loggedFarUniform = horizonBlocks;
            HighVelocityStreamingMod.LOGGER.info(
                    "HVS raised the Iris 'far' uniform from {} to {} blocks so shader fog covers the {}-chunk horizon",
                    irisFarBlocks,
                    horizonBlocks,
                    hvsHorizonChunks
            );
        }
        return horizonBlocks;
    }

    public static int shadowRenderDistanceChunks() {
        if (SHADOW_RENDER_DISTANCE == null) {
            return 32;
        }
        try {
            Object value = SHADOW_RENDER_DISTANCE.invoke(null);
            // A non-numeric or failing result gives 32 chunks; numeric results are clamped to at
            // least 1, so 0 becomes 1. Failures here are not logged.
            return value instanceof Number number ? Math.max(1, number.intValue()) : 32;
        } catch (Throwable ignored) {
            return 32;
        }
    }

    public static Frustum shadowFrustum() {
        if (SHADOW_FRUSTUM == null) {
            return null;
        }
        try {
            // FRUSTUM is read as a static field; any value that is not a Frustum yields null.
            Object value = SHADOW_FRUSTUM.get(null);
            return value instanceof Frustum frustum ? frustum : null;
        } catch (Throwable failure) {
            if (!loggedFailure) {
                loggedFailure = true;
                HighVelocityStreamingMod.LOGGER.warn(
                        "Unable to query Iris shadow frustum; HVS shadow contribution is disabled",
                        failure
                );
            }
            return null;
        }
    }

    public static GpuTexture shadowDepthTexture(Object shadowRenderer) {
        if (shadowRenderer == null || SHADOW_TARGETS == null || SHADOW_DEPTH_TEXTURE == null) {
            return null;
        }
        try {
            // The renderer instance comes from the caller; its targets field is read, then
            // getDepthTexture is called on the targets, and a null or non-texture result at either
            // step yields null.
            Object targets = SHADOW_TARGETS.get(shadowRenderer);
            Object value = targets == null ? null : SHADOW_DEPTH_TEXTURE.invoke(targets);
            return value instanceof GpuTexture texture ? texture : null;
        } catch (Throwable failure) {
            if (!loggedFailure) {
                loggedFailure = true;
                HighVelocityStreamingMod.LOGGER.warn(
                        "Unable to access Iris shadow depth texture; HVS shadow contribution is disabled",
                        failure
                );
            }
            return null;
        }
    }

    private static Method findPackMethod() {
        if (!IRIS_LOADED) {
            return null;
        }
        try {
            // initialize=false resolves the class without running its static initializer during
            // this class's own initialization, and the lookup uses the loader that loaded this
            // class.
            Class<?> iris = Class.forName(
                    "net.irisshaders.iris.Iris",
                    false,
                    IrisShaderCompat.class.getClassLoader()
            );
            // getMethod finds only public methods; shaderPackActive invokes the result with a null
            // receiver, so it is used as a static method.
            return iris.getMethod("isPackInUseQuick");
        } catch (Throwable failure) {
            HighVelocityStreamingMod.LOGGER.warn(
                    "Iris is installed but HVS could not locate isPackInUseQuick; shader compatibility is disabled",
                    failure
            );
            return null;
        }
    }

    private static TerrainLayout findTerrainLayout() {
        if (!IRIS_LOADED) {
            return TerrainLayout.NONE;
        }
        try {
            Class<?> formats = Class.forName(
                    "net.irisshaders.iris.vertices.IrisVertexFormats",
                    false,
                    IrisShaderCompat.class.getClassLoader()
            );
            // TERRAIN is read as a static field; anything other than a VertexFormat yields NONE,
            // which terrainVertexSize turns into the fallback stride.
            Object terrain = formats.getField("TERRAIN").get(null);
            if (!(terrain instanceof VertexFormat format)) {
                return TerrainLayout.NONE;
            }
            Method getOffset = formats.getMethod("getOffset", VertexFormat.class, String.class);
            // Offsets come from Iris's own getOffset for the named attributes; a non-numeric
            // result throws ClassCastException and lands in the fallback below.
            int entityOffset = ((Number) getOffset.invoke(null, format, "mc_Entity")).intValue();
            int midBlockOffset = ((Number) getOffset.invoke(null, format, "at_midBlock")).intValue();
            return new TerrainLayout(format.getVertexSize(), entityOffset, midBlockOffset);
        } catch (Throwable failure) {
            HighVelocityStreamingMod.LOGGER.warn(
                    "Iris is installed but HVS could not inspect its terrain layout; using the MC 26.2 Iris fallback stride",
                    failure
            );
            // Unlike NONE this records the fallback stride directly; both leave the attribute
            // offsets at -1.
            return new TerrainLayout(52, -1, -1);
        }
    }

    private static MaterialMapAccess findMaterialMapAccess() {
        if (!IRIS_LOADED) {
            return null;
        }
        try {
            Class<?> settings = Class.forName(
                    "net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings",
                    false,
                    IrisShaderCompat.class.getClassLoader()
            );
            // The settings instance is captured once here, so blockStateMaterialId keeps calling
            // getBlockStateIds on this same object.
            Object instance = settings.getField("INSTANCE").get(null);
            Method getBlockStateIds = settings.getMethod("getBlockStateIds");
            return new MaterialMapAccess(instance, getBlockStateIds);
        } catch (Throwable failure) {
            HighVelocityStreamingMod.LOGGER.warn(
                    "Iris is installed but HVS could not locate its block material map; shader material ids will be unknown",
                    failure
            );
            return null;
        }
    }

    private static Method findShadowPassMethod() {
        if (!IRIS_LOADED) {
            return null;
        }
        try {
            Class<?> state = Class.forName(
                    "net.irisshaders.iris.shadows.ShadowRenderingState",
                    false,
                    IrisShaderCompat.class.getClassLoader()
            );
            return state.getMethod("areShadowsCurrentlyBeingRendered");
        } catch (Throwable failure) {
            HighVelocityStreamingMod.LOGGER.warn(
                    "Iris is installed but HVS could not locate shadow-pass state; Surface shadow contribution is disabled",
                    failure
            );
            return null;
        }
    }

    private static Method findShadowRenderDistanceMethod() {
        if (!IRIS_LOADED) {
            return null;
        }
        try {
            Class<?> state = Class.forName(
                    "net.irisshaders.iris.shadows.ShadowRenderingState",
                    false,
                    IrisShaderCompat.class.getClassLoader()
            );
            return state.getMethod("getRenderDistance");
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Field findShadowFrustumField() {
        if (!IRIS_LOADED) {
            return null;
        }
        try {
            Class<?> renderer = Class.forName(
                    "net.irisshaders.iris.shadows.ShadowRenderer",
                    false,
                    IrisShaderCompat.class.getClassLoader()
            );
            return renderer.getField("FRUSTUM");
        } catch (Throwable failure) {
            HighVelocityStreamingMod.LOGGER.warn(
                    "Iris is installed but HVS could not locate the shadow frustum; Surface shadow contribution is disabled",
                    failure
            );
            return null;
        }
    }

    private static Field findShadowTargetsField() {
        if (!IRIS_LOADED) {
            return null;
        }
        try {
            Class<?> renderer = Class.forName(
                    "net.irisshaders.iris.shadows.ShadowRenderer",
                    false,
                    IrisShaderCompat.class.getClassLoader()
            );
            // getDeclaredField reaches the field whatever its access modifier, and setAccessible
            // lets shadowDepthTexture read it; if either step fails, the null handle disables
            // shadow integration.
            Field field = renderer.getDeclaredField("targets");
            field.setAccessible(true);
            return field;
        } catch (Throwable failure) {
            HighVelocityStreamingMod.LOGGER.warn(
                    "Iris is installed but HVS could not locate ShadowRenderer.targets; Surface shadow contribution is disabled",
                    failure
            );
            return null;
        }
    }

    private static Method findShadowDepthTextureMethod() {
        if (!IRIS_LOADED) {
            return null;
        }
        try {
            Class<?> targets = Class.forName(
                    "net.irisshaders.iris.shadows.ShadowRenderTargets",
                    false,
                    IrisShaderCompat.class.getClassLoader()
            );
            return targets.getMethod("getDepthTexture");
        } catch (Throwable failure) {
            HighVelocityStreamingMod.LOGGER.warn(
                    "Iris is installed but HVS could not locate ShadowRenderTargets.getDepthTexture; Surface shadow contribution is disabled",
                    failure
            );
            return null;
        }
    }

    private static DirectionalShadingAccess findDirectionalShadingAccess() {
        if (!IRIS_LOADED) {
            return null;
        }
        try {
            ClassLoader loader = IrisShaderCompat.class.getClassLoader();
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris", false, loader);
            Class<?> manager = Class.forName("net.irisshaders.iris.pipeline.PipelineManager", false, loader);
            Class<?> pipeline = Class.forName(
                    "net.irisshaders.iris.pipeline.WorldRenderingPipeline",
                    false,
                    loader
            );
            // All three methods must resolve; if one is missing the whole accessor is null, and
            // directionalShadingDisabled then reports true under any active pack.
            return new DirectionalShadingAccess(
                    iris.getMethod("getPipelineManager"),
                    manager.getMethod("getPipelineNullable"),
                    pipeline.getMethod("shouldDisableDirectionalShading")
            );
        } catch (Throwable failure) {
            HighVelocityStreamingMod.LOGGER.warn(
                    "Iris is installed but HVS could not locate its directional-shading setting; Surface faces are left unshaded under shader packs",
                    failure
            );
            return null;
        }
    }

    /**
     * A vertexSize of 0 means the stride is unknown; an offset of -1 means that attribute's
     * position is unknown.
     */
    private record TerrainLayout(int vertexSize, int entityOffset, int midBlockOffset) {
        private static final TerrainLayout NONE = new TerrainLayout(0, -1, -1);
    }

    private record MaterialMapAccess(Object instance, Method getBlockStateIds) {
    }

    private record DirectionalShadingAccess(
            Method pipelineManager,
            Method pipelineNullable,
            Method shouldDisable
    ) {
    }
}
