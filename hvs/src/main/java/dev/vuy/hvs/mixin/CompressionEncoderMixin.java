package dev.vuy.hvs.mixin;

import dev.vuy.hvs.runtime.VanillaChunkTraffic;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.UUID;

import net.minecraft.network.CompressionEncoder;
import net.minecraft.network.VarInt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The counterpart of {@link PacketEncoderMixin} when compression is on: the chunk packet that it
 * marked pending on the channel is recorded here at its compressed size.
 */
@Mixin(CompressionEncoder.class)
public abstract class CompressionEncoderMixin {
    @Inject(
            method = "encode(Lio/netty/channel/ChannelHandlerContext;Lio/netty/buffer/ByteBuf;Lio/netty/buffer/ByteBuf;)V",
            at = @At("RETURN")
    )
    private void hvs$measureCompressedVanillaChunk(
            ChannelHandlerContext context,
            ByteBuf input,
            ByteBuf output,
            CallbackInfo callback
    ) {
        UUID player = VanillaChunkTraffic.takePending(context.channel());
        if (player != null) {
            // The compressed frame plus its VarInt length prefix, as PacketEncoderMixin counts.
            int length = output.readableBytes();
            VanillaChunkTraffic.record(player, length + VarInt.getByteSize(length));
        }
    }
}
