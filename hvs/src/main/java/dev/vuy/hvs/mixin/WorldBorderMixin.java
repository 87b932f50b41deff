/*
 * Lets a rectangular play area replace the vanilla world border. Once hvs$setPlayArea stores
 * bounds, each injected getter answers from those bounds instead of from vanilla, and passing null
 * restores the vanilla results. The edges and center come straight from the bounds, and the size
 * comes from their longSideBlocks. The border also reports itself stationary with no lerp motion,
 * and collision uses a shape built once per area. Both fields are volatile, so getters on other
 * threads see the latest published area.
 */
package dev.vuy.hvs.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.vuy.hvs.api.HvsPlayArea;
import dev.vuy.hvs.internal.RectangularWorldBorder;

import net.minecraft.world.level.border.BorderStatus;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(WorldBorder.class)
public abstract class WorldBorderMixin implements RectangularWorldBorder {
    @Unique
    private volatile HvsPlayArea.Bounds hvs$area;

    @Unique
    private volatile VoxelShape hvs$collision;

    @Override
    public void hvs$setPlayArea(HvsPlayArea.Bounds area) {
        // The collision shape is everything outside the area: an infinite shape minus a box that
        // is unbounded vertically and has its edges rounded outward to whole blocks. For example,
        // a west edge of 10.5 and an east edge of 20.2 leave a hole from x 10 to 21.
        this.hvs$collision = area == null
            ? null
            : Shapes.join(
                Shapes.INFINITY,
                Shapes.box(
                    Math.floor(area.westEdge()),
                    Double.NEGATIVE_INFINITY,
                    Math.floor(area.northEdge()),
                    Math.ceil(area.eastEdge()),
                    Double.POSITIVE_INFINITY,
                    Math.ceil(area.southEdge())
                ),
                BooleanOp.ONLY_FIRST
            );
        // The collision getter falls back to vanilla whenever either field is null, so a
        // half-cleared state never yields a null shape.
        hvs$area = area;
    }

    @Override
    public HvsPlayArea.Bounds hvs$playArea() {
        return hvs$area;
    }

    @ModifyReturnValue(method = "getMinX(F)D", at = @At("RETURN"))
    private double hvs$minX(double vanilla) {
        // Copying the volatile field to a local reads it once, so the null check and the returned
        // edge come from the same bounds even if another thread swaps the area.
        HvsPlayArea.Bounds area = hvs$area;
        return area == null ? vanilla : area.westEdge();
    }

    @ModifyReturnValue(method = "getMaxX(F)D", at = @At("RETURN"))
    private double hvs$maxX(double vanilla) {
        HvsPlayArea.Bounds area = hvs$area;
        return area == null ? vanilla : area.eastEdge();
    }

    @ModifyReturnValue(method = "getMinZ(F)D", at = @At("RETURN"))
    private double hvs$minZ(double vanilla) {
        HvsPlayArea.Bounds area = hvs$area;
        return area == null ? vanilla : area.northEdge();
    }

    @ModifyReturnValue(method = "getMaxZ(F)D", at = @At("RETURN"))
    private double hvs$maxZ(double vanilla) {
        HvsPlayArea.Bounds area = hvs$area;
        return area == null ? vanilla : area.southEdge();
    }

    @ModifyReturnValue(method = "getCollisionShape()Lnet/minecraft/world/phys/shapes/VoxelShape;",
        at = @At("RETURN"))
    private VoxelShape hvs$collisionShape(VoxelShape vanilla) {
        VoxelShape rectangle = hvs$collision;
        return hvs$area == null || rectangle == null ? vanilla : rectangle;
    }

    @ModifyReturnValue(method = "getCenterX()D", at = @At("RETURN"))
    private double hvs$centerX(double vanilla) {
        HvsPlayArea.Bounds area = hvs$area;
        return area == null ? vanilla : area.centerX();
    }

    @ModifyReturnValue(method = "getCenterZ()D", at = @At("RETURN"))
    private double hvs$centerZ(double vanilla) {
        HvsPlayArea.Bounds area = hvs$area;
        return area == null ? vanilla : area.centerZ();
    }

    @ModifyReturnValue(method = "getSize()D", at = @At("RETURN"))
    private double hvs$size(double vanilla) {
        HvsPlayArea.Bounds area = hvs$area;
        // Vanilla size is a single number, so the rectangle reports its longSideBlocks value. The
        // lerp target reports the same value, so no resize appears to be pending.
        return area == null ? vanilla : area.longSideBlocks();
    }

    @ModifyReturnValue(method = "getLerpTarget()D", at = @At("RETURN"))
    private double hvs$lerpTarget(double vanilla) {
        HvsPlayArea.Bounds area = hvs$area;
        return area == null ? vanilla : area.longSideBlocks();
    }

    @ModifyReturnValue(method = "getLerpTime()J", at = @At("RETURN"))
    private long hvs$lerpTime(long vanilla) {
        // A zero lerp time and speed, together with the STATIONARY status, describe a border that
        // is not moving.
        return hvs$area == null ? vanilla : 0L;
    }

    @ModifyReturnValue(method = "getLerpSpeed()D", at = @At("RETURN"))
    private double hvs$lerpSpeed(double vanilla) {
        return hvs$area == null ? vanilla : 0.0;
    }

    @ModifyReturnValue(method = "getStatus()Lnet/minecraft/world/level/border/BorderStatus;",
        at = @At("RETURN"))
    private BorderStatus hvs$status(BorderStatus vanilla) {
        return hvs$area == null ? vanilla : BorderStatus.STATIONARY;
    }
}
