/*
 * Command-line entry point that initialises the game's shared constants and registries, parses the
 * arguments, bakes a region directory through SurfaceRegionBaker.bakeDirectory and prints a
 * one-line summary.
 */
package dev.vuy.hvs.bake;

import dev.vuy.hvs.surface.SurfaceCompression;

import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.SharedConstants;
import net.minecraft.server.Bootstrap;

public final class SurfaceBakeMain {
    private SurfaceBakeMain() {
    }

    public static void main(String[] args) throws Exception {
        // Runs before any baking so that game constants and built-in registries are set up for the
        // block and biome lookups.
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();

        // Needs two to four arguments; otherwise it prints usage and exits with status 2.
        if (args.length < 2 || args.length > 4) {
            System.err.println("Usage: surfaceBake <input-region-dir> <output-dir> [max-regions] [zlib|zstd|lz4]");
            System.exit(2);
        }
        // Defaults to 0 when omitted; a non-numeric value throws NumberFormatException.
        int maxRegions = args.length >= 3 ? Integer.parseInt(args[2]) : 0;
        // The compression name is matched case-insensitively by upper-casing it in the root locale
        // and defaults to ZSTD; an unknown name makes valueOf throw IllegalArgumentException.
        var compression = args.length >= 4
                ? SurfaceCompression.valueOf(args[3].toUpperCase(Locale.ROOT))
                : SurfaceCompression.ZSTD;
        var result = SurfaceRegionBaker.bakeDirectory(
                Path.of(args[0]), Path.of(args[1]), maxRegions, compression
        );
        // Byte counts are shown in MiB by dividing by 1024 * 1024, and the compression ratio is
        // shown as a percentage.
        System.out.printf(
                "Surface bake complete: compression=%s regions=%d chunks=%d failed=%d input=%.2f MiB output=%.2f MiB ratio=%.2f%% avg=%.0f B/chunk obstacles=%.1f spans/chunk time=%.2fs rate=%.1f chunks/s%n",
                result.compression(),
                result.regions(),
                result.chunks(),
                result.failedChunks(),
                result.inputBytes() / (1024.0 * 1024.0),
                result.outputBytes() / (1024.0 * 1024.0),
                result.compressionRatio() * 100.0,
                result.averageOutputBytesPerChunk(),
                result.averageObstacleSpansPerChunk(),
                result.seconds(),
                result.chunksPerSecond()
        );
    }
}
