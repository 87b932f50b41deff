// Stand-in for the game's record of this name. On the wire: the payload's channel id, then the body written by the
// StreamCodec registered for it in PayloadTypeRegistry.clientboundPlay() (where Fabric hooks the game's codec).
package net.minecraft.network.protocol.common;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundCustomPayloadPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> PayloadTypeRegistry.clientboundPlay().encode(buffer, packet.payload()),
            buffer -> new ClientboundCustomPayloadPacket(PayloadTypeRegistry.clientboundPlay().decode(buffer)));

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleCustomPayload(this);
    }
}
