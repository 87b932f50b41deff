/*
 * Carries one chunk's compressed Surface payload and the header values needed to decode it, plus a
 * state separating absent, present and empty chunks.
 */
package dev.vuy.hvs.surface;

import java.util.Arrays;

public record SurfaceChunkRecord(
        int chunkX,
        int chunkZ,
        int revision,
        int recordVersion,
        int sectionMask,
        SurfaceCompression compression,
        int uncompressedLength,
        int checksum,
        byte state,
        byte[] compressed) {

    public static final byte STATE_ABSENT = 0;
    public static final byte STATE_PRESENT = 1;
    public static final byte STATE_EMPTY = 2;

    /**
     * Rejects a null codec, a state outside 0..2 and an uncompressed length above 256 × 8192 =
     * 2,097,152 bytes. A null payload becomes an empty array, which is allowed only when the state
     * is not present.
     */
    public SurfaceChunkRecord {
        if (compression == null) {
            throw new IllegalArgumentException("compression");
        }
        if (state < STATE_ABSENT || state > STATE_EMPTY) {
            throw new IllegalArgumentException("state");
        }
        if (uncompressedLength < 0
                || uncompressedLength > SurfaceChunkData.COLUMNS * 8192) {
            throw new IllegalArgumentException("uncompressedLength");
        }
        compressed = compressed == null ? new byte[0] : compressed.clone();
        if (state == STATE_PRESENT && compressed.length == 0) {
            throw new IllegalArgumentException("Present Surface record must have data");
        }
    }

    @Override
    public byte[] compressed() {
        // Returns a fresh copy on each call; compressedLength() gives the size without copying.
        return Arrays.copyOf(compressed, compressed.length);
    }

    public boolean present() {
        return state == STATE_PRESENT;
    }

    public boolean empty() {
        return state == STATE_EMPTY;
    }

    public int compressedLength() {
        return compressed.length;
    }
}
