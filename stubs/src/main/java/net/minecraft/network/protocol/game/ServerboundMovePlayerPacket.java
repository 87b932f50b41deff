// Stand-in for the game's class of this name, as one record: a position and rotation update.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/**
 * The game's packet packs on-ground and horizontal collision into one flags byte; this stub sends
 * one boolean.
 */
public record ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean onGround)
        implements Packet<ServerGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundMovePlayerPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeDouble(packet.x());
                buffer.writeDouble(packet.y());
                buffer.writeDouble(packet.z());
                buffer.writeFloat(packet.yRot());
                buffer.writeFloat(packet.xRot());
                buffer.writeBoolean(packet.onGround());
            },
            buffer -> new ServerboundMovePlayerPacket(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                    buffer.readFloat(), buffer.readFloat(), buffer.readBoolean()));

    @Override
    public void handle(ServerGamePacketListener handler) {
        handler.handleMovePlayer(this);
    }
}
