/*
 * Reports each inbound frame's size, keyed by its channel, to ClientInboundFrameTracker just
 * before CompressionDecoder decodes it.
 */
package dev.vuy.hvs.mixin;

import dev.vuy.hvs.client.ClientInboundFrameTracker;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.List;

import net.minecraft.network.CompressionDecoder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CompressionDecoder.class)
public abstract class CompressionDecoderMixin {
    @Inject(method = "decode", at = @At("HEAD"))
    private void hvs$captureCompressedFrame(
            ChannelHandlerContext ctx,
            ByteBuf input,
            List<Object> output,
            CallbackInfo ci
    ) {
        // Read at HEAD, readableBytes is the still-compressed length. Calling it does not move the
        // buffer's reader index.
        ClientInboundFrameTracker.captureCompressedFrame(ctx.channel(), input.readableBytes());
    }
}
