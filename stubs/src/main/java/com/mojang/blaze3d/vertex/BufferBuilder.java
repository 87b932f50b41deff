// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;

import java.nio.ByteBuffer;

/** Writes vertices in the bytes of its format (native order); elements a vertex does not set stay zero. */
public final class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder target;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private final int positionOffset;
    private final int colorOffset;
    private final int uv0Offset;
    private final int uv2Offset;
    private final int normalOffset;
    private int vertexStart = -1;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder target, PrimitiveTopology topology, VertexFormat format) {
        this.target = target;
        this.topology = topology;
        this.format = format;
        this.positionOffset = format.getOffset(VertexFormatElement.POSITION);
        this.colorOffset = format.getOffset(VertexFormatElement.COLOR);
        this.uv0Offset = format.getOffset(VertexFormatElement.UV0);
        this.uv2Offset = format.getOffset(VertexFormatElement.UV2);
        this.normalOffset = format.getOffset(VertexFormatElement.NORMAL);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertexStart = target.reserve(format.getVertexSize());
        ByteBuffer buffer = target.buffer();
        // Unset elements are left as zero here, where the game's builder throws on the next vertex
        // if an element of the format was never set.
        for (int i = 0; i < format.getVertexSize(); i++) {
            buffer.put(vertexStart + i, (byte) 0);
        }
        vertices++;
        if (positionOffset >= 0) {
            buffer.putFloat(vertexStart + positionOffset, x).putFloat(vertexStart + positionOffset + 4, y)
                    .putFloat(vertexStart + positionOffset + 8, z);
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        if (colorOffset >= 0) {
            ByteBuffer buffer = target.buffer();
            buffer.put(vertexStart + colorOffset, (byte) red).put(vertexStart + colorOffset + 1, (byte) green)
                    .put(vertexStart + colorOffset + 2, (byte) blue).put(vertexStart + colorOffset + 3, (byte) alpha);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (uv0Offset >= 0) {
            target.buffer().putFloat(vertexStart + uv0Offset, u).putFloat(vertexStart + uv0Offset + 4, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
        if (uv2Offset >= 0) {
            target.buffer().putShort(vertexStart + uv2Offset, (short) (packedLight & 0xFFFF))
                    .putShort(vertexStart + uv2Offset + 2, (short) (packedLight >>> 16 & 0xFFFF));
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        if (normalOffset >= 0) {
            ByteBuffer buffer = target.buffer();
            // There is no clamp to -1..1 here, unlike the game's builder, so 1.0 gives 127 but 1.5
            // overflows the byte.
            buffer.put(vertexStart + normalOffset, (byte) (x * 127.0F)).put(vertexStart + normalOffset + 1, (byte) (y * 127.0F))
                    .put(vertexStart + normalOffset + 2, (byte) (z * 127.0F));
        }
        return this;
    }

    public MeshData buildOrThrow() {
        if (vertices == 0) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        MeshData data = new MeshData(target.take(),
                new MeshData.DrawState(format, vertices, topology.indexCount(vertices), topology));
        // This builder stays usable after building, while the game's throws on any further vertex.
        vertices = 0;
        return data;
    }
}
