/*
 * Compares one chunk's stored surface record against a fresh extraction from the world's Anvil
 * region file and prints a report. main decodes the chunk from its .sfr region and summarizes a
 * 7x7 collision neighbourhood and the obstacle spans of one column. If the .mca file is missing or
 * empty it prints an SFR-only report. Otherwise it bootstraps the game, reads the chunk NBT
 * through RegionFileStorage, runs AnvilSurfaceExtractor on it and counts differences column by
 * column and array by array. The differences overloads do the per-array counting.
 */
package dev.vuy.hvs.runtime;

import dev.vuy.hvs.bake.AnvilSurfaceExtractor;
import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceRegionFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.SharedConstants;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

public final class SurfaceChunkCompareMain {
    private SurfaceChunkCompareMain() {
    }

    /**
     * Arguments are the region directory, the SFR directory, the dimension id, chunk X and Z, and
     * the column's local X and Z inside the chunk; any count other than seven is rejected before
     * anything is read.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 7) {
            throw new IllegalArgumentException("Usage: <region-dir> <sfr-dir> <dimension-id> <chunkX> <chunkZ> <localX> <localZ>");
        }
        Path regionDir = Path.of(args[0]);
        Path sfrDir = Path.of(args[1]);
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, Identifier.parse(args[2]));
        int chunkX = Integer.parseInt(args[3]);
        int chunkZ = Integer.parseInt(args[4]);
        int localX = Integer.parseInt(args[5]);
        int localZ = Integer.parseInt(args[6]);
        if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15) {
            throw new IllegalArgumentException("local coordinates must be 0..15");
        }
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        // Region coordinates come from an arithmetic shift by 5, which floors toward negative
        // infinity: chunk 33 maps to region 1 and chunk -1 to region -1. The same naming is reused
        // for the .mca file below.
        Path sfrPath = sfrDir.resolve("r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".sfr");
        SurfaceRegionFile sfrRegion = SurfaceRegionFile.open(sfrPath);
        SurfaceChunkRecord record = sfrRegion.readRecord(chunkX, chunkZ);
        // The region is closed as soon as the single record is read; every later step works only
        // on the decoded data.
        sfrRegion.close();
        // A null record and a record whose present flag is false are treated alike, stopping the
        // tool before any decoding.
        if (record == null || !record.present()) {
            throw new IllegalStateException("SFR chunk not present: " + pos + " path=" + sfrPath);
        }
        SurfaceChunkData sfr = SurfaceChunkBinaryCodec.decodeRecord(record);
        // Column arrays hold 256 entries laid out Z-major, 16 per row: localX 3, localZ 2 gives (2
        // << 4) | 3 = 35.
        int index = (localZ << 4) | localX;
        // Stays Integer.MIN_VALUE, printed as -2147483648, when every column in the window lacks a
        // collision height.
        int maxCollision7x7 = Integer.MIN_VALUE;
        int columnsAtOrAbove84 = 0;
        // Scans a 7x7 window centred on the column, clipped to this chunk: columns past an edge
        // are skipped rather than read from a neighbour chunk, so at localX 0, localZ 0 only the
        // 4x4 corner of 16 columns is considered.
        for (int dz = -3; dz <= 3; dz++) {
            for (int dx = -3; dx <= 3; dx++) {
                int x = localX + dx;
                int z = localZ + dz;
                if (x < 0 || x > 15 || z < 0 || z > 15) {
                    continue;
                }
                int value = sfr.collisionHeight()[(z << 4) | x];
                // -32768 marks a column without a collision height
                if (value != -32768) {
                    maxCollision7x7 = Math.max(maxCollision7x7, value);
                    if (value >= 84) {
                        columnsAtOrAbove84++;
                    }
                }
            }
        }
        // The chosen column's obstacle spans form the half-open range from firstObstacleSpan to
        // obstacleSpanLimit; equal bounds mean no spans and the report shows "none".
        int localSpanStart = sfr.firstObstacleSpan(localX, localZ);
        int localSpanLimit = sfr.obstacleSpanLimit(localX, localZ);
        StringBuilder localSpans = new StringBuilder();
        for (int span = localSpanStart; span < localSpanLimit; span++) {
            if (localSpans.length() > 0) {
                localSpans.append(',');
            }
            // Flags are printed unsigned, so a stored byte of -1 shows as 255.
            localSpans.append('[').append(sfr.obstacleMinY()[span]).append("..").append(sfr.obstacleMaxY()[span])
                    .append(" flags=").append(Byte.toUnsignedInt(sfr.obstacleFlags()[span])).append(']');
        }
        Path mcaPath = regionDir.resolve("r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca");
        // A missing or zero-length .mca file ends the run here with the SFR values, window summary
        // and spans only, so no game bootstrap or region read happens in that case.
        if (!Files.isRegularFile(mcaPath) || Files.size(mcaPath) == 0L) {
            System.out.printf(Locale.ROOT,
                    "Surface compare chunk=%d,%d local=%d,%d block=%d,%d%nMCA absent-on-disk path=%s%nSFR terrain=%d water=%d collision=%d obstacles=%d revision=%d localSpans=%s maxCollision7x7=%d columns>=84=%d%n",
                    chunkX, chunkZ, localX, localZ, chunkX * 16 + localX, chunkZ * 16 + localZ, mcaPath.toAbsolutePath(),
                    sfr.terrainHeight()[index], sfr.waterHeight()[index], sfr.collisionHeight()[index], sfr.obstacleSpanCount(),
                    record.revision(), localSpans.length() == 0 ? "none" : localSpans.toString(), maxCollision7x7, columnsAtOrAbove84);
            return;
        }
        // Version detection and registry bootstrap run only on this path, before any Minecraft
        // chunk storage or NBT extraction is touched.
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();
        RegionStorageInfo info = new RegionStorageInfo("hvs-compare", dimension, "chunk");
        CompoundTag nbt;
        // try-with-resources closes the region storage right after the single read.
        try (RegionFileStorage storage = new RegionFileStorage(info, regionDir, false)) {
            nbt = storage.read(pos);
        }
        // Unlike on the SFR side, a region file that exists but lacks this chunk is an error
        // rather than a report.
        if (nbt == null || nbt.isEmpty()) {
            throw new IllegalStateException("MCA region exists but chunk is not present: " + pos);
        }
        SurfaceChunkData mca = AnvilSurfaceExtractor.extract(nbt, chunkX, chunkZ);
        int terrainDiff = 0;
        int waterDiff = 0;
        int collisionDiff = 0;
        int maxCollisionDelta = 0;
        // Counts, over all 256 columns, where the extracted and stored terrain, water and
        // collision heights disagree.
        for (int i = 0; i < 256; i++) {
            if (mca.terrainHeight()[i] != sfr.terrainHeight()[i]) {
                terrainDiff++;
            }
            if (mca.waterHeight()[i] != sfr.waterHeight()[i]) {
                waterDiff++;
            }
            if (mca.collisionHeight()[i] != sfr.collisionHeight()[i]) {
                collisionDiff++;
                // A column where only one side has a collision height counts as a difference but
                // is left out of the delta, so the -32768 marker never inflates it; heights 70 and
                // 64 give a delta of 6.
                if (mca.collisionHeight()[i] != -32768 && sfr.collisionHeight()[i] != -32768) {
                    maxCollisionDelta = Math.max(maxCollisionDelta, Math.abs(mca.collisionHeight()[i] - sfr.collisionHeight()[i]));
                }
            }
        }
        // These counts compare whole arrays with the helpers below, so a length mismatch also adds
        // to them.
        int terrainMaterialDiff = differences(mca.terrainMaterialIndex(), sfr.terrainMaterialIndex());
        int flagDiff = differences(mca.flags(), sfr.flags());
        int obstacleOffsetDiff = differences(mca.obstacleColumnOffsets(), sfr.obstacleColumnOffsets());
        int obstacleMinDiff = differences(mca.obstacleMinY(), sfr.obstacleMinY());
        int obstacleMaxDiff = differences(mca.obstacleMaxY(), sfr.obstacleMaxY());
        int obstacleMaterialDiff = differences(mca.obstacleMaterialIndex(), sfr.obstacleMaterialIndex());
        int obstacleFlagDiff = differences(mca.obstacleFlags(), sfr.obstacleFlags());
        int biomeSampleDiff = differences(mca.biomeSampleIndex(), sfr.biomeSampleIndex());
        int bakedShadeDiff = differences(mca.bakedShade(), sfr.bakedShade());
        int packedLightDiff = differences(mca.packedLight(), sfr.packedLight());
        // Palettes are compared with equals as a whole, giving only a yes or no rather than a
        // count.
        boolean materialPaletteEqual = mca.materialPalette().equals(sfr.materialPalette());
        boolean biomePaletteEqual = mca.biomePalette().equals(sfr.biomePalette());
        System.out.printf(Locale.ROOT,
                "Surface compare chunk=%d,%d local=%d,%d block=%d,%d%n" +
                        "MCA terrain=%d water=%d collision=%d obstacles=%d%n" +
                        "SFR terrain=%d water=%d collision=%d obstacles=%d revision=%d localSpans=%s%n" +
                        "columnDiff terrain=%d/256 water=%d/256 collision=%d/256 maxCollisionDelta=%d%n" +
                        "metadataDiff terrainMaterial=%d flags=%d obstacleOffsets=%d obstacleMin=%d obstacleMax=%d obstacleMaterial=%d obstacleFlags=%d%n" +
                        "styleDiff biomeSamples=%d bakedShade=%d packedLight=%d materialPaletteEqual=%s biomePaletteEqual=%s%n",
                chunkX, chunkZ, localX, localZ, chunkX * 16 + localX, chunkZ * 16 + localZ,
                mca.terrainHeight()[index], mca.waterHeight()[index], mca.collisionHeight()[index], mca.obstacleSpanCount(),
                sfr.terrainHeight()[index], sfr.waterHeight()[index], sfr.collisionHeight()[index], sfr.obstacleSpanCount(),
                record.revision(), localSpans.length() == 0 ? "none" : localSpans.toString(),
                terrainDiff, waterDiff, collisionDiff, maxCollisionDelta,
                terrainMaterialDiff, flagDiff, obstacleOffsetDiff, obstacleMinDiff, obstacleMaxDiff, obstacleMaterialDiff, obstacleFlagDiff,
                biomeSampleDiff, bakedShadeDiff, packedLightDiff, materialPaletteEqual, biomePaletteEqual);
    }

    /**
     * Counts positions that differ within the shorter length and adds the length gap: {1,2,3}
     * against {1,5} gives 1 for the gap plus 1 for index 1, so 2. Equal length and content give 0.
     */
    private static int differences(byte[] left, byte[] right) {
        int differences = Math.abs(left.length - right.length);
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            if (left[i] != right[i]) {
                differences++;
            }
        }
        return differences;
    }

    /**
     * Same counting as the byte overload, for short arrays such as the height columns.
     */
    private static int differences(short[] left, short[] right) {
        int differences = Math.abs(left.length - right.length);
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            if (left[i] != right[i]) {
                differences++;
            }
        }
        return differences;
    }

    /**
     * Same counting again, for int arrays.
     */
    private static int differences(int[] left, int[] right) {
        int differences = Math.abs(left.length - right.length);
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            if (left[i] != right[i]) {
                differences++;
            }
        }
        return differences;
    }
}
