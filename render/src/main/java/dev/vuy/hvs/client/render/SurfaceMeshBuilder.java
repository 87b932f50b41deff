/*
 * Turns one decoded Surface chunk into flat quad buffers. It walks the 16×16 columns in z-major
 * order and, for each column, emits a terrain top, up to four terrain side walls, an optional
 * water top and the faces of each obstacle span. Every quad adds one entry to each of the
 * material, face, biome and shade lists through meta, and four xyz vertices to the position list,
 * so quad i owns positions 12i..12i+11. Columns outside the chunk are read through a ChunkLookup.
 * Tall walls are split by repeatVertical into one-block quads near their top.
 */
package dev.vuy.hvs.client.render;

import dev.vuy.hvs.surface.SurfaceChunkData;

import java.util.Arrays;

/**
 * CPU mesh builder for Surface chunk data. Terrain Y is used directly as the
 * renderer Y coordinate. Terrain side walls toward unknown neighbours extend a
 * fixed skirt depth below the column top.
 */
public final class SurfaceMeshBuilder {
    /**
     * Depth used for a terrain wall whose neighbour height is unknown: the wall covers the 64
     * blocks ending at the column top, e.g. a top at y=70 gives a wall from 7 to 71.
     */
    private static final int UNKNOWN_NEIGHBOUR_SKIRT_DEPTH = 64;
    /**
     * Upper bound on how many of the top blocks of a wall become separate one-block quads;
     * whatever lies below them is merged into one quad.
     */
    private static final int MAX_REPEAT_SIDE_BLOCKS = 24;

    private SurfaceMeshBuilder() {
    }

    /**
     * Builds without neighbour data: the lookup always answers null, so every terrain wall on the
     * chunk border gets the fixed skirt and every obstacle side on the border is drawn.
     */
    public static SurfaceMesh build(SurfaceChunkData data) {
        return build(data, (x, z) -> null);
    }

    /** Neighbour lookup by chunk coordinate; may return null for unavailable neighbours. */
    public static SurfaceMesh build(SurfaceChunkData data, ChunkLookup lookup) {
        // Initial capacities keep a 3:1 ratio because each quad adds 12 position shorts (four xyz
        // vertices) and one entry to each of the four attribute lists.
        ShortList positions = new ShortList(12_000);
        ShortList materials = new ShortList(4_000);
        ByteList faces = new ByteList(4_000);
        ByteList biomes = new ByteList(4_000);
        ByteList shades = new ByteList(4_000);
        // The bounds start inverted so the first emitted column sets both; they remain inverted
        // only when nothing is emitted.
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        short[] terrain = data.terrainHeight();
        short[] water = data.waterHeight();
        byte[] terrainMaterial = data.terrainMaterialIndex();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // Column index is z*16+x, the same layout terrainHeight and neighbourCovers use;
                // e.g. x=3, z=2 gives 35.
                int column = (z << 4) | x;
                int y = terrain[column];
                // Short.MIN_VALUE marks a column with no terrain; the continue also skips that
                // column's water and obstacles.
                if (y == Short.MIN_VALUE) continue;
                short material = (short) Byte.toUnsignedInt(terrainMaterial[column]);
                byte biome = (byte) data.biomeSample(x, z);
                byte shade = data.bakedShade()[column];
                // The top face sits at y+1, the upper edge of the block at height y, which is why
                // maxY is raised to y+1 while minY takes y itself.
                quadTop(positions, materials, faces, biomes, shades, x, y + 1, z, x + 1, z + 1, material, biome, shade);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y + 1);
                // One call per horizontal direction (west, east, north, south); each decides on
                // its own whether a wall is needed.
                emitTerrainSide(data, lookup, positions, materials, faces, biomes, shades, x, z, y, -1, 0, material, biome, shade);
                emitTerrainSide(data, lookup, positions, materials, faces, biomes, shades, x, z, y, 1, 0, material, biome, shade);
                emitTerrainSide(data, lookup, positions, materials, faces, biomes, shades, x, z, y, 0, -1, material, biome, shade);
                emitTerrainSide(data, lookup, positions, materials, faces, biomes, shades, x, z, y, 0, 1, material, biome, shade);
                int waterY = water[column];
                // Water is drawn only when its surface is above the terrain block; at or below it,
                // the surface would lie inside the solid column.
                if (waterY != Short.MIN_VALUE && waterY > y) {
                    quadTop(positions, materials, faces, biomes, shades, x, waterY + 1, z, x + 1, z + 1, SurfaceMesh.WATER_MATERIAL, biome, shade);
                    maxY = Math.max(maxY, waterY + 1);
                }
                // A column's obstacle spans are the index range from offsets[column] up to
                // offsets[column+1], so the offsets array needs one entry more than the 256
                // columns.
                int first = data.obstacleColumnOffsets()[column];
                int limit = data.obstacleColumnOffsets()[column + 1];
                for (int span = first; span < limit; span++) {
                    int spanMin = data.obstacleMinY()[span];
                    int spanMax = data.obstacleMaxY()[span];
                    short obstacleMaterial = (short) Byte.toUnsignedInt(data.obstacleMaterialIndex()[span]);
                    int y0 = spanMin;
                    int y1 = spanMax + 1;
                    // The top face is skipped when any span of this column contains the block just
                    // above, so touching stacked spans show no face between them.
                    if (!hasObstacleAt(data, column, spanMax + 1)) {
                        quadTop(positions, materials, faces, biomes, shades, x, y1, z, x + 1, z + 1, obstacleMaterial, biome, shade);
                    }
                    // A side is skipped only when one single span of the neighbouring column
                    // covers this span's whole range; partial cover, or a neighbour chunk the
                    // lookup cannot supply, still draws the full side.
                    if (!neighbourCovers(data, lookup, x - 1, z, spanMin, spanMax)) {
                        quadWestRepeated(positions, materials, faces, biomes, shades, x, y0, y1, z, z + 1, obstacleMaterial, biome, shade);
                    }
                    if (!neighbourCovers(data, lookup, x + 1, z, spanMin, spanMax)) {
                        quadEastRepeated(positions, materials, faces, biomes, shades, x + 1, y0, y1, z, z + 1, obstacleMaterial, biome, shade);
                    }
                    if (!neighbourCovers(data, lookup, x, z - 1, spanMin, spanMax)) {
                        quadNorthRepeated(positions, materials, faces, biomes, shades, z, y0, y1, x, x + 1, obstacleMaterial, biome, shade);
                    }
                    if (!neighbourCovers(data, lookup, x, z + 1, spanMin, spanMax)) {
                        quadSouthRepeated(positions, materials, faces, biomes, shades, z + 1, y0, y1, x, x + 1, obstacleMaterial, biome, shade);
                    }
                    minY = Math.min(minY, spanMin);
                    maxY = Math.max(maxY, spanMax + 1);
                }
            }
        }
        // An empty chunk reports a zero-height bound instead of the inverted start values.
        if (minY == Integer.MAX_VALUE) {
            minY = 0;
            maxY = 0;
        }
        // Exactly one material entry is written per quad, so its size is the quad count.
        int quads = materials.size();
        return new SurfaceMesh(data.chunkX(), data.chunkZ(), data.revision(), positions.toArray(), materials.toArray(),
                faces.toArray(), biomes.toArray(), shades.toArray(), data.packedLight(), data.materialPalette(),
                data.biomePalette(), minY, maxY, quads);
    }

    /**
     * Draws the terrain wall from this column toward the neighbour at (x+dx, z+dz) over the height
     * the neighbour leaves open. A known neighbour at height h below y gives a wall from h+1 to
     * y+1; for y=70 and h=65 that is 66..71, split into five one-block quads. A neighbour at or
     * above y gives no wall.
     */
    private static void emitTerrainSide(SurfaceChunkData data, ChunkLookup lookup, ShortList positions,
                                        ShortList materials, ByteList faces, ByteList biomes, ByteList shades,
                                        int x, int z, int y, int dx, int dz,
                                        short material, byte biome, byte shade) {
        int nx = x + dx;
        int nz = z + dz;
        Integer neighbourValue = terrainHeight(data, lookup, nx, nz);
        // Unknown covers both a neighbour chunk the lookup cannot supply (null) and a neighbour
        // column with no terrain.
        boolean unknown = neighbourValue == null || neighbourValue == Short.MIN_VALUE;
        // For an unknown neighbour the floor is placed 64 below the top, so the early return below
        // never fires and a skirt is always drawn.
        int neighbour = unknown ? y - UNKNOWN_NEIGHBOUR_SKIRT_DEPTH : neighbourValue;
        if (y <= neighbour) return;
        int y0 = neighbour + 1;
        int y1 = y + 1;
        // Skirts are emitted as one single quad and are not split per block.
        if (unknown) {
            if (dx < 0) {
                quadWest(positions, materials, faces, biomes, shades, x, y0, y1, z, z + 1, material, biome, shade);
            } else if (dx > 0) {
                quadEast(positions, materials, faces, biomes, shades, x + 1, y0, y1, z, z + 1, material, biome, shade);
            } else if (dz < 0) {
                quadNorth(positions, materials, faces, biomes, shades, z, y0, y1, x, x + 1, material, biome, shade);
            } else {
                quadSouth(positions, materials, faces, biomes, shades, z + 1, y0, y1, x, x + 1, material, biome, shade);
            }
            return;
        }

        if (dx < 0) {
            quadWestRepeated(positions, materials, faces, biomes, shades, x, y0, y1, z, z + 1, material, biome, shade);
        } else if (dx > 0) {
            quadEastRepeated(positions, materials, faces, biomes, shades, x + 1, y0, y1, z, z + 1, material, biome, shade);
        } else if (dz < 0) {
            quadNorthRepeated(positions, materials, faces, biomes, shades, z, y0, y1, x, x + 1, material, biome, shade);
        } else {
            quadSouthRepeated(positions, materials, faces, biomes, shades, z + 1, y0, y1, x, x + 1, material, biome, shade);
        }
    }

    /**
     * Reads the terrain height at a local coordinate that may lie one column outside the chunk,
     * shifting into the adjacent chunk; e.g. x=-1 in chunk 5 becomes x=15 in chunk 4. Only one
     * shift per axis is made, so inputs must be within -16..31. Returns null when the adjacent
     * chunk is unavailable; the no-terrain marker is passed back for the caller to handle.
     */
    private static Integer terrainHeight(SurfaceChunkData data, ChunkLookup lookup, int localX, int localZ) {
        SurfaceChunkData target = data;
        int x = localX;
        int z = localZ;
        int chunkX = data.chunkX();
        int chunkZ = data.chunkZ();
        if (x < 0) {
            chunkX--;
            x += 16;
        } else if (x >= 16) {
            chunkX++;
            x -= 16;
        }
        if (z < 0) {
            chunkZ--;
            z += 16;
        } else if (z >= 16) {
            chunkZ++;
            z -= 16;
        }
        // The lookup is consulted only when the coordinate has left this chunk; in-chunk reads use
        // data directly.
        if (chunkX != data.chunkX() || chunkZ != data.chunkZ()) {
            target = lookup.get(chunkX, chunkZ);
            if (target == null) return null;
        }
        return (int) target.terrainHeight()[(z << 4) | x];
    }

    /**
     * Tells whether any obstacle span of the column includes y, with both bounds inclusive.
     */
    private static boolean hasObstacleAt(SurfaceChunkData data, int column, int y) {
        int first = data.obstacleColumnOffsets()[column];
        int limit = data.obstacleColumnOffsets()[column + 1];
        for (int span = first; span < limit; span++) {
            if (data.obstacleMinY()[span] <= y && data.obstacleMaxY()[span] >= y) return true;
        }
        return false;
    }

    /**
     * Uses the same chunk shift as terrainHeight, then looks for one span of the neighbour column
     * whose inclusive range holds all of minY..maxY. For example, a span 60..80 covers 64..70, but
     * spans 60..66 and 67..80 together do not. A neighbour chunk the lookup cannot supply counts
     * as not covering.
     */
    private static boolean neighbourCovers(SurfaceChunkData data, ChunkLookup lookup, int x, int z, int minY, int maxY) {
        SurfaceChunkData target = data;
        int localX = x;
        int localZ = z;
        int chunkX = data.chunkX();
        int chunkZ = data.chunkZ();
        if (localX < 0) {
            chunkX--;
            localX += 16;
        } else if (localX >= 16) {
            chunkX++;
            localX -= 16;
        }
        if (localZ < 0) {
            chunkZ--;
            localZ += 16;
        } else if (localZ >= 16) {
            chunkZ++;
            localZ -= 16;
        }
        if (chunkX != data.chunkX() || chunkZ != data.chunkZ()) {
            target = lookup.get(chunkX, chunkZ);
            if (target == null) return false;
        }
        int column = (localZ << 4) | localX;
        int first = target.obstacleColumnOffsets()[column];
        int limit = target.obstacleColumnOffsets()[column + 1];
        for (int span = first; span < limit; span++) {
            if (target.obstacleMinY()[span] <= minY && target.obstacleMaxY()[span] >= maxY) return true;
        }
        return false;
    }

    /**
     * Each coordinate is narrowed to short, so every value passed in must fit the short range.
     */
    private static void vertex(ShortList positions, int x, int y, int z) {
        positions.add((short) x);
        positions.add((short) y);
        positions.add((short) z);
    }

    /**
     * Writes the per-quad attributes; each quad method calls it once, which keeps the four
     * attribute lists the same length.
     */
    private static void meta(ShortList materials, ByteList faces, ByteList biomes, ByteList shades,
                             short material, byte face, byte biome, byte shade) {
        materials.add(material);
        faces.add(face);
        biomes.add(biome);
        shades.add(shade);
    }

    /**
     * Horizontal quad at height y spanning x0..x1 and z0..z1, with corners written in the order
     * (x0,z0), (x0,z1), (x1,z1), (x1,z0).
     */
    private static void quadTop(ShortList positions, ShortList materials, ByteList faces, ByteList biomes, ByteList shades,
                                int x0, int y, int z0, int x1, int z1, short material, byte biome, byte shade) {
        meta(materials, faces, biomes, shades, material, SurfaceMesh.FACE_UP, biome, shade);
        vertex(positions, x0, y, z0);
        vertex(positions, x0, y, z1);
        vertex(positions, x1, y, z1);
        vertex(positions, x1, y, z0);
    }

    /**
     * Each side method fixes its own corner order around the face, and in all four the corners go
     * bottom, top, top, bottom.
     */
    private static void quadWest(ShortList positions, ShortList materials, ByteList faces, ByteList biomes, ByteList shades,
                                 int x, int y0, int y1, int z0, int z1, short material, byte biome, byte shade) {
        meta(materials, faces, biomes, shades, material, SurfaceMesh.FACE_WEST, biome, shade);
        vertex(positions, x, y0, z1);
        vertex(positions, x, y1, z1);
        vertex(positions, x, y1, z0);
        vertex(positions, x, y0, z0);
    }

    private static void quadEast(ShortList positions, ShortList materials, ByteList faces, ByteList biomes, ByteList shades,
                                 int x, int y0, int y1, int z0, int z1, short material, byte biome, byte shade) {
        meta(materials, faces, biomes, shades, material, SurfaceMesh.FACE_EAST, biome, shade);
        vertex(positions, x, y0, z0);
        vertex(positions, x, y1, z0);
        vertex(positions, x, y1, z1);
        vertex(positions, x, y0, z1);
    }

    private static void quadNorth(ShortList positions, ShortList materials, ByteList faces, ByteList biomes, ByteList shades,
                                  int z, int y0, int y1, int x0, int x1, short material, byte biome, byte shade) {
        meta(materials, faces, biomes, shades, material, SurfaceMesh.FACE_NORTH, biome, shade);
        vertex(positions, x0, y0, z);
        vertex(positions, x0, y1, z);
        vertex(positions, x1, y1, z);
        vertex(positions, x1, y0, z);
    }

    private static void quadSouth(ShortList positions, ShortList materials, ByteList faces, ByteList biomes, ByteList shades,
                                  int z, int y0, int y1, int x0, int x1, short material, byte biome, byte shade) {
        meta(materials, faces, biomes, shades, material, SurfaceMesh.FACE_SOUTH, biome, shade);
        vertex(positions, x1, y0, z);
        vertex(positions, x1, y1, z);
        vertex(positions, x0, y1, z);
        vertex(positions, x0, y0, z);
    }

    /**
     * Each repeated variant splits the wall with repeatVertical and reuses the single-quad method
     * for every piece.
     */
    private static void quadWestRepeated(ShortList positions, ShortList materials, ByteList faces, ByteList biomes, ByteList shades,
                                         int x, int y0, int y1, int z0, int z1, short material, byte biome, byte shade) {
        repeatVertical(y0, y1, (startY, endY) ->
                quadWest(positions, materials, faces, biomes, shades, x, startY, endY, z0, z1, material, biome, shade));
    }

    private static void quadEastRepeated(ShortList positions, ShortList materials, ByteList faces, ByteList biomes, ByteList shades,
                                         int x, int y0, int y1, int z0, int z1, short material, byte biome, byte shade) {
        repeatVertical(y0, y1, (startY, endY) ->
                quadEast(positions, materials, faces, biomes, shades, x, startY, endY, z0, z1, material, biome, shade));
    }

    private static void quadNorthRepeated(ShortList positions, ShortList materials, ByteList faces, ByteList biomes, ByteList shades,
                                          int z, int y0, int y1, int x0, int x1, short material, byte biome, byte shade) {
        repeatVertical(y0, y1, (startY, endY) ->
                quadNorth(positions, materials, faces, biomes, shades, z, startY, endY, x0, x1, material, biome, shade));
    }

    private static void quadSouthRepeated(ShortList positions, ShortList materials, ByteList faces, ByteList biomes, ByteList shades,
                                          int z, int y0, int y1, int x0, int x1, short material, byte biome, byte shade) {
        repeatVertical(y0, y1, (startY, endY) ->
                quadSouth(positions, materials, faces, biomes, shades, z, startY, endY, x0, x1, material, biome, shade));
    }

    /**
     * Emits the top MAX_REPEAT_SIDE_BLOCKS blocks of the span as one quad per block,
     * and anything below them as a single quad.
     */
    private static void repeatVertical(int y0, int y1, VerticalQuadEmitter emitter) {
        // Example: y0=10 and y1=50 give a height of 40 and 24 repeated blocks starting at 26, so
        // one quad 10..26 is followed by one-block quads 26..49, 25 quads in all.
        int height = y1 - y0;
        // A one-block span, or an empty or inverted range, is passed through as a single call.
        if (height <= 1) {
            emitter.emit(y0, y1);
            return;
        }
        int repeated = Math.min(height, MAX_REPEAT_SIDE_BLOCKS);
        int repeatStart = y1 - repeated;
        // There is no merged base quad when the wall is 24 blocks high or less.
        if (repeatStart > y0) {
            emitter.emit(y0, repeatStart);
        }
        for (int y = repeatStart; y < y1; y++) {
            emitter.emit(y, y + 1);
        }
    }

    /**
     * Supplies neighbouring chunk data by chunk coordinate; a null answer is treated as unknown
     * terrain for terrain walls and as no cover for obstacle sides.
     */
    @FunctionalInterface
    public interface ChunkLookup {
        SurfaceChunkData get(int chunkX, int chunkZ);
    }

    /**
     * Receives one vertical piece, from startY up to endY in block-edge coordinates.
     */
    @FunctionalInterface
    private interface VerticalQuadEmitter {
        void emit(int startY, int endY);
    }

    /**
     * Growable short array: capacity starts at 16 or more and at least doubles when it grows, so
     * appends are amortised constant, and toArray returns a copy trimmed to size.
     */
    private static final class ShortList {
        private short[] values;
        private int size;

        ShortList(int capacity) {
            values = new short[Math.max(16, capacity)];
        }

        void add(short value) {
            ensure(size + 1);
            values[size++] = value;
        }

        int size() {
            return size;
        }

        short[] toArray() {
            return Arrays.copyOf(values, size);
        }

        private void ensure(int needed) {
            if (needed <= values.length) return;
            // Growing to max(needed, 2*length) doubles the array for single appends and still fits
            // any larger request.
            values = Arrays.copyOf(values, Math.max(needed, values.length * 2));
        }
    }

    /**
     * Byte counterpart of ShortList, with the same growth and trimming rules.
     */
    private static final class ByteList {
        private byte[] values;
        private int size;

        ByteList(int capacity) {
            values = new byte[Math.max(16, capacity)];
        }

        void add(byte value) {
            ensure(size + 1);
            values[size++] = value;
        }

        byte[] toArray() {
            return Arrays.copyOf(values, size);
        }

        private void ensure(int needed) {
            if (needed <= values.length) return;
            values = Arrays.copyOf(values, Math.max(needed, values.length * 2));
        }
    }
}
