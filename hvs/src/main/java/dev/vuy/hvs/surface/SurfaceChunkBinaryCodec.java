/*
 * Turns one SurfaceChunkData into a checksummed, compressed SurfaceChunkRecord and back.
 * encodeBody writes every field in a fixed order and decodeBody reads them back in the same order,
 * so a change to one must be mirrored in the other. Records are built through wrap, which stamps
 * version 4, the section mask, the body length and the CRC-32 of the uncompressed body before
 * compressing. decodeRecord reverses that, checking state, version and checksum before it parses.
 * Of the mask bits only bit 2 changes the layout: when it is clear, a flag byte lists which
 * derived columns were written, and the others are rebuilt on decode.
 */
package dev.vuy.hvs.surface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Binary form of one surface chunk. A body is big-endian: chunkX, chunkZ and revision ints; terrain
 * and water heights (256 shorts each); terrain material and column flags (256 bytes each); the
 * cumulative span offsets 1..256 as unsigned shorts; span minY, maxY (shorts) and material (bytes);
 * the material palette (unsigned short count, then modified UTF-8 names); 16 biome samples and the
 * biome palette; the derived columns; and in version 4 the 256 packed light bytes.
 * <p>
 * Section mask bits: 1 geometry, 2 derived columns stored in full, 4 light, 8 biomes. With bit 2
 * clear (wire records) the derived part starts with a byte telling which derived columns follow
 * (1 collision heights and span flags, 2 baked shade); the rest is rebuilt through
 * SurfaceDerivedColumns. Static, stateless and thread-safe.
 */
public final class SurfaceChunkBinaryCodec {
    /**
     * Version-4 bodies end with 256 light bytes; encodeBody always writes them, so every record
     * this class builds is version 4.
     */
    public static final int RECORD_VERSION = 4;
    /**
     * Version-3 bodies stop before the light bytes; decodeBody fills light with a fixed byte for
     * them.
     */
    public static final int LEGACY_RECORD_VERSION = 3;
    /**
     * All four section bits set: 1 | 2 | 4 | 8 = 15.
     */
    public static final int FULL_MASK = 15;
    /** The mask of a wire record: the derived columns that can be rebuilt are left out. */
    public static final int WIRE_MASK = 13;
    /**
     * Mask bit 2. When it is set, both derived columns are stored and no flag byte precedes them;
     * WIRE_MASK is FULL_MASK without it, 15 - 2 = 13.
     */
    private static final int DERIVED = 2;
    /**
     * Bits of the flag byte in wire bodies, separate from the section mask even though the value 2
     * appears in both.
     */
    private static final int STORED_COLLISION = 1;
    private static final int STORED_SHADE = 2;

    private SurfaceChunkBinaryCodec() {
    }

    public static SurfaceChunkRecord encodeRecord(SurfaceChunkData data, SurfaceCompression compression)
            throws IOException {
        // With mask 15 both derived columns are stored, so decoding a full record never rebuilds
        // them through SurfaceDerivedColumns.
        return wrap(data, compression, encodeBody(data, FULL_MASK), FULL_MASK);
    }

    /** Leaves out the derived columns that the receiver can rebuild, and clears mask bit 2. */
    public static SurfaceChunkRecord encodeWireRecord(SurfaceChunkData data, SurfaceCompression compression)
            throws IOException {
        // The mask stored in the record is what later tells decodeBody to expect the flag byte.
        return wrap(data, compression, encodeBody(data, WIRE_MASK), WIRE_MASK);
    }

    /** The whole version-4 body with every section (mask 15). */
    public static byte[] encodeRaw(SurfaceChunkData data) throws IOException {
        return encodeBody(data, FULL_MASK);
    }

    public static SurfaceChunkData decodeRaw(byte[] raw) throws IOException {
        // Reads with version 4 and mask 15, so only bodies laid out like encodeRaw's output match
        // what is read here.
        return decodeBody(raw, RECORD_VERSION, FULL_MASK);
    }

    public static SurfaceChunkData decodeRecord(SurfaceChunkRecord record) throws IOException {
        // Empty records carry no payload and decode to a chunk of Short.MIN_VALUE heights with one
        // air palette entry; this check comes before present() so empty records are not rejected
        // as absent.
        if (record.empty()) {
            return emptyChunk(record.chunkX(), record.chunkZ(), record.revision());
        }
        if (!record.present()) {
            throw new IOException("Absent Surface record has no data");
        }
        // Only versions 3 and 4 are read; any other version fails before anything is decompressed.
        int version = record.recordVersion();
        if (version != RECORD_VERSION && version != LEGACY_RECORD_VERSION) {
            throw new IOException("Unsupported Surface record version " + version);
        }
        byte[] raw;
        // Unchecked failures from decompression are rethrown as IOException, so callers handle one
        // exception type for any bad record.
        try {
            raw = record.compression().decompress(record.compressed(), record.uncompressedLength());
        } catch (RuntimeException malformed) {
            throw new IOException("Corrupt Surface record payload", malformed);
        }
        // The CRC is taken over the decompressed bytes, as in wrap, so a payload that decompresses
        // but differs from what was encoded is caught before parsing.
        if (checksum(raw) != record.checksum()) {
            throw new IOException("Surface record checksum mismatch at " + record.chunkX() + ',' + record.chunkZ());
        }
        return decodeBody(raw, version, record.sectionMask());
    }

    /** CRC-32 of the uncompressed body. */
    public static int checksum(byte[] raw) {
        // CRC32.getValue returns 0..2^32-1 as a long; the cast keeps the low 32 bits, so values
        // above Integer.MAX_VALUE become negative ints, and both wrap and decodeRecord compare
        // through this same cast.
        CRC32 crc = new CRC32();
        crc.update(raw);
        return (int) crc.getValue();
    }

    private static SurfaceChunkRecord wrap(SurfaceChunkData data, SurfaceCompression compression, byte[] raw,
            int mask) throws IOException {
        // Length and checksum describe the raw body, not the compressed bytes that follow them.
        return new SurfaceChunkRecord(data.chunkX(), data.chunkZ(), data.revision(), RECORD_VERSION, mask,
                compression, raw.length, checksum(raw), SurfaceChunkRecord.STATE_PRESENT, compression.compress(raw));
    }

    private static SurfaceChunkData emptyChunk(int chunkX, int chunkZ, int revision) {
        // One array filled with Short.MIN_VALUE is passed for all three short-array arguments; the
        // offsets are all zero, so the chunk has no spans.
        short[] none = new short[SurfaceChunkData.COLUMNS];
        Arrays.fill(none, Short.MIN_VALUE);
        return new SurfaceChunkData(chunkX, chunkZ, revision, none, none, none,
                new byte[SurfaceChunkData.COLUMNS], new byte[SurfaceChunkData.COLUMNS],
                new int[SurfaceChunkData.COLUMNS + 1], new short[0], new short[0], new byte[0], new byte[0],
                List.of("minecraft:air"));
    }

    private static byte[] encodeBody(SurfaceChunkData data, int mask) throws IOException {
        // 4096 is only the starting capacity; the buffer grows with the span count.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(4096);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(data.chunkX());
        out.writeInt(data.chunkZ());
        out.writeInt(data.revision());
        // Arrays go out without lengths; decodeBody reads fixed counts (256 per column array, 16
        // biome samples, the span total for span arrays), so each array must already have that
        // length or the body is read out of step.
        writeShorts(out, data.terrainHeight());
        writeShorts(out, data.waterHeight());
        out.write(data.terrainMaterialIndex());
        out.write(data.flags());
        int[] offsets = data.obstacleColumnOffsets();
        // offsets[0] is not written. Each offset is written as 16 bits and read back unsigned, so
        // the span total lies in 0..65535.
        for (int column = 1; column <= SurfaceChunkData.COLUMNS; column++) {
            out.writeShort(offsets[column]);
        }
        writeShorts(out, data.obstacleMinY());
        writeShorts(out, data.obstacleMaxY());
        out.write(data.obstacleMaterialIndex());
        writeNames(out, data.materialPalette());
        out.write(data.biomeSampleIndex());
        writeNames(out, data.biomePalette());
        // With bit 2 set both derived columns are written and no flag byte goes out; decodeBody
        // assumes both without reading one.
        int stored = STORED_COLLISION | STORED_SHADE;
        if ((mask & DERIVED) == 0) {
            // A derived column is left out only when SurfaceDerivedColumns says it can be rebuilt;
            // for example collision derivable and shade not gives 0 | 2 = 2, so only the 256 shade
            // bytes follow.
            stored = (SurfaceDerivedColumns.collisionDerivable(data) ? 0 : STORED_COLLISION)
                    | (SurfaceDerivedColumns.shadeDerivable(data) ? 0 : STORED_SHADE);
            out.writeByte(stored);
        }
        if ((stored & STORED_COLLISION) != 0) {
            writeShorts(out, data.collisionHeight());
            out.write(data.obstacleFlags());
        }
        if ((stored & STORED_SHADE) != 0) {
            out.write(data.bakedShade());
        }
        out.write(data.packedLight());
        out.flush();
        return bytes.toByteArray();
    }

    private static SurfaceChunkData decodeBody(byte[] raw, int version, int mask) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
        try {
            int chunkX = in.readInt();
            int chunkZ = in.readInt();
            int revision = in.readInt();
            short[] terrain = readShorts(in, SurfaceChunkData.COLUMNS);
            short[] water = readShorts(in, SurfaceChunkData.COLUMNS);
            byte[] material = readBytes(in, SurfaceChunkData.COLUMNS);
            byte[] flags = readBytes(in, SurfaceChunkData.COLUMNS);
            // Slot 0 is never stored and stays 0 as the start of the cumulative offsets; slot 256
            // holds the total span count.
            int[] offsets = new int[SurfaceChunkData.COLUMNS + 1];
            for (int column = 1; column <= SurfaceChunkData.COLUMNS; column++) {
                offsets[column] = in.readUnsignedShort();
            }
            int spans = offsets[SurfaceChunkData.COLUMNS];
            // Span arrays are sized by that last offset, so a wrong offset shifts every later read
            // position.
            short[] minY = readShorts(in, spans);
            short[] maxY = readShorts(in, spans);
            byte[] spanMaterial = readBytes(in, spans);
            List<String> palette = readNames(in);
            byte[] biomeSamples = readBytes(in, SurfaceChunkData.BIOME_SAMPLES);
            List<String> biomePalette = readNames(in);
            // Full-mask bodies carry no flag byte; this choice must match what encodeBody did for
            // the same mask.
            int stored = (mask & DERIVED) != 0 ? STORED_COLLISION | STORED_SHADE : in.readUnsignedByte();
            short[] collision;
            byte[] spanFlags;
            if ((stored & STORED_COLLISION) != 0) {
                collision = readShorts(in, SurfaceChunkData.COLUMNS);
                spanFlags = readBytes(in, spans);
            } else {
                // Rebuilt in dependency order: span flags from the palette and span materials,
                // then collision heights from terrain, offsets, span tops and those flags, then
                // shade below from terrain and collision.
                spanFlags = SurfaceDerivedColumns.obstacleFlags(palette, spanMaterial);
                collision = SurfaceDerivedColumns.collisionHeight(terrain, offsets, maxY, spanFlags);
            }
            byte[] shade = (stored & STORED_SHADE) != 0 ? readBytes(in, SurfaceChunkData.COLUMNS)
                    : SurfaceDerivedColumns.bakedShade(terrain, collision);
            byte[] light;
            // Version-3 bodies end after the derived columns, so light is filled with a fixed byte
            // instead of being read.
            if (version >= RECORD_VERSION) {
                light = readBytes(in, SurfaceChunkData.COLUMNS);
            } else {
                light = new byte[SurfaceChunkData.COLUMNS];
                Arrays.fill(light, (byte) 0xF0);
            }
            // ByteArrayInputStream.available is the exact unread count, so any leftover byte means
            // the layout read did not match the one written, such as a wrong version or mask.
            if (in.available() != 0) {
                throw new IOException("Surface record has " + in.available() + " trailing bytes");
            }
            return new SurfaceChunkData(chunkX, chunkZ, revision, terrain, water, collision, material, flags,
                    offsets, minY, maxY, spanMaterial, spanFlags, palette, biomeSamples, biomePalette, shade, light);
        } catch (RuntimeException invalid) {
            // Running out of bytes already raises EOFException, an IOException; unchecked failures
            // from sizes, SurfaceDerivedColumns or the data constructor are turned into
            // IOException here.
            throw new IOException("Invalid Surface record body: " + invalid.getMessage(), invalid);
        }
    }

    private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        for (short value : values) {
            out.writeShort(value);
        }
    }

    private static void writeNames(DataOutputStream out, List<String> names) throws IOException {
        // The count goes out as a short; readNames rejects counts above 256.
        out.writeShort(names.size());
        for (String name : names) {
            // writeUTF writes modified UTF-8 behind a 2-byte length and throws
            // UTFDataFormatException for a name over 65535 encoded bytes.
            out.writeUTF(name);
        }
    }

    private static short[] readShorts(DataInputStream in, int count) throws IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    private static byte[] readBytes(DataInputStream in, int count) throws IOException {
        byte[] values = new byte[count];
        // readFully throws EOFException when the body ends early instead of leaving the array part
        // filled.
        in.readFully(values);
        return values;
    }

    private static List<String> readNames(DataInputStream in) throws IOException {
        int count = in.readUnsignedShort();
        // Bounds the palette size before the list is allocated and the names are read.
        if (count > 256) {
            throw new IOException("Surface palette has " + count + " entries");
        }
        ArrayList<String> names = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            names.add(in.readUTF());
        }
        return names;
    }
}
