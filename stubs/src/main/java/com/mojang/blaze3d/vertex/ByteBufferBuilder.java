// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A growing native-order byte buffer that vertices are written into. */
public final class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) {
        buffer = ByteBuffer.allocate(Math.max(16, capacity)).order(ByteOrder.nativeOrder());
    }

    /** Room for bytes more at the end; the returned position is where they start. */
    int reserve(int bytes) {
        if (buffer.remaining() < bytes) {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + bytes))
                    .order(ByteOrder.nativeOrder());
            grown.put(buffer.flip());
            buffer = grown;
        }
        int start = buffer.position();
        buffer.position(start + bytes);
        return start;
    }

    ByteBuffer buffer() {
        return buffer;
    }

    ByteBuffer take() {
        ByteBuffer written = buffer.duplicate().order(ByteOrder.nativeOrder()).flip();
        buffer.clear();
        return written.slice().order(ByteOrder.nativeOrder());
    }

    @Override
    public void close() {
        buffer.clear();
    }
}
