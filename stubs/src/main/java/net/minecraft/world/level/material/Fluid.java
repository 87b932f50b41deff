// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() {
        return defaultState;
    }
}
