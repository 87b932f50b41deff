/*
 * Round-trips one 256-column surface chunk through the binary codec with LZ4 and checks that
 * packed light survives. It fills constant height, water, collision and shade arrays and builds
 * one light byte per column. It then encodes the chunk, checks the record header, decodes it and
 * compares the light. It also checks that withRevision keeps the light array and that the
 * constructor without a light argument reports full skylight and no block light. Any failed check
 * throws IllegalStateException through require, and success prints the version and sizes.
 */
package dev.vuy.hvs.surface;

import java.util.Arrays;
import java.util.List;

public final class SurfaceLightCodecSelfTestMain {
    private SurfaceLightCodecSelfTestMain() {}

    public static void main(String[] args) throws Exception {
        short[] terrain = new short[256];
        short[] water = new short[256];
        short[] collision = new short[256];
        Arrays.fill(terrain, (short) 64);
        Arrays.fill(water, (short) -32768);
        Arrays.fill(collision, (short) 64);
        byte[] material = new byte[256];
        byte[] flags = new byte[256];
        byte[] shade = new byte[256];
        Arrays.fill(shade, (byte) -32);
        byte[] light = new byte[256];
        // Sky light in the high nibble, block light in the low nibble.
        for (int i = 0; i < light.length; i++) {
            // Sky steps 15, 14, 13, 12 and repeats every four indices, while block rises by one
            // every four indices and wraps after 15. For i = 5, sky is 14, block is 1 and the byte
            // is 0xE1. Index 0 gives 0xF0, which is the sky 15 and block 0 that the column (0,0)
            // check expects.
            int sky = 15 - (i & 3);
            int block = (i >> 2) & 15;
            light[i] = (byte) ((sky << 4) | block);
        }
        SurfaceChunkData source = new SurfaceChunkData(17, -23, 42, terrain, water, collision, material, flags,
                new int[257], new short[0], new short[0], new byte[0], new byte[0],
                List.of("minecraft:stone"), new byte[16], List.of("minecraft:plains"), shade, light);
        SurfaceChunkRecord record = SurfaceChunkBinaryCodec.encodeRecord(source, SurfaceCompression.LZ4);
        require(record.recordVersion() == 4, "expected Surface record v4");
        // The value 4 in the section mask is the bit the message ties to the LIGHT section, so a
        // record that omits light fails here before decoding.
        require((record.sectionMask() & 4) != 0,
                "Surface v4 record did not advertise LIGHT section");
        SurfaceChunkData decoded = SurfaceChunkBinaryCodec.decodeRecord(record);
        require(Arrays.equals(light, decoded.packedLight()), "packed light changed during codec round-trip");
        require(decoded.skyLight(0, 0) == 15 && decoded.blockLight(0, 0) == 0,
                "packed light nibble decoding failed at first column");
        require(Arrays.equals(light, decoded.withRevision(43).packedLight()), "withRevision dropped packed light");
        SurfaceChunkData legacyStyle = new SurfaceChunkData(0, 0, 0, terrain, water, collision, material, flags,
                new int[257], new short[0], new short[0], new byte[0], new byte[0],
                List.of("minecraft:stone"), new byte[16], List.of("minecraft:plains"), shade);
        require(legacyStyle.skyLight(0, 0) == 15 && legacyStyle.blockLight(0, 0) == 0,
                "v3 compatibility constructor did not default to full skylight");
        System.out.printf("HVS Surface light codec self-test PASS version=%d raw=%d compressed=%d lightBytes=%d%n",
                record.recordVersion(), record.uncompressedLength(), record.compressedLength(), light.length);
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
