// Stand-in for the game's class of this name: the protocol's 7-bits-per-byte variable-length int.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

public final class VarInt {
    public static final int MAX_VARINT_SIZE = 5;

    private VarInt() {
    }

    public static int getByteSize(int value) {
        for (int size = 1; size < MAX_VARINT_SIZE; size++) {
            if ((value & -1 << size * 7) == 0) {
                return size;
            }
        }
        return MAX_VARINT_SIZE;
    }

    public static int read(ByteBuf buffer) {
        int value = 0;
        int size = 0;
        byte current;
        do {
            current = buffer.readByte();
            value |= (current & 0x7F) << size++ * 7;
            if (size > MAX_VARINT_SIZE) {
                throw new DecoderException("VarInt too big");
            }
        } while ((current & 0x80) != 0);
        return value;
    }

    public static ByteBuf write(ByteBuf buffer, int value) {
        while ((value & -128) != 0) {
            buffer.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
        return buffer;
    }
}
