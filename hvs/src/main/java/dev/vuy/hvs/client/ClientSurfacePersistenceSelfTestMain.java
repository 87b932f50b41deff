/*
 * Checks that records received from the server are written to disk in the background, that a
 * repeated revision is skipped, and that the written data can be read back both directly and
 * through the async disk cache. main takes the first present record from the source directory and
 * points the cache and config directories at a fresh temp directory. It stores a higher-revision
 * copy twice and then the original, waits for three write outcomes, and checks the file on disk
 * and the cache metrics. The finally block shuts the cache down and deletes the temp tree whether
 * or not a check failed.
 */
package dev.vuy.hvs.client;

import dev.vuy.hvs.runtime.SurfaceDatabase;
import dev.vuy.hvs.runtime.SurfaceStreamingScheduler;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceRegionFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Proves that a received server record is persisted asynchronously, deduplicated by revision, and can be
 * loaded again by the client disk cache.
 */
public final class ClientSurfacePersistenceSelfTestMain {
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.sfr");

    private ClientSurfacePersistenceSelfTestMain() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: clientSurfacePersistenceSelfTest <directory-containing-sfr>");
            System.exit(2);
        }
        Path source = Path.of(args[0]).toAbsolutePath();
        // The source directory itself holds the r.X.Z.sfr files, with no dimension subdirectory.
        SurfaceChunkRecord sample = firstPresentRecord(source);
        Path temporary = Files.createTempDirectory("hvs-client-persistence-");
        System.setProperty("highvelocitystreaming.clientCacheDir", temporary.toString());
        System.setProperty("highvelocitystreaming.clientConfigDir", temporary.resolve("config").toString());
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();
        ClientSurfaceDiskCache disk = ClientSurfaceDiskCache.INSTANCE;
        try {
            disk.setEnabled(true);
            // Same payload and checksum as the sample; only the revision is raised by 100.
            SurfaceChunkRecord newer = withRevision(sample, sample.revision() + 100);
            disk.storeReceived(Level.OVERWORLD, newer);
            disk.storeReceived(Level.OVERWORLD, newer); // duplicate revision: expected to be skipped
            // Stored last with the lower revision; the checks below expect this write to land,
            // leaving the sample's revision on disk.
            disk.storeReceived(Level.OVERWORLD, sample);
            long writeDeadline = System.nanoTime() + 3_000_000_000L;
            // Each of the three store calls must end as completed or skipped; polling every 2 ms
            // for up to three seconds waits for the background writer.
            while (disk.metrics().writesCompleted() + disk.metrics().writesSkipped() < 3L
                    && System.nanoTime() < writeDeadline) {
                Thread.sleep(2);
            }
            disk.clearSession();
            SurfaceChunkRecord persisted;
            // Reads the file directly, without the client cache, after clearSession;
            // try-with-resources closes the database before the same data is reloaded through the
            // cache.
            try (SurfaceDatabase database = new SurfaceDatabase(temporary.resolve("overworld"))) {
                persisted = database.readRecord(sample.chunkX(), sample.chunkZ());
            }
            // The checksum alone cannot tell the two copies apart, since withRevision keeps it, so
            // the revision check decides which write was persisted.
            if (persisted == null || persisted.checksum() != sample.checksum()
                    || persisted.revision() != sample.revision()) {
                throw new IllegalStateException("Persisted SFR record did not match the received record");
            }
            SurfaceChunkCache cache = new SurfaceChunkCache();
            SurfaceStreamingScheduler.Plan plan = SurfaceStreamingScheduler.plan(
                    sample.chunkX() * 16.0 + 8.0, sample.chunkZ() * 16.0 + 8.0,
                    Vec3.ZERO, 0.0, Optional.empty());
            // Same request-and-pump polling as a cold load, now reading what this run wrote.
            long readDeadline = System.nanoTime() + 3_000_000_000L;
            while (!cache.contains(sample.chunkX(), sample.chunkZ()) && System.nanoTime() < readDeadline) {
                disk.requestPlan(Level.OVERWORLD, plan, cache);
                disk.pump(cache);
                Thread.sleep(2);
            }
            disk.pump(cache);
            if (cache.get(sample.chunkX(), sample.chunkZ()) == null) {
                throw new IllegalStateException("Persisted record was not reloaded by the async client cache");
            }
            ClientSurfaceDiskCache.Metrics metrics = disk.metrics();
            // Expected tallies are two completed writes (newer, then sample) and one skip (the
            // duplicate newer), with no failures or rejections and at least one read hit.
            if (metrics.writeFailures() != 0L || metrics.writesRejected() != 0L
                    || metrics.writesCompleted() != 2L || metrics.writesSkipped() != 1L
                    || metrics.hits() == 0L) {
                throw new IllegalStateException("Unexpected persistence metrics: " + metrics);
            }
            System.out.printf("Client Surface persistence selftest: PASS chunk=%d,%d writes=%d skipped=%d hits=%d bytes=%d%n",
                    sample.chunkX(), sample.chunkZ(), metrics.writesCompleted(), metrics.writesSkipped(),
                    metrics.hits(), metrics.compressedBytesWritten());
            cache.clear();
        } finally {
            disk.shutdown();
            try (Stream<Path> paths = Files.walk(temporary)) {
                // Reverse path order lists children before their parents, so each directory is
                // already empty when it is deleted.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(path);
                }
            }
        }
    }

    /**
     * Copies every field unchanged except revision.
     */
    private static SurfaceChunkRecord withRevision(SurfaceChunkRecord record, int revision) {
        return new SurfaceChunkRecord(
                record.chunkX(), record.chunkZ(), revision, record.recordVersion(), record.sectionMask(),
                record.compression(), record.uncompressedLength(), record.checksum(), record.state(),
                record.compressed());
    }

    /**
     * Scans sorted region files and Z-major local slots and returns the first present record;
     * non-region files are skipped, and it throws if no such record exists.
     */
    private static SurfaceChunkRecord firstPresentRecord(Path directory) throws Exception {
        if (!Files.isDirectory(directory)) {
            throw new IllegalStateException("Missing Surface directory: " + directory);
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
                            SurfaceChunkRecord record = region.readRecord(
                                    (regionX << 5) + localX,
                                    (regionZ << 5) + localZ);
                            if (record != null && record.present()) {
                                return record;
                            }
                        }
                    }
                }
            }
        }
        throw new IllegalStateException("No present Surface record under " + directory);
    }
}
