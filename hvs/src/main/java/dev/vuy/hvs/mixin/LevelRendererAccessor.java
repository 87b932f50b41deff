package dev.vuy.hvs.mixin;

import com.mojang.blaze3d.textures.GpuSampler;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the sampler Vanilla's level renderer uses for chunk layers.
 */
@Mixin(LevelRenderer.class)
public interface LevelRendererAccessor {
    /**
     * Getter only; the sampler cannot be replaced through this interface.
     */
    @Accessor("chunkLayerSampler")
    GpuSampler hvs$getChunkLayerSampler();
}
