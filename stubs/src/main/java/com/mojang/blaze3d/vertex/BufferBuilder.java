// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;

import java.nio.ByteBuffer;

/** Writes vertices in the bytes of its format (native order); elements a vertex does not set stay zero. */
public final class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder target;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private final int position;
    private final int color;
    private final int uv0;
    private final int uv2;
    private final int normal;
    private int vertexStart = -1;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder target, PrimitiveTopology topology, VertexFormat format) {
        this.target = target;
        this.topology = topology;
        this.format = format;
        this.position = format.getOffset(VertexFormatElement.POSITION);
        this.color = format.getOffset(VertexFormatElement.COLOR);
        this.uv0 = format.getOffset(VertexFormatElement.UV0);
        this.uv2 = format.getOffset(VertexFormatElement.UV2);
        this.normal = format.getOffset(VertexFormatElement.NORMAL);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertexStart = target.reserve(format.getVertexSize());
        ByteBuffer buffer = target.buffer();
        for (int i = 0; i < format.getVertexSize(); i++) {
            buffer.put(vertexStart + i, (byte) 0);
        }
        vertices++;
        if (position >= 0) {
            buffer.putFloat(vertexStart + position, x).putFloat(vertexStart + position + 4, y)
                    .putFloat(vertexStart + position + 8, z);
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        if (color >= 0) {
            ByteBuffer buffer = target.buffer();
            buffer.put(vertexStart + color, (byte) red).put(vertexStart + color + 1, (byte) green)
                    .put(vertexStart + color + 2, (byte) blue).put(vertexStart + color + 3, (byte) alpha);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (uv0 >= 0) {
            target.buffer().putFloat(vertexStart + uv0, u).putFloat(vertexStart + uv0 + 4, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
        if (uv2 >= 0) {
            target.buffer().putShort(vertexStart + uv2, (short) (packedLight & 0xFFFF))
                    .putShort(vertexStart + uv2 + 2, (short) (packedLight >>> 16 & 0xFFFF));
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        if (normal >= 0) {
            ByteBuffer buffer = target.buffer();
            buffer.put(vertexStart + normal, (byte) (int) (x * 127.0F)).put(vertexStart + normal + 1, (byte) (int) (y * 127.0F))
                    .put(vertexStart + normal + 2, (byte) (int) (z * 127.0F));
        }
        return this;
    }

    public MeshData buildOrThrow() {
        if (vertices == 0) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        MeshData data = new MeshData(target.take(),
                new MeshData.DrawState(format, vertices, topology.indexCount(vertices), topology));
        vertices = 0;
        return data;
    }
}
