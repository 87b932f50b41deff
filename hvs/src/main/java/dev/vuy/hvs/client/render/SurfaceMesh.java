/*
 * Holds one chunk's baked surface quads: vertex positions packed as x, y, z shorts with four
 * vertices per quad, per-quad arrays of material palette index, face code, biome palette index and
 * shade, a 256-entry light table, and the two string palettes. The canonical constructor copies
 * every array and list it is given, then checks that the per-quad array lengths all match the quad
 * count implied by positions. SurfaceMaterialResolver reads the indices and positions back to
 * resolve sprites and tints.
 */
package dev.vuy.hvs.client.render;

import java.util.Arrays;
import java.util.List;

/**
 * CPU-owned baked surface quads plus the palettes needed to resolve them into
 * live client atlas sprites.
 */
public record SurfaceMesh(
    int chunkX,
    int chunkZ,
    int revision,
    short[] positions,
    short[] quadMaterialIndices,
    byte[] quadFaces,
    byte[] quadBiomeIndices,
    byte[] quadShade,
    byte[] packedLight,
    List<String> materialPalette,
    List<String> biomePalette,
    int minY,
    int maxY,
    int quadCount
) {
    /** Reserved material slot meaning "use the translucent owned water surface". */
    public static final short WATER_MATERIAL = -1;

    /**
     * Face codes stored in quadFaces; there is no code for the bottom face.
     */
    public static final byte FACE_UP = 0;
    public static final byte FACE_WEST = 1;
    public static final byte FACE_EAST = 2;
    public static final byte FACE_NORTH = 3;
    public static final byte FACE_SOUTH = 4;

    /**
     * Builds a mesh without a light table by filling all 256 entries from fullSkyLight().
     */
    public SurfaceMesh(
            int chunkX, int chunkZ, int revision,
            short[] positions, short[] quadMaterialIndices,
            byte[] quadFaces, byte[] quadBiomeIndices, byte[] quadShade,
            List<String> materialPalette, List<String> biomePalette,
            int minY, int maxY, int quadCount) {
        this(chunkX, chunkZ, revision, positions, quadMaterialIndices, quadFaces,
            quadBiomeIndices, quadShade, fullSkyLight(), materialPalette, biomePalette,
            minY, maxY, quadCount);
    }

    /**
     * Inputs are copied before validation, so the checks apply to the stored copies and later
     * changes to the caller's arrays cannot reach them. Example: 24 shorts give 8 vertices, which
     * is 2 quads, so every per-quad array and quadCount must be 2. With 18 shorts, 18 % 3 passes,
     * but 6 vertices fail the complete-quad check.
     */
    public SurfaceMesh {
        positions = positions.clone();
        quadMaterialIndices = quadMaterialIndices.clone();
        quadFaces = quadFaces.clone();
        quadBiomeIndices = quadBiomeIndices.clone();
        quadShade = quadShade.clone();
        packedLight = packedLight.clone();
        materialPalette = List.copyOf(materialPalette);
        biomePalette = List.copyOf(biomePalette);
        if (positions.length % 3 != 0) {
            throw new IllegalArgumentException("Surface mesh position array is not xyz-packed");
        }
        if ((positions.length / 3) % 4 != 0) {
            throw new IllegalArgumentException("Surface mesh must contain complete quads");
        }
        int expectedQuads = positions.length / 12;
        if (quadMaterialIndices.length != expectedQuads
                || quadFaces.length != expectedQuads
                || quadBiomeIndices.length != expectedQuads
                || quadShade.length != expectedQuads
                || quadCount != expectedQuads) {
            throw new IllegalArgumentException("Surface mesh quad/material/face counts differ");
        }
        if (packedLight.length != 256) {
            throw new IllegalArgumentException("Surface mesh packed light table must contain 256 entries");
        }
        // Biome indices are checked as unsigned bytes against the palette, so a stored -1 (255)
        // needs 256 entries. Material indices are not checked here; the resolver maps an
        // out-of-range index to stone.
        for (byte biomeIndex : quadBiomeIndices) {
            if (Byte.toUnsignedInt(biomeIndex) >= biomePalette.size()) {
                throw new IllegalArgumentException("Surface mesh biome index out of range");
            }
        }
    }

    /**
     * For example, 24 shorts give 8 vertices.
     */
    public int vertexCount() {
        return positions.length / 3;
    }

    /**
     * Compares every field of both meshes, including revision and array contents.
     */
    public boolean renderGeometryEquals(SurfaceMesh other) {
        // A null argument gives false. Arrays are compared by content, unlike the record's
        // generated equals, which compares array components by reference.
        if (other == null) {
            return false;
        }
        return chunkX == other.chunkX
            && chunkZ == other.chunkZ
            && revision == other.revision
            && minY == other.minY
            && maxY == other.maxY
            && quadCount == other.quadCount
            && materialPalette.equals(other.materialPalette)
            && biomePalette.equals(other.biomePalette)
            && Arrays.equals(positions, other.positions)
            && Arrays.equals(quadMaterialIndices, other.quadMaterialIndices)
            && Arrays.equals(quadFaces, other.quadFaces)
            && Arrays.equals(quadBiomeIndices, other.quadBiomeIndices)
            && Arrays.equals(quadShade, other.quadShade)
            && Arrays.equals(packedLight, other.packedLight);
    }

    private static byte[] fullSkyLight() {
        byte[] light = new byte[256];
        // Fills all 256 entries with the same byte, 0xF0.
        Arrays.fill(light, (byte) 0xF0);
        return light;
    }
}
