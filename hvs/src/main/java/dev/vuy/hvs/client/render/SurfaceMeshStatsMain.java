/*
 * Measures mesh sizes for every non-empty chunk in a Surface region directory. It first checks
 * that each terrain layer uses the BLOCK vertex format and prints that format's size and three
 * layer pipelines. It then decodes all chunks into a map before building any mesh, so each build's
 * neighbor lookup can see every loaded chunk. Quad, vertex, water-quad and byte counts are summed
 * and printed as averages and totals.
 */
package dev.vuy.hvs.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceRegionFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

public final class SurfaceMeshStatsMain {
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.sfr");

    private SurfaceMeshStatsMain() { }

    public static void main(final String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: surfaceMeshStats <surface-region-dir>");
            System.exit(2);
        }
        final Path dir = Path.of(args[0]);
        // Aborts unless every ChunkSectionLayer uses DefaultVertexFormat.BLOCK, because the GPU
        // estimate below applies that format's vertex size to every mesh.
        for (final ChunkSectionLayer layer : ChunkSectionLayer.values()) {
            if (!layer.vertexFormat().equals(DefaultVertexFormat.BLOCK)) {
                throw new IllegalStateException("Unexpected Minecraft 26.2 terrain vertex format for " + layer);
            }
        }
        System.out.printf(
                "Surface render contract: BLOCK vertexSize=%d layers=%s/%s/%s%n",
                DefaultVertexFormat.BLOCK.getVertexSize(),
                ChunkSectionLayer.SOLID.pipeline().getLocation(),
                ChunkSectionLayer.CUTOUT.pipeline().getLocation(),
                ChunkSectionLayer.TRANSLUCENT.pipeline().getLocation()
        );
        long chunks = 0L;
        long quads = 0L;
        long waterQuads = 0L;
        long vertices = 0L;
        long cpuBytes = 0L;
        long gpuVertexBytes = 0L;
        // The timer starts before decoding, so the final chunks-per-second rate covers decode plus
        // build.
        final long started = System.nanoTime();
        final Map<Long, SurfaceChunkData> decoded = new HashMap<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (final Path path : files.filter(p -> REGION.matcher(p.getFileName().toString()).matches()).toList()) {
                final Matcher matcher = REGION.matcher(path.getFileName().toString());
                if (!matcher.matches()) continue;
                final int regionX = Integer.parseInt(matcher.group(1));
                final int regionZ = Integer.parseInt(matcher.group(2));
                try (SurfaceRegionFile region = SurfaceRegionFile.open(path)) {
                    for (int z = 0; z < 32; ++z) {
                        for (int x = 0; x < 32; ++x) {
                            final int chunkX = (regionX << 5) + x;
                            final int chunkZ = (regionZ << 5) + z;
                            final SurfaceChunkRecord record = region.readRecord(chunkX, chunkZ);
                            if (record == null || record.empty()) continue;
                            final SurfaceChunkData data = SurfaceChunkBinaryCodec.decodeRecord(record);
                            // A repeated position overwrites the earlier entry, so each position
                            // counts once.
                            decoded.put(pack(chunkX, chunkZ), data);
                        }
                    }
                }
            }
        }

        for (final SurfaceChunkData data : decoded.values()) {
            // A neighbor outside the loaded set comes back as null from the map lookup.
            final SurfaceMesh mesh = SurfaceMeshBuilder.build(
                    data,
                    (chunkX, chunkZ) -> decoded.get(pack(chunkX, chunkZ))
            );
            ++chunks;
            quads += mesh.quadCount();
            for (final short material : mesh.quadMaterialIndices()) {
                if (material == SurfaceMesh.WATER_MATERIAL) {
                    ++waterQuads;
                }
            }
            vertices += mesh.vertexCount();
            // CPU bytes count positions and material indices at two bytes per element and the
            // remaining per-quad and light arrays at one byte per element.
            cpuBytes += mesh.positions().length * 2L;
            cpuBytes += mesh.quadMaterialIndices().length * 2L;
            cpuBytes += mesh.quadFaces().length;
            cpuBytes += mesh.quadBiomeIndices().length;
            cpuBytes += mesh.quadShade().length;
            cpuBytes += mesh.packedLight().length;
            // GPU bytes are the vertex count times the BLOCK vertex size.
            gpuVertexBytes += (long) mesh.vertexCount() * DefaultVertexFormat.BLOCK.getVertexSize();
        }
        final double seconds = (System.nanoTime() - started) / 1e9D;
        // Averages fall back to zero when no chunk was found. gpu512Estimate scales the average
        // GPU bytes per chunk to 512 chunks, in MiB.
        System.out.printf("Surface mesh stats: chunks=%d avgQuads=%.1f avgVertices=%.1f avgCpu=%.1f KiB totalCpu=%.2f MiB avgGpuVertex=%.1f KiB gpu512Estimate=%.2f MiB waterQuads=%d build=%.1f chunks/s%n",
                chunks,
                chunks == 0L ? 0.0D : (double) quads / chunks,
                chunks == 0L ? 0.0D : (double) vertices / chunks,
                chunks == 0L ? 0.0D : cpuBytes / 1024.0D / chunks,
                cpuBytes / 1024.0D / 1024.0D,
                chunks == 0L ? 0.0D : gpuVertexBytes / 1024.0D / chunks,
                chunks == 0L ? 0.0D : ((double) gpuVertexBytes / chunks * 512.0D) / 1024.0D / 1024.0D,
                waterQuads,
                seconds <= 0.0D ? 0.0D : chunks / seconds
        );
    }

    /**
     * Puts x in the high 32 bits and z, masked to its unsigned 32 bits, in the low bits, so
     * distinct pairs give distinct keys. For example, x = 1 and z = -1 give 0x00000001FFFFFFFF.
     */
    private static long pack(final int x, final int z) {
        return ((long) x << 32) ^ (z & 0xffff_ffffL);
    }
}
