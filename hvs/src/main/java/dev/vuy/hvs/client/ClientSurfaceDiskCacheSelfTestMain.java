/*
 * Checks that the client disk cache can cold-load a chunk from SFR files already on disk into a
 * SurfaceChunkCache. main sets the cache directory property to the given root and boots Minecraft.
 * It then finds the first present record under root/overworld and repeatedly requests a streaming
 * plan centred on that chunk, pumping results until the chunk appears or three seconds pass. It
 * prints the cache metrics and fails unless the chunk loaded with at least one hit and no
 * rejections.
 */
package dev.vuy.hvs.client;

import dev.vuy.hvs.runtime.SurfaceStreamingScheduler;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceRegionFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Proves that client cold-loading through {@link ClientSurfaceDiskCache} fills a {@link SurfaceChunkCache}
 * from the local SFR files.
 */
public final class ClientSurfaceDiskCacheSelfTestMain {
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.sfr");

    private ClientSurfaceDiskCacheSelfTestMain() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: clientSurfaceCacheSelfTest <hvs-client-cache-root>");
            System.exit(2);
        }
        Path root = Path.of(args[0]).toAbsolutePath();
        // The property is set before anything in this method touches ClientSurfaceDiskCache.
        System.setProperty("highvelocitystreaming.clientCacheDir", root.toString());
        SharedConstants.tryDetectVersion();
        // Version detection, then bootstrap, must both run before Level and the other game
        // registries are used.
        Bootstrap.bootStrap();
        int[] sample = firstPresentChunk(root.resolve("overworld"));
        SurfaceChunkCache cache = new SurfaceChunkCache();
        // The plan is centred on the middle block of the sample chunk: chunk (3,-2) gives x=56,
        // z=-24.
        SurfaceStreamingScheduler.Plan plan = SurfaceStreamingScheduler.plan(
                sample[0] * 16.0 + 8.0, sample[1] * 16.0 + 8.0,
                Vec3.ZERO, 0.0, Optional.empty());
        long deadline = System.nanoTime() + 3_000_000_000L;
        // Request and pump repeat every 2 ms because loading is asynchronous; the deadline caps
        // the wait at three seconds, after which the checks below report failure.
        while (!cache.contains(sample[0], sample[1]) && System.nanoTime() < deadline) {
            ClientSurfaceDiskCache.INSTANCE.requestPlan(Level.OVERWORLD, plan, cache);
            ClientSurfaceDiskCache.INSTANCE.pump(cache);
            Thread.sleep(2);
        }
        // One last pump delivers any read that finished after the loop's final check, before the
        // metrics are taken.
        ClientSurfaceDiskCache.INSTANCE.pump(cache);
        ClientSurfaceDiskCache.Metrics metrics = ClientSurfaceDiskCache.INSTANCE.metrics();
        boolean loaded = cache.get(sample[0], sample[1]) != null;
        System.out.printf(
                "Client local SFR selftest: root=%s sample=%d,%d loaded=%s hits=%d misses=%d queue=%d rejected=%d readBytes=%d%n",
                root, sample[0], sample[1], loaded, metrics.hits(), metrics.misses(), metrics.queueDepth(),
                metrics.rejected(), metrics.compressedBytesRead());
        // The cache is cleared before the pass check, which relies on the loaded flag captured
        // above.
        cache.clear();
        if (!loaded || metrics.hits() <= 0L || metrics.rejected() != 0L) {
            throw new IllegalStateException("Client local SFR cache did not load the sample chunk");
        }
    }

    /**
     * Returns the first chunk, in sorted file order and then Z-major local order, whose record
     * exists and is present; non-region files are skipped, and it throws if no such chunk exists.
     */
    private static int[] firstPresentChunk(Path directory) throws Exception {
        if (!Files.isDirectory(directory)) {
            throw new IllegalStateException("Missing client Surface directory: " + directory);
        }
        try (Stream<Path> files = Files.list(directory)) {
            for (Path path : files.sorted().toList()) {
                Matcher matcher = REGION.matcher(path.getFileName().toString());
                if (!matcher.matches()) {
                    continue;
                }
                int regionX = Integer.parseInt(matcher.group(1));
                int regionZ = Integer.parseInt(matcher.group(2));
                try (SurfaceRegionFile region = SurfaceRegionFile.open(path)) {
                    for (int localZ = 0; localZ < 32; localZ++) {
                        for (int localX = 0; localX < 32; localX++) {
                            int chunkX = (regionX << 5) + localX;
                            int chunkZ = (regionZ << 5) + localZ;
                            SurfaceChunkRecord record = region.readRecord(chunkX, chunkZ);
                            if (record != null && record.present()) {
                                return new int[] {chunkX, chunkZ};
                            }
                        }
                    }
                }
            }
        }
        throw new IllegalStateException("No present Surface record under " + directory);
    }
}
