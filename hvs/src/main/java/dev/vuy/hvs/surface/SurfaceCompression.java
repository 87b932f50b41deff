/*
 * Maps each codec to a numeric id and turns a raw Surface payload into compressed bytes and back.
 * Both directions cap the raw size at 2,097,152 bytes, the same ceiling SurfaceChunkRecord
 * enforces. Decompression needs the exact uncompressed length up front: it sizes the output from
 * it and throws IOException when the codec yields any other count. The Zstd and LZ4 paths reuse
 * per-thread codec objects and output buffers from CodecScratch. Zlib creates and ends its own
 * Deflater or Inflater on each call.
 */
package dev.vuy.hvs.surface;

import io.airlift.compress.v3.lz4.Lz4JavaCompressor;
import io.airlift.compress.v3.lz4.Lz4JavaDecompressor;
import io.airlift.compress.v3.zstd.ZstdJavaCompressor;
import io.airlift.compress.v3.zstd.ZstdJavaDecompressor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public enum SurfaceCompression {
    NONE(0),
    ZLIB(1),
    ZSTD(2),
    LZ4(3);

    /**
     * 256 × 8192 = 2,097,152 bytes.
     */
    private static final int MAX_UNCOMPRESSED = SurfaceChunkData.COLUMNS * 8192;
    /**
     * Numeric id read back through byId.
     */
    private final int id;

    SurfaceCompression(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    /**
     * Unknown ids raise IOException rather than IllegalArgumentException, since the id arrives as
     * input from stored data.
     */
    public static SurfaceCompression byId(int id) throws IOException {
        for (SurfaceCompression value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        throw new IOException("Unknown HVS Surface compression id " + id);
    }

    public byte[] compress(byte[] raw) throws IOException {
        // Checked before any codec runs, so an oversized payload is refused for every codec,
        // including NONE.
        if (raw.length > MAX_UNCOMPRESSED) {
            throw new IOException(
                    "Surface record exceeds maximum uncompressed size: " + raw.length);
        }
        return switch (this) {
            // Returns a copy rather than the input array itself.
            case NONE -> raw.clone();
            case ZLIB -> compressZlib(raw);
            case ZSTD -> {
                CodecScratch scratch = CodecHolders.SCRATCH.get();
                ZstdJavaCompressor compressor = scratch.zstdCompressor;
                // Requests room for the codec's worst case for this input. The buffer may be
                // larger from an earlier call, and its whole length is passed as the limit.
                byte[] target = scratch.zstdTarget(compressor.maxCompressedLength(raw.length));
                int length = compressor.compress(raw, 0, raw.length, target, 0, target.length);
                // Copies out only the used prefix, because the next call on this thread overwrites
                // the shared target buffer.
                yield Arrays.copyOf(target, length);
            }
            case LZ4 -> {
                CodecScratch scratch = CodecHolders.SCRATCH.get();
                Lz4JavaCompressor compressor = scratch.lz4Compressor;
                int max = compressor.maxCompressedLength(raw.length);
                byte[] target = scratch.lz4Target(max);
                int length = compressor.compress(raw, 0, raw.length, target, 0, max);
                yield Arrays.copyOf(target, length);
            }
        };
    }

    public byte[] decompress(byte[] compressed, int expectedLength) throws IOException {
        // Bounds the allocation below, so a stored length cannot demand more than the cap.
        if (expectedLength < 0 || expectedLength > MAX_UNCOMPRESSED) {
            throw new IOException("Invalid Surface record uncompressed length " + expectedLength);
        }
        return switch (this) {
            case NONE -> {
                // Without a codec, the stored bytes must already be exactly the expected size.
                if (compressed.length != expectedLength) {
                    throw new IOException("Uncompressed Surface record length mismatch");
                }
                yield compressed.clone();
            }
            case ZLIB -> decompressZlib(compressed, expectedLength);
            case ZSTD -> {
                // Sized exactly to the expected length; the check below catches a decode that
                // stops short.
                byte[] result = new byte[expectedLength];
                int length = CodecHolders.SCRATCH.get().zstdDecompressor.decompress(
                        compressed, 0, compressed.length, result, 0, result.length);
                if (length != expectedLength) {
                    throw new IOException("Zstd Surface decode length mismatch: " + length);
                }
                yield result;
            }
            case LZ4 -> {
                byte[] result = new byte[expectedLength];
                int length = CodecHolders.SCRATCH.get().lz4Decompressor.decompress(
                        compressed, 0, compressed.length, result, 0, result.length);
                if (length != expectedLength) {
                    throw new IOException("LZ4 Surface decode length mismatch: " + length);
                }
                yield result;
            }
        };
    }

    private static byte[] compressZlib(byte[] raw) throws IOException {
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(raw);
        deflater.finish();
        // Starts at half the input size, with a minimum of 64; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, raw.length / 2));
        byte[] buffer = new byte[4096];
        try {
            while (!deflater.finished()) {
                int written = deflater.deflate(buffer);
                // Stops the loop when the deflater produced nothing and wants more input, so it
                // cannot spin without progress.
                if (written <= 0 && deflater.needsInput()) {
                    break;
                }
                out.write(buffer, 0, written);
            }
        } finally {
            // Releases the deflater's native resources even if the loop throws.
            deflater.end();
        }
        return out.toByteArray();
    }

    private static byte[] decompressZlib(byte[] compressed, int expectedLength) throws IOException {
        Inflater inflater = new Inflater();
        byte[] result = new byte[expectedLength];
        try {
            inflater.setInput(compressed);
            int offset = 0;
            // Stops at the end of the stream or when the output array is full, whichever comes
            // first.
            while (!inflater.finished() && offset < result.length) {
                int decoded = inflater.inflate(result, offset, result.length - offset);
                if (decoded == 0) {
                    // A zero-byte step with truncated input, or with a stream needing a preset
                    // dictionary, cannot advance, so the loop exits and the check below reports
                    // it.
                    if (inflater.needsInput() || inflater.needsDictionary()) {
                        break;
                    }
                    continue;
                }
                offset += decoded;
            }
            // A stream longer than expected fills the array without finishing. A shorter one
            // finishes with offset below expectedLength. Both are rejected.
            if (!inflater.finished() || offset != expectedLength) {
                throw new IOException(
                        "Zlib Surface decode length mismatch: " + offset + " != " + expectedLength);
            }
            return result;
        } catch (DataFormatException exception) {
            throw new IOException("Invalid zlib Surface payload", exception);
        } finally {
            inflater.end();
        }
    }

    /**
     * The ThreadLocal is created only when this holder class is first touched, which happens on
     * the first Zstd or LZ4 call.
     */
    private static final class CodecHolders {
        private static final ThreadLocal<CodecScratch> SCRATCH =
                ThreadLocal.withInitial(CodecScratch::new);
    }

    /**
     * One instance per thread, so its codec objects and buffers are never used by two threads at
     * once; the buffers stay allocated for the thread's life.
     */
    private static final class CodecScratch {
        private final ZstdJavaCompressor zstdCompressor = new ZstdJavaCompressor();
        private final ZstdJavaDecompressor zstdDecompressor = new ZstdJavaDecompressor();
        private final Lz4JavaCompressor lz4Compressor = new Lz4JavaCompressor();
        private final Lz4JavaDecompressor lz4Decompressor = new Lz4JavaDecompressor();
        private byte[] zstdTarget = new byte[0];
        private byte[] lz4Target = new byte[0];

        byte[] zstdTarget(int needed) {
            // Grows only when too small and never shrinks. For example, requests of 900 then 500
            // bytes both return the 900-byte array.
            if (zstdTarget.length < needed) {
                zstdTarget = new byte[needed];
            }
            return zstdTarget;
        }

        byte[] lz4Target(int needed) {
            if (lz4Target.length < needed) {
                lz4Target = new byte[needed];
            }
            return lz4Target;
        }
    }
}
