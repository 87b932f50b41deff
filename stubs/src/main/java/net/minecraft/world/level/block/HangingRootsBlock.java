// Stand-in for the game's class of this name: a plant block kind that the client's plant filter tells apart.
package net.minecraft.world.level.block;

public class HangingRootsBlock extends Block {
    public HangingRootsBlock() {
        super(false, false, false);
    }
}
