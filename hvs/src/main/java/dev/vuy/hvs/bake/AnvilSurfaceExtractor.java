/*
 * Reduces one chunk's NBT compound to a per-column surface summary for a 16x16 chunk. extract
 * first decodes the section list into a DecodedChunk, a dense array of paletted block, biome and
 * light data indexed by section Y. For each of the 256 columns it then scans downward for the top
 * non-air, terrain, water and collidable heights, and appends runs of obstacle blocks above the
 * terrain to lists shared by all columns, which are addressed through per-column offsets. It then
 * samples 16 biomes, computes a neighbour-based shade, and packs sky and block light taken just
 * above each column's top.
 */
package dev.vuy.hvs.bake;

import dev.vuy.hvs.surface.SurfaceChunkData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class AnvilSurfaceExtractor {
    private AnvilSurfaceExtractor() {
    }

    /**
     * Column index is z << 4 | x, so x=3, z=2 is column 35; every per-column array below uses that
     * layout. Chunk coordinates come from xPos/zPos and fall back to the passed values only when
     * those tags are absent.
     */
    public static SurfaceChunkData extract(CompoundTag root, int fallbackChunkX, int fallbackChunkZ) {
        int chunkX = root.getIntOr("xPos", fallbackChunkX);
        int chunkZ = root.getIntOr("zPos", fallbackChunkZ);
        DecodedChunk blocks = decodeSections(root.getListOrEmpty("sections"));
        short[] terrain = new short[256];
        short[] water = new short[256];
        short[] collision = new short[256];
        byte[] terrainMaterial = new byte[256];
        byte[] flags = new byte[256];
        // Short.MIN_VALUE marks a column with no height; clampShort never yields it, so a real
        // height cannot be mistaken for the marker.
        Arrays.fill(terrain, Short.MIN_VALUE);
        Arrays.fill(water, Short.MIN_VALUE);
        Arrays.fill(collision, Short.MIN_VALUE);
        // Index 0 is reserved for air (and plains below) because materialIndex returns 0 once a
        // palette reaches 256 entries, so overflow entries read back as the default name.
        LinkedHashMap<String, Integer> palette = new LinkedHashMap<>();
        palette.put("minecraft:air", 0);
        LinkedHashMap<String, Integer> biomePalette = new LinkedHashMap<>();
        biomePalette.put("minecraft:plains", 0);
        // Column c owns obstacle spans [offsets[c], offsets[c + 1]); the extra slot is the end
        // marker written after the loop.
        int[] offsets = new int[257];
        ShortList obstacleMinY = new ShortList();
        ShortList obstacleMaxY = new ShortList();
        ByteList obstacleMaterial = new ByteList();
        ByteList obstacleFlags = new ByteList();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int column = z << 4 | x;
                // Recorded before the empty-column continue so an all-air column still gets a
                // zero-length span range.
                offsets[column] = obstacleMinY.size();
                int topY = findTopNonAir(blocks, x, z);
                if (topY == Integer.MIN_VALUE) {
                    continue;
                }
                // Fallback order: supported terrain-like block, else any likely-collidable block,
                // else the top non-air block itself.
                int terrainY = findTerrainSurface(blocks, x, z, topY);
                if (terrainY == Integer.MIN_VALUE) {
                    terrainY = findTopSolid(blocks, x, z, topY);
                }
                if (terrainY == Integer.MIN_VALUE) {
                    terrainY = topY;
                }
                String ground = blocks.blockAt(x, terrainY, z);
                terrain[column] = clampShort(terrainY);
                terrainMaterial[column] = (byte) materialIndex(palette, ground);

                // The scan can find water buried under terrain; only water above the chosen
                // terrain height counts. Terrain 62 with water at 63 stores 63 and sets the water
                // flag.
                int waterY = findTopWater(blocks, x, z, topY);
                if (waterY > terrainY) {
                    water[column] = clampShort(waterY);
                    flags[column] |= SurfaceChunkData.FLAG_WATER;
                }
                // Same scan as findTopSolid, so it can sit above terrain when logs or leaves cover
                // the ground; a column with nothing collidable uses the terrain height instead.
                int collisionY = findTopCollidable(blocks, x, z, topY);
                if (collisionY == Integer.MIN_VALUE) {
                    collisionY = terrainY;
                }
                collision[column] = clampShort(collisionY);
                flags[column] |= SurfaceChunkData.FLAG_COLLISION_APPROXIMATE;
                // Spans cover only the blocks strictly above the terrain height, up to the top
                // non-air block.
                appendObstacleSpans(blocks, x, z, terrainY + 1, topY, palette, obstacleMinY, obstacleMaxY, obstacleMaterial, obstacleFlags, flags, column);
            }
        }
        offsets[256] = obstacleMinY.size();

        // One biome per 4x4 cell, taken at the cell's inner point: cell x=1 samples block x=6.
        // Columns with no terrain are sampled at the chunk's lowest Y.
        byte[] biomeSamples = new byte[16];
        for (int z = 0; z < 4; z++) {
            for (int x = 0; x < 4; x++) {
                int sampleX = (x << 2) + 2;
                int sampleZ = (z << 2) + 2;
                int column = sampleZ << 4 | sampleX;
                int y = terrain[column] == Short.MIN_VALUE ? blocks.minY() : terrain[column];
                String biome = blocks.biomeAt(sampleX, y, sampleZ);
                biomeSamples[z << 2 | x] = (byte) materialIndex(biomePalette, biome);
            }
        }
        byte[] bakedShade = computeBakedShade(terrain, collision);
        byte[] packedLight = computePackedLight(blocks, terrain, water, collision).packedLight();

        // Palette key sets keep insertion order, so list position equals the byte index stored per
        // column and per span.
        return new SurfaceChunkData(chunkX, chunkZ, 0, terrain, water, collision, terrainMaterial, flags,
                offsets, obstacleMinY.toArray(), obstacleMaxY.toArray(), obstacleMaterial.toArray(), obstacleFlags.toArray(),
                new ArrayList<>(palette.keySet()), biomeSamples, new ArrayList<>(biomePalette.keySet()), bakedShade, packedLight);
    }

    /**
     * Merges vertical runs of the same block id with the same flag bits into one span. Leaves at
     * 70-71 under a log at 72 give two spans; air, water or a tiny decoration ends a run. When
     * terrainY + 1 exceeds topY nothing is added.
     */
    private static void appendObstacleSpans(DecodedChunk blocks, int x, int z, int startY, int topY, LinkedHashMap<String, Integer> palette, ShortList minOut, ShortList maxOut, ByteList materialOut, ByteList flagsOut, byte[] columnFlags, int column) {
        // Starting below the lowest section would only visit blocks that blockAt reports as air.
        int y = Math.max(startY, blocks.minY());
        while (y <= topY) {
            String block = blocks.blockAt(x, y, z);
            if (!shouldKeepObstacle(block)) {
                y++;
                continue;
            }
            int minY = y;
            int maxY = y;
            String material = block;
            byte spanFlags = obstacleFlags(block);
            while (maxY + 1 <= topY) {
                String next = blocks.blockAt(x, maxY + 1, z);
                if (!shouldKeepObstacle(next)) {
                    break;
                }
                byte nextFlags = obstacleFlags(next);
                if (!sameSurfaceMaterial(material, next) || nextFlags != spanFlags) {
                    break;
                }
                maxY++;
            }
            // The span count is shared by the whole chunk, so once it reaches 65,535 this and
            // every later column adds nothing and gets an empty offset range.
            if (minOut.size() >= 65_535) {
                return;
            }
            minOut.add(clampShort(minY));
            maxOut.add(clampShort(maxY));
            materialOut.add((byte) materialIndex(palette, material));
            flagsOut.add(spanFlags);
            // Any foliage span marks the whole column as foliage.
            if ((spanFlags & SurfaceChunkData.OBSTACLE_FOLIAGE) != 0) {
                columnFlags[column] = (byte) (columnFlags[column] | SurfaceChunkData.FLAG_FOLIAGE);
            }
            y = maxY + 1;
        }
    }

    /**
     * Returns Integer.MIN_VALUE when every block is air; for the empty chunk maxY is below minY
     * and the loop never runs.
     */
    private static int findTopNonAir(DecodedChunk blocks, int x, int z) {
        for (int y = blocks.maxY(); y >= blocks.minY(); y--) {
            if (!isAir(blocks.blockAt(x, y, z))) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Does not stop at solid blocks, so it can return water deep below the surface; extract
     * filters by terrain height.
     */
    private static int findTopWater(DecodedChunk blocks, int x, int z, int topY) {
        for (int y = topY; y >= blocks.minY(); y--) {
            if (isWater(blocks.blockAt(x, y, z))) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    private static int findTopSolid(DecodedChunk blocks, int x, int z, int topY) {
        for (int y = topY; y >= blocks.minY(); y--) {
            if (isLikelyCollidable(blocks.blockAt(x, y, z))) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * A terrain-like block qualifies only if at least 2 of the 4 blocks from y down to y-3 are
     * neither air nor water. The block itself counts, so one more solid block is needed: a lone
     * stone block over air scores 1 and is skipped. At minY only one block can be checked, so
     * nothing there qualifies.
     */
    private static int findTerrainSurface(DecodedChunk blocks, int x, int z, int topY) {
        for (int y = topY; y >= blocks.minY(); y--) {
            String block = blocks.blockAt(x, y, z);
            if (!isTerrainLike(block)) {
                continue;
            }
            int support = 0;
            for (int d = 0; d < 4 && y - d >= blocks.minY(); d++) {
                String below = blocks.blockAt(x, y - d, z);
                if (!isAir(below) && !isWater(below)) {
                    support++;
                }
            }
            if (support >= 2) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    private static int findTopCollidable(DecodedChunk blocks, int x, int z, int topY) {
        for (int y = topY; y >= blocks.minY(); y--) {
            if (isLikelyCollidable(blocks.blockAt(x, y, z))) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Sections are placed into a dense array starting at the lowest Y found; gaps stay null and
     * read as air, plains and missing light. A section without Y is taken as 0, and a repeated Y
     * keeps the later section.
     */
    private static DecodedChunk decodeSections(ListTag list) {
        if (list.isEmpty()) {
            return DecodedChunk.EMPTY;
        }
        List<Section> decoded = new ArrayList<>(list.size());
        int minSection = Integer.MAX_VALUE;
        int maxSection = Integer.MIN_VALUE;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag section = list.getCompoundOrEmpty(i);
            int sectionY = section.getByteOr("Y", (byte) 0);
            CompoundTag states = section.getCompoundOrEmpty("block_states");
            ListTag paletteNbt = states.getListOrEmpty("palette");
            // At least one entry is kept so Section.blockAt can always return palette[0].
            String[] palette = new String[Math.max(1, paletteNbt.size())];
            if (paletteNbt.isEmpty()) {
                palette[0] = "minecraft:air";
            } else {
                for (int p = 0; p < palette.length; p++) {
                    palette[p] = paletteNbt.getCompoundOrEmpty(p).getStringOr("Name", "minecraft:air");
                }
            }
            long[] storage = states.getLongArray("data").orElseGet(() -> new long[0]);
            CompoundTag biomes = section.getCompoundOrEmpty("biomes");
            ListTag biomePaletteNbt = biomes.getListOrEmpty("palette");
            String[] biomePalette = new String[Math.max(1, biomePaletteNbt.size())];
            if (biomePaletteNbt.isEmpty()) {
                biomePalette[0] = "minecraft:plains";
            } else {
                for (int p = 0; p < biomePalette.length; p++) {
                    // Biome palette entries are plain strings, whereas block palette entries are
                    // compounds carrying a Name.
                    biomePalette[p] = biomePaletteNbt.getStringOr(p, "minecraft:plains");
                }
            }
            long[] biomeStorage = biomes.getLongArray("data").orElseGet(() -> new long[0]);
            byte[] skyLight = section.getByteArray("SkyLight").orElseGet(() -> new byte[0]);
            byte[] blockLight = section.getByteArray("BlockLight").orElseGet(() -> new byte[0]);
            decoded.add(new Section(sectionY, palette, storage, biomePalette, biomeStorage, skyLight, blockLight));
            minSection = Math.min(minSection, sectionY);
            maxSection = Math.max(maxSection, sectionY);
        }
        if (decoded.isEmpty()) {
            return DecodedChunk.EMPTY;
        }
        Section[] sections = new Section[maxSection - minSection + 1];
        for (Section section : decoded) {
            sections[section.sectionY() - minSection] = section;
        }
        return new DecodedChunk(minSection, maxSection, sections);
    }

    /**
     * Returns the existing index, or appends the name at the next index. Full palettes return 0 so
     * every index fits in a byte; indices 128-255 read as negative when the byte is signed.
     */
    static int materialIndex(LinkedHashMap<String, Integer> palette, String block) {
        Integer existing = palette.get(block);
        if (existing != null) {
            return existing;
        }
        if (palette.size() >= 256) {
            return 0;
        }
        int index = palette.size();
        palette.put(block, index);
        return index;
    }

    private static boolean sameSurfaceMaterial(String a, String b) {
        return a.equals(b);
    }

    static boolean isAir(String id) {
        return id.equals("minecraft:air") || id.equals("minecraft:cave_air") || id.equals("minecraft:void_air");
    }

    /**
     * The suffix test also matches water ids in any other namespace.
     */
    static boolean isWater(String id) {
        return id.equals("minecraft:water") || id.endsWith(":water");
    }

    /**
     * Matches substrings of the path only, so oak_leaves and cave_vines both count.
     */
    static boolean isFoliage(String id) {
        String s = path(id);
        return s.contains("leaves") || s.contains("vine") || s.contains("moss") || s.contains("azalea") || s.contains("bamboo");
    }

    /**
     * Tall grass matches but grass_block does not; snow must match exactly, so snow_block is
     * excluded.
     */
    static boolean isTinyDecoration(String id) {
        String s = path(id);
        return s.contains("grass") && !s.equals("grass_block")
                || s.contains("flower")
                || s.contains("fern")
                || s.contains("torch")
                || s.contains("rail")
                || s.contains("button")
                || s.contains("pressure_plate")
                || s.contains("carpet")
                || s.equals("snow")
                || s.contains("candle")
                || s.contains("sign")
                || s.contains("banner")
                || s.contains("tripwire");
    }

    /**
     * Obstacles are everything except air, water and tiny decorations.
     */
    static boolean shouldKeepObstacle(String id) {
        return !isAir(id) && !isWater(id) && !isTinyDecoration(id);
    }

    /**
     * Bits combine freely. oak_leaves gives collidable, foliage and translucent; oak_log gives
     * collidable, wood and structure, because only non-foliage blocks can be marked structure.
     */
    public static byte obstacleFlags(String id) {
        byte result = 0;
        String s = path(id);
        if (isLikelyCollidable(id)) {
            result |= SurfaceChunkData.OBSTACLE_COLLIDABLE;
        }
        if (isFoliage(id)) {
            result |= SurfaceChunkData.OBSTACLE_FOLIAGE;
        }
        if (s.contains("glass") || s.contains("leaves") || s.contains("ice")) {
            result |= SurfaceChunkData.OBSTACLE_TRANSLUCENT;
        }
        if (s.contains("log") || s.contains("wood") || s.contains("stem") || s.contains("hyphae")) {
            result |= SurfaceChunkData.OBSTACLE_WOOD;
        }
        if (!isFoliage(id) && isClearlyCraftedOrVegetation(s)) {
            result |= SurfaceChunkData.OBSTACLE_STRUCTURE;
        }
        return result;
    }

    /**
     * Each column's height is the higher of terrain and collision. Higher neighbours within 2
     * blocks in x and z add min(6, difference) times a weight: 3 at Manhattan distance 1, 2 at
     * distance 2, 1 further out. Neighbours outside this chunk are ignored, and empty columns get
     * 255.
     */
    public static byte[] computeBakedShade(short[] terrain, short[] collision) {
        byte[] shade = new byte[256];
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int column = z << 4 | x;
                int center = topHeight(terrain[column], collision[column]);
                if (center == Integer.MIN_VALUE) {
                    shade[column] = (byte) 255;
                    continue;
                }
                int penalty = 0;
                for (int dz = -2; dz <= 2; dz++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        if (dx == 0 && dz == 0 || x + dx < 0 || x + dx >= 16 || z + dz < 0 || z + dz >= 16) {
                            continue;
                        }
                        int neighbour = topHeight(terrain[(z + dz) << 4 | (x + dx)], collision[(z + dz) << 4 | (x + dx)]);
                        if (neighbour != Integer.MIN_VALUE && neighbour > center) {
                            int distance = Math.abs(dx) + Math.abs(dz);
                            // Distance 2 covers both diagonals like (1,1) and straight steps like
                            // (2,0).
                            int weight = distance <= 1 ? 3 : distance <= 2 ? 2 : 1;
                            penalty += Math.min(6, neighbour - center) * weight;
                        }
                    }
                }
                // Penalty is capped at 87, so shade ranges 168-255. One adjacent neighbour 10
                // higher adds 6 * 3 = 18, giving 237.
                int value = Math.max(168, 255 - Math.min(87, penalty));
                shade[column] = (byte) value;
            }
        }
        return shade;
    }

    /**
     * Decodes the sections again from the NBT and reuses heights already computed; the arrays must
     * use the Short.MIN_VALUE marker that extract writes.
     */
    public static byte[] extractPackedLightOnly(CompoundTag root, short[] terrain, short[] water, short[] collision) {
        return extractPackedLight(root, terrain, water, collision).packedLight();
    }

    public static PackedLightExtraction extractPackedLight(CompoundTag root, short[] terrain, short[] water, short[] collision) {
        return computePackedLight(decodeSections(root.getList("sections").orElseGet(ListTag::new)), terrain, water, collision);
    }

    /**
     * Light is read one block above the highest of terrain, collision and water, which is the
     * first block over the surface. It is packed as sky << 4 | block, so sky 15 with block 3 gives
     * 0xF3 (243). The counters tally how many columns used default values.
     */
    private static PackedLightExtraction computePackedLight(DecodedChunk blocks, short[] terrain, short[] water, short[] collision) {
        byte[] light = new byte[256];
        int fallbackColumns = 0;
        int skyFallbackColumns = 0;
        int blockFallbackColumns = 0;
        int missingSectionColumns = 0;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int column = z << 4 | x;
                int top = topHeight(terrain[column], collision[column]);
                if (water[column] != Short.MIN_VALUE) {
                    top = Math.max(top, water[column]);
                }
                if (top == Integer.MIN_VALUE) {
                    // An empty column counts toward all four counters.
                    light[column] = (byte) 240; // Sky 15, block 0: exposed fallback.
                    fallbackColumns++;
                    skyFallbackColumns++;
                    blockFallbackColumns++;
                    missingSectionColumns++;
                    continue;
                }
                // A sample above the highest section or in a gap returns the missing-section
                // default of sky 15, block 0.
                int sampleY = top + 1;
                LightSample sample = blocks.lightAt(x, sampleY, z);
                light[column] = (byte) ((sample.sky() << 4) | sample.block());
                if (sample.fallback()) {
                    fallbackColumns++;
                }
                if (sample.skyFallback()) {
                    skyFallbackColumns++;
                }
                if (sample.blockFallback()) {
                    blockFallbackColumns++;
                }
                if (sample.missingSection()) {
                    missingSectionColumns++;
                }
            }
        }
        return new PackedLightExtraction(light, fallbackColumns, skyFallbackColumns, blockFallbackColumns, missingSectionColumns);
    }

    /**
     * Converts the short marker to Integer.MIN_VALUE so max ignores a missing value; both missing
     * yields Integer.MIN_VALUE.
     */
    static int topHeight(short terrain, short collision) {
        int terrainTop = terrain == Short.MIN_VALUE ? Integer.MIN_VALUE : terrain;
        int collisionTop = collision == Short.MIN_VALUE ? Integer.MIN_VALUE : collision;
        return Math.max(terrainTop, collisionTop);
    }

    /**
     * Names in the minecraft namespace must be on an exact list; other namespaces match by
     * substring. The crafted check runs first, so stone_bricks and polished_andesite are rejected
     * even though their names contain stone or andesite.
     */
    static boolean isTerrainLike(String id) {
        if (isAir(id) || isWater(id)) {
            return false;
        }
        String namespace = namespace(id);
        String s = path(id);
        if (isClearlyCraftedOrVegetation(s)) {
            return false;
        }
        if (namespace.equals("minecraft")) {
            return s.equals("grass_block") || s.equals("dirt") || s.equals("coarse_dirt") || s.equals("rooted_dirt")
                    || s.equals("podzol") || s.equals("mycelium") || s.equals("mud") || s.equals("clay")
                    || s.equals("sand") || s.equals("red_sand") || s.equals("gravel") || s.equals("stone")
                    || s.equals("granite") || s.equals("diorite") || s.equals("andesite") || s.equals("deepslate")
                    || s.equals("tuff") || s.equals("calcite") || s.equals("dripstone_block") || s.equals("netherrack")
                    || s.equals("soul_sand") || s.equals("soul_soil") || s.equals("end_stone") || s.equals("bedrock")
                    || s.endsWith("_nylium") || s.endsWith("terracotta") || s.equals("snow_block") || s.equals("ice")
                    || s.equals("packed_ice") || s.equals("blue_ice") || s.endsWith("_ore");
        }
        return s.contains("terrain") || s.contains("soil") || s.contains("dirt") || s.contains("sand")
                || s.contains("rock") || s.contains("stone") || s.contains("ore") || s.contains("clay") || s.contains("gravel");
    }

    /**
     * Receives a path rather than a full id; the prefix is added only so isTinyDecoration, which
     * itself strips it again, can be reused.
     */
    private static boolean isClearlyCraftedOrVegetation(String s) {
        return s.contains("leaves") || s.contains("log") || s.contains("wood") || s.contains("planks")
                || s.contains("bricks") || s.contains("concrete") || s.contains("glass") || s.contains("wool")
                || s.contains("stairs") || s.contains("slab") || s.contains("fence") || s.contains("wall")
                || s.contains("door") || s.contains("trapdoor") || s.contains("bars") || s.contains("chain")
                || s.contains("lantern") || s.contains("lamp") || s.contains("polished") || s.contains("tiles")
                || s.contains("pillar") || s.contains("bookshelf") || s.contains("chest") || s.contains("barrel")
                || isTinyDecoration("minecraft:" + s);
    }

    /**
     * Works by exclusion: any block not excluded here, including leaves, counts as collidable.
     */
    static boolean isLikelyCollidable(String id) {
        String s = path(id);
        return !isAir(id) && !isWater(id)
                && !isTinyDecoration(id)
                && !s.contains("vine")
                && !s.contains("kelp")
                && !s.contains("seagrass")
                && !s.contains("lily_pad");
    }

    /**
     * An id without a colon is treated as the minecraft namespace; both helpers lowercase their
     * result so comparisons ignore case.
     */
    private static String namespace(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? "minecraft" : id.substring(0, colon).toLowerCase(Locale.ROOT);
    }

    private static String path(String id) {
        int colon = id.indexOf(':');
        return (colon < 0 ? id : id.substring(colon + 1)).toLowerCase(Locale.ROOT);
    }

    /**
     * Clamps to plus or minus 32767, leaving -32768 free as the no-height marker.
     */
    static short clampShort(int y) {
        return (short) Math.max(-32767, Math.min(32767, y));
    }

    /**
     * sections[i] holds section Y minSectionY + i. EMPTY uses max -1, so minY 0 and maxY -1 make
     * every downward scan run zero times.
     */
    private record DecodedChunk(int minSectionY, int maxSectionY, Section[] sections) {
        private static final DecodedChunk EMPTY = new DecodedChunk(0, -1, new Section[0]);

        int minY() {
            return minSectionY << 4;
        }

        /**
         * Section 19 as the highest gives 20 * 16 - 1 = 319.
         */
        int maxY() {
            return ((maxSectionY + 1) << 4) - 1;
        }

        String blockAt(int x, int worldY, int z) {
            // floorDiv and floorMod keep negative Y correct: Y -1 is section -1, local Y 15.
            int sectionY = Math.floorDiv(worldY, 16);
            int index = sectionY - minSectionY;
            if (index < 0 || index >= sections.length) {
                return "minecraft:air";
            }
            Section section = sections[index];
            if (section == null) {
                return "minecraft:air";
            }
            return section.blockAt(x, Math.floorMod(worldY, 16), z);
        }

        String biomeAt(int x, int worldY, int z) {
            int sectionY = Math.floorDiv(worldY, 16);
            int index = sectionY - minSectionY;
            if (index < 0 || index >= sections.length) {
                return "minecraft:plains";
            }
            Section section = sections[index];
            if (section == null) {
                return "minecraft:plains";
            }
            return section.biomeAt(x, Math.floorMod(worldY, 16), z);
        }

        /**
         * A missing or out-of-range section yields the shared default rather than consulting any
         * array.
         */
        LightSample lightAt(int x, int worldY, int z) {
            Section section = sectionAt(worldY);
            if (section == null) {
                return LightSample.MISSING_SECTION;
            }
            return section.lightAt(x, Math.floorMod(worldY, 16), z);
        }

        private Section sectionAt(int worldY) {
            int sectionY = Math.floorDiv(worldY, 16);
            int index = sectionY - minSectionY;
            return index < 0 || index >= sections.length ? null : sections[index];
        }
    }

    private record Section(
            int sectionY,
            String[] palette,
            long[] data,
            String[] biomePalette,
            long[] biomeData,
            byte[] skyLight,
            byte[] blockLight
    ) {
        /**
         * Indices are packed into longs without crossing a long boundary, at least 4 bits each,
         * enough to cover the palette size. A 17-entry palette needs 5 bits, 12 per long; block
         * index 100 is in long 8 at bit offset (100 % 12) * 5 = 20. A single-entry palette or
         * missing data means the whole section is palette[0].
         */
        String blockAt(int x, int y, int z) {
            if (palette.length == 1 || data.length == 0) {
                return palette[0];
            }
            int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.length - 1));
            int valuesPerLong = 64 / bits;
            int blockIndex = (y << 8) | (z << 4) | x;
            int longIndex = blockIndex / valuesPerLong;
            if (longIndex < 0 || longIndex >= data.length) {
                return "minecraft:air";
            }
            int bitOffset = (blockIndex % valuesPerLong) * bits;
            int paletteIndex = (int) ((data[longIndex] >>> bitOffset) & ((1L << bits) - 1L));
            return paletteIndex >= 0 && paletteIndex < palette.length ? palette[paletteIndex] : "minecraft:air";
        }

        /**
         * Biomes are stored per 4x4x4 cell, 64 per section, using at least 1 bit; a 3-entry
         * palette uses 2 bits, 32 per long. Out-of-range reads fall back to the first palette
         * entry instead of a fixed name.
         */
        String biomeAt(int x, int y, int z) {
            if (biomePalette.length == 1 || biomeData.length == 0) {
                return biomePalette[0];
            }
            int bits = Math.max(1, 32 - Integer.numberOfLeadingZeros(biomePalette.length - 1));
            int valuesPerLong = 64 / bits;
            int biomeIndex = ((y >> 2) << 4) | ((z >> 2) << 2) | (x >> 2);
            int longIndex = biomeIndex / valuesPerLong;
            if (longIndex < 0 || longIndex >= biomeData.length) {
                return biomePalette[0];
            }
            int bitOffset = (biomeIndex % valuesPerLong) * bits;
            int paletteIndex = (int) ((biomeData[longIndex] >>> bitOffset) & ((1L << bits) - 1L));
            return paletteIndex >= 0 && paletteIndex < biomePalette.length ? biomePalette[paletteIndex] : biomePalette[0];
        }

        /**
         * A valid light array holds 4096 nibbles in 2048 bytes; any other length falls back to sky
         * 15 or block 0 and is flagged.
         */
        LightSample lightAt(int x, int y, int z) {
            boolean skyFallback = skyLight == null || skyLight.length != 2048;
            boolean blockFallback = blockLight == null || blockLight.length != 2048;
            int sky = nibbleAt(skyLight, x, y, z, 15);
            int block = nibbleAt(blockLight, x, y, z, 0);
            return new LightSample(sky, block, skyFallback, blockFallback, false);
        }

        private static int nibbleAt(byte[] packed, int x, int y, int z, int fallback) {
            if (packed == null || packed.length != 2048) {
                return fallback;
            }
            // Same y, z, x order as block indices; an even index is the low nibble and an odd one
            // the high nibble, so index 5 is the high half of byte 2.
            int index = (y << 8) | (z << 4) | x;
            int value = Byte.toUnsignedInt(packed[index >> 1]);
            return (index & 1) == 0 ? value & 0x0F : (value >>> 4) & 0x0F;
        }
    }

    /**
     * The array is cloned on construction and on every read, so callers cannot change the stored
     * light. The counters count columns, not blocks.
     */
    public record PackedLightExtraction(
            byte[] packedLight,
            int fallbackColumns,
            int skyFallbackColumns,
            int blockFallbackColumns,
            int missingSectionColumns
    ) {
        public PackedLightExtraction {
            if (packedLight.length != 256) {
                throw new IllegalArgumentException("Packed light must contain exactly 256 columns");
            }
            packedLight = packedLight.clone();
        }

        public byte[] packedLight() {
            return packedLight.clone();
        }

        /**
         * True when any column defaulted sky or block light, including columns with no height.
         */
        public boolean usedFallback() {
            return fallbackColumns > 0;
        }
    }

    private record LightSample(int sky, int block, boolean skyFallback, boolean blockFallback, boolean missingSection) {
        /**
         * Used for absent sections; every fallback flag is set, so such a column counts toward all
         * four counters.
         */
        private static final LightSample MISSING_SECTION = new LightSample(15, 0, true, true, true);

        boolean fallback() {
            return skyFallback || blockFallback;
        }
    }

    /**
     * Growable short array starting at 32 and doubling when full; toArray trims to the used
     * length. The four span lists are appended together, so equal positions describe one span.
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

        short[] toArray() {
            return Arrays.copyOf(values, size);
        }
    }

    /**
     * Byte counterpart of ShortList; its length is read through the matching ShortList, which is
     * always appended alongside it.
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
