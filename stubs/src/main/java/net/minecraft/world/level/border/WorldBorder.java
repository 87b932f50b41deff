// Stand-in for the game's class of this name: a stationary square border with the getters the
// mod's mixin rewrites; only the members this mod calls.
package net.minecraft.world.level.border;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WorldBorder {
    public static final double MAX_SIZE = 5.9999968E7;
    private static final double MAX_CENTER = 2.9999984E7;

    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;

    /**
     * The partialTick argument is ignored here, as in the other three getters. This stub's border
     * never moves, while the game's border interpolates by it while the border is shrinking or
     * growing.
     */
    public double getMinX(float partialTick) {
        return Math.max(getCenterX() - getSize() / 2.0, -MAX_CENTER);
    }

    public double getMaxX(float partialTick) {
        return Math.min(getCenterX() + getSize() / 2.0, MAX_CENTER);
    }

    public double getMinZ(float partialTick) {
        return Math.max(getCenterZ() - getSize() / 2.0, -MAX_CENTER);
    }

    public double getMaxZ(float partialTick) {
        return Math.min(getCenterZ() + getSize() / 2.0, MAX_CENTER);
    }

    public double getMinX() {
        return getMinX(0.0F);
    }

    public double getMaxX() {
        return getMaxX(0.0F);
    }

    public double getMinZ() {
        return getMinZ(0.0F);
    }

    public double getMaxZ() {
        return getMaxZ(0.0F);
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(AABB box) {
        return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ();
    }

    public VoxelShape getCollisionShape() {
        return Shapes.join(Shapes.INFINITY, Shapes.box(Math.floor(getMinX()), Double.NEGATIVE_INFINITY,
                Math.floor(getMinZ()), Math.ceil(getMaxX()), Double.POSITIVE_INFINITY, Math.ceil(getMaxZ())),
                BooleanOp.ONLY_FIRST);
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public void setCenter(double centerX, double centerZ) {
        this.centerX = centerX;
        this.centerZ = centerZ;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public double getLerpTarget() {
        return size;
    }

    public long getLerpTime() {
        return 0L;
    }

    public double getLerpSpeed() {
        return 0.0;
    }

    /**
     * Fixed at STATIONARY, with a lerp time and speed of zero, unlike the game, whose border
     * reports shrinking or growing while a size change runs.
     */
    public BorderStatus getStatus() {
        return BorderStatus.STATIONARY;
    }
}
