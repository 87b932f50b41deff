package dev.vuy.hvs.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.world.level.CardinalLighting;

/**
 * Vertex styling for surface meshes: directional face shades taken from the current level's
 * {@link CardinalLighting}, and the vertical drop applied to water quads.
 *
 * <p>While a shader pack is active and has directional shading disabled, the face shades are emitted
 * neutral so the pack can apply its own.
 */
final class SurfaceVertexStyle {
    /**
     * Stored as a positive amount; yOffset negates it, so water quads move down by this much.
     */
    static final float WATER_SURFACE_DROP = 0.11111111F;

    private SurfaceVertexStyle() {}

    /**
     * Returns the five directional shades in mesher face order (up, west, east, north, south), sampled
     * from the level's {@link CardinalLighting}, or {@link CardinalLighting#DEFAULT} without a level.
     * Returns neutral white instead when a shader pack has directional shading disabled.
     */
    static float[] faceShades(boolean shaderPack) {
        // Starts neutral white, so the early return hands back unshaded faces without touching the
        // level.
        float[] shades = new float[] {1f, 1f, 1f, 1f, 1f};
        if (shaderPack && IrisShaderCompat.directionalShadingDisabled()) {
            return shades;
        }
        // With no level loaded, the DEFAULT lighting supplies the shades.
        ClientLevel level = Minecraft.getInstance().level;
        CardinalLighting lighting = level != null ? level.cardinalLighting() : CardinalLighting.DEFAULT;
        // Indices must match the mesher's face order (up, west, east, north, south); the down face
        // is never sampled.
        shades[SurfaceMesh.FACE_UP] = lighting.byFace(Direction.UP);
        shades[SurfaceMesh.FACE_WEST] = lighting.byFace(Direction.WEST);
        shades[SurfaceMesh.FACE_EAST] = lighting.byFace(Direction.EAST);
        shades[SurfaceMesh.FACE_NORTH] = lighting.byFace(Direction.NORTH);
        shades[SurfaceMesh.FACE_SOUTH] = lighting.byFace(Direction.SOUTH);
        return shades;
    }

    /** Quads with material index -1 are lowered by {@link #WATER_SURFACE_DROP}; all others stay flush. */
    static float yOffset(SurfaceMesh mesh, int quad) {
        return mesh.quadMaterialIndices()[quad] == SurfaceMesh.WATER_MATERIAL
                ? -WATER_SURFACE_DROP
                : 0f;
    }
}
