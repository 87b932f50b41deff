// Stand-in for the game's class of this name: a netty buffer wrapper with the protocol's own reads and writes.
// Every netty method delegates to the wrapped buffer, indices included.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf extends WrappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public int readVarInt() {
        return VarInt.read(this);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(this, value);
        return this;
    }

    public byte[] readByteArray() {
        return readByteArray(readableBytes());
    }

    public byte[] readByteArray(int maxSize) {
        int size = readVarInt();
        if (size > maxSize) {
            throw new DecoderException("ByteArray with size " + size + " is bigger than allowed " + maxSize);
        }
        // This stub turns a negative or too long size into a DecoderException. The game's array
        // read has no such check and fails later, in the array allocation or in netty's read.
        if (size < 0 || size > readableBytes()) {
            throw new DecoderException("ByteArray with size " + size + " does not fit in " + readableBytes() + " readable bytes");
        }
        byte[] bytes = new byte[size];
        readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    /** A VarInt byte length, then UTF-8; at most maxLength chars and 3 bytes per char. */
    public String readUtf(int maxLength) {
        int maxBytes = maxLength * 3;
        int size = readVarInt();
        if (size > maxBytes) {
            throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + size + " > " + maxBytes + ")");
        }
        if (size < 0 || size > readableBytes()) {
            throw new DecoderException("The received string length " + size + " does not fit in " + readableBytes() + " readable bytes");
        }
        String value = toString(readerIndex(), size, StandardCharsets.UTF_8);
        skipBytes(size);
        if (value.length() > maxLength) {
            throw new DecoderException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    public FriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new EncoderException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }
}
