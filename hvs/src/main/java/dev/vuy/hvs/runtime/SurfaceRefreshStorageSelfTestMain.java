/*
 * Runs three storage checks in a temporary directory, deleted at the end. The first covers the
 * region cache writer: one chunk is encoded at revision 200 and at revision 100, the newer is
 * written and synced, and the older must be refused. The second covers closing: a writer and a
 * database are each closed twice, and a later write or read must throw IOException instead of
 * reopening a region; the region file on disk must then still hold revision 200. The third covers
 * the pipeline: after LRU eviction, a stale completion for the same chunk must still be refused by
 * both the compressed and decoded caches. Any failed check throws IllegalStateException.
 */
package dev.vuy.hvs.runtime;

import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceCompression;
import dev.vuy.hvs.surface.SurfaceRegionFile;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public final class SurfaceRefreshStorageSelfTestMain {
    private SurfaceRefreshStorageSelfTestMain() {
    }

    public static void main(String[] arguments) throws Exception {
        Path root = Files.createTempDirectory("hvs-refresh-storage-");
        try {
            // Every record in this test is built from this one chunk, so records differ only in
            // the revision set through withRevision.
            SurfaceChunkData base = new SurfaceChunkData(0, 0, 0,
                    new short[256], new short[256], new short[256],
                    new byte[256], new byte[256], new int[257],
                    new short[0], new short[0], new byte[0], new byte[0],
                    List.of("minecraft:stone"));
            SurfaceChunkRecord refreshed = SurfaceChunkBinaryCodec
                    .encodeRecord(base.withRevision(200), SurfaceCompression.LZ4);
            SurfaceChunkRecord stale = SurfaceChunkBinaryCodec
                    .encodeRecord(base.withRevision(100), SurfaceCompression.LZ4);
            Path writerRoot = root.resolve("writer");
            try (SurfaceRegionCacheWriter writer = new SurfaceRegionCacheWriter(writerRoot)) {
                // The authoritative write must be accepted and synced before the stale write is
                // tried, so the refusal below is judged against revision 200.
                if (!writer.writeAndSync(refreshed)) {
                    throw new IllegalStateException("Authoritative refresh write was rejected");
                }
                // The revision has to be readable from the same open writer straight away, without
                // reopening the region.
                if (writer.currentRevision(0, 0) != 200) {
                    throw new IllegalStateException("Refresh revision was not immediately visible");
                }
                // Revision 100 is below the stored 200, so write must return false; a true here
                // means the older completion replaced the refresh.
                if (writer.write(stale)) {
                    throw new IllegalStateException("Stale JIT completion overwrote refresh revision");
                }
            }

            // A fresh writer on the same root is closed twice; the second close must not throw.
            SurfaceRegionCacheWriter closedWriter = new SurfaceRegionCacheWriter(writerRoot);
            closedWriter.close();
            closedWriter.close();
            try {
                // Writing after close must throw IOException. The empty catch is the passing path,
                // and reaching the throw below means the region was reopened.
                closedWriter.write(refreshed);
                throw new IllegalStateException("Closed JIT writer reopened a region");
            } catch (IOException expectedWriteFailure) {}

            // The database gets the same close-twice check, with a read instead of a write.
            SurfaceDatabase closedDatabase = new SurfaceDatabase(writerRoot);
            closedDatabase.close();
            closedDatabase.close();
            try {
                closedDatabase.readRecord(0, 0);
                throw new IllegalStateException("Closed Surface database reopened a region");
            } catch (IOException expectedReadFailure) {}

            Path regionPath = writerRoot.resolve("r.0.0.sfr");
            if (!Files.isRegularFile(regionPath) || Files.size(regionPath) <= 0L) {
                throw new IllegalStateException("Synchronized refresh did not produce a durable JIT region");
            }
            // The region file is opened directly, without the writer, so revision 200 is shown to
            // be on disk and not only in the writer's memory.
            try (SurfaceRegionFile region = SurfaceRegionFile.open(regionPath)) {
                SurfaceChunkRecord stored = region.readRecord(0, 0);
                if (stored == null || stored.revision() != 200) {
                    throw new IllegalStateException("Durable revision mismatch: " +
                            (stored == null ? "missing" : stored.revision()));
                }
            }

            // The pipeline runs under its own subdirectory so its prebaked and jit roots stay
            // apart from the writer's files.
            verifyRamHighWaterSurvivesLru(root.resolve("pipeline"), base);
            System.out.println("Surface refresh storage self-test passed: durable stale write, post-LRU stale completion and post-close read/write reopen rejected");
        } finally {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse path order lists each directory's contents before the directory itself,
                // so every directory is already empty when it is deleted.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(path);
                }
            }
        }
    }

    private static void verifyRamHighWaterSurvivesLru(Path root, SurfaceChunkData base) throws Exception {
        // The worker group is shared with the pipeline and closed in finally, which runs after
        // try-with-resources has closed the pipeline.
        SurfaceRuntimePipeline.WorkerGroup workers = new SurfaceRuntimePipeline.WorkerGroup();
        try (SurfaceRuntimePipeline pipeline = new SurfaceRuntimePipeline(
                "minecraft:overworld", root.resolve("prebaked"), root.resolve("jit"), workers)) {
            // The record inserted below carries a payload one byte longer than the first budget of
            // 1 << 20, so storing it under another key must push chunk (0, 0) out.
            pipeline.setCacheBudgets(1L << 20, 1);
            SurfaceChunkRecord installed = pipeline.installRefreshed(base);
            long keyA = pack(0, 0);
            long keyB = pack(1, 0);

            // putCompressed is private and is reached by reflection so that a late completion can
            // be injected directly; it returns Boolean, which is unboxed below.
            Method putCompressed = SurfaceRuntimePipeline.class.getDeclaredMethod(
                    "putCompressed", long.class, SurfaceChunkRecord.class);
            putCompressed.setAccessible(true);
            SurfaceChunkRecord oversized = new SurfaceChunkRecord(
                    1, 0, 0, installed.recordVersion(), installed.sectionMask(),
                    SurfaceCompression.LZ4, 1, 0, (byte) 1,
                    new byte[(int) (1L << 20) + 1]);
            // The oversized record goes under keyB, so it can only evict keyA and never replace
            // it.
            if (!(Boolean) putCompressed.invoke(pipeline, keyB, oversized)) {
                throw new IllegalStateException("LRU pressure record was unexpectedly rejected");
            }
            if (pipeline.getCached(0, 0) != null) {
                throw new IllegalStateException("Authoritative compressed record was not LRU-evicted");
            }
            SurfaceChunkRecord stale = SurfaceChunkBinaryCodec
                    .encodeRecord(base.withRevision(0), SurfaceCompression.LZ4);
            // Both checks are needed: returning false alone could still leave a stale entry, and
            // the chunk being absent alone could hide an accepted write that was evicted again.
            if ((Boolean) putCompressed.invoke(pipeline, keyA, stale)
                    || pipeline.getCached(0, 0) != null) {
                throw new IllegalStateException("Stale compressed completion returned after authoritative LRU eviction");
            }

            // The decoded hot cache is checked the same way, with a second chunk under keyB
            // providing the LRU pressure.
            Method putDecoded = SurfaceRuntimePipeline.class.getDeclaredMethod(
                    "putDecodedHot", long.class, SurfaceChunkData.class);
            putDecoded.setAccessible(true);
            SurfaceChunkData other = new SurfaceChunkData(1, 0, 0,
                    new short[256], new short[256], new short[256],
                    new byte[256], new byte[256], new int[257],
                    new short[0], new short[0], new byte[0], new byte[0],
                    List.of("minecraft:stone"));
            if (!(Boolean) putDecoded.invoke(pipeline, keyB, other)) {
                throw new IllegalStateException("Decoded LRU pressure record was unexpectedly rejected");
            }
            if (pipeline.getDecodedHot(0, 0) != null) {
                throw new IllegalStateException("Authoritative decoded record was not LRU-evicted");
            }
            // The cache no longer holds the refreshed data, so refusing revision 0 has to rest on
            // a revision remembered beyond eviction.
            if ((Boolean) putDecoded.invoke(pipeline, keyA, base.withRevision(0))
                    || pipeline.getDecodedHot(0, 0) != null) {
                throw new IllegalStateException("Stale decoded completion returned after authoritative LRU eviction");
            }
        } finally {
            workers.close();
        }
    }

    /* Chunk X in the high 32 bits, chunk Z in the low 32 bits. */
    private static long pack(int x, int z) {
        // Masking z stops a negative z from sign-extending into the x half. For example, pack(0,
        // -1) is 4294967295 and pack(1, 0) is 4294967296. The halves never overlap, so the XOR
        // acts as an OR.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }
}
