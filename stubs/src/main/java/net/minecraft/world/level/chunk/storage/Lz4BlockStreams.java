// Stand-in helper for the game's LZ4 chunk compression: the framed "LZ4Block" stream format
// (magic, token, little-endian compressed length, original length and checksum per block, an
// empty block at the end) over the pure-Java LZ4 block codec of aircompressor-v3.
package net.minecraft.world.level.chunk.storage;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import io.airlift.compress.v3.lz4.Lz4JavaCompressor;
import io.airlift.compress.v3.lz4.Lz4JavaDecompressor;

final class Lz4BlockStreams {
    private static final byte[] MAGIC = "LZ4Block".getBytes(StandardCharsets.US_ASCII);
    private static final int HEADER = MAGIC.length + 13;
    private static final int RAW = 0x10;
    private static final int LZ4 = 0x20;
    private static final int BLOCK = 1 << 16;
    /** The block size as a level: 64 KiB gives 6. */
    private static final int LEVEL = Math.max(0, 32 - Integer.numberOfLeadingZeros(BLOCK - 1) - 10);
    private static final int SEED = 0x9747B28C;

    private Lz4BlockStreams() {
    }

    static final class Input extends InputStream {
        private final InputStream in;
        private final Lz4JavaDecompressor decompressor = new Lz4JavaDecompressor();
        private byte[] block = new byte[0];
        private int position;
        private boolean finished;

        Input(InputStream in) {
            this.in = in;
        }

        /** Reads the next block; false at the end mark or the end of the stream. */
        private boolean next() throws IOException {
            byte[] header = in.readNBytes(HEADER);
            if (header.length == 0) {
                return false;
            }
            if (header.length < HEADER || !Arrays.equals(header, 0, MAGIC.length, MAGIC, 0, MAGIC.length)) {
                throw new IOException("Stream is corrupted");
            }
            ByteBuffer fields = ByteBuffer.wrap(header, MAGIC.length + 1, 12).order(ByteOrder.LITTLE_ENDIAN);
            int method = header[MAGIC.length] & 0xF0;
            int compressedLength = fields.getInt();
            int originalLength = fields.getInt();
            if (originalLength == 0 && compressedLength == 0) {
                return false;
            }
            byte[] stored = in.readNBytes(compressedLength);
            if (stored.length < compressedLength) {
                throw new EOFException("Stream ended prematurely");
            }
            if (method == RAW) {
                block = stored;
            } else if (method == LZ4) {
                block = new byte[originalLength];
                decompressor.decompress(stored, 0, compressedLength, block, 0, originalLength);
            } else {
                throw new IOException("Stream is corrupted");
            }
            position = 0;
            return true;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] target, int offset, int length) throws IOException {
            while (position >= block.length) {
                if (finished || !next()) {
                    finished = true;
                    return -1;
                }
            }
            int n = Math.min(length, block.length - position);
            System.arraycopy(block, position, target, offset, n);
            position += n;
            return n;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }

    static final class Output extends OutputStream {
        private final OutputStream out;
        private final Lz4JavaCompressor compressor = new Lz4JavaCompressor();
        private final byte[] buffer = new byte[BLOCK];
        private int filled;
        private boolean closed;

        Output(OutputStream out) {
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] data, int offset, int length) throws IOException {
            while (length > 0) {
                int n = Math.min(length, BLOCK - filled);
                System.arraycopy(data, offset, buffer, filled, n);
                filled += n;
                offset += n;
                length -= n;
                if (filled == BLOCK) {
                    writeBlock();
                }
            }
        }

        private void writeBlock() throws IOException {
            if (filled == 0) {
                return;
            }
            byte[] compressed = new byte[compressor.maxCompressedLength(filled)];
            int length = compressor.compress(buffer, 0, filled, compressed, 0, compressed.length);
            boolean raw = length >= filled;
            writeHeader(raw ? RAW : LZ4, raw ? filled : length, filled, xxHash32(buffer, filled, SEED) & 0x0FFFFFFF);
            out.write(raw ? buffer : compressed, 0, raw ? filled : length);
            filled = 0;
        }

        private void writeHeader(int method, int compressedLength, int originalLength, int checksum) throws IOException {
            ByteBuffer header = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN);
            header.put(MAGIC).put((byte) (method | LEVEL)).putInt(compressedLength).putInt(originalLength).putInt(checksum);
            out.write(header.array());
        }

        @Override
        public void flush() throws IOException {
            writeBlock();
            out.flush();
        }

        @Override
        public void close() throws IOException {
            if (!closed) {
                closed = true;
                writeBlock();
                writeHeader(RAW, 0, 0, 0);
                out.close();
            }
        }
    }

    /** XXH32 of data[0, length). */
    static int xxHash32(byte[] data, int length, int seed) {
        final int p1 = 0x9E3779B1, p2 = 0x85EBCA77, p3 = 0xC2B2AE3D, p4 = 0x27D4EB2F, p5 = 0x165667B1;
        ByteBuffer in = ByteBuffer.wrap(data, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        int i = 0;
        int h;
        if (length >= 16) {
            int v1 = seed + p1 + p2, v2 = seed + p2, v3 = seed, v4 = seed - p1;
            for (; i <= length - 16; i += 16) {
                v1 = Integer.rotateLeft(v1 + in.getInt(i) * p2, 13) * p1;
                v2 = Integer.rotateLeft(v2 + in.getInt(i + 4) * p2, 13) * p1;
                v3 = Integer.rotateLeft(v3 + in.getInt(i + 8) * p2, 13) * p1;
                v4 = Integer.rotateLeft(v4 + in.getInt(i + 12) * p2, 13) * p1;
            }
            h = Integer.rotateLeft(v1, 1) + Integer.rotateLeft(v2, 7) + Integer.rotateLeft(v3, 12) + Integer.rotateLeft(v4, 18);
        } else {
            h = seed + p5;
        }
        h += length;
        for (; i <= length - 4; i += 4) {
            h = Integer.rotateLeft(h + in.getInt(i) * p3, 17) * p4;
        }
        for (; i < length; i++) {
            h = Integer.rotateLeft(h + (data[i] & 0xFF) * p5, 11) * p1;
        }
        h ^= h >>> 15;
        h *= p2;
        h ^= h >>> 13;
        h *= p3;
        return h ^ (h >>> 16);
    }
}
