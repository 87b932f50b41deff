/*
 * Builds a chunk with known lighting, stores it as an Anvil region under a world folder, and
 * writes a version-3 surface region file from its extracted surface with the light bytes cut off.
 * The converter main and the light-upgrade main then each read that version-3 folder and write
 * their own output folder. Every output must hold version-4 records whose packed light equals a
 * fresh extraction from the same chunk. The revision, the heights and the empty chunk's record
 * must also come through unchanged.
 */
package dev.vuy.hvs.bake;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceCompression;
import dev.vuy.hvs.surface.SurfaceRegionFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SurfaceV3ToV4ConverterTest {
    /** Version-3 records of two chunks, converted and upgraded, come out as version 4 with the world's light. */
    @Test
    void convertedAndUpgradedRecordsCarryTheWorldsLight(@TempDir Path root) throws Exception {
        CompoundTag lit = SurfaceRegionBakerTest.stoneChunk(1, 2);
        CompoundTag air = new CompoundTag();
        // An extra section at Y 5 with uniformly filled light arrays: each 2048-byte array holds
        // one nibble per block of a 16×16×16 section, so every block gets the same block and sky
        // value.
        air.putByte("Y", (byte) 5);
        byte[] block = new byte[2048];
        Arrays.fill(block, (byte) 0x77);
        air.putByteArray("BlockLight", block);
        byte[] sky = new byte[2048];
        Arrays.fill(sky, (byte) 0xAA);
        air.putByteArray("SkyLight", sky);
        ((ListTag) lit.get("sections")).add(air);
        // The converter is given the world folder and the upgrader this region folder directly, so
        // the chunk must sit at the dimension's region path for both of them to find it.
        Path regionDir = root.resolve("world/dimensions/minecraft/overworld/region");
        Files.createDirectories(regionDir);
        SurfaceRegionBakerTest.writeMca(regionDir, lit);

        Path v3 = root.resolve("v3");
        SurfaceChunkData data = AnvilSurfaceExtractor.extract(lit, 1, 2).withRevision(77);
        try (SurfaceRegionFile.Writer writer = SurfaceRegionFile.create(v3.resolve("r.0.0.sfr"), 0, 0)) {
            byte[] v4 = SurfaceChunkBinaryCodec.encodeRaw(data);
            byte[] raw = Arrays.copyOf(v4, v4.length - 256); // a version-3 body has no light bytes
            // Fields in order: chunk coordinates, revision 77, record version 3, section mask,
            // compression, uncompressed length, checksum of the uncompressed bytes, state and the
            // compressed body.
            writer.writeChunk(new SurfaceChunkRecord(1, 2, 77, 3, 11, SurfaceCompression.ZLIB, raw.length,
                    SurfaceChunkBinaryCodec.checksum(raw), SurfaceChunkRecord.STATE_PRESENT,
                    SurfaceCompression.ZLIB.compress(raw)));
            // An empty record at 3,3 with no body; its revision 5 must come through both
            // conversions.
            writer.writeChunk(new SurfaceChunkRecord(3, 3, 5, 3, 11, SurfaceCompression.NONE, 0, 0,
                    SurfaceChunkRecord.STATE_EMPTY, null));
        }

        SurfaceV3ToV4ConverterMain.main(new String[] {
                v3.toString(), root.resolve("world").toString(), root.resolve("out-v4").toString(), "--verify"});
        SurfaceLightUpgradeMain.main(new String[] {v3.toString(), regionDir.toString(), root.resolve("up").toString()});

        // The expected light is extracted straight from the chunk's NBT with the already extracted
        // heights, so both outputs are compared against one reference.
        byte[] light = AnvilSurfaceExtractor.extractPackedLightOnly(
                lit, data.terrainHeight(), data.waterHeight(), data.collisionHeight());
        // Pinning the first byte makes sure the reference is not all zero, which would let an
        // output with no light written still pass.
        assertEquals((byte) 0xA7, light[0]);
        for (Path out : new Path[] {root.resolve("out-v4/r.0.0.sfr"), root.resolve("up/r.0.0.sfr")}) {
            try (SurfaceRegionFile region = SurfaceRegionFile.open(out)) {
                SurfaceChunkRecord record = region.readRecord(1, 2);
                assertEquals(4, record.recordVersion());
                SurfaceChunkData converted = SurfaceChunkBinaryCodec.decodeRecord(record);
                assertArrayEquals(light, converted.packedLight());
                assertEquals(77, converted.revision());
                assertArrayEquals(data.terrainHeight(), converted.terrainHeight());
                assertEquals(5, region.readRecord(3, 3).revision());
            }
        }
    }
}
