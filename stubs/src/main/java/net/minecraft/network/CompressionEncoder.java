// Stand-in for the game's class of this name: a VarInt uncompressed length (0 below the threshold), then zlib data.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.zip.Deflater;

public class CompressionEncoder extends MessageToByteEncoder<ByteBuf> {
    private final Deflater deflater = new Deflater();
    private final byte[] deflateBuffer = new byte[8192];
    private final int threshold;

    public CompressionEncoder(int threshold) {
        this.threshold = threshold;
    }

    @Override
    protected void encode(ChannelHandlerContext context, ByteBuf input, ByteBuf output) {
        int size = input.readableBytes();
        if (size < threshold) {
            VarInt.write(output, 0);
            output.writeBytes(input);
            return;
        }
        // This stub compresses a frame of any size. The game's encoder throws for a packet above
        // its protocol maximum.
        byte[] bytes = new byte[size];
        input.readBytes(bytes);
        VarInt.write(output, size);
        deflater.setInput(bytes);
        deflater.finish();
        while (!deflater.finished()) {
            output.writeBytes(deflateBuffer, 0, deflater.deflate(deflateBuffer));
        }
        deflater.reset();
    }
}
