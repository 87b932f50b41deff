// Stand-in for the game's record of this name. On the wire: the payload's channel id, then the body written by the
// StreamCodec registered for it in PayloadTypeRegistry.serverboundPlay().
package net.minecraft.network.protocol.common;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerGamePacketListener;

public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ServerGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundCustomPayloadPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> PayloadTypeRegistry.serverboundPlay().encode(buffer, packet.payload()),
            buffer -> new ServerboundCustomPayloadPacket(PayloadTypeRegistry.serverboundPlay().decode(buffer)));

    @Override
    public void handle(ServerGamePacketListener handler) {
        handler.handleCustomPayload(this);
    }
}
