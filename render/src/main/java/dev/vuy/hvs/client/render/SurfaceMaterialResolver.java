/*
 * Turns a mesh quad's palette entry into a game sprite, render layer, static tint and block state,
 * and computes a biome color for grass, foliage and water quads. resolve reads the quad's material
 * index and face, sends the water sentinel to one fixed water material, and otherwise looks the
 * block id up in a map keyed by (block id, face), filling it from the block's baked model on a
 * miss. tintRgb starts from that resolved material and swaps its static tint for a color from the
 * quad's biome, found through a second map keyed by biome id. A registered reload listener empties
 * both maps and bumps the generation number under the CACHE lock.
 */
package dev.vuy.hvs.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

/// Maps the mesh material palette to the game's baked materials. Resolution is
/// cached by (block id, face); a resource reload clears the caches and advances
/// a generation counter that callers can compare to notice changes.
public final class SurfaceMaterialResolver {
    /**
     * Identifier under which the reload listener is registered with the client reload event.
     */
    private static final Identifier RELOAD_ID = Identifier
        .parse("highvelocitystreaming:surface_materials");
    private static final Identifier WATER_SPRITE = Identifier.parse("minecraft:block/water_still");
    /**
     * Packed 0xRRGGBB tint given to the water material; tintRgb replaces it with the biome's water
     * color when the quad's biome resolves.
     */
    private static final int WATER_TINT = 0x3F76E4;

    /**
     * Resolved materials keyed by block id and face; every read and write takes this map's own
     * lock, which also guards generation.
     */
    private static final Map<Key, ResolvedMaterial> CACHE = new HashMap<>();
    /**
     * Biome lookups keyed by the palette's biome id string, including null for ids that failed to
     * resolve; resolveBiome empties it whenever the level's registry access object changes.
     */
    private static final Map<String, Biome> BIOME_CACHE = new HashMap<>();
    /**
     * Registry access object the biome entries came from, compared by reference; null when no
     * level is loaded.
     */
    private static Object biomeCacheOwner;
    /**
     * Starts at 1 and only grows, by one per reload, so a caller holding an older value knows
     * cached materials were dropped.
     */
    private static int generation = 1;

    private SurfaceMaterialResolver() {
    }

    /**
     * The prepare step does nothing and the apply step resets the caches, so materials resolved
     * against old models or atlases are not reused after a reload.
     */
    static void registerReloadListener(AddClientReloadListenersEvent event) {
        event.addListener(
            RELOAD_ID,
            new SimplePreparableReloadListener<>() {
                @Override
                protected Void prepare(ResourceManager resourceManager,
                                       ProfilerFiller profiler) {
                    return null;
                }

                @Override
                protected void apply(Void preparations,
                                     ResourceManager resourceManager,
                                     ProfilerFiller profiler) {
                    // Clearing both maps and bumping the counter under one lock means generation()
                    // cannot return the new value while CACHE still holds old entries.
                    synchronized (CACHE) {
                        CACHE.clear();
                        BIOME_CACHE.clear();
                        generation++;
                    }
                }
            });
    }

    /**
     * Read under the same lock the reload uses, so other threads see the updated value.
     */
    public static int generation() {
        synchronized (CACHE) {
            return generation;
        }
    }

    /**
     * Takes the atlas of stone's particle sprite as the block atlas location; must be called on
     * the render thread.
     */
    public static Identifier blockAtlasLocation() {
        RenderSystem.assertOnRenderThread();
        BlockStateModelSet models = Minecraft.getInstance().getModelManager()
            .getBlockStateModelSet();
        return models.getParticleMaterial(Blocks.STONE.defaultBlockState()).sprite().atlasLocation();
    }

    public static ResolvedMaterial resolve(SurfaceMesh mesh, int quad) {
        RenderSystem.assertOnRenderThread();
        // Kept as a signed short so it can be compared with the water sentinel -1 before being
        // widened.
        short index = mesh.quadMaterialIndices()[quad];
        byte face = mesh.quadFaces()[quad];
        if (index == SurfaceMesh.WATER_MATERIAL)
            return resolveWater();

        // Widening without sign makes indices up to 65535 usable, e.g. a stored short of -2
        // becomes 65534; any index past the palette end falls back to stone instead of throwing.
        int paletteIndex = Short.toUnsignedInt(index);
        String blockId = paletteIndex < mesh.materialPalette().size()
            ? mesh.materialPalette().get(paletteIndex)
            : "minecraft:stone";
        Key key = new Key(blockId, face);
        // The lock is released while resolveBlock runs, so two callers missing on the same key may
        // both resolve it and the later put replaces the earlier entry.
        synchronized (CACHE) {
            ResolvedMaterial cached = CACHE.get(key);
            if (cached != null)
                return cached;
        }
        ResolvedMaterial resolved = resolveBlock(blockId, face);
        synchronized (CACHE) {
            CACHE.put(key, resolved);
        }
        return resolved;
    }

    /**
     * Returns the static tint unless the block id is a grass, foliage or water kind whose quad
     * biome resolves, in which case the biome's color is returned.
     */
    public static int tintRgb(SurfaceMesh mesh, int quad, ResolvedMaterial material) {
        RenderSystem.assertOnRenderThread();
        short index = mesh.quadMaterialIndices()[quad];
        String blockId;
        if (index == SurfaceMesh.WATER_MATERIAL)
            blockId = "minecraft:water";
        else {
            int paletteIndex = Short.toUnsignedInt(index);
            blockId = paletteIndex < mesh.materialPalette().size()
                ? mesh.materialPalette().get(paletteIndex)
                : "minecraft:stone";
        }
        TintKind kind = tintKind(blockId, index == SurfaceMesh.WATER_MATERIAL);
        if (kind == TintKind.NONE)
            return material.tintRgb();
        // Grass and foliage get a biome color only if the game has a tint source for tint index 0
        // of the material's block state; water skips this check.
        if (kind != TintKind.WATER && Minecraft.getInstance().getBlockColors()
            .getTintSource(material.blockState(), 0) == null)
            return material.tintRgb();
        // Widened unsigned so byte values 0..255 all address the palette; an index past the
        // palette end keeps the static tint.
        int biomeIndex = Byte.toUnsignedInt(mesh.quadBiomeIndices()[quad]);
        if (biomeIndex >= mesh.biomePalette().size())
            return material.tintRgb();
        Biome biome = resolveBiome(mesh.biomePalette().get(biomeIndex));
        if (biome == null)
            return material.tintRgb();
        try {
            return switch (kind) {
                case GRASS -> {
                    short[] positions = mesh.positions();
                    // Each quad is four vertices of three shorts, so quad n's first vertex starts
                    // at n*12; e.g. quad 3 reads local x from positions[36] and z from
                    // positions[38], added to the chunk origin chunkX*16 and chunkZ*16.
                    int base = quad * 12;
                    double x = mesh.chunkX() * 16.0 + positions[base];
                    double z = mesh.chunkZ() * 16.0 + positions[base + 2];
                    // Masking with 0xFFFFFF drops any top byte so the result has the same RGB form
                    // as the static tints.
                    yield biome.getGrassColor(x, z) & 0xFFFFFF;
                }
                case FOLIAGE -> biome.getFoliageColor() & 0xFFFFFF;
                case WATER -> biome.getWaterColor() & 0xFFFFFF;
                case NONE -> material.tintRgb();
            };
        } catch (Throwable ignored) {
            return material.tintRgb();
        }
    }

    /// Looks the biome up in the current level's registry; ids that cannot be
    /// resolved are cached as null as well.
    private static Biome resolveBiome(String biomeId) {
        ClientLevel level = Minecraft.getInstance().level;
        synchronized (BIOME_CACHE) {
            // A different registry access object, including null when no level is loaded, empties
            // the cache so biomes from another world's registries are not returned.
            Object owner = level != null ? level.registryAccess() : null;
            if (owner != biomeCacheOwner) {
                BIOME_CACHE.clear();
                biomeCacheOwner = owner;
            }
            // containsKey rather than a null test on get, so an id cached as null returns null
            // without being looked up again.
            if (BIOME_CACHE.containsKey(biomeId))
                return BIOME_CACHE.get(biomeId);
        }
        Biome biome = null;
        Identifier id = Identifier.tryParse(biomeId);
        if (id != null && level != null) {
            try {
                // An unknown biome key makes getOrThrow throw; the exception is swallowed and null
                // is cached for that id.
                biome = level.registryAccess().lookupOrThrow(Registries.BIOME)
                    .getOrThrow(ResourceKey.create(Registries.BIOME, id)).value();
            } catch (Throwable ignored) {
            }
        }
        synchronized (BIOME_CACHE) {
            BIOME_CACHE.put(biomeId, biome);
        }
        return biome;
    }

    /**
     * Classifies by the path after the first colon, lowercased, with foliage words tested first;
     * e.g. "minecraft:Oak_Leaves" becomes "oak_leaves" and is FOLIAGE, "minecraft:large_fern" is
     * GRASS, and "minecraft:stone" is NONE.
     */
    private static TintKind tintKind(String blockId, boolean water) {
        if (water)
            return TintKind.WATER;
        int separator = blockId.indexOf(':');
        String name = separator >= 0 ? blockId.substring(separator + 1) : blockId;
        name = name.toLowerCase(Locale.ROOT);
        if (name.contains("leaves") || name.contains("vine") || name.contains("azalea"))
            return TintKind.FOLIAGE;
        if (name.equals("grass_block") || name.equals("short_grass")
            || name.equals("tall_grass") || name.contains("fern")
            || name.equals("sugar_cane"))
            return TintKind.GRASS;
        return TintKind.NONE;
    }

    private static ResolvedMaterial resolveWater() {
        // Water is cached under one synthetic id with the up face, so every water quad shares one
        // material whatever its face.
        Key key = new Key("#hvs_water", SurfaceMesh.FACE_UP);
        synchronized (CACHE) {
            ResolvedMaterial cached = CACHE.get(key);
            if (cached != null)
                return cached;
        }
        TextureAtlasSprite sprite = Minecraft.getInstance().getAtlasManager()
            .getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(WATER_SPRITE);
        // Gives the water material a real block state, with stone's default state if no water
        // block is registered.
        var water = blockState("minecraft:water", Blocks.STONE.defaultBlockState());
        ResolvedMaterial material = new ResolvedMaterial(
            sprite, ChunkSectionLayer.TRANSLUCENT, WATER_TINT, water);
        synchronized (CACHE) {
            CACHE.put(key, material);
        }
        return material;
    }

    /**
     * Collects parts at the origin with an empty tint getter and a fixed seed of 0, so models with
     * random variants yield the same parts on every call.
     */
    private static void collectParts(BlockStateModel model,
                                     BlockState blockState,
                                     List<BlockStateModelPart> parts) {
        model.collectParts(
            BlockAndTintGetter.EMPTY, BlockPos.ZERO, blockState, RandomSource.create(0), parts);
    }

    /**
     * When the state reports dynamic emission the no-argument getLightEmission is used; otherwise
     * the overload taking an empty world and the origin.
     */
    static int lightEmission(BlockState blockState) {
        return blockState.hasDynamicLightEmission()
            ? blockState.getLightEmission()
            : blockState.getLightEmission(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    /**
     * Unparseable or unregistered ids resolve to stone's default state. The first model part that
     * has quads on the face, or else unculled quads, supplies the sprite, layer and tint index; if
     * no part yields a quad or collecting throws, the particle material is used instead.
     */
    private static ResolvedMaterial resolveBlock(String blockId, byte face) {
        Identifier id = Identifier.tryParse(blockId);
        Block block = id != null && BuiltInRegistries.BLOCK.containsKey(id)
            ? BuiltInRegistries.BLOCK.getValue(id)
            : Blocks.STONE;
        BlockState blockState = block.defaultBlockState();
        BlockStateModelSet models = Minecraft.getInstance().getModelManager()
            .getBlockStateModelSet();
        BlockStateModel model = models.get(blockState);
        Direction direction = direction(face);

        TextureAtlasSprite sprite = null;
        ChunkSectionLayer layer = ChunkSectionLayer.SOLID;
        int tintIndex = -1;
        try {
            ArrayList<BlockStateModelPart> parts = new ArrayList<>(4);
            collectParts(model, blockState, parts);
            for (BlockStateModelPart part : parts) {
                List<BakedQuad> quads = part.getQuads(direction);
                if (quads.isEmpty())
                    quads = part.getQuads(null);
                if (quads.isEmpty())
                    continue;
                BakedQuad.MaterialInfo info = quads.getFirst().materialInfo();
                sprite = info.sprite();
                layer = info.layer();
                // An untinted quad records -1 so the tint-source lookup below is skipped and the
                // tint stays white.
                tintIndex = info.isTinted() ? info.tintIndex() : -1;
                break;
            }
        } catch (Throwable ignored) {
        }
        if (sprite == null) {
            Material.Baked material = models.getParticleMaterial(blockState);
            sprite = material.sprite();
            // Only the particle fallback can switch to translucent; a quad-derived layer or the
            // SOLID default is kept otherwise.
            if (material.forceTranslucent())
                layer = ChunkSectionLayer.TRANSLUCENT;
        }

        // White is the neutral tint; a tint source's color here is computed from the block state
        // alone, with no position or biome.
        int tintRgb = 0xFFFFFF;
        if (tintIndex >= 0) {
            BlockTintSource source = Minecraft.getInstance().getBlockColors()
                .getTintSource(blockState, tintIndex);
            if (source != null)
                tintRgb = source.color(blockState) & 0xFFFFFF;
        }
        return new ResolvedMaterial(sprite, layer, tintRgb, blockState);
    }

    private static BlockState blockState(String blockId, BlockState fallback) {
        Identifier id = Identifier.tryParse(blockId);
        if (id != null && BuiltInRegistries.BLOCK.containsKey(id))
            return BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
        return fallback;
    }

    /**
     * Any face code other than the four side constants, FACE_UP included, maps to UP.
     */
    private static Direction direction(byte face) {
        return switch (face) {
            case SurfaceMesh.FACE_WEST -> Direction.WEST;
            case SurfaceMesh.FACE_EAST -> Direction.EAST;
            case SurfaceMesh.FACE_NORTH -> Direction.NORTH;
            case SurfaceMesh.FACE_SOUTH -> Direction.SOUTH;
            default -> Direction.UP;
        };
    }

    private enum TintKind {
        NONE, GRASS, FOLIAGE, WATER
    }

    /**
     * Record value equality on id and face is what the HashMap lookups rely on.
     */
    private record Key(String blockId, byte face) {
    }

    /**
     * What a quad is drawn with, plus the block state that tintRgb uses to look up a tint source.
     */
    public record ResolvedMaterial(
        TextureAtlasSprite sprite,
        ChunkSectionLayer layer,
        int tintRgb,
        BlockState blockState
    ) {
    }
}
