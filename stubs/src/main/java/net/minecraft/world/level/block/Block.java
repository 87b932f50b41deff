// Stand-in for the game's class of this name: a block with its default state; only the members
// this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;

    public Block(boolean air, boolean blocksMotion, boolean liquid) {
        this.defaultState = new BlockState(this, air, blocksMotion, liquid);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
