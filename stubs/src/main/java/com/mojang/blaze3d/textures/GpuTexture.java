// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

/** A placeholder texture: size, no pixels. */
public class GpuTexture implements AutoCloseable {
    private final int width;
    private final int height;
    private boolean closed;

    public GpuTexture(GpuFormat format, int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth(int mipLevel) {
        return width >> mipLevel;
    }

    public int getHeight(int mipLevel) {
        return height >> mipLevel;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
