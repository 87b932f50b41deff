/*
 * Counts, over the first few surface region files of a database root, how many chunks are stored,
 * how many are non-empty and what share of their columns carry a collision height. main lists the
 * .sfr files and sorts them by path. It then visits each of the 32x32 chunks of each region
 * through one SurfaceDatabase, decoding only non-empty records, and prints a single summary line.
 */
package dev.vuy.hvs.runtime;

import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceChunkRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Stream;

public final class SurfaceCollisionStatsMain {
    private SurfaceCollisionStatsMain() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            throw new IllegalArgumentException("Usage: <surface-db-root> [maxRegions]");
        }
        Path root = Path.of(args[0]);
        // The optional second argument caps the regions scanned, 8 by default; 0 or a negative
        // value scans none, because the cap is checked before each region.
        int maxRegions = args.length >= 2 ? Integer.parseInt(args[1]) : 8;
        long chunks = 0L;
        long nonEmpty = 0L;
        long validCollisionColumns = 0L;
        long totalCollisionColumns = 0L;
        int scannedRegions = 0;
        try (Stream<Path> paths = Files.list(root); SurfaceDatabase database = new SurfaceDatabase(root)) {
            // Names are matched as r.<x>.<z>.sfr with optional minus signs, and the list is sorted
            // by path text, so the cap takes files in that order, such as r.-1.0.sfr before
            // r.0.0.sfr.
            for (Path path : paths.filter(p -> p.getFileName().toString().matches("r\\.-?\\d+\\.-?\\d+\\.sfr")).sorted().toList()) {
                if (scannedRegions >= maxRegions) {
                    break;
                }
                scannedRegions++;
                String[] parts = path.getFileName().toString().split("\\.");
                int regionX = Integer.parseInt(parts[1]);
                int regionZ = Integer.parseInt(parts[2]);
                for (int localZ = 0; localZ < 32; localZ++) {
                    for (int localX = 0; localX < 32; localX++) {
                        // Region to chunk coordinates: region -1 with localX 0 gives chunk -32,
                        // and localX 31 gives chunk -1.
                        int chunkX = regionX * 32 + localX;
                        int chunkZ = regionZ * 32 + localZ;
                        SurfaceChunkRecord record = database.readRecord(chunkX, chunkZ);
                        if (record == null) {
                            continue;
                        }
                        chunks++;
                        // Empty records are counted as chunks but never decoded, so their columns
                        // do not enter the collision totals.
                        if (record.empty()) {
                            continue;
                        }
                        nonEmpty++;
                        SurfaceChunkData data = SurfaceChunkBinaryCodec.decodeRecord(record);
                        for (short value : data.collisionHeight()) {
                            totalCollisionColumns++;
                            // -32768 marks a column without a collision height
                            if (value != -32768) {
                                validCollisionColumns++;
                            }
                        }
                    }
                }
            }
        }
        // Guards the division when no non-empty chunk was found; the percentage is then reported
        // as 0.00.
        double percent = totalCollisionColumns == 0L ? 0.0 : validCollisionColumns * 100.0 / totalCollisionColumns;
        System.out.printf(Locale.ROOT,
                "SFR collision stats: root=%s regions=%d chunks=%d nonEmpty=%d validCollision=%d/%d (%.2f%%)%n",
                root.toAbsolutePath(), scannedRegions, chunks, nonEmpty, validCollisionColumns, totalCollisionColumns, percent);
    }
}
