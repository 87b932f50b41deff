/*
 * Caps doFill's second int argument, the vertical cell count, at HvsPrebaker.fillCellCap() before
 * the method body runs.
 */
package dev.vuy.hvs.prebaker.mixin;

import dev.vuy.hvs.prebaker.HvsPrebaker;

import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(NoiseBasedChunkGenerator.class)
abstract class NoiseBasedChunkGeneratorMixin {
    /** With -Dhvsprebaker.fillCellCap set, the terrain fill stops after that many cells. */
    @ModifyVariable(method = "doFill", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int hvsprebaker$capFillCells(int cellCountY) {
        int cap = HvsPrebaker.fillCellCap();
        // A cap of zero or less means no cap. With cap 8, a count of 6 stays 6.
        if (cap <= 0 || cellCountY <= cap) {
            return cellCountY;
        }
        // With cap 8 and 12 cells, this records the cut and the fill uses 8.
        HvsPrebaker.noteFillCellCapApplied(cellCountY, cap);
        return cap;
    }
}
