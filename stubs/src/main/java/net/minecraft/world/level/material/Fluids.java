// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid();
    public static final Fluid WATER = new Fluid();

    private Fluids() {
    }
}
