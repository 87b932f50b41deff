// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTextureView;

/** A placeholder render target: colour and depth views with no pixels. */
public class RenderTarget {
    public int width;
    public int height;
    public final boolean useDepth;
    private final GpuTextureView colorTextureView;
    private final GpuTextureView depthTextureView;

    public RenderTarget(int width, int height, boolean useDepth) {
        this.width = width;
        this.height = height;
        this.useDepth = useDepth;
        this.colorTextureView = GpuTextureView.placeholder(width, height);
        this.depthTextureView = useDepth ? GpuTextureView.placeholder(width, height) : null;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }
}
