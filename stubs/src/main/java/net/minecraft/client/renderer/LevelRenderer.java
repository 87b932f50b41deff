// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/** Placeholder level renderer: a section counts as compiled and visible when its chunk is loaded. */
public class LevelRenderer {
    private GpuSampler chunkLayerSampler = new GpuSampler(FilterMode.NEAREST);

    public boolean isSectionCompiledAndVisible(BlockPos pos) {
        Minecraft client = Minecraft.getInstance();
        return client.level != null && client.level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }
}
