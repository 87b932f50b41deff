/*
 * Holds one chunk's surface geometry as parallel arrays: vertex positions as groups of three
 * shorts, and one material index, face code, biome index and shade byte per quad, with block and
 * biome ids kept in palettes. The full constructor copies every array and list, checks that the
 * counts agree and that every biome index fits the palette, then stores the copies. The shorter
 * constructor fills in a 256-entry light table set to 0xF0. renderGeometryEquals compares all
 * contents by value, which the record's own equals does not do for array components.
 */
package dev.vuy.hvs.client.render;

import java.util.Arrays;
import java.util.List;

/// Positions are xyz-packed short triples; every four vertices form one quad.
/// Materials and biomes are referenced through the compact palettes.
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
    /**
     * Sentinel -1, which reads as 65535 when widened unsigned, marking a water quad; resolvers
     * test for it before using the index as a palette position.
     */
    public static final short WATER_MATERIAL = -1;
    /**
     * Face codes stored per quad in quadFaces.
     */
    public static final byte FACE_UP = 0;
    public static final byte FACE_WEST = 1;
    public static final byte FACE_EAST = 2;
    public static final byte FACE_NORTH = 3;
    public static final byte FACE_SOUTH = 4;

    /**
     * Form without a light table; it passes a table with 0xF0 in every entry.
     */
    public SurfaceMesh(
        int chunkX,
        int chunkZ,
        int revision,
        short[] positions,
        short[] quadMaterialIndices,
        byte[] quadFaces,
        byte[] quadBiomeIndices,
        byte[] quadShade,
        List<String> materialPalette,
        List<String> biomePalette,
        int minY,
        int maxY,
        int quadCount
    ) {
        this(
            chunkX, chunkZ, revision, positions, quadMaterialIndices, quadFaces,
            quadBiomeIndices, quadShade, fullSkyLight(), materialPalette, biomePalette,
            minY, maxY, quadCount);
    }

    public SurfaceMesh(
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
        // Copies are taken before validation so later changes to the caller's arrays or lists
        // cannot alter the stored mesh; List.copyOf also rejects null elements with a
        // NullPointerException.
        positions = positions.clone();
        quadMaterialIndices = quadMaterialIndices.clone();
        quadFaces = quadFaces.clone();
        quadBiomeIndices = quadBiomeIndices.clone();
        quadShade = quadShade.clone();
        packedLight = packedLight.clone();
        materialPalette = List.copyOf(materialPalette);
        biomePalette = List.copyOf(biomePalette);
        if (positions.length % 3 != 0)
            throw new IllegalArgumentException(
                "Surface mesh position array is not xyz-packed");
        // Vertices must come in fours: e.g. 36 shorts are 12 vertices and 3 quads, while 27 shorts
        // (9 vertices) are rejected.
        if ((positions.length / 3) % 4 != 0)
            throw new IllegalArgumentException(
                "Surface mesh must contain complete quads");
        // Twelve shorts per quad, so the passed quadCount must match the positions rather than
        // being taken on its own.
        int derivedQuadCount = positions.length / 12;
        if (quadMaterialIndices.length != derivedQuadCount
            || quadFaces.length != derivedQuadCount
            || quadBiomeIndices.length != derivedQuadCount
            || quadShade.length != derivedQuadCount
            || quadCount != derivedQuadCount)
            throw new IllegalArgumentException(
                "Surface mesh quad/material/face counts differ");
        // The light table has a fixed size of 256 entries regardless of quad count.
        if (packedLight.length != 256)
            throw new IllegalArgumentException(
                "Surface mesh packed light table must contain 256 entries");
        // Biome indices are checked unsigned against the palette; material indices are not
        // range-checked here.
        for (byte biomeIndex : quadBiomeIndices) {
            if (Byte.toUnsignedInt(biomeIndex) >= biomePalette.size())
                throw new IllegalArgumentException(
                    "Surface mesh biome index out of range");
        }
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.revision = revision;
        this.positions = positions;
        this.quadMaterialIndices = quadMaterialIndices;
        this.quadFaces = quadFaces;
        this.quadBiomeIndices = quadBiomeIndices;
        this.quadShade = quadShade;
        this.packedLight = packedLight;
        this.materialPalette = materialPalette;
        this.biomePalette = biomePalette;
        this.minY = minY;
        this.maxY = maxY;
        this.quadCount = quadCount;
    }

    /**
     * Four vertices per quad, so this equals quadCount * 4 once construction succeeds.
     */
    public int vertexCount() {
        return positions.length / 3;
    }

    /**
     * Compares every component, arrays by contents; null gives false.
     */
    public boolean renderGeometryEquals(SurfaceMesh other) {
        if (other == null)
            return false;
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

    /**
     * Table of 256 bytes each set to 0xF0.
     */
    private static byte[] fullSkyLight() {
        byte[] packedLight = new byte[256];
        Arrays.fill(packedLight, (byte) 0xF0);
        return packedLight;
    }
}
