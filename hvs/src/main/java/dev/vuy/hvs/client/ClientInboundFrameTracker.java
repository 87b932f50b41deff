/*
 * Carries a frame's on-wire size from where it is captured to where the decoded packet is
 * measured, through a per-channel Netty attribute. A captured value is used once and then cleared.
 * Without one, the size is rebuilt from the decoded length plus its VarInt length prefix.
 */
package dev.vuy.hvs.client;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import net.minecraft.network.VarInt;

public final class ClientInboundFrameTracker {
    private static final AttributeKey<Integer> FRAME_BYTES =
            AttributeKey.valueOf("highvelocitystreaming:inbound_frame_bytes");

    private ClientInboundFrameTracker() {
    }

    public static void captureCompressedFrame(Channel channel, int framePayloadBytes) {
        channel.attr(FRAME_BYTES).set(framedBytes(framePayloadBytes));
    }

    public static int consumeFrameBytes(Channel channel, int decodedPacketBytes) {
        Integer compressed = channel.attr(FRAME_BYTES).getAndSet(null);
        return compressed != null ? compressed : framedBytes(decodedPacketBytes);
    }

    /**
     * For example, 300 payload bytes need a 2-byte VarInt prefix, giving 302. Negative input
     * counts as 0.
     */
    private static int framedBytes(int payloadBytes) {
        int bounded = Math.max(0, payloadBytes);
        return bounded + VarInt.getByteSize(bounded);
    }
}
