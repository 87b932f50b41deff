/*
 * Turns a chunk's surface mesh into GPU vertex buffers, one per render layer (solid, cutout,
 * translucent), and keeps the chunk coordinates, revision, Y range and byte total that describe
 * them. The upload method must run on the render thread. It resolves every quad's material once
 * and hands that array to uploadLayer for each layer. uploadLayer writes the layer's quads through
 * a BufferBuilder, checks the vertex stride, patches shader-pack metadata in place if needed, and
 * stores the bytes in the arena. The matches method decides whether the buffers can be reused for
 * a newer mesh, and close releases every arena allocation.
 */
package dev.vuy.hvs.client.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.IdentityHashMap;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public final class SurfaceGpuMesh implements AutoCloseable {
    /**
     * Fraction of the sprite pulled in from each edge when picking UVs, so every quad samples from
     * 1/512 to 511/512 of its sprite.
     */
    private static final float UV_INSET = 1.0F / 512.0F;

    /**
     * Not final because matches swaps in a newer mesh whose render geometry is equal. The
     * coordinate and revision fields below keep the values copied at construction.
     */
    private SurfaceMesh source;
    /**
     * Resolver generation at upload time; matches rejects the mesh as soon as the resolver's
     * generation moves on.
     */
    private final int materialGeneration;
    private final boolean shaderPackLayout;
    private final int chunkX;
    private final int chunkZ;
    private final int revision;
    private final int minY;
    private final int maxY;
    private final LayerBuffer solid;
    private final LayerBuffer cutout;
    private final LayerBuffer translucent;
    /**
     * Sum over the three layers, where a missing layer counts as zero bytes.
     */
    private final long gpuBytes;

    private SurfaceGpuMesh(SurfaceMesh source, int materialGeneration, boolean shaderPackLayout,
            LayerBuffer solid, LayerBuffer cutout, LayerBuffer translucent) {
        this.source = source;
        this.materialGeneration = materialGeneration;
        this.shaderPackLayout = shaderPackLayout;
        this.chunkX = source.chunkX();
        this.chunkZ = source.chunkZ();
        this.revision = source.revision();
        this.minY = source.minY();
        this.maxY = source.maxY();
        this.solid = solid;
        this.cutout = cutout;
        this.translucent = translucent;
        this.gpuBytes = bytes(solid) + bytes(cutout) + bytes(translucent);
    }

    /**
     * Resolves materials once so that all three layer passes see the same layer, sprite and block
     * state for each quad. A layer with no quads ends up as a null buffer.
     */
    public static SurfaceGpuMesh upload(SurfaceMesh mesh, boolean shaderPackLayout, float[] faceShades, SurfaceGpuArena arena) {
        RenderSystem.assertOnRenderThread();
        int generation = SurfaceMaterialResolver.generation();
        SurfaceMaterialResolver.ResolvedMaterial[] resolved = new SurfaceMaterialResolver.ResolvedMaterial[mesh.quadCount()];
        for (int quad = 0; quad < resolved.length; quad++) {
            resolved[quad] = SurfaceMaterialResolver.resolve(mesh, quad);
        }

        LayerBuffer solid = null;
        LayerBuffer cutout = null;
        LayerBuffer translucent = null;
        // If any layer upload throws, the layers already uploaded are closed before rethrowing, so
        // no allocation is leaked. close ignores the null ones.
        try {
            solid = uploadLayer(mesh, resolved, ChunkSectionLayer.SOLID, shaderPackLayout, faceShades, arena);
            cutout = uploadLayer(mesh, resolved, ChunkSectionLayer.CUTOUT, shaderPackLayout, faceShades, arena);
            translucent = uploadLayer(mesh, resolved, ChunkSectionLayer.TRANSLUCENT, shaderPackLayout, faceShades, arena);
            return new SurfaceGpuMesh(mesh, generation, shaderPackLayout, solid, cutout, translucent);
        } catch (Throwable failure) {
            close(solid);
            close(cutout);
            close(translucent);
            throw failure;
        }
    }

    /**
     * Returns null when no quad resolves to targetLayer, so empty layers take no arena space.
     */
    private static LayerBuffer uploadLayer(SurfaceMesh mesh, SurfaceMaterialResolver.ResolvedMaterial[] resolved,
            ChunkSectionLayer targetLayer, boolean shaderPackLayout, float[] faceShades, SurfaceGpuArena arena) {
        int quads = 0;
        for (SurfaceMaterialResolver.ResolvedMaterial material : resolved) {
            if (material.layer() == targetLayer) {
                quads++;
            }
        }
        if (quads == 0) {
            return null;
        }

        int expectedStride = IrisShaderCompat.activeTerrainVertexSize(shaderPackLayout);
        // Four vertices per quad at the expected stride, with a floor of 256 bytes. For example,
        // 10 quads at a stride of 28 gives 1120 bytes.
        int estimatedBytes = Math.max(256, quads * 4 * expectedStride);
        try (ByteBufferBuilder staging = new ByteBufferBuilder(estimatedBytes)) {
            // The builder always uses the BLOCK format. The stride that the shader-compat layer
            // expects is checked against the built result further down.
            BufferBuilder builder = new BufferBuilder(staging, PrimitiveTopology.QUADS, DefaultVertexFormat.BLOCK);
            short[] positions = mesh.positions();
            byte[] faces = mesh.quadFaces();
            mesh.quadMaterialIndices();
            // Mesh positions are chunk-local, so each vertex adds the chunk's world origin (chunk
            // index times 16) on X and Z.
            float baseX = mesh.chunkX() * 16.0F;
            float baseZ = mesh.chunkZ() * 16.0F;
            int writtenQuads = 0;

            for (int quad = 0; quad < resolved.length; quad++) {
                SurfaceMaterialResolver.ResolvedMaterial material = resolved[quad];
                if (material.layer() != targetLayer) {
                    continue;
                }

                TextureAtlasSprite sprite = material.sprite();
                float u0 = sprite.getU(UV_INSET);
                float u1 = sprite.getU(1.0F - UV_INSET);
                float v0 = sprite.getV(UV_INSET);
                float v1 = sprite.getV(1.0F - UV_INSET);
                // The per-quad shade byte maps 0..255 to 0..1, so 128 gives about 0.502. With a
                // shader pack layout the baked shade is dropped to 1.0, and only the face shade is
                // applied.
                float bakedShade = shaderPackLayout ? 1.0F : (Byte.toUnsignedInt(mesh.quadShade()[quad]) / 255.0F);
                int rgb = shade(SurfaceMaterialResolver.tintRgb(mesh, quad, material), faceShades[faces[quad]] * bakedShade);
                int alpha = 255;
                float baseY = SurfaceVertexStyle.yOffset(mesh, quad);
                // One light value is computed per quad and shared by all four of its vertices.
                int light = vertexLight(mesh, positions, faces[quad], quad, material.blockState().getLightEmission());

                // The corners get UVs (u0,v0), (u0,v1), (u1,v1), (u1,v0). The whole sprite is
                // stretched once across each quad, whatever the quad's size.
                writeVertex(builder, positions, quad, 0, baseX, baseY, baseZ, rgb, alpha, u0, v0, light, faces[quad], shaderPackLayout);
                writeVertex(builder, positions, quad, 1, baseX, baseY, baseZ, rgb, alpha, u0, v1, light, faces[quad], shaderPackLayout);
                writeVertex(builder, positions, quad, 2, baseX, baseY, baseZ, rgb, alpha, u1, v1, light, faces[quad], shaderPackLayout);
                writeVertex(builder, positions, quad, 3, baseX, baseY, baseZ, rgb, alpha, u1, v0, light, faces[quad], shaderPackLayout);
                writtenQuads++;
            }

            // The MeshData and its staging memory are released when this block ends, so the arena
            // must have copied the vertex bytes by then.
            try (MeshData data = builder.buildOrThrow()) {
                int vertexCount = writtenQuads * 4;
                int actualBytes = data.vertexBuffer().remaining();
                // The byte count must split evenly over the vertices. For example, 4 quads make 16
                // vertices, and 448 bytes gives a stride of 28.
                if (vertexCount <= 0 || actualBytes % vertexCount != 0) {
                    throw new IllegalStateException("Invalid HVS GPU vertex buffer size: bytes=" + actualBytes
                            + " vertices=" + vertexCount);
                }
                int actualStride = actualBytes / vertexCount;
                // A mismatch means the built format does not match what the shader-compat layer
                // expects, and the upload fails rather than storing misread data.
                if (actualStride != expectedStride) {
                    throw new IllegalStateException("HVS terrain vertex stride mismatch: shaderPack=" + shaderPackLayout
                            + " expected=" + expectedStride + " actual=" + actualStride);
                }
                if (shaderPackLayout) {
                    patchIrisTerrainMetadata(data.vertexBuffer(), mesh, resolved, targetLayer, actualStride);
                }
                SurfaceGpuArena.Allocation allocation = arena.upload(data.vertexBuffer());
                // Converts the written vertex count into the index count that quad topology needs
                // for drawing.
                int indexCount = PrimitiveTopology.QUADS.indexCount(writtenQuads * 4);
                return new LayerBuffer(allocation, indexCount, actualBytes, actualStride);
            }
        }
    }

    /**
     * Overwrites the entity and mid-block attributes in the built buffer, in place. A negative
     * offset means the active format lacks that attribute, and when both are absent nothing is
     * written.
     */
    private static void patchIrisTerrainMetadata(ByteBuffer source, SurfaceMesh mesh,
            SurfaceMaterialResolver.ResolvedMaterial[] resolved, ChunkSectionLayer targetLayer, int stride) {
        int entityOffset = IrisShaderCompat.terrainEntityOffset();
        int midBlockOffset = IrisShaderCompat.terrainMidBlockOffset();
        if (entityOffset < 0 && midBlockOffset < 0) {
            return;
        }

        // A duplicate leaves the source buffer's position and limit untouched for the later arena
        // upload. Absolute writes are made relative to its starting position.
        ByteBuffer buffer = source.duplicate().order(ByteOrder.nativeOrder());
        int bufferStart = source.position();
        short[] positions = mesh.positions();
        short[] materialIndices = mesh.quadMaterialIndices();
        byte[] faces = mesh.quadFaces();
        // Material ids are looked up once per distinct resolved-material instance, compared by
        // identity.
        IdentityHashMap<SurfaceMaterialResolver.ResolvedMaterial, Integer> materialIds = new IdentityHashMap<>();
        // Counts only the quads of this layer, in the same order uploadLayer wrote them, so
        // vertexIndex lands on the matching vertex.
        int outputQuad = 0;

        for (int quad = 0; quad < resolved.length; quad++) {
            SurfaceMaterialResolver.ResolvedMaterial material = resolved[quad];
            if (material.layer() != targetLayer) {
                continue;
            }

            int materialId = materialIds.computeIfAbsent(material,
                    key -> IrisShaderCompat.blockStateMaterialId(key.blockState())).intValue();
            // Render type is 1 for quads using the water material and 0 for all others.
            int renderType = materialIndices[quad] == SurfaceMesh.WATER_MATERIAL ? 1 : 0;
            int emission = Math.max(0, Math.min(15, material.blockState().getLightEmission()));
            BlockReference block = blockReference(mesh, positions, faces[quad], quad);

            for (int vertex = 0; vertex < 4; vertex++) {
                int vertexIndex = outputQuad * 4 + vertex;
                int base = bufferStart + vertexIndex * stride;
                if (entityOffset >= 0) {
                    // The entity attribute holds two shorts: the material id, then the render
                    // type.
                    buffer.putShort(base + entityOffset, (short) materialId);
                    buffer.putShort(base + entityOffset + Short.BYTES, (short) renderType);
                }
                if (midBlockOffset >= 0) {
                    int mid = base + midBlockOffset;
                    // Only single-block quads get a real offset from the vertex to the block
                    // centre. Larger quads get zeros, since they have no single owning block.
                    if (block.precise()) {
                        int pi = (quad * 4 + vertex) * 3;
                        float vx = mesh.chunkX() * 16.0F + positions[pi];
                        float vy = positions[pi + 1] + SurfaceVertexStyle.yOffset(mesh, quad);
                        float vz = mesh.chunkZ() * 16.0F + positions[pi + 2];
                        // Offsets are scaled by 64 per block. A vertex on the block's min corner
                        // has an offset of 0.5, which stores as 32.
                        buffer.put(mid, midBlockComponent(block.x() + 0.5F - vx));
                        buffer.put(mid + 1, midBlockComponent(block.y() + 0.5F - vy));
                        buffer.put(mid + 2, midBlockComponent(block.z() + 0.5F - vz));
                    } else {
                        buffer.put(mid, (byte) 0);
                        buffer.put(mid + 1, (byte) 0);
                        buffer.put(mid + 2, (byte) 0);
                    }
                    // The fourth byte carries the block's light emission, clamped to 0..15.
                    buffer.put(mid + 3, (byte) emission);
                }
            }
            outputQuad++;
        }
    }

    private record BlockReference(int x, int y, int z, boolean precise) {}

    /**
     * Finds the block that owns a quad from the bounding box of its four vertices. X and Z are
     * returned in world coordinates, and Y is left unchanged.
     */
    private static BlockReference blockReference(SurfaceMesh mesh, short[] positions, byte face, int quad) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        int first = quad * 4;
        for (int vertex = 0; vertex < 4; vertex++) {
            int pi = (first + vertex) * 3;
            int x = positions[pi];
            int y = positions[pi + 1];
            int z = positions[pi + 2];
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }
        int blockX = minX;
        int blockY = minY;
        int blockZ = minZ;
        // Faces pointing along a positive axis lie on the far side of their
        // block, so the owning block is one step back along that axis.
        switch (face) {
            case SurfaceMesh.FACE_UP -> blockY = minY - 1;
            case SurfaceMesh.FACE_EAST -> blockX = minX - 1;
            case SurfaceMesh.FACE_SOUTH -> blockZ = minZ - 1;
            default -> {
            }
        }
        // Precise only when the box spans at most one block on every axis. A merged quad 4 blocks
        // wide has an X extent of 4 and is not precise.
        boolean precise = maxX - minX <= 1 && maxY - minY <= 1 && maxZ - minZ <= 1;
        return new BlockReference(mesh.chunkX() * 16 + blockX, blockY, mesh.chunkZ() * 16 + blockZ, precise);
    }

    /**
     * Truncates the scaled offset toward zero and keeps its low byte, so -0.5 becomes -32, stored
     * as 0xE0.
     */
    private static byte midBlockComponent(float centerMinusVertex) {
        return (byte) ((int) (centerMinusVertex * 64.0F) & 0xFF);
    }

    /**
     * Looks up light by column: the 256-entry packedLight array is indexed by localZ*16+localX,
     * and the block's Y is ignored. Sky light comes from the high nibble; block light is the
     * higher of the low nibble and the clamped emission.
     */
    private static int vertexLight(SurfaceMesh mesh, short[] positions, byte face, int quad, int emission) {
        BlockReference block = blockReference(mesh, positions, face, quad);
        int localX = Math.floorMod(block.x(), 16);
        int localZ = Math.floorMod(block.z(), 16);
        int packed = Byte.toUnsignedInt(mesh.packedLight()[(localZ << 4) | localX]);
        int sky = (packed >>> 4) & 0xF;
        int blockLight = Math.max(packed & 0xF, Math.max(0, Math.min(15, emission)));
        // Packs block light into bits 4..7 and sky light into bits 20..23. For example, sky 15 and
        // block 3 give 0x00F00030.
        return (blockLight << 4) | (sky << 20);
    }

    private static void writeVertex(BufferBuilder builder, short[] positions, int quad, int vertex,
            float baseX, float baseY, float baseZ, int rgb, int alpha, float u, float v, int light,
            byte face, boolean shaderPack) {
        int pi = (quad * 4 + vertex) * 3;
        VertexConsumer consumer = builder.addVertex(baseX + positions[pi], baseY + positions[pi + 1], baseZ + positions[pi + 2])
                .setColor((rgb >>> 16) & 0xFF, (rgb >>> 8) & 0xFF, rgb & 0xFF, alpha)
                .setUv(u, v)
                .setLight(light);
        // Normals are written only for the shader-pack layout. Any face other than the four side
        // faces, up included, gets +Y.
        if (shaderPack) {
            switch (face) {
                case SurfaceMesh.FACE_WEST -> consumer.setNormal(-1.0F, 0.0F, 0.0F);
                case SurfaceMesh.FACE_EAST -> consumer.setNormal(1.0F, 0.0F, 0.0F);
                case SurfaceMesh.FACE_NORTH -> consumer.setNormal(0.0F, 0.0F, -1.0F);
                case SurfaceMesh.FACE_SOUTH -> consumer.setNormal(0.0F, 0.0F, 1.0F);
                default -> consumer.setNormal(0.0F, 1.0F, 0.0F);
            }
        }
    }

    /**
     * Scales each channel and clamps it at 255. For example, a red of 200 with factor 0.8 becomes
     * 160.
     */
    private static int shade(int rgb, float factor) {
        int r = Math.min(255, Math.round(((rgb >>> 16) & 0xFF) * factor));
        int g = Math.min(255, Math.round(((rgb >>> 8) & 0xFF) * factor));
        int b = Math.min(255, Math.round((rgb & 0xFF) * factor));
        return (r << 16) | (g << 8) | b;
    }

    private static long bytes(LayerBuffer layer) {
        return layer == null ? 0L : layer.bytes();
    }

    public int chunkX() {
        return chunkX;
    }

    public int chunkZ() {
        return chunkZ;
    }

    public int revision() {
        return revision;
    }

    /**
     * Layout and material generation must both match. The same instance passes at once; otherwise
     * equal render geometry is accepted and the new mesh is kept, so the next call can match by
     * identity. revision() still reports the value captured at upload.
     */
    public boolean matches(SurfaceMesh mesh, boolean shaderPackLayout) {
        if (this.shaderPackLayout != shaderPackLayout || materialGeneration != SurfaceMaterialResolver.generation()) {
            return false;
        }
        if (source == mesh) {
            return true;
        }
        if (!source.renderGeometryEquals(mesh)) {
            return false;
        }
        source = mesh;
        return true;
    }

    public int minY() {
        return minY;
    }

    public int maxY() {
        return maxY;
    }

    public long gpuBytes() {
        return gpuBytes;
    }

    public LayerBuffer solid() {
        return solid;
    }

    public LayerBuffer cutout() {
        return cutout;
    }

    public LayerBuffer translucent() {
        return translucent;
    }

    @Override
    public void close() {
        close(solid);
        close(cutout);
        close(translucent);
    }

    private static void close(LayerBuffer layer) {
        if (layer != null) {
            layer.allocation().close();
        }
    }

    /**
     * One layer's arena allocation, with the index count to draw, its byte size, and the stride of
     * each vertex.
     */
    public record LayerBuffer(SurfaceGpuArena.Allocation allocation, int indexCount, long bytes, int vertexStride) {}
}
