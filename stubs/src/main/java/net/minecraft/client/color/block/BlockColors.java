// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

/** Placeholder colours: no block is tinted. */
public class BlockColors {
    public BlockTintSource getTintSource(BlockState state, int tintIndex) {
        return null;
    }
}
