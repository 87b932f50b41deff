// Stand-in for the game's class of this name: a plant block kind that the client's plant filter tells apart.
package net.minecraft.world.level.block;

public class BaseCoralPlantTypeBlock extends Block {
    public BaseCoralPlantTypeBlock() {
        super(false, false, false);
    }
}
