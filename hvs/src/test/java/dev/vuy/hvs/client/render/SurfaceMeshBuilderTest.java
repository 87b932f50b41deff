/*
 * Builds a surface mesh from one hand-made chunk and checks the vertical bounds the mesh reports
 * for culling.
 */
package dev.vuy.hvs.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.vuy.hvs.surface.SurfaceChunkData;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class SurfaceMeshBuilderTest {
    /** The bounds the renderer culls by hold the skirts below the tops and a log in a column with no terrain. */
    @Test
    void boundsHoldSkirtsAndObstaclesOfColumnsWithoutTerrain() {
        short[] terrain = new short[256];
        Arrays.fill(terrain, (short) 70);
        // Column 0 has no terrain and every other column stands at 70, so a skirt reaching 63
        // below gives the minimum 70 - 63 = 7.
        terrain[0] = Short.MIN_VALUE;
        short[] water = new short[256];
        Arrays.fill(water, Short.MIN_VALUE);
        // Prefix offsets: column 0 owns obstacle entries 0..1, the single entry, and every other
        // column owns none, so the only obstacle sits on the column without terrain.
        int[] offsets = new int[257];
        Arrays.fill(offsets, 1, 257, 1);
        SurfaceChunkData data = new SurfaceChunkData(0, 0, 1, terrain, water, terrain.clone(), new byte[256],
                new byte[256], offsets, new short[] {80}, new short[] {81}, new byte[] {1}, new byte[1],
                List.of("minecraft:stone", "minecraft:oak_log"));
        SurfaceMesh mesh = SurfaceMeshBuilder.build(data);
        assertEquals(7, mesh.minY(), "a skirt toward an unknown neighbour reaches 63 below its top");
        assertEquals(82, mesh.maxY(), "the log stands on a column with no terrain");
    }
}
