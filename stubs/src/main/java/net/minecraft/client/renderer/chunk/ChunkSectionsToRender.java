// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.textures.GpuTextureView;

public record ChunkSectionsToRender(GpuTextureView textureView) {
}
