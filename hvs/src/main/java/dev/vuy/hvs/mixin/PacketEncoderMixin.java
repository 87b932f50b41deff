/*
 * Runs after encoding and keeps only Vanilla chunk packets on connections whose listener is a
 * server game listener with a player, so packets on other listeners are ignored. The player's UUID
 * keys the record in VanillaChunkTraffic. Whether a CompressionEncoder sits in the pipeline
 * decides between recording the size immediately and deferring it through markPending on the
 * channel.
 */
package dev.vuy.hvs.mixin;

import dev.vuy.hvs.runtime.VanillaChunkTraffic;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.UUID;

import net.minecraft.network.CompressionEncoder;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketEncoder;
import net.minecraft.network.VarInt;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Measures Vanilla chunk packets sent to game players. Without compression the
 * encoded length plus its variable-length header is recorded here; with a
 * {@code CompressionEncoder} in the pipeline the packet is only marked pending.
 */
@Mixin(PacketEncoder.class)
public abstract class PacketEncoderMixin {
    @Inject(
            method = "encode(Lio/netty/channel/ChannelHandlerContext;Lnet/minecraft/network/protocol/Packet;Lio/netty/buffer/ByteBuf;)V",
            at = @At("RETURN")
    )
    private void hvs$measureVanillaChunk(
            ChannelHandlerContext context,
            Packet<?> packet,
            ByteBuf output,
            CallbackInfo callback
    ) {
        if (!(packet instanceof ClientboundLevelChunkWithLightPacket)) {
            return;
        }
        // The Connection is fetched as a pipeline handler. With none present, or no game player
        // yet, the hook does nothing.
        Connection connection = context.pipeline().get(Connection.class);
        if (connection == null
                || !(connection.getPacketListener() instanceof ServerGamePacketListenerImpl listener)
                || listener.player == null) {
            return;
        }
        UUID player = listener.player.getUUID();
        if (context.pipeline().get(CompressionEncoder.class) != null) {
            VanillaChunkTraffic.markPending(context.channel(), player);
        } else {
            // Example: 1,000 readable bytes need a 2-byte VarInt prefix (values 128 to 16,383 take
            // two bytes), so 1,002 is recorded.
            int length = output.readableBytes();
            VanillaChunkTraffic.record(player, length + VarInt.getByteSize(length));
        }
    }
}
