/*
 * Writes a 3 x 3 block of flat stone Surface chunks around the origin into a region folder, then
 * runs two client self-test mains against it, each in its own JVM through SelfTestMainsTest.run.
 */
package dev.vuy.hvs;

import dev.vuy.hvs.runtime.SurfaceRegionCacheWriter;
import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceCompression;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the client disk-cache self-tests on a folder of Surface regions written by the project's own writer. */
class ClientSurfaceCacheSelfTestsTest {
    @Test
    void clientCacheLoadsAndPersistsSurfaceRegions(@TempDir Path root) throws Exception {
        Path overworld = root.resolve("overworld");
        // Closing the writer before the mains start means the region files are complete on disk
        // when the child JVMs read them.
        try (SurfaceRegionCacheWriter writer = new SurfaceRegionCacheWriter(overworld)) {
            for (int chunkZ = -1; chunkZ <= 1; chunkZ++) {
                for (int chunkX = -1; chunkX <= 1; chunkX++) {
                    writer.write(SurfaceChunkBinaryCodec.encodeRecord(flatStone(chunkX, chunkZ), SurfaceCompression.ZSTD));
                }
            }
        }
        // The disk-cache main gets the root that holds the overworld folder; the persistence main
        // gets the overworld folder itself.
        SelfTestMainsTest.run(new SelfTestMainsTest.SelfTest("dev.vuy.hvs.client.ClientSurfaceDiskCacheSelfTestMain",
                List.of(), List.of(root.toString())));
        SelfTestMainsTest.run(new SelfTestMainsTest.SelfTest("dev.vuy.hvs.client.ClientSurfacePersistenceSelfTestMain",
                List.of(), List.of(overworld.toString())));
    }

    private static SurfaceChunkData flatStone(int chunkX, int chunkZ) {
        short[] height = new short[SurfaceChunkData.COLUMNS];
        Arrays.fill(height, (short) 64);
        // Terrain and collision are both 64 and water is all zero; with all-zero offsets there are
        // no spans, so the span arrays are empty.
        return new SurfaceChunkData(chunkX, chunkZ, 1, height, new short[SurfaceChunkData.COLUMNS], height.clone(), new byte[SurfaceChunkData.COLUMNS],
                new byte[SurfaceChunkData.COLUMNS], new int[SurfaceChunkData.COLUMNS + 1], new short[0], new short[0],
                new byte[0], new byte[0], List.of("minecraft:stone"));
    }
}
