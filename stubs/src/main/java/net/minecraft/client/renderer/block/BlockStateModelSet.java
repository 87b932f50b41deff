// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/** Placeholder models: no parts, and a particle sprite named after the block's id. */
public class BlockStateModelSet {
    private static final BlockStateModel EMPTY = (random, parts) -> {
    };
    private final AtlasManager atlases;

    public BlockStateModelSet(AtlasManager atlases) {
        this.atlases = atlases;
    }

    public BlockStateModel get(BlockState state) {
        return EMPTY;
    }

    public Material.Baked getParticleMaterial(BlockState state) {
        return new Material.Baked(atlases.getAtlasOrThrow(AtlasIds.BLOCKS)
                .getSprite(Identifier.withDefaultNamespace("block/" + Integer.toHexString(System.identityHashCode(state.getBlock())))), false);
    }
}
