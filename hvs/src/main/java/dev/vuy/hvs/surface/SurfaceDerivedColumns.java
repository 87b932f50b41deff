/*
 * Rebuilds the derived columns of a SurfaceChunkData and checks whether a stored instance agrees
 * with them. obstacleFlags feeds collisionHeight: span flags come first from the material palette,
 * and the collidable bit then chooses each column's collision height. The two check methods report
 * a mismatch, or an offset table that fails validation, as false instead of throwing.
 */
package dev.vuy.hvs.surface;

import dev.vuy.hvs.bake.AnvilSurfaceExtractor;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Recomputation of the redundant Surface columns from their primary
 * columns. The collision-height column follows from the obstacle flags and
 * span columns, and the baked-shade column is computed from the two height
 * columns.
 */
public final class SurfaceDerivedColumns {
    private SurfaceDerivedColumns() {
    }

    /**
     * Computes flags once per palette entry and then looks up each span; a material index past the
     * palette gets flags 0.
     */
    public static byte[] obstacleFlags(List<String> palette, byte[] spanMaterial) {
        byte[] byPalette = new byte[palette.size()];
        for (int i = 0; i < byPalette.length; i++) {
            byPalette[i] = AnvilSurfaceExtractor.obstacleFlags(palette.get(i));
        }
        byte[] flags = new byte[spanMaterial.length];
        for (int i = 0; i < flags.length; i++) {
            int material = Byte.toUnsignedInt(spanMaterial[i]);
            flags[i] = material < byPalette.length ? byPalette[material] : 0;
        }
        return flags;
    }

    /**
     * Validates the offset table like the SurfaceChunkData constructor does, but throws
     * IOException. For example, a column with terrain 64 and spans topping at 70 (collidable) and
     * 85 (not collidable) gets 70.
     */
    public static short[] collisionHeight(
            short[] terrain, int[] offsets, short[] spanMaxY, byte[] spanFlags) throws IOException {
        int spans = spanMaxY.length;
        if (offsets.length != SurfaceChunkData.COLUMNS + 1 || offsets[0] != 0
                || offsets[SurfaceChunkData.COLUMNS] != spans || spanFlags.length != spans) {
            throw new IOException("Surface obstacle offsets do not cover the spans");
        }
        short[] collision = new short[SurfaceChunkData.COLUMNS];
        for (int column = 0; column < SurfaceChunkData.COLUMNS; column++) {
            int first = offsets[column];
            int limit = offsets[column + 1];
            if (limit < first || limit > spans) {
                throw new IOException("Surface obstacle offsets must be monotonic and in range");
            }
            // Integer.MIN_VALUE lies below every short, so it marks a column with no collidable
            // span.
            int top = Integer.MIN_VALUE;
            for (int span = first; span < limit; span++) {
                if ((spanFlags[span] & SurfaceChunkData.OBSTACLE_COLLIDABLE) != 0) {
                    top = Math.max(top, spanMaxY[span]);
                }
            }
            // Without a collidable span, the collision height falls back to the terrain height.
            collision[column] = top == Integer.MIN_VALUE ? terrain[column] : (short) top;
        }
        return collision;
    }

    public static byte[] bakedShade(short[] terrain, short[] collision) {
        return AnvilSurfaceExtractor.computeBakedShade(terrain, collision);
    }

    /** Whether the stored obstacle flags and collision heights match their derived values. */
    public static boolean collisionDerivable(SurfaceChunkData data) {
        // Flags are rederived from the palette and must match the stored ones before the collision
        // column is rebuilt from them.
        byte[] flags = obstacleFlags(data.materialPalette(), data.obstacleMaterialIndex());
        if (!Arrays.equals(flags, data.obstacleFlags())) {
            return false;
        }
        try {
            return Arrays.equals(data.collisionHeight(), collisionHeight(
                    data.terrainHeight(), data.obstacleColumnOffsets(),
                    data.obstacleMaxY(), flags));
        } catch (IOException invalid) {
            return false;
        }
    }

    /** Whether the stored baked-shade column matches the one derived from the heights. */
    public static boolean shadeDerivable(SurfaceChunkData data) {
        // Compares against the column rebuilt from the stored terrain and collision heights.
        return Arrays.equals(data.bakedShade(),
                bakedShade(data.terrainHeight(), data.collisionHeight()));
    }
}
