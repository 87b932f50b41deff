// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.level.material;

public record FluidState(Fluid type) {
    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }
}
