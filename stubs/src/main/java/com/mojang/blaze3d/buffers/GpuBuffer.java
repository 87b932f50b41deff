// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d.buffers;

/** A placeholder GPU buffer: it keeps its size and whether it is closed, no contents. */
public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;

    private final int usage;
    private final long size;
    private boolean closed;

    public GpuBuffer(int usage, long size) {
        this.usage = usage;
        this.size = size;
    }

    public int usage() {
        return usage;
    }

    public long size() {
        return size;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0L, size);
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0L || length < 0L || offset + length > size) {
            throw new IllegalArgumentException("Slice " + offset + "+" + length + " outside buffer of " + size);
        }
        return new GpuBufferSlice(this, offset, length);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
