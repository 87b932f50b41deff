// Stand-in for the game's class of this name: writes one packet (id and body) per outbound frame.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public class PacketEncoder<T extends PacketListener> extends MessageToByteEncoder<Packet<T>> {
    private final StreamCodec<ByteBuf, Packet<? super T>> codec;

    public PacketEncoder(ProtocolInfo<T> protocolInfo) {
        this.codec = protocolInfo.codec();
    }

    @Override
    protected void encode(ChannelHandlerContext context, Packet<T> packet, ByteBuf output) throws Exception {
        codec.encode(output, packet);
    }
}
