// Stand-in for the game's class of this name: the last handler of a channel pipeline. It hands decoded packets to
// its listener and writes packets into the pipeline (PacketEncoder, then CompressionEncoder if any, turn them into
// frames). The host builds the pipelines, e.g. an EmbeddedChannel per side, and moves frames between them.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private final List<Packet<?>> queued = new ArrayList<>();
    private volatile Channel channel;
    private volatile PacketListener packetListener;

    @Override
    public void channelActive(ChannelHandlerContext context) throws Exception {
        super.channelActive(context);
        channel = context.channel();
        synchronized (queued) {
            queued.forEach(channel::write);
            queued.clear();
        }
        channel.flush();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, Packet<?> packet) {
        handle(packet, packetListener);
    }

    @SuppressWarnings("unchecked")
    private static <T extends PacketListener> void handle(Packet<T> packet, PacketListener listener) {
        packet.handle((T) listener);
    }

    public void setListener(PacketListener listener) {
        this.packetListener = listener;
    }

    public PacketListener getPacketListener() {
        return packetListener;
    }

    /** Packets sent before the channel is active are queued and flushed once it is. */
    public void send(Packet<?> packet) {
        Channel current = channel;
        if (current == null) {
            synchronized (queued) {
                queued.add(packet);
            }
            return;
        }
        current.writeAndFlush(packet);
    }

    public Channel channel() {
        return channel;
    }

    public SocketAddress getRemoteAddress() {
        Channel current = channel;
        return current == null ? null : current.remoteAddress();
    }

    public boolean isMemoryConnection() {
        return channel instanceof LocalChannel || channel instanceof LocalServerChannel;
    }
}
