/*
 * Rewrites each surface region file into the output directory, copying every chunk record
 * unchanged except its packed light, which is recomputed from the matching chunk in the Anvil
 * region directory through Minecraft's RegionFileStorage. Region files are handled in sorted
 * file-name order, and each region's 32 by 32 chunk slots are walked row by row along z. If the
 * Anvil chunk is absent or empty, the old light bytes are kept and the chunk is counted under
 * missingMca. A single summary line reports the counts and how much the output grew or shrank
 * against the source.
 */
package dev.vuy.hvs.bake;

import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceCompression;
import dev.vuy.hvs.surface.SurfaceRegionFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

/** Adds baked Minecraft light bytes to an existing v3 .sfr database without regenerating terrain. */
public final class SurfaceLightUpgradeMain {
    /**
     * File names like r.-1.2.sfr match, with signed groups giving rx = -1 and rz = 2.
     */
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.sfr");
    private SurfaceLightUpgradeMain() {}

    public static void main(String[] args) throws Exception {
        // Minecraft's version detection and bootstrap run before any of its NBT or chunk storage
        // classes are used below.
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();
        // A wrong argument count exits with status 2 before any directory is created.
        if (args.length != 3) {
            System.err.println("Usage: surfaceLightUpgrade <v3-sfr-dir> <mca-region-dir> <v4-output-dir>");
            System.exit(2);
        }
        Path src = Path.of(args[0]), mca = Path.of(args[1]), out = Path.of(args[2]);
        Files.createDirectories(out);
        RegionStorageInfo info = new RegionStorageInfo(
                "hvs-surface-light-upgrade", Level.OVERWORLD, "chunk");
        long regions = 0, present = 0, empty = 0, missingMca = 0;
        long srcBytes = 0, outBytes = 0;
        try (RegionFileStorage source = new RegionFileStorage(info, mca, false);
             Stream<Path> list = Files.list(src)) {
            for (Path input : list.filter(p -> REGION.matcher(p.getFileName().toString()).matches())
                    .sorted().toList()) {
                // The filter's matcher is discarded, so the name is matched again to get the
                // coordinate groups; for filtered paths this check always passes.
                Matcher m = REGION.matcher(input.getFileName().toString());
                if (!m.matches()) {
                    continue;
                }
                int rx = Integer.parseInt(m.group(1)), rz = Integer.parseInt(m.group(2));
                Path output = out.resolve(input.getFileName().toString());
                srcBytes += Files.size(input);
                try (SurfaceRegionFile in = SurfaceRegionFile.open(input);
                     SurfaceRegionFile.Writer w = SurfaceRegionFile.create(output, rx, rz)) {
                    for (int lz = 0; lz < 32; lz++) {
                        for (int lx = 0; lx < 32; lx++) {
                            // Region coordinates are shifted left by 5 (times 32), so rx = -1 with
                            // lx = 3 gives cx = -32 + 3 = -29.
                            int cx = (rx << 5) + lx, cz = (rz << 5) + lz;
                            SurfaceChunkRecord record = in.readRecord(cx, cz);
                            // A null record is skipped, so nothing is written for that slot in the
                            // output.
                            if (record == null) {
                                continue;
                            }
                            // Empty markers keep their revision and are copied without reading any
                            // Anvil data.
                            if (record.empty()) {
                                w.markEmpty(cx, cz, record.revision());
                                empty++;
                                continue;
                            }
                            SurfaceChunkData old = SurfaceChunkBinaryCodec.decodeRecord(record);
                            CompoundTag tag = source.read(new ChunkPos(cx, cz));
                            byte[] light;
                            if (tag == null || tag.isEmpty()) {
                                light = old.packedLight();
                                missingMca++;
                            } else {
                                // The stored terrain, water and collision heights are passed in,
                                // so only the light is derived and the terrain is not
                                // re-extracted.
                                light = AnvilSurfaceExtractor.extractPackedLightOnly(
                                        tag, old.terrainHeight(), old.waterHeight(), old.collisionHeight());
                            }
                            // Every field is copied from the decoded record, and only the light
                            // array is replaced.
                            SurfaceChunkData updated = new SurfaceChunkData(old.chunkX(), old.chunkZ(),
                                    old.revision(), old.terrainHeight(), old.waterHeight(),
                                    old.collisionHeight(), old.terrainMaterialIndex(), old.flags(),
                                    old.obstacleColumnOffsets(), old.obstacleMinY(), old.obstacleMaxY(),
                                    old.obstacleMaterialIndex(), old.obstacleFlags(),
                                    old.materialPalette(), old.biomeSampleIndex(), old.biomePalette(),
                                    old.bakedShade(), light);
                            byte[] raw = SurfaceChunkBinaryCodec.encodeRaw(updated);
                            // The output keeps the source record's compression, so size changes
                            // come from the new light bytes.
                            SurfaceCompression compression = record.compression();
                            byte[] payload = compression.compress(raw);
                            // The record is stamped with the codec's current version and full
                            // mask, and its length and checksum are taken over the uncompressed
                            // bytes.
                            w.writeChunk(new SurfaceChunkRecord(cx, cz, record.revision(),
                                    SurfaceChunkBinaryCodec.RECORD_VERSION,
                                    SurfaceChunkBinaryCodec.FULL_MASK, compression,
                                    raw.length, SurfaceChunkBinaryCodec.checksum(raw),
                                    SurfaceChunkRecord.STATE_PRESENT, payload));
                            present++;
                        }
                    }
                }
                // The size is read after the try block has closed the writer.
                outBytes += Files.size(output);
                regions++;
            }
        }
        // The delta is relative to the source size, so 100 MiB in and 104 MiB out prints 4.00%,
        // and it is 0 when the source is empty.
        System.out.printf("HVS light upgrade PASS regions=%d present=%d empty=%d missingMca=%d sourceMiB=%.2f outputMiB=%.2f delta=%.2f%%%n",
                regions, present, empty, missingMca, srcBytes / 1048576.0, outBytes / 1048576.0,
                srcBytes == 0 ? 0 : ((outBytes - srcBytes) * 100.0 / srcBytes));
    }
}
