/*
 * Serves surface chunk records from region files under one root directory, opening each region
 * file on first use and keeping at most 32 open in least-recently-used order. Every public method
 * is synchronized on the database, so the map of open regions and the closed flag are only touched
 * under that lock. Reads and version checks map a chunk to its region, reuse or open that file,
 * then delegate to it. invalidateRegion drops a cached handle so the next access reopens the file,
 * and after close every call except close fails.
 */
package dev.vuy.hvs.runtime;

import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceRegionFile;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Owns one root directory and the small LRU of currently open Surface .sfr files.
 */
public final class SurfaceDatabase implements Closeable {
    private static final int MAX_OPEN_REGIONS = 32;

    private final Path root;
    /**
     * Access-order map (third argument true): each get or put moves the entry to the end, so the
     * first entry in iteration is the least recently used region.
     */
    private final LinkedHashMap<Long, SurfaceRegionFile> open = new LinkedHashMap<>(MAX_OPEN_REGIONS, 0.75F, true);
    private boolean closed;

    public SurfaceDatabase(Path root) {
        this.root = root;
    }

    public Path root() {
        return root;
    }

    public synchronized SurfaceChunkRecord readRecord(int chunkX, int chunkZ) throws IOException {
        ensureOpen();
        // The arithmetic shift floors toward negative infinity, giving 32 chunks per region: chunk
        // 31 is region 0, chunk 32 is region 1, and chunk -1 is region -1.
        int regionX = chunkX >> 5;
        int regionZ = chunkZ >> 5;
        // regionX fills the high 32 bits and the mask keeps regionZ in the low 32, so a negative Z
        // cannot sign-extend over X; this is the same packing as SurfaceOverlayRegions.pack.
        long key = ((long) regionX << 32) ^ (regionZ & 0xFFFF_FFFFL);
        SurfaceRegionFile region = open.get(key);
        if (region == null) {
            Path path = root.resolve("r." + regionX + "." + regionZ + ".sfr");
            if (!Files.isRegularFile(path)) {
                // A missing file is not cached, so a file created later is found on the next call.
                return null;
            }
            region = SurfaceRegionFile.open(path);
            open.put(key, region);
            // The new region is the most recently used entry, so trimming right after the put
            // never evicts it.
            trim();
        }
        return region.readRecord(chunkX, chunkZ);
    }

    public synchronized boolean hasRecordWithVersion(int chunkX, int chunkZ, int version) throws IOException {
        ensureOpen();
        int regionX = chunkX >> 5;
        int regionZ = chunkZ >> 5;
        long key = ((long) regionX << 32) ^ (regionZ & 0xFFFF_FFFFL);
        SurfaceRegionFile region = open.get(key);
        if (region == null) {
            Path path = root.resolve("r." + regionX + "." + regionZ + ".sfr");
            if (!Files.isRegularFile(path)) {
                return false;
            }
            region = SurfaceRegionFile.open(path);
            open.put(key, region);
            trim();
        }
        return region.hasRecordWithVersion(chunkX, chunkZ, version);
    }

    public synchronized void invalidateRegion(int chunkX, int chunkZ) throws IOException {
        ensureOpen();
        int regionX = chunkX >> 5;
        int regionZ = chunkZ >> 5;
        long key = ((long) regionX << 32) ^ (regionZ & 0xFFFF_FFFFL);
        // Closing and forgetting the handle makes the next read or version check reopen the file
        // from disk.
        SurfaceRegionFile region = open.remove(key);
        if (region != null) {
            region.close();
        }
    }

    private void trim() throws IOException {
        while (open.size() > MAX_OPEN_REGIONS) {
            Map.Entry<Long, SurfaceRegionFile> eldest = open.entrySet().iterator().next();
            // The entry is removed before closing, so a close that throws still leaves no stale
            // handle in the map.
            open.remove(eldest.getKey());
            eldest.getValue().close();
        }
    }

    private void ensureOpen() throws IOException {
        if (closed) {
            throw new IOException("HVS Surface database is closed");
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        // Every region is closed even if some fail; the first failure is rethrown only after the
        // map is cleared.
        IOException first = null;
        for (SurfaceRegionFile region : open.values()) {
            try {
                region.close();
            } catch (IOException e) {
                if (first == null) {
                    first = e;
                }
            }
        }
        open.clear();
        if (first != null) {
            throw first;
        }
    }
}
