// Stand-in for the game's class of this name: a shape answered point by point, its bounds and
// whether it is empty; only the members this mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public abstract class VoxelShape {
    public abstract boolean contains(double x, double y, double z);

    public abstract boolean isEmpty();

    public abstract AABB bounds();
}
