package dev.vuy.hvs.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.reloader.SimpleReloadListener;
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
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Deterministically converts namespaced Minecraft IDs into live client-atlas data
 * and reproduces vanilla biome-tint semantics without reading blocks from a world.
 */
public final class SurfaceMaterialResolver {
    private static final Identifier RELOAD_ID =
        Identifier.parse("highvelocitystreaming:surface_materials");
    private static final Identifier WATER_SPRITE =
        Identifier.parse("minecraft:block/water_still");

    /**
     * Keyed by palette id plus face. Its monitor also guards generation, so the counter and the
     * cache contents change together.
     */
    private static final Map<Key, ResolvedMaterial> CACHE = new HashMap<>();
    /**
     * Maps biome id strings to Biome values; a null value is a cached miss, not an absent entry.
     */
    private static final Map<String, Biome> BIOME_CACHE = new HashMap<>();
    /** The registries BIOME_CACHE was filled from; another level's registries clear it. */
    private static Object biomeCacheOwner;
    /**
     * Both objects are reused and mutated in place on every tintRgb call instead of being
     * allocated per quad, which is why tintRgb asserts the render thread.
     */
    private static final BiomeTintGetter TINT_GETTER = new BiomeTintGetter();
    private static final BlockPos.MutableBlockPos TINT_POS = new BlockPos.MutableBlockPos();
    /**
     * Starts at 1 and only ever grows, once per reload apply.
     */
    private static int generation = 1;

    private SurfaceMaterialResolver() {
    }

    /**
     * Nothing is loaded in prepare; the listener exists only so apply runs after each client
     * resource reload, when sprites and models may have changed.
     */
    public static void register() {
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(
            RELOAD_ID,
            new SimpleReloadListener<>() {
                @Override
                protected Void prepare(PreparableReloadListener.SharedState store) {
                    return null;
                }

                @Override
                protected void apply(Void prepared, PreparableReloadListener.SharedState store) {
                    // Clearing and incrementing inside one CACHE-locked block means a generation()
                    // reader never sees the new value while old materials are still cached.
                    synchronized (CACHE) {
                        CACHE.clear();
                        BIOME_CACHE.clear();
                        generation++;
                    }
                }
            });
    }

    public static int generation() {
        synchronized (CACHE) {
            return generation;
        }
    }

    /**
     * The block atlas id is taken from stone's particle sprite rather than named directly, so it
     * follows whatever atlas the model manager actually uses.
     */
    public static Identifier blockAtlasLocation() {
        RenderSystem.assertOnRenderThread();
        return Minecraft.getInstance().getModelManager().getBlockStateModelSet()
            .getParticleMaterial(Blocks.STONE.defaultBlockState()).sprite().atlasLocation();
    }

    /**
     * Returns the cached or freshly resolved material for one quad. The lock is released while
     * resolveBlock walks the model, so model work never runs under CACHE's monitor.
     */
    public static ResolvedMaterial resolve(SurfaceMesh mesh, int quad) {
        RenderSystem.assertOnRenderThread();
        short materialIndex = mesh.quadMaterialIndices()[quad];
        byte face = mesh.quadFaces()[quad];
        // WATER_MATERIAL is -1 and must be tested before the unsigned conversion, because as
        // unsigned it would read as 65535.
        if (materialIndex == SurfaceMesh.WATER_MATERIAL) {
            return resolveWater();
        }
        // Palette positions are unsigned shorts: a stored 0x8000 becomes 32768. Any position past
        // the palette's end resolves as stone instead of throwing.
        int materialPosition = Short.toUnsignedInt(materialIndex);
        String materialId = materialPosition < mesh.materialPalette().size()
            ? mesh.materialPalette().get(materialPosition)
            : "minecraft:stone";
        // The face is part of the key because one block can show different sprites on its top and
        // sides.
        Key key = new Key(materialId, face);
        synchronized (CACHE) {
            ResolvedMaterial cached = CACHE.get(key);
            if (cached != null) {
                return cached;
            }
        }
        ResolvedMaterial resolved = resolveBlock(materialId, face);
        synchronized (CACHE) {
            CACHE.put(key, resolved);
        }
        return resolved;
    }

    /**
     * Returns material.tintRgb() for untinted non-water quads, for a biome index past the palette,
     * for an unresolved biome, and when anything throws. Otherwise it computes the colour from the
     * quad's biome.
     */
    public static int tintRgb(SurfaceMesh mesh, int quad, ResolvedMaterial material) {
        RenderSystem.assertOnRenderThread();
        boolean water = mesh.quadMaterialIndices()[quad] == SurfaceMesh.WATER_MATERIAL;
        BlockTintSource blockTint = material.tintSource();
        if (!water && blockTint == null) {
            return material.tintRgb();
        }
        // Biome indices are unsigned bytes, so 0 to 255.
        int biomePosition = Byte.toUnsignedInt(mesh.quadBiomeIndices()[quad]);
        if (biomePosition >= mesh.biomePalette().size()) {
            return material.tintRgb();
        }
        Biome biome = resolveBiome(mesh.biomePalette().get(biomePosition));
        if (biome == null) {
            return material.tintRgb();
        }
        try {
            if (water) {
                // Water ignores the block tint source and uses the biome water colour; the mask
                // drops the alpha byte.
                return biome.getWaterColor() & 0xFFFFFF;
            }
            // Each quad holds 12 shorts (four vertices of x, y, z), and only the first vertex is
            // used. With chunkX 2 and local x 5, the world x is 2 * 16 + 5 = 37; y is used as
            // stored.
            short[] positions = mesh.positions();
            int vertex = quad * 12;
            TINT_POS.set(
                mesh.chunkX() * 16 + positions[vertex],
                positions[vertex + 1],
                mesh.chunkZ() * 16 + positions[vertex + 2]);
            // at() stores the biome on the shared getter, which answers every tint query from that
            // biome, so the colour depends only on the palette biome and the first vertex's x and
            // z.
            return blockTint.colorInWorld(material.blockState(), TINT_GETTER.at(biome), TINT_POS)
                & 0xFFFFFF;
        } catch (Throwable ignored) {
            return material.tintRgb();
        }
    }

    /**
     * The cache is tied to the current level's registry-access object by identity. Once a
     * different one is seen, including null when no level is loaded, every earlier entry is
     * dropped.
     */
    private static Biome resolveBiome(String id) {
        ClientLevel level = Minecraft.getInstance().level;
        synchronized (BIOME_CACHE) {
            Object owner = level != null ? level.registryAccess() : null;
            if (owner != biomeCacheOwner) {
                BIOME_CACHE.clear();
                biomeCacheOwner = owner;
            }
            // containsKey is used rather than get because a cached null must count as a hit.
            if (BIOME_CACHE.containsKey(id)) {
                return BIOME_CACHE.get(id);
            }
        }
        Biome resolved = null;
        Identifier identifier = Identifier.tryParse(id);
        // With no level loaded the result is null. That null is cached like any other miss and
        // stays until a level's registries replace it or the next reload.
        if (identifier != null && level != null) {
            // An id that is not in the biome registry throws from getOrThrow; the catch turns that
            // into a null result.
            try {
                resolved = level.registryAccess()
                    .lookupOrThrow(Registries.BIOME)
                    .getOrThrow(ResourceKey.create(Registries.BIOME, identifier))
                    .value();
            } catch (Throwable ignored) {
            }
        }
        synchronized (BIOME_CACHE) {
            // Cache misses too: ids absent from the client registry would otherwise
            // retry a registry lookup on every call.
            BIOME_CACHE.put(id, resolved);
        }
        return resolved;
    }

    /**
     * Every water quad shares this single cache entry, whatever its face. The null tint source
     * leaves water colouring to the water branch in tintRgb, with 0x3F76E4 returned whenever no
     * biome colour can be found.
     */
    private static ResolvedMaterial resolveWater() {
        Key key = new Key("#hvs_water", SurfaceMesh.FACE_UP);
        synchronized (CACHE) {
            ResolvedMaterial cached = CACHE.get(key);
            if (cached != null) {
                return cached;
            }
        }
        TextureAtlasSprite sprite = Minecraft.getInstance().getAtlasManager()
            .getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(WATER_SPRITE);
        // Stone stands in if the water id is not a registered block.
        BlockState state = blockState("minecraft:water", Blocks.STONE.defaultBlockState());
        ResolvedMaterial resolved = new ResolvedMaterial(
            sprite, ChunkSectionLayer.TRANSLUCENT, 0x3F76E4, state, null);
        synchronized (CACHE) {
            CACHE.put(key, resolved);
        }
        return resolved;
    }

    /**
     * Unparsable or unregistered ids become stone, and only the default state is used, so block
     * properties never affect the result. Parts are collected with a fixed seed of 0, which gives
     * the same variant every time for models with random variants. The first quad of the first
     * part that has any quads wins: quads culled to this face first, then unculled ones.
     */
    private static ResolvedMaterial resolveBlock(String id, byte face) {
        Identifier identifier = Identifier.tryParse(id);
        Block block = identifier != null && BuiltInRegistries.BLOCK.containsKey(identifier)
            ? BuiltInRegistries.BLOCK.getValue(identifier)
            : Blocks.STONE;
        BlockState state = block.defaultBlockState();
        BlockStateModelSet models = Minecraft.getInstance().getModelManager()
            .getBlockStateModelSet();
        BlockStateModel model = models.get(state);
        Direction direction = direction(face);
        TextureAtlasSprite sprite = null;
        ChunkSectionLayer layer = ChunkSectionLayer.SOLID;
        // -1 marks an untinted face.
        int tintIndex = -1;
        try {
            List<BlockStateModelPart> parts = new ArrayList<>(4);
            model.collectParts(RandomSource.create(0L), parts);
            for (BlockStateModelPart part : parts) {
                List<BakedQuad> quads = part.getQuads(direction);
                if (quads.isEmpty()) {
                    quads = part.getQuads(null);
                }
                if (quads.isEmpty()) {
                    continue;
                }
                BakedQuad.MaterialInfo material = quads.getFirst().materialInfo();
                sprite = material.sprite();
                layer = material.layer();
                tintIndex = material.isTinted() ? material.tintIndex() : -1;
                break;
            }
        } catch (Throwable ignored) {
        }
        if (sprite == null) {
            Material.Baked particle = models.getParticleMaterial(state);
            sprite = particle.sprite();
            // The particle fallback keeps the SOLID layer unless the particle material forces
            // translucency.
            if (particle.forceTranslucent()) {
                layer = ChunkSectionLayer.TRANSLUCENT;
            }
        }
        // White is the neutral tint. For tinted faces with a registered source, color(state)
        // supplies a world-free default that tintRgb falls back to.
        int tintRgb = 0xFFFFFF;
        BlockTintSource tintSource = null;
        if (tintIndex >= 0) {
            tintSource = Minecraft.getInstance().getBlockColors().getTintSource(state, tintIndex);
            if (tintSource != null) {
                tintRgb = tintSource.color(state) & 0xFFFFFF;
            }
        }
        return new ResolvedMaterial(sprite, layer, tintRgb, state, tintSource);
    }

    private static BlockState blockState(String id, BlockState fallback) {
        Identifier identifier = Identifier.tryParse(id);
        if (identifier == null || !BuiltInRegistries.BLOCK.containsKey(identifier)) {
            return fallback;
        }
        return BuiltInRegistries.BLOCK.getValue(identifier).defaultBlockState();
    }

    /**
     * FACE_UP and any unknown code map to UP; this mapping never yields DOWN.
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

    /**
     * tintSource is non-null only for tinted faces whose block has a registered source for that
     * tint index, and tintRgb is the colour to use when no biome-based colour can be computed.
     */
    public record ResolvedMaterial(
        TextureAtlasSprite sprite,
        ChunkSectionLayer layer,
        int tintRgb,
        BlockState blockState,
        BlockTintSource tintSource) {
    }

    private record Key(String id, byte face) {
    }

    /**
     * Minimal world-like view supplying the client registry's real tint resolvers.
     */
    private static final class BiomeTintGetter implements BlockAndTintGetter {
        /**
         * Set by at(), which returns this so one call can set the biome and pass the getter to
         * colorInWorld.
         */
        private Biome biome;

        BiomeTintGetter at(Biome biome) {
            this.biome = biome;
            return this;
        }

        @Override
        public CardinalLighting cardinalLighting() {
            return BlockAndTintGetter.EMPTY.cardinalLighting();
        }

        @Override
        public LevelLightEngine getLightEngine() {
            return BlockAndTintGetter.EMPTY.getLightEngine();
        }

        @Override
        public int getBlockTint(BlockPos position, ColorResolver resolver) {
            // The position's y is ignored, and the stored biome is used whatever the x and z; only
            // the resolver's own formula varies with x and z.
            return resolver.getColor(biome, position.getX(), position.getZ());
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos position) {
            return null;
        }

        /**
         * Tint sources that inspect neighbours see air, no fluid and no block entities; lighting
         * and height come from EMPTY.
         */
        @Override
        public BlockState getBlockState(BlockPos position) {
            return Blocks.AIR.defaultBlockState();
        }

        @Override
        public FluidState getFluidState(BlockPos position) {
            return Fluids.EMPTY.defaultFluidState();
        }

        @Override
        public int getHeight() {
            return BlockAndTintGetter.EMPTY.getHeight();
        }

        @Override
        public int getMinY() {
            return BlockAndTintGetter.EMPTY.getMinY();
        }
    }
}
