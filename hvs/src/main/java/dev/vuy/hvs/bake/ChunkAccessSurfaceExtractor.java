/*
 * Reduces a loaded chunk to a compact per-column surface description for each of its 256 columns:
 * terrain height and material, water height, collision height, column flags, and vertical runs of
 * obstacle blocks above the terrain. extract visits columns in z-major order and scans each one
 * downward through the DirectChunk view, which caches block ids and answers air outside the
 * section range. Obstacle spans go into growable lists shared by the whole chunk, and an offsets
 * table gives column c the span range from offsets[c] up to offsets[c+1]. Biome samples, baked
 * shade and packed light are derived afterwards from the finished height arrays, and everything is
 * handed to SurfaceChunkData together with the palettes in insertion order.
 */
package dev.vuy.hvs.bake;

import dev.vuy.hvs.surface.SurfaceChunkData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LevelLightEngine;

public final class ChunkAccessSurfaceExtractor {
    /**
     * Pre-seeded at block palette index 0, and also what DirectChunk.blockAt returns for empty or
     * out-of-range positions.
     */
    private static final String AIR = "minecraft:air";

    /**
     * Pre-seeded at biome palette index 0, and also the fallback biome name when a section is out
     * of range or a biome has a blank name.
     */
    private static final String PLAINS = "minecraft:plains";

    private ChunkAccessSurfaceExtractor() {
    }

    /**
     * All three arguments must be non-null; lightMode only decides whether light is read from the
     * level or filled as full sky.
     */
    public static SurfaceChunkData extract(ServerLevel level, ChunkAccess chunk, LightMode lightMode) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(lightMode, "lightMode");

        DirectChunk blocks = new DirectChunk(chunk);
        ChunkPos pos = chunk.getPos();
        // Every per-column array is indexed by z * 16 + x.
        short[] terrain = new short[256];
        short[] water = new short[256];
        short[] collision = new short[256];
        byte[] terrainMaterial = new byte[256];
        byte[] flags = new byte[256];
        // Short.MIN_VALUE marks a column without a value
        Arrays.fill(terrain, Short.MIN_VALUE);
        Arrays.fill(water, Short.MIN_VALUE);
        Arrays.fill(collision, Short.MIN_VALUE);

        // LinkedHashMap keeps insertion order, so the key list passed to SurfaceChunkData lines up
        // with the indices stored in terrainMaterial and obstacleMaterial, with air first.
        LinkedHashMap<String, Integer> palette = new LinkedHashMap<>();
        palette.put(AIR, 0);
        LinkedHashMap<String, Integer> biomePalette = new LinkedHashMap<>();
        biomePalette.put(PLAINS, 0);
        // One entry per column plus an end sentinel written after the loop, so the span count of
        // column c is offsets[c + 1] - offsets[c].
        int[] offsets = new int[256 + 1];
        ShortList obstacleMinY = new ShortList();
        ShortList obstacleMaxY = new ShortList();
        ByteList obstacleMaterial = new ByteList();
        ByteList obstacleFlags = new ByteList();

        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // For example x = 3, z = 2 gives column 2 * 16 + 3 = 35.
                int column = z << 4 | x;
                // Recorded before the all-air check, so an empty column still gets a valid
                // zero-length span range.
                offsets[column] = obstacleMinY.size();
                int topY = findTopNonAir(blocks, x, z);
                // An all-air column keeps MIN_VALUE heights, material index 0 and no flags.
                if (topY == Integer.MIN_VALUE) {
                    continue;
                }

                // Fallback order: a supported terrain block, then the highest collidable block,
                // then simply the highest non-air block, so terrainY is always set once topY
                // exists.
                int terrainY = findTerrainSurface(blocks, x, z, topY);
                if (terrainY == Integer.MIN_VALUE) {
                    terrainY = findTopSolid(blocks, x, z, topY);
                }
                if (terrainY == Integer.MIN_VALUE) {
                    terrainY = topY;
                }
                String ground = blocks.blockAt(x, terrainY, z);
                terrain[column] = AnvilSurfaceExtractor.clampShort(terrainY);
                terrainMaterial[column] = (byte) AnvilSurfaceExtractor.materialIndex(palette, ground);

                int waterY = findTopWater(blocks, x, z, topY);
                // findTopWater returns Integer.MIN_VALUE when there is no water, so this test also
                // fails for dry columns; water at or below the terrain height is ignored.
                if (waterY > terrainY) {
                    water[column] = AnvilSurfaceExtractor.clampShort(waterY);
                    // column has water
                    flags[column] |= SurfaceChunkData.FLAG_WATER;
                }

                // With no collidable block, the collision height falls back to the terrain height.
                int collisionY = findTopCollidable(blocks, x, z, topY);
                if (collisionY == Integer.MIN_VALUE) {
                    collisionY = terrainY;
                }
                collision[column] = AnvilSurfaceExtractor.clampShort(collisionY);
                // column has collision
                flags[column] |= SurfaceChunkData.FLAG_COLLISION_APPROXIMATE;

                // Spans cover only the blocks strictly above the chosen terrain block, up to the
                // highest non-air block.
                appendObstacleSpans(blocks, x, z, terrainY + 1, topY, palette, obstacleMinY, obstacleMaxY,
                        obstacleMaterial, obstacleFlags, flags, column);
            }
        }
        // End sentinel for the last column.
        offsets[256] = obstacleMinY.size();

        // 4x4 biome samples, taken at the centre of each 4x4 block cell
        byte[] biomeSamples = new byte[4 * 4];
        for (int sampleZ = 0; sampleZ < 4; sampleZ++) {
            for (int sampleX = 0; sampleX < 4; sampleX++) {
                // Sample cell sampleX covers blocks 4 * sampleX to 4 * sampleX + 3; for example
                // sampleX = 3 samples block x = 14.
                int x = (sampleX << 2) + 2;
                int z = (sampleZ << 2) + 2;
                int column = z << 4 | x;
                // Columns with no terrain sample the biome at the chunk's lowest Y.
                int y = terrain[column] == Short.MIN_VALUE ? blocks.minY() : terrain[column];
                String biome = blocks.biomeAt(x, y, z);
                // Stored as sampleZ * 4 + sampleX, matching the column layout at quarter
                // resolution.
                biomeSamples[sampleZ << 2 | sampleX] = (byte) AnvilSurfaceExtractor.materialIndex(biomePalette, biome);
            }
        }

        byte[] bakedShade = AnvilSurfaceExtractor.computeBakedShade(terrain, collision);
        // Any mode other than EXACT gives every column 0xF0, sky light 15 and block light 0.
        byte[] packedLight = lightMode == LightMode.EXACT
                ? computeExactLight(level, pos, terrain, water, collision)
                : fullSkyLight();

        return new SurfaceChunkData(
                pos.x(), pos.z(), 0,
                terrain, water, collision, terrainMaterial, flags,
                offsets, obstacleMinY.toArray(), obstacleMaxY.toArray(),
                obstacleMaterial.toArray(), obstacleFlags.toArray(),
                new ArrayList<>(palette.keySet()), biomeSamples,
                new ArrayList<>(biomePalette.keySet()), bakedShade, packedLight
        );
    }

    /**
     * Only accepts a LevelChunk and always reads exact light; level is null-checked later by
     * extract.
     */
    public static SurfaceChunkData extractLegacy(ServerLevel level, ChunkAccess chunk) {
        Objects.requireNonNull(chunk, "chunk");
        if (!(chunk instanceof LevelChunk)) {
            throw new IllegalArgumentException("Legacy Surface extraction requires a finalized LevelChunk, got "
                    + chunk.getClass().getName());
        }
        return extract(level, chunk, LightMode.EXACT);
    }

    /**
     * Walks upward from startY to topY and merges consecutive blocks that shouldKeepObstacle
     * accepts into spans when they share both the block name and the obstacle flags. For example,
     * leaves at Y 65 and 66 under a log at 67 give two spans, 65 to 66 and 67 to 67. Blocks that
     * are not kept split spans and are skipped.
     */
    private static void appendObstacleSpans(DirectChunk blocks, int x, int z, int startY, int topY,
                                            LinkedHashMap<String, Integer> palette, ShortList minOut,
                                            ShortList maxOut, ByteList materialOut, ByteList flagsOut,
                                            byte[] columnFlags, int column) {
        // Clamped so the scan never starts below the chunk's lowest section.
        int y = Math.max(startY, blocks.minY());
        while (y <= topY) {
            String block = blocks.blockAt(x, y, z);
            if (!AnvilSurfaceExtractor.shouldKeepObstacle(block)) {
                y++;
                continue;
            }

            int minY = y;
            int maxY;
            String material = block;
            byte spanFlags = AnvilSurfaceExtractor.obstacleFlags(block);
            // Extends maxY one block at a time while the next block is kept, has the same name and
            // has the same flags.
            for (maxY = y; maxY + 1 <= topY; maxY++) {
                String next = blocks.blockAt(x, maxY + 1, z);
                if (!AnvilSurfaceExtractor.shouldKeepObstacle(next)) {
                    break;
                }
                byte nextFlags = AnvilSurfaceExtractor.obstacleFlags(next);
                if (!material.equals(next) || nextFlags != spanFlags) {
                    break;
                }
            }

            // The lists are shared by all columns, so once they hold 65535 spans no further spans
            // are added for this column or any later column.
            if (minOut.size() >= 65535) {
                return;
            }
            minOut.add(AnvilSurfaceExtractor.clampShort(minY));
            maxOut.add(AnvilSurfaceExtractor.clampShort(maxY));
            materialOut.add((byte) AnvilSurfaceExtractor.materialIndex(palette, material));
            flagsOut.add(spanFlags);
            // a span with obstacle flag 2 marks the column with flag 2
            if ((spanFlags & SurfaceChunkData.OBSTACLE_FOLIAGE) != 0) {
                columnFlags[column] |= SurfaceChunkData.FLAG_FOLIAGE;
            }
            // Resumes the scan just above the finished span.
            y = maxY + 1;
        }
    }

    /**
     * Starts at DirectChunk.maxY, the top of the highest filled section, and returns
     * Integer.MIN_VALUE when the whole column is air.
     */
    private static int findTopNonAir(DirectChunk blocks, int x, int z) {
        for (int y = blocks.maxY(); y >= blocks.minY(); y--) {
            if (!AnvilSurfaceExtractor.isAir(blocks.blockAt(x, y, z))) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    private static int findTopWater(DirectChunk blocks, int x, int z, int topY) {
        for (int y = topY; y >= blocks.minY(); y--) {
            if (AnvilSurfaceExtractor.isWater(blocks.blockAt(x, y, z))) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    private static int findTopSolid(DirectChunk blocks, int x, int z, int topY) {
        for (int y = topY; y >= blocks.minY(); y--) {
            if (AnvilSurfaceExtractor.isLikelyCollidable(blocks.blockAt(x, y, z))) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Returns the highest terrain-like block that has solid backing, or Integer.MIN_VALUE if none
     * qualifies.
     */
    private static int findTerrainSurface(DirectChunk blocks, int x, int z, int topY) {
        for (int y = topY; y >= blocks.minY(); y--) {
            String block = blocks.blockAt(x, y, z);
            if (!AnvilSurfaceExtractor.isTerrainLike(block)) {
                continue;
            }

            // require at least two non-air, non-water blocks among this one and the three below
            int support = 0;
            for (int d = 0; d < 4 && y - d >= blocks.minY(); d++) {
                String below = blocks.blockAt(x, y - d, z);
                if (!AnvilSurfaceExtractor.isAir(below) && !AnvilSurfaceExtractor.isWater(below)) {
                    support++;
                }
            }
            if (support >= 2) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Uses the same collidable test and downward scan as findTopSolid.
     */
    private static int findTopCollidable(DirectChunk blocks, int x, int z, int topY) {
        for (int y = topY; y >= blocks.minY(); y--) {
            if (AnvilSurfaceExtractor.isLikelyCollidable(blocks.blockAt(x, y, z))) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Samples light in the air block just above the highest surface of each column, using sky and
     * block light from the level's light engine, and packs them into one byte per column.
     */
    private static byte[] computeExactLight(ServerLevel level, ChunkPos chunkPos, short[] terrain,
                                            short[] water, short[] collision) {
        byte[] light = new byte[256];
        LevelLightEngine engine = level.getChunkSource().getLightEngine();
        LayerLightEventListener sky = engine.getLayerListener(LightLayer.SKY);
        LayerLightEventListener block = engine.getLayerListener(LightLayer.BLOCK);
        BlockPos.MutableBlockPos sample = new BlockPos.MutableBlockPos();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int column = z << 4 | x;
                // Takes topHeight of terrain and collision, then raises it to the water height
                // when the column has water.
                int top = AnvilSurfaceExtractor.topHeight(terrain[column], collision[column]);
                if (water[column] != Short.MIN_VALUE) {
                    top = Math.max(top, water[column]);
                }
                // A column with no surface gets full sky light and no block light.
                if (top == Integer.MIN_VALUE) {
                    light[column] = (byte) 0xF0;
                    continue;
                }
                // Converts chunk-local x and z to world coordinates; the sample sits one block
                // above the surface.
                sample.set(chunkPos.getBlockX(x), top + 1, chunkPos.getBlockZ(z));
                // Masked to 4 bits so each value fits its nibble.
                int skyValue = sky.getLightValue(sample) & 0x0F;
                int blockValue = block.getLightValue(sample) & 0x0F;
                // sky light in the high nibble, block light in the low nibble
                light[column] = (byte) ((skyValue << 4) | blockValue);
            }
        }
        return light;
    }

    private static byte[] fullSkyLight() {
        byte[] light = new byte[256];
        Arrays.fill(light, (byte) 0xF0);
        return light;
    }

    public enum LightMode {
        EXACT,
        FULL_SKY_FALLBACK
    }

    /**
     * Read-only view of a chunk's sections that turns block states into registry id strings and
     * answers air outside the filled range.
     */
    private static final class DirectChunk {
        private final ChunkAccess chunk;
        private final LevelChunkSection[] sections;
        private final int minY;
        private final int maxY;
        /**
         * Keyed by Block identity, so each block type's registry lookup and string conversion
         * happen once per chunk.
         */
        private final Map<Block, String> blockIds = new IdentityHashMap<>();

        DirectChunk(ChunkAccess chunk) {
            this.chunk = chunk;
            this.sections = chunk.getSections();
            this.minY = chunk.getMinY();
            int highest = chunk.getHighestFilledSectionIndex();
            // Top of the highest filled section, capped at the chunk's max Y. For example, minY =
            // -64 and highest = 5 give -64 + 96 - 1 = 31. With no filled section, maxY = minY - 1,
            // so the downward scans run zero times.
            this.maxY = highest < 0 ? minY - 1 : Math.min(chunk.getMaxY(), minY + ((highest + 1) << 4) - 1);
        }

        int minY() {
            return minY;
        }

        int maxY() {
            return maxY;
        }

        String blockAt(int x, int worldY, int z) {
            int sectionIndex = chunk.getSectionIndex(worldY);
            // Y values outside the chunk's sections read as air.
            if (sectionIndex < 0 || sectionIndex >= sections.length) {
                return AIR;
            }
            LevelChunkSection section = sections[sectionIndex];
            if (!section.hasOnlyAir()) {
                // worldY & 15 gives the local Y within the section and also works for negative Y,
                // for example -1 & 15 = 15.
                BlockState state = section.getBlockState(x, worldY & 15, z);
                if (!state.isAir()) {
                    // A block with no registry key is reported as air.
                    return blockIds.computeIfAbsent(state.getBlock(), block -> {
                        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
                        return id == null ? AIR : id.toString();
                    });
                }
            }
            return AIR;
        }

        String biomeAt(int x, int worldY, int z) {
            int sectionIndex = chunk.getSectionIndex(worldY);
            if (sectionIndex < 0 || sectionIndex >= sections.length) {
                return PLAINS;
            }
            // Biomes are stored per 4x4x4 cell, so each block coordinate is shifted right by 2 to
            // get the cell index.
            Holder<Biome> biome = sections[sectionIndex].getNoiseBiome(x >> 2, (worldY & 15) >> 2, z >> 2);
            String name = biome.getRegisteredName();
            return name == null || name.isBlank() ? PLAINS : name;
        }
    }

    /**
     * Growable short array that starts at 32 slots and doubles when full.
     */
    private static final class ShortList {
        private short[] values = new short[32];
        private int size;

        int size() {
            return size;
        }

        void add(short value) {
            if (size == values.length) {
                values = Arrays.copyOf(values, values.length * 2);
            }
            values[size++] = value;
        }

        /**
         * Returns a copy trimmed to the number of values added.
         */
        short[] toArray() {
            return Arrays.copyOf(values, size);
        }
    }

    /**
     * Byte counterpart of ShortList.
     */
    private static final class ByteList {
        private byte[] values = new byte[32];
        private int size;

        void add(byte value) {
            if (size == values.length) {
                values = Arrays.copyOf(values, values.length * 2);
            }
            values[size++] = value;
        }

        byte[] toArray() {
            return Arrays.copyOf(values, size);
        }
    }
}
