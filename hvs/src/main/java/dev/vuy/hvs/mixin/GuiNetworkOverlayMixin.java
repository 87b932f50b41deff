/*
 * Draws the network statistics overlay during Gui render-state extraction, immediately before the
 * wrapped applyCursor call.
 */
package dev.vuy.hvs.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.platform.Window;

import dev.vuy.hvs.client.HvsNetworkOverlay;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LevelLoadingScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = Gui.class, priority = 1)
abstract class GuiNetworkOverlayMixin {
    @WrapOperation(
            method = "extractRenderState",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;applyCursor(Lcom/mojang/blaze3d/platform/Window;)V"
            )
    )
    private void hvs$extractNetworkStatisticsLast(
            GuiGraphicsExtractor graphics,
            Window window,
            Operation<Void> original,
            DeltaTracker deltaTracker,
            boolean renderHud,
            boolean renderScreens
    ) {
        Gui self = (Gui) (Object) this;
        // The overlay is skipped when the HUD is off, hidden, or a level loading screen is
        // showing. applyCursor still runs through original.call in every case, so the cursor step
        // is never lost.
        if (renderHud
                && !self.hud.isHidden()
                && !(self.screen() instanceof LevelLoadingScreen)) {
            HvsNetworkOverlay.extractTopmost(graphics, deltaTracker);
        }
        original.call(graphics, window);
    }
}
