/*
 * Each decode call is bracketed by two hooks. The head hook notes how many objects the output list
 * already holds and takes this frame's wire size from ClientInboundFrameTracker. The return hook
 * scans only the objects this call appended. Vanilla chunk packets, and custom payload packets
 * carrying a SurfaceChunkPayload, are reported to ClientNetworkTraffic with that size. The two
 * fields carry state from head to return, so they are meaningful only within a single decode call.
 */
package dev.vuy.hvs.mixin;

import dev.vuy.hvs.client.ClientInboundFrameTracker;
import dev.vuy.hvs.client.ClientNetworkTraffic;
import dev.vuy.hvs.network.HvsNetworking;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.util.List;

import net.minecraft.network.PacketDecoder;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Records the wire bytes of decoded chunk packets by payload type. */
@Mixin(PacketDecoder.class)
public abstract class PacketDecoderMixin {
    /**
     * Index where this call's decoded packets begin in the output list. Earlier entries came from
     * previous calls and are skipped.
     */
    @Unique
    private int hvs$outputStart;

    @Unique
    private int hvs$wireBytes;

    @Inject(method = "decode", at = @At("HEAD"))
    private void hvs$beginPacket(
            ChannelHandlerContext context,
            ByteBuf input,
            List<Object> output,
            CallbackInfo callback
    ) {
        hvs$outputStart = output.size();
        // The tracker receives the readable byte count and returns the wire byte figure charged to
        // this packet. How that figure is derived is decided inside the tracker.
        hvs$wireBytes = ClientInboundFrameTracker.consumeFrameBytes(context.channel(), input.readableBytes());
    }

    @Inject(method = "decode", at = @At("RETURN"))
    private void hvs$recordChunkTraffic(
            ChannelHandlerContext context,
            ByteBuf input,
            List<Object> output,
            CallbackInfo callback
    ) {
        // If one decode call appends more than one matching packet, each is recorded with the same
        // full wire byte count.
        for (int index = hvs$outputStart; index < output.size(); index++) {
            Object packet = output.get(index);
            if (packet instanceof ClientboundLevelChunkWithLightPacket) {
                ClientNetworkTraffic.recordVanillaChunk(hvs$wireBytes);
            } else if (
                    packet instanceof ClientboundCustomPayloadPacket custom
                            && custom.payload() instanceof HvsNetworking.SurfaceChunkPayload
            ) {
                ClientNetworkTraffic.recordHvsChunk(hvs$wireBytes);
            }
        }
    }
}
