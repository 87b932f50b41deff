package dev.vuy.hvs.runtime;

import dev.vuy.hvs.bake.SurfaceV3ToV4ConverterMain;
import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceCompression;
import dev.vuy.hvs.surface.SurfaceRegionFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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
        long region = SurfaceOverlayRegions.pack(data.chunkX() >> 5, data.chunkZ() >> 5);
        staged.computeIfAbsent(region, key -> new TreeMap<>())
                .put((data.chunkZ() & 31) << 5 | (data.chunkX() & 31), record);
        return record;
    }

    void commit(RegionCommitted committed) throws IOException {
        Files.createDirectories(prebakedRoot);
        try {
            for (Map.Entry<Long, TreeMap<Integer, SurfaceChunkRecord>> region : staged.entrySet()) {
                int regionX = SurfaceOverlayRegions.regionX(region.getKey());
                int regionZ = SurfaceOverlayRegions.regionZ(region.getKey());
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
        String name = SurfaceOverlayRegions.fileName(regionX, regionZ);
        Path target = prebakedRoot.resolve(name);
        Path temporary = prebakedRoot.resolve("." + name + ".staged-" + ProcessHandle.current().pid());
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
            SurfaceV3ToV4ConverterMain.moveAtomically(temporary, target);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
