package dev.vuy.hvs.runtime;

import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceCompression;
import dev.vuy.hvs.surface.SurfaceRegionFile;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stages version-4 records for the prebaked database in memory. commit rewrites each touched region
 * as its existing records with the staged ones over them, through a temporary file and an atomic
 * move; discard drops the stage. Not thread-safe: the pipeline calls it under its own lock.
 */
final class LegacySurfacePrebakeWriter {
    /** Called after a region file was replaced. */
    @FunctionalInterface
    interface RegionCommitted {
        void committed(int regionX, int regionZ) throws IOException;
    }

    private final Path prebakedRoot;
    /** Region key (X high, Z low) to the staged records by slot; the last write of a slot wins. */
    private final TreeMap<Long, TreeMap<Integer, SurfaceChunkRecord>> staged = new TreeMap<>();

    LegacySurfacePrebakeWriter(Path prebakedRoot) {
        this.prebakedRoot = prebakedRoot;
    }

    SurfaceChunkRecord write(SurfaceChunkData data) throws IOException {
        SurfaceChunkRecord record = SurfaceChunkBinaryCodec.encodeRecord(data, SurfaceCompression.ZSTD);
        long region = ((long) (data.chunkX() >> 5) << 32) ^ ((data.chunkZ() >> 5) & 0xFFFF_FFFFL);
        staged.computeIfAbsent(region, key -> new TreeMap<>())
                .put((data.chunkZ() & 31) << 5 | (data.chunkX() & 31), record);
        return record;
    }

    void commit(RegionCommitted committed) throws IOException {
        Files.createDirectories(prebakedRoot);
        try {
            for (Map.Entry<Long, TreeMap<Integer, SurfaceChunkRecord>> region : staged.entrySet()) {
                int regionX = (int) (region.getKey() >> 32);
                int regionZ = (int) (long) region.getKey();
                commitRegion(regionX, regionZ, region.getValue());
                committed.committed(regionX, regionZ);
            }
        } finally {
            staged.clear();
        }
    }

    void discard() throws IOException {
        staged.clear();
    }

    private void commitRegion(int regionX, int regionZ, Map<Integer, SurfaceChunkRecord> records)
            throws IOException {
        Path target = prebakedRoot.resolve("r." + regionX + "." + regionZ + ".sfr");
        Path temporary = prebakedRoot.resolve(".r." + regionX + "." + regionZ + ".sfr.staged-"
                + ProcessHandle.current().pid());
        try {
            try (SurfaceRegionFile.Writer writer = SurfaceRegionFile.create(temporary, regionX, regionZ)) {
                if (Files.isRegularFile(target)) {
                    try (SurfaceRegionFile existing = SurfaceRegionFile.open(target)) {
                        for (int slot = 0; slot < SurfaceRegionFile.ENTRIES; slot++) {
                            if (records.containsKey(slot)) {
                                continue;
                            }
                            SurfaceChunkRecord old = existing.readRecord(
                                    (regionX << 5) + (slot & 31), (regionZ << 5) + (slot >> 5));
                            if (old != null) {
                                writer.writeChunk(old);
                            }
                        }
                    }
                }
                for (SurfaceChunkRecord record : records.values()) {
                    writer.writeChunk(record);
                }
            }
            try {
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
