package dev.vuy.hvs.mixin;

import dev.vuy.hvs.HighVelocityStreamingMod;
import dev.vuy.hvs.client.HighVelocityStreamingClient;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Bridges HVS's terrain suppression with entity rendering.
 *
 * <p>{@code LevelExtractor.isEntityVisible} asks whether the terrain section at the
 * entity's position is compiled and visible. While terrain suppression is active,
 * that check is answered with {@code true}, so a missing compiled Vanilla section
 * no longer hides the entity.
 */
@Mixin(LevelExtractor.class)
public abstract class LevelExtractorMixin {
    /**
     * Static, so the message is logged once per run, not once per extractor.
     */
    @Unique
    private static boolean hvs$loggedReplacementVisibilityBridge;

    @Redirect(
            method = "isEntityVisible",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/LevelRenderer;isSectionCompiledAndVisible(Lnet/minecraft/core/BlockPos;)Z"))
    private boolean hvs$ignoreMissingVanillaTerrainForTrackedEntities(LevelRenderer renderer, BlockPos pos) {
        // Checked on every call, so entity visibility returns to Vanilla's section check as soon
        // as suppression ends.
        if (HighVelocityStreamingClient.terrainSuppressionActive()) {
            if (!hvs$loggedReplacementVisibilityBridge) {
                hvs$loggedReplacementVisibilityBridge = true;
                HighVelocityStreamingMod.LOGGER.info("HVS entity-render visibility bridge active: compiled Vanilla terrain sections are no longer required during suppression");
            }
            return true;
        }
        return renderer.isSectionCompiledAndVisible(pos);
    }
}
