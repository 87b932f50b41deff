// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.Camera;

public final class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final GpuTextureView lightmap = GpuTextureView.placeholder(16, 16);

    public Camera mainCamera() {
        return mainCamera;
    }

    public GpuTextureView lightmap() {
        return lightmap;
    }
}
