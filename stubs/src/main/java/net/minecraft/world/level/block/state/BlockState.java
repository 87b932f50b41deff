// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;
    private final boolean air;
    private final boolean blocksMotion;
    private final boolean liquid;

    public BlockState(Block block, boolean air, boolean blocksMotion, boolean liquid) {
        this.block = block;
        this.air = air;
        this.blocksMotion = blocksMotion;
        this.liquid = liquid;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return air;
    }

    public boolean blocksMotion() {
        return blocksMotion;
    }

    public boolean liquid() {
        return liquid;
    }

    /** Light the block gives off; the stand-in blocks give none. */
    public int getLightEmission() {
        return 0;
    }
}
