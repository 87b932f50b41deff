// Stand-in for the game's class of this name: reads one packet from each inbound frame.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.IOException;
import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public class PacketDecoder<T extends PacketListener> extends ByteToMessageDecoder {
    private final StreamCodec<ByteBuf, Packet<? super T>> codec;

    public PacketDecoder(ProtocolInfo<T> protocolInfo) {
        this.codec = protocolInfo.codec();
    }

    @Override
    protected void decode(ChannelHandlerContext context, ByteBuf input, List<Object> output) throws Exception {
        if (input.readableBytes() == 0) {
            return;
        }
        Packet<? super T> packet = codec.decode(input);
        if (input.readableBytes() > 0) {
            throw new IOException("Packet " + packet.getClass().getSimpleName() + " was larger than expected, "
                    + input.readableBytes() + " bytes extra");
        }
        // This stub never switches protocol after a terminal packet, unlike the game's decoder.
        output.add(packet);
    }
}
