// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;

import java.nio.ByteBuffer;

public final class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBuffer vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    public DrawState drawState() {
        return drawState;
    }

    /**
     * This close is empty in the stub, whereas the game's MeshData frees its buffers on close.
     */
    @Override
    public void close() {
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, PrimitiveTopology mode) {
    }
}
