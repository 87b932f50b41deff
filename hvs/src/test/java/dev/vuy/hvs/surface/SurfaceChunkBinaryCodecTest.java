/*
 * Builds a valid encoded record, then four damaged variants of it and one truncated raw body.
 * Decoding each of them must throw IOException.
 */
package dev.vuy.hvs.surface;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class SurfaceChunkBinaryCodecTest {
    /** Every defect in stored bytes must surface as an IOException, never as a runtime exception. */
    @Test
    void damagedRecordsFailWithIOException() throws IOException {
        SurfaceChunkData data = new SurfaceChunkData(3, -4, 9, new short[256], new short[256], new short[256],
                new byte[256], new byte[256], new int[257], new short[0], new short[0], new byte[0], new byte[0],
                List.of("minecraft:stone"));
        SurfaceChunkRecord good = SurfaceChunkBinaryCodec.encodeRecord(data, SurfaceCompression.ZSTD);
        byte[] raw = SurfaceChunkBinaryCodec.encodeRaw(data);
        // Drops the last 100 bytes of the raw body; the record built from it carries a matching
        // checksum, so only the decoder's length handling can catch the damage.
        byte[] truncated = Arrays.copyOf(raw, raw.length - 100);
        byte[] garbage = good.compressed();
        // Keeps the first four bytes and overwrites the rest while the original checksum and
        // length stay, so decompression or the checksum check has to fail.
        Arrays.fill(garbage, 4, garbage.length, (byte) 0x5A);
        // In order: a checksum off by one, an unknown record version 5, a truncated uncompressed
        // body, and corrupted compressed bytes.
        List<SurfaceChunkRecord> damaged = List.of(
                withChecksum(good, good.checksum() + 1, good.recordVersion()),
                withChecksum(good, good.checksum(), 5),
                new SurfaceChunkRecord(3, -4, 9, 4, 15, SurfaceCompression.NONE, truncated.length,
                        SurfaceChunkBinaryCodec.checksum(truncated), SurfaceChunkRecord.STATE_PRESENT, truncated),
                new SurfaceChunkRecord(3, -4, 9, 4, 15, SurfaceCompression.ZSTD, good.uncompressedLength(),
                        good.checksum(), SurfaceChunkRecord.STATE_PRESENT, garbage));
        for (SurfaceChunkRecord record : damaged) {
            assertThrows(IOException.class, () -> SurfaceChunkBinaryCodec.decodeRecord(record));
        }
        assertThrows(IOException.class, () -> SurfaceChunkBinaryCodec.decodeRaw(truncated));
    }

    /**
     * Rebuilds the record field for field, changing only the checksum and the version.
     */
    private static SurfaceChunkRecord withChecksum(SurfaceChunkRecord record, int checksum, int version) {
        return new SurfaceChunkRecord(record.chunkX(), record.chunkZ(), record.revision(), version,
                record.sectionMask(), record.compression(), record.uncompressedLength(), checksum, record.state(),
                record.compressed());
    }
}
