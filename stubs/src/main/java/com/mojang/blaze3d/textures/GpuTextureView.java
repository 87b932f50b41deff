// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private boolean closed;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    /**
     * This helper is not in the game's class; it wraps a new RGBA8 texture of this size.
     */
    public static GpuTextureView placeholder(int width, int height) {
        return new GpuTextureView(new GpuTexture(GpuFormat.RGBA8_UNORM, width, height));
    }

    public GpuTexture texture() {
        return texture;
    }

    public int getWidth(int mipLevel) {
        return texture.getWidth(mipLevel);
    }

    public int getHeight(int mipLevel) {
        return texture.getHeight(mipLevel);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
