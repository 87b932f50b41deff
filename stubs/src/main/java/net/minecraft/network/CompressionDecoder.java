// Stand-in for the game's class of this name: reverses CompressionEncoder, one frame at a time.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.util.List;
import java.util.zip.Inflater;

public class CompressionDecoder extends ByteToMessageDecoder {
    private final Inflater inflater = new Inflater();
    private final int threshold;

    public CompressionDecoder(int threshold) {
        this.threshold = threshold;
    }

    @Override
    protected void decode(ChannelHandlerContext context, ByteBuf input, List<Object> output) throws Exception {
        if (input.readableBytes() == 0) {
            return;
        }
        int size = VarInt.read(input);
        if (size == 0) {
            output.add(input.readBytes(input.readableBytes()));
            return;
        }
        // This stub checks no upper limit on the declared size. The game rejects a size above its
        // protocol maximum.
        if (size < threshold) {
            throw new DecoderException("Badly compressed packet - size of " + size + " is below threshold of " + threshold);
        }
        byte[] compressed = new byte[input.readableBytes()];
        input.readBytes(compressed);
        byte[] bytes = new byte[size];
        inflater.setInput(compressed);
        int inflated = inflater.inflate(bytes);
        inflater.reset();
        if (inflated != size) {
            throw new DecoderException("Badly compressed packet - " + inflated + " bytes inflated, " + size + " expected");
        }
        output.add(Unpooled.wrappedBuffer(bytes));
    }
}
