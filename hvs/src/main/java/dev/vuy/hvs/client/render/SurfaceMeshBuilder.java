/*
 * Turns one chunk's surface heights and obstacle spans into a quad mesh. build walks the 16 by 16
 * columns. For each column with terrain it emits a top quad, side quads where a neighbour column
 * is lower, and a water top when water lies above the terrain. It also emits the faces of each
 * visible obstacle span. Columns across the chunk edge come from the ChunkLookup, and a null
 * result means the neighbour is unknown. Each quad appends four vertices of three shorts to
 * positions and one entry to each of the material, face, biome and shade lists, so quad i owns
 * positions 12i to 12i+11. Spans whose material SurfacePlantFilter classes as a plant are skipped
 * through HiddenSpans, both when emitting and when culling.
 */
package dev.vuy.hvs.client.render;

import dev.vuy.hvs.surface.SurfaceChunkData;

import java.util.Arrays;

public final class SurfaceMeshBuilder {
    private SurfaceMeshBuilder() {
    }

    /**
     * Builds with no neighbour chunks, because the lookup returns null for every coordinate. Every
     * terrain side on the chunk edge then becomes a 64-block skirt, and no obstacle side on the
     * edge is ever culled.
     */
    public static SurfaceMesh build(SurfaceChunkData data) {
        return build(data, (chunkX, chunkZ) -> null);
    }

    public static SurfaceMesh build(SurfaceChunkData data, ChunkLookup lookup) {
        // One HiddenSpans per build, so each palette it meets, including neighbour palettes, is
        // classified once during this build.
        HiddenSpans hiddenSpans = new HiddenSpans(data);
        // These are only starting capacities, and the lists double when full. Each quad adds
        // twelve shorts to positions and one entry to each other list.
        ShortList positions = new ShortList(12_000);
        ShortList materials = new ShortList(4_000);
        ByteList faces = new ByteList(4_000);
        ByteList biomes = new ByteList(4_000);
        ByteList shades = new ByteList(4_000);
        // Both bounds start at opposite extremes so the first value replaces them. If nothing
        // raises or lowers them, they are reset at the end.
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;

        short[] terrain = data.terrainHeight();
        short[] water = data.waterHeight();
        byte[] terrainMaterial = data.terrainMaterialIndex();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // Row-major column index z * 16 + x, so x=3, z=2 gives 35. The same layout is used
                // for heights, shade, materials and obstacle offsets.
                int column = (z << 4) | x;
                int y = terrain[column];
                byte biome = (byte) data.biomeSample(x, z);
                byte shade = data.bakedShade()[column];
                // Short.MIN_VALUE marks a column with no terrain. Such a column gets no top, sides
                // or water, but its obstacle spans are still emitted.
                if (y != Short.MIN_VALUE) {
                    // Read unsigned so palette indices run 0 to 255 rather than turning negative
                    // above 127.
                    short material = (short) Byte.toUnsignedInt(terrainMaterial[column]);
                    // The top face lies at y + 1, the upper surface of block y, which is why maxY
                    // takes y + 1.
                    quadTop(positions, materials, faces, biomes, shades, x, y + 1, z, x + 1, z + 1, material, biome, shade);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y + 1);
                    // Sides are emitted in the order west, east, north, south. Each one is dropped
                    // when the neighbour is at least as high; the bounds take the bottom of each.
                    minY = Math.min(minY, emitTerrainSide(data, lookup, positions, materials, faces, biomes, shades, x, z, y, -1, 0, material, biome, shade));
                    minY = Math.min(minY, emitTerrainSide(data, lookup, positions, materials, faces, biomes, shades, x, z, y, 1, 0, material, biome, shade));
                    minY = Math.min(minY, emitTerrainSide(data, lookup, positions, materials, faces, biomes, shades, x, z, y, 0, -1, material, biome, shade));
                    minY = Math.min(minY, emitTerrainSide(data, lookup, positions, materials, faces, biomes, shades, x, z, y, 0, 1, material, biome, shade));

                    int waterY = water[column];
                    // Water is drawn only inside a terrain column and only when its height is
                    // above the terrain. It uses the water material and full exposure instead of
                    // the baked shade, and it only raises maxY.
                    if (waterY != Short.MIN_VALUE && waterY > y) {
                        quadTop(positions, materials, faces, biomes, shades, x, waterY + 1, z, x + 1, z + 1, SurfaceMesh.WATER_MATERIAL, biome, FULL_EXPOSURE);
                        maxY = Math.max(maxY, waterY + 1);
                    }
                }

                // Offsets hold each column's first span plus a trailing entry, so column c owns
                // spans offsets[c] up to offsets[c+1]. The array therefore needs at least 257
                // entries.
                int first = data.obstacleColumnOffsets()[column];
                int end = data.obstacleColumnOffsets()[column + 1];
                for (int span = first; span < end; span++) {
                    // Hidden spans emit nothing and do not affect the bounds.
                    if (hiddenSpans.hidden(data, span)) {
                        continue;
                    }
                    int minObstacleY = data.obstacleMinY()[span];
                    int maxObstacleY = data.obstacleMaxY()[span];
                    short obstacleMaterial = (short) Byte.toUnsignedInt(data.obstacleMaterialIndex()[span]);
                    int y0 = minObstacleY;
                    // A span covers blocks min to max inclusive, so its faces run to max + 1. For
                    // example, 64..66 gives sides from 64 to 67.
                    int y1 = maxObstacleY + 1;
                    // The top is skipped when a visible span in the same column contains the block
                    // just above, as with stacked spans 64..66 and 67..70.
                    if (!hasObstacleAt(data, hiddenSpans, column, maxObstacleY + 1)) {
                        quadTop(positions, materials, faces, biomes, shades, x, y1, z, x + 1, z + 1, obstacleMaterial, biome, shade);
                    }
                    // A side is dropped only when one visible neighbour span covers the whole
                    // range. Two spans that together cover it still leave the side drawn.
                    if (!neighbourCovers(data, lookup, hiddenSpans, x - 1, z, minObstacleY, maxObstacleY)) {
                        quadWestRepeated(positions, materials, faces, biomes, shades, x, y0, y1, z, z + 1, obstacleMaterial, biome, shade);
                    }
                    if (!neighbourCovers(data, lookup, hiddenSpans, x + 1, z, minObstacleY, maxObstacleY)) {
                        quadEastRepeated(positions, materials, faces, biomes, shades, x + 1, y0, y1, z, z + 1, obstacleMaterial, biome, shade);
                    }
                    if (!neighbourCovers(data, lookup, hiddenSpans, x, z - 1, minObstacleY, maxObstacleY)) {
                        quadNorthRepeated(positions, materials, faces, biomes, shades, z, y0, y1, x, x + 1, obstacleMaterial, biome, shade);
                    }
                    if (!neighbourCovers(data, lookup, hiddenSpans, x, z + 1, minObstacleY, maxObstacleY)) {
                        quadSouthRepeated(positions, materials, faces, biomes, shades, z + 1, y0, y1, x, x + 1, obstacleMaterial, biome, shade);
                    }
                    // The bounds take the whole span even when every face was culled.
                    minY = Math.min(minY, minObstacleY);
                    maxY = Math.max(maxY, maxObstacleY + 1);
                }
            }
        }
        // Neither bound moved, meaning no terrain and no visible spans, so the mesh reports an
        // empty 0..0 range.
        if (minY == Integer.MAX_VALUE) {
            minY = 0;
            maxY = 0;
        }
        // meta runs once per quad, so the materials count equals the quad count.
        int quads = materials.size();
        return new SurfaceMesh(data.chunkX(), data.chunkZ(), data.revision(), positions.toArray(), materials.toArray(),
                faces.toArray(), biomes.toArray(), shades.toArray(), data.packedLight(), data.materialPalette(),
                data.biomePalette(), minY, maxY, quads);
    }

    /**
     * Emits the exposed part of one terrain side, from one above the neighbour up to the top face.
     * For example, y=70 beside 66 gives y0=67 and y1=71, which is four blocks. Returns y0, or y
     * when no side is emitted.
     */
    private static int emitTerrainSide(SurfaceChunkData data, ChunkLookup lookup, ShortList positions, ShortList materials,
            ByteList faces, ByteList biomes, ByteList shades, int x, int z, int y, int dx, int dz, short material,
            byte biome, byte shade) {
        // With x or z at -1 or 16 the neighbour lies in the adjacent chunk, which terrainHeight
        // resolves.
        int nx = x + dx;
        int nz = z + dz;
        Integer neighbourValue = terrainHeight(data, lookup, nx, nz);
        // Unknown neighbours get a fixed-depth skirt drawn as a single quad.
        boolean unknown = neighbourValue == null || neighbourValue == Short.MIN_VALUE;
        // An unknown neighbour is placed 64 below, so y=70 gives neighbour 6, y0=7 and y1=71.
        int neighbour = unknown ? y - UNKNOWN_NEIGHBOUR_SKIRT_DEPTH : neighbourValue;
        // The neighbour is as high or higher, so no side is drawn. Returning y leaves minY where
        // the column already put it.
        if (y <= neighbour) {
            return y;
        }
        int y0 = neighbour + 1;
        int y1 = y + 1;
        // A skirt is one quad however deep, instead of being split by repeatVertical.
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
            return y0;
        }
        // Exactly one of dx, dz is non-zero at each call. Its sign picks the face, and the face
        // plane is x or z for west and north and x+1 or z+1 for east and south.
        if (dx < 0) {
            quadWestRepeated(positions, materials, faces, biomes, shades, x, y0, y1, z, z + 1, material, biome, shade);
        } else if (dx > 0) {
            quadEastRepeated(positions, materials, faces, biomes, shades, x + 1, y0, y1, z, z + 1, material, biome, shade);
        } else if (dz < 0) {
            quadNorthRepeated(positions, materials, faces, biomes, shades, z, y0, y1, x, x + 1, material, biome, shade);
        } else {
            quadSouthRepeated(positions, materials, faces, biomes, shades, z + 1, y0, y1, x, x + 1, material, biome, shade);
        }
        return y0;
    }

    /**
     * Shifts a local coordinate at most one chunk along each axis, so it handles -16 to 31. It
     * returns null when the lookup has no such chunk. It may return Short.MIN_VALUE for a
     * neighbour with no terrain, which the caller also treats as unknown.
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
        // The lookup is only consulted when the coordinate left this chunk.
        if (chunkX != data.chunkX() || chunkZ != data.chunkZ()) {
            target = lookup.get(chunkX, chunkZ);
            if (target == null) {
                return null;
            }
        }
        return (int) target.terrainHeight()[(z << 4) | x];
    }

    /**
     * True when a visible span of this column contains y, bounds inclusive.
     */
    private static boolean hasObstacleAt(SurfaceChunkData data, HiddenSpans hiddenSpans, int column, int y) {
        int first = data.obstacleColumnOffsets()[column];
        int end = data.obstacleColumnOffsets()[column + 1];
        for (int span = first; span < end; span++) {
            if (!hiddenSpans.hidden(data, span) && data.obstacleMinY()[span] <= y && data.obstacleMaxY()[span] >= y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same chunk shift as terrainHeight. An unavailable neighbour chunk never covers, so
     * edge sides are drawn.
     */
    private static boolean neighbourCovers(SurfaceChunkData data, ChunkLookup lookup, HiddenSpans hiddenSpans,
            int x, int z, int minY, int maxY) {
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
            if (target == null) {
                return false;
            }
        }
        int column = (localZ << 4) | localX;
        int first = target.obstacleColumnOffsets()[column];
        int end = target.obstacleColumnOffsets()[column + 1];
        for (int span = first; span < end; span++) {
            // Plant spans in the neighbour do not hide this side, using that chunk's own palette
            // through HiddenSpans.
            if (hiddenSpans.hidden(target, span)) {
                continue;
            }
            if (target.obstacleMinY()[span] <= minY && target.obstacleMaxY()[span] >= maxY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends one vertex as three shorts: chunk-local x and z from 0 to 16, and the block y.
     */
    private static void vertex(ShortList positions, int x, int y, int z) {
        positions.add((short) x);
        positions.add((short) y);
        positions.add((short) z);
    }

    /**
     * Adds one entry per quad to each of the four lists, keeping them parallel with the quad
     * index.
     */
    private static void meta(ShortList materials, ByteList faces, ByteList biomes, ByteList shades,
            short material, byte face, byte biome, byte shade) {
        materials.add(material);
        faces.add(face);
        biomes.add(biome);
        shades.add(shade);
    }

    /**
     * Corners run (x0,z0), (x0,z1), (x1,z1), (x1,z0) at height y.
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
     * The side quads share one pattern: the top corner at the first edge, down to the bottom,
     * across, then back up. North and south run x1 to x0 and x0 to x1 respectively.
     */
    private static void quadWest(ShortList positions, ShortList materials, ByteList faces, ByteList biomes, ByteList shades,
            int x, int y0, int y1, int z0, int z1, short material, byte biome, byte shade) {
        meta(materials, faces, biomes, shades, material, SurfaceMesh.FACE_WEST, biome, shade);
        vertex(positions, x, y1, z0);
        vertex(positions, x, y0, z0);
        vertex(positions, x, y0, z1);
        vertex(positions, x, y1, z1);
    }

    private static void quadEast(ShortList positions, ShortList materials, ByteList faces, ByteList biomes, ByteList shades,
            int x, int y0, int y1, int z0, int z1, short material, byte biome, byte shade) {
        meta(materials, faces, biomes, shades, material, SurfaceMesh.FACE_EAST, biome, shade);
        vertex(positions, x, y1, z1);
        vertex(positions, x, y0, z1);
        vertex(positions, x, y0, z0);
        vertex(positions, x, y1, z0);
    }

    private static void quadNorth(ShortList positions, ShortList materials, ByteList faces, ByteList biomes, ByteList shades,
            int z, int y0, int y1, int x0, int x1, short material, byte biome, byte shade) {
        meta(materials, faces, biomes, shades, material, SurfaceMesh.FACE_NORTH, biome, shade);
        vertex(positions, x1, y1, z);
        vertex(positions, x1, y0, z);
        vertex(positions, x0, y0, z);
        vertex(positions, x0, y1, z);
    }

    private static void quadSouth(ShortList positions, ShortList materials, ByteList faces, ByteList biomes, ByteList shades,
            int z, int y0, int y1, int x0, int x1, short material, byte biome, byte shade) {
        meta(materials, faces, biomes, shades, material, SurfaceMesh.FACE_SOUTH, biome, shade);
        vertex(positions, x0, y1, z);
        vertex(positions, x0, y0, z);
        vertex(positions, x1, y0, z);
        vertex(positions, x1, y1, z);
    }

    private static void quadWestRepeated(ShortList positions, ShortList materials, ByteList faces, ByteList biomes,
            ByteList shades, int x, int y0, int y1, int z0, int z1, short material, byte biome, byte shade) {
        repeatVertical(y0, y1, (start, end) -> quadWest(positions, materials, faces, biomes, shades, x, start, end, z0, z1, material, biome, shade));
    }

    private static void quadEastRepeated(ShortList positions, ShortList materials, ByteList faces, ByteList biomes,
            ByteList shades, int x, int y0, int y1, int z0, int z1, short material, byte biome, byte shade) {
        repeatVertical(y0, y1, (start, end) -> quadEast(positions, materials, faces, biomes, shades, x, start, end, z0, z1, material, biome, shade));
    }

    private static void quadNorthRepeated(ShortList positions, ShortList materials, ByteList faces, ByteList biomes,
            ByteList shades, int z, int y0, int y1, int x0, int x1, short material, byte biome, byte shade) {
        repeatVertical(y0, y1, (start, end) -> quadNorth(positions, materials, faces, biomes, shades, z, start, end, x0, x1, material, biome, shade));
    }

    private static void quadSouthRepeated(ShortList positions, ShortList materials, ByteList faces, ByteList biomes,
            ByteList shades, int z, int y0, int y1, int x0, int x1, short material, byte biome, byte shade) {
        repeatVertical(y0, y1, (start, end) -> quadSouth(positions, materials, faces, biomes, shades, z, start, end, x0, x1, material, biome, shade));
    }

    // Splits the top blocks of a side into one-block quads; anything below them is a single quad.
    private static void repeatVertical(int y0, int y1, VerticalQuadEmitter emitter) {
        // A side of one block or less is emitted as is.
        int height = y1 - y0;
        if (height <= 1) {
            emitter.emit(y0, y1);
            return;
        }
        // For y0=41 and y1=71 the height is 30 and repeated is 24, so repeatStart is 47. That
        // gives one quad for 41..47, then 24 one-block quads. For a height of 10, repeatStart
        // equals y0 and no lower quad is added.
        int repeated = Math.min(height, MAX_REPEAT_SIDE_BLOCKS);
        int repeatStart = y1 - repeated;
        if (repeatStart > y0) {
            emitter.emit(y0, repeatStart);
        }
        for (int y = repeatStart; y < y1; y++) {
            emitter.emit(y, y + 1);
        }
    }

    /**
     * Returns a neighbour chunk's surface data by chunk coordinates, or null when none is
     * available.
     */
    @FunctionalInterface
    public interface ChunkLookup {
        SurfaceChunkData get(int chunkX, int chunkZ);
    }

    /**
     * Emits one side quad from yStart to yEnd.
     */
    @FunctionalInterface
    private interface VerticalQuadEmitter {
        void emit(int yStart, int yEnd);
    }

    /**
     * Caches plant flags per chunk data object. The centre chunk is classified up front. Other
     * chunks are matched by reference and appended to two parallel arrays that grow by one each.
     */
    private static final class HiddenSpans {
        private final SurfaceChunkData centre;
        private final boolean[] centrePalette;
        private SurfaceChunkData[] others = new SurfaceChunkData[0];
        private boolean[][] otherPalettes = new boolean[0][];

        HiddenSpans(SurfaceChunkData centre) {
            this.centre = centre;
            this.centrePalette = SurfacePlantFilter.hiddenPalette(centre.materialPalette());
        }

        boolean hidden(SurfaceChunkData data, int span) {
            boolean[] palette = data == centre ? centrePalette : palette(data);
            int material = Byte.toUnsignedInt(data.obstacleMaterialIndex()[span]);
            // A material index beyond the palette counts as not hidden.
            return material < palette.length && palette[material];
        }

        /**
         * Searches by reference with ==, so equal but distinct data objects each get their own
         * entry.
         */
        private boolean[] palette(SurfaceChunkData data) {
            for (int i = 0; i < others.length; i++) {
                if (others[i] == data) {
                    return otherPalettes[i];
                }
            }
            boolean[] palette = SurfacePlantFilter.hiddenPalette(data.materialPalette());
            others = Arrays.copyOf(others, others.length + 1);
            otherPalettes = Arrays.copyOf(otherPalettes, otherPalettes.length + 1);
            others[others.length - 1] = data;
            otherPalettes[otherPalettes.length - 1] = palette;
            return palette;
        }
    }

    /**
     * A growable short array with a minimum capacity of 16 that doubles when full. toArray returns
     * a copy trimmed to size.
     */
    private static final class ShortList {
        private short[] values;
        private int size;

        ShortList(int capacity) {
            this.values = new short[Math.max(16, capacity)];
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
            if (needed <= values.length) {
                return;
            }
            values = Arrays.copyOf(values, Math.max(needed, values.length * 2));
        }
    }

    /**
     * The byte counterpart of ShortList, with the same growth and trimming.
     */
    private static final class ByteList {
        private byte[] values;
        private int size;

        ByteList(int capacity) {
            this.values = new byte[Math.max(16, capacity)];
        }

        void add(byte value) {
            ensure(size + 1);
            values[size++] = value;
        }

        byte[] toArray() {
            return Arrays.copyOf(values, size);
        }

        private void ensure(int needed) {
            if (needed <= values.length) {
                return;
            }
            values = Arrays.copyOf(values, Math.max(needed, values.length * 2));
        }
    }

    /**
     * The skirt depth for unknown neighbours, the cap on one-block quads at the top of a side, and
     * the full exposure used for water.
     */
    private static final int UNKNOWN_NEIGHBOUR_SKIRT_DEPTH = 64;
    private static final int MAX_REPEAT_SIDE_BLOCKS = 24;
    private static final byte FULL_EXPOSURE = (byte) 255;
}
