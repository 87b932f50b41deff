// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.texture.AtlasManager;

public class ModelManager {
    private final BlockStateModelSet blockStateModelSet;

    public ModelManager(AtlasManager atlases) {
        this.blockStateModelSet = new BlockStateModelSet(atlases);
    }

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }
}
