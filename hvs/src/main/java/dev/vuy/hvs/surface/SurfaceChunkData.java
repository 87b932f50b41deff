/*
 * Holds the surface snapshot of one chunk as flat per-column tables for its 16×16 columns. It also
 * holds a variable-length list of vertical obstacle spans, grouped by column through an offset
 * table. Every other constructor and withRevision funnel into the canonical constructor, as
 * records require. So each instance has passed the same length and range checks and holds its own
 * copies of the arrays and palettes. The lookup methods turn a local x/z pair into a table index
 * through column(), or into a 4×4 biome cell, and decode the unsigned byte tables into ints or
 * floats.
 */
package dev.vuy.hvs.surface;

import java.util.Arrays;
import java.util.List;

public record SurfaceChunkData(
        int chunkX,
        int chunkZ,
        int revision,
        short[] terrainHeight,
        short[] waterHeight,
        short[] collisionHeight,
        byte[] terrainMaterialIndex,
        byte[] flags,
        int[] obstacleColumnOffsets,
        short[] obstacleMinY,
        short[] obstacleMaxY,
        byte[] obstacleMaterialIndex,
        byte[] obstacleFlags,
        List<String> materialPalette,
        byte[] biomeSampleIndex,
        List<String> biomePalette,
        byte[] bakedShade,
        byte[] packedLight) {

    /**
     * Number of columns in a chunk: 16 × 16, addressed through column().
     */
    public static final int COLUMNS = 256;
    /**
     * Biome samples form a 4×4 grid in which each sample covers a 4×4 patch of columns.
     */
    public static final int BIOME_SAMPLES = 16;
    /**
     * Per-column bits stored in flags; each is a distinct power of two, so several can be combined
     * with OR.
     */
    public static final byte FLAG_WATER = 1;
    public static final byte FLAG_FOLIAGE = 2;
    public static final byte FLAG_COLLISION_APPROXIMATE = 4;
    /**
     * Per-span bits stored in obstacleFlags; SurfaceDerivedColumns reads OBSTACLE_COLLIDABLE when
     * it computes collision heights.
     */
    public static final byte OBSTACLE_COLLIDABLE = 1;
    public static final byte OBSTACLE_FOLIAGE = 2;
    public static final byte OBSTACLE_TRANSLUCENT = 4;
    public static final byte OBSTACLE_WOOD = 8;
    public static final byte OBSTACLE_STRUCTURE = 16;

    // Shorter constructors fill the missing tables with defaults: a single
    // plains biome, full exposure and full sky light.
    public SurfaceChunkData(int chunkX, int chunkZ, int revision, short[] terrainHeight,
            short[] waterHeight, short[] collisionHeight, byte[] terrainMaterialIndex, byte[] flags,
            int[] obstacleColumnOffsets, short[] obstacleMinY, short[] obstacleMaxY,
            byte[] obstacleMaterialIndex, byte[] obstacleFlags, List<String> materialPalette) {
        this(chunkX, chunkZ, revision, terrainHeight, waterHeight, collisionHeight,
                terrainMaterialIndex, flags, obstacleColumnOffsets, obstacleMinY, obstacleMaxY,
                obstacleMaterialIndex, obstacleFlags, materialPalette,
                new byte[BIOME_SAMPLES], List.of("minecraft:plains"), fullExposure(), fullSkyLight());
    }

    public SurfaceChunkData(int chunkX, int chunkZ, int revision, short[] terrainHeight,
            short[] waterHeight, short[] collisionHeight, byte[] terrainMaterialIndex, byte[] flags,
            int[] obstacleColumnOffsets, short[] obstacleMinY, short[] obstacleMaxY,
            byte[] obstacleMaterialIndex, byte[] obstacleFlags, List<String> materialPalette,
            byte[] biomeSampleIndex, List<String> biomePalette, byte[] bakedShade) {
        this(chunkX, chunkZ, revision, terrainHeight, waterHeight, collisionHeight,
                terrainMaterialIndex, flags, obstacleColumnOffsets, obstacleMinY, obstacleMaxY,
                obstacleMaterialIndex, obstacleFlags, materialPalette, biomeSampleIndex,
                biomePalette, bakedShade, fullSkyLight());
    }

    /**
     * Runs every check before copying anything, and throws IllegalArgumentException on the first
     * one that fails.
     */
    public SurfaceChunkData(int chunkX, int chunkZ, int revision, short[] terrainHeight,
            short[] waterHeight, short[] collisionHeight, byte[] terrainMaterialIndex, byte[] flags,
            int[] obstacleColumnOffsets, short[] obstacleMinY, short[] obstacleMaxY,
            byte[] obstacleMaterialIndex, byte[] obstacleFlags, List<String> materialPalette,
            byte[] biomeSampleIndex, List<String> biomePalette, byte[] bakedShade, byte[] packedLight) {
        if (terrainHeight.length != COLUMNS || waterHeight.length != COLUMNS
                || collisionHeight.length != COLUMNS || terrainMaterialIndex.length != COLUMNS
                || flags.length != COLUMNS) {
            throw new IllegalArgumentException("Surface arrays must contain exactly 256 columns");
        }
        // Spans of column c occupy the half-open range offsets[c] to offsets[c + 1], so the 257th
        // entry closes column 255.
        if (obstacleColumnOffsets.length != COLUMNS + 1) {
            throw new IllegalArgumentException("Obstacle offset table must contain 257 entries");
        }
        int spanCount = obstacleMinY.length;
        if (obstacleMaxY.length != spanCount || obstacleMaterialIndex.length != spanCount
                || obstacleFlags.length != spanCount) {
            throw new IllegalArgumentException("Obstacle span arrays must have equal lengths");
        }
        // Caps span indices at 65535, the largest value an unsigned 16-bit index can hold.
        if (spanCount > 0xffff) {
            throw new IllegalArgumentException("Surface chunk cannot contain more than 65535 obstacle spans");
        }
        if (obstacleColumnOffsets[0] != 0
                || obstacleColumnOffsets[COLUMNS] != spanCount) {
            throw new IllegalArgumentException("Obstacle offset table does not cover the span arrays");
        }
        // Offsets must never decrease. For example, 0, 2, 2, 5 means column 0 has two spans,
        // column 1 none and column 2 three.
        for (int column = 1; column < obstacleColumnOffsets.length; column++) {
            if (obstacleColumnOffsets[column] < obstacleColumnOffsets[column - 1]
                    || obstacleColumnOffsets[column] > spanCount) {
                throw new IllegalArgumentException("Obstacle offsets must be monotonic and in range");
            }
        }
        // Material indices are stored as unsigned bytes, so only palette entries 0..255 are
        // reachable.
        if (materialPalette.size() > 256) {
            throw new IllegalArgumentException("Surface material palette cannot exceed 256 entries");
        }
        if (biomeSampleIndex.length != BIOME_SAMPLES) {
            throw new IllegalArgumentException("Surface biome sample table must contain exactly 16 entries");
        }
        // Every biome sample must name an existing entry, so the palette cannot be empty; the 256
        // limit follows from the byte-sized indices.
        if (biomePalette.isEmpty() || biomePalette.size() > 256) {
            throw new IllegalArgumentException("Surface biome palette must contain 1..256 entries");
        }
        for (byte index : biomeSampleIndex) {
            // Reads the index as unsigned, so a stored byte of -1 counts as entry 255.
            if (Byte.toUnsignedInt(index) >= biomePalette.size()) {
                throw new IllegalArgumentException("Surface biome sample references an invalid palette entry");
            }
        }
        if (bakedShade.length != COLUMNS) {
            throw new IllegalArgumentException("Surface baked shade table must contain exactly 256 entries");
        }
        if (packedLight.length != COLUMNS) {
            throw new IllegalArgumentException("Surface packed light table must contain exactly 256 entries");
        }
        // Copies are taken only after validation passes, so later changes to the caller's arrays
        // or lists do not reach this record.
        terrainHeight = terrainHeight.clone();
        waterHeight = waterHeight.clone();
        collisionHeight = collisionHeight.clone();
        terrainMaterialIndex = terrainMaterialIndex.clone();
        flags = flags.clone();
        obstacleColumnOffsets = obstacleColumnOffsets.clone();
        obstacleMinY = obstacleMinY.clone();
        obstacleMaxY = obstacleMaxY.clone();
        obstacleMaterialIndex = obstacleMaterialIndex.clone();
        obstacleFlags = obstacleFlags.clone();
        materialPalette = List.copyOf(materialPalette);
        biomeSampleIndex = biomeSampleIndex.clone();
        biomePalette = List.copyOf(biomePalette);
        bakedShade = bakedShade.clone();
        packedLight = packedLight.clone();
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.revision = revision;
        this.terrainHeight = terrainHeight;
        this.waterHeight = waterHeight;
        this.collisionHeight = collisionHeight;
        this.terrainMaterialIndex = terrainMaterialIndex;
        this.flags = flags;
        this.obstacleColumnOffsets = obstacleColumnOffsets;
        this.obstacleMinY = obstacleMinY;
        this.obstacleMaxY = obstacleMaxY;
        this.obstacleMaterialIndex = obstacleMaterialIndex;
        this.obstacleFlags = obstacleFlags;
        this.materialPalette = materialPalette;
        this.biomeSampleIndex = biomeSampleIndex;
        this.biomePalette = biomePalette;
        this.bakedShade = bakedShade;
        this.packedLight = packedLight;
    }

    /**
     * Expects localX and localZ in 0..15; for example, x 3 and z 2 give 2 × 16 + 3 = 35. No bounds
     * check is done here.
     */
    public int column(int localX, int localZ) {
        return localZ << 4 | localX;
    }

    /**
     * Equals obstacleColumnOffsets[256], which the constructor ties to the span array lengths.
     */
    public int obstacleSpanCount() {
        return obstacleMinY.length;
    }

    /**
     * Passes the stored tables back through the canonical constructor, so they are checked and
     * copied again for the new instance.
     */
    public SurfaceChunkData withRevision(int newRevision) {
        return new SurfaceChunkData(chunkX, chunkZ, newRevision, terrainHeight, waterHeight, collisionHeight,
                terrainMaterialIndex, flags, obstacleColumnOffsets, obstacleMinY, obstacleMaxY,
                obstacleMaterialIndex, obstacleFlags, materialPalette, biomeSampleIndex,
                biomePalette, bakedShade, packedLight);
    }

    /**
     * Start of this column's span range; together with obstacleSpanLimit it gives a half-open
     * range that is empty when both are equal.
     */
    public int firstObstacleSpan(int localX, int localZ) {
        return obstacleColumnOffsets[column(localX, localZ)];
    }

    public int obstacleSpanLimit(int localX, int localZ) {
        return obstacleColumnOffsets[column(localX, localZ) + 1];
    }

    /**
     * Drops the low two bits of each coordinate; for example, x 9 and z 6 give row 1 and column 2,
     * so sample 1 × 4 + 2 = 6.
     */
    public int biomeSample(int localX, int localZ) {
        int sample = ((localZ >> 2) << 2) | (localX >> 2);
        return Byte.toUnsignedInt(biomeSampleIndex[sample]);
    }

    public String biomeId(int localX, int localZ) {
        int index = biomeSample(localX, localZ);
        // Falls back to plains when the index lies outside the palette.
        return index < biomePalette.size() ? biomePalette.get(index) : "minecraft:plains";
    }

    public float bakedShadeFactor(int localX, int localZ) {
        // Maps the stored unsigned byte onto 0..1: 255 gives 1.0 and 128 gives about 0.502.
        return Byte.toUnsignedInt(bakedShade[column(localX, localZ)]) / 255F;
    }

    public int skyLight(int localX, int localZ) {
        // Sky light sits in the high nibble; for example, a stored 0x5a gives sky light 5.
        return (Byte.toUnsignedInt(packedLight[column(localX, localZ)]) >>> 4) & 0xF;
    }

    public int blockLight(int localX, int localZ) {
        // Block light sits in the low nibble; a stored 0x5a gives block light 10.
        return Byte.toUnsignedInt(packedLight[column(localX, localZ)]) & 0xF;
    }

    /**
     * Every entry is 255, which bakedShadeFactor reads as 1.0.
     */
    private static byte[] fullExposure() {
        byte[] shade = new byte[COLUMNS];
        Arrays.fill(shade, (byte) 0xff);
        return shade;
    }

    /**
     * Every entry is 0xf0, which decodes as sky light 15 and block light 0.
     */
    private static byte[] fullSkyLight() {
        byte[] light = new byte[COLUMNS];
        Arrays.fill(light, (byte) 0xf0);
        return light;
    }
}
