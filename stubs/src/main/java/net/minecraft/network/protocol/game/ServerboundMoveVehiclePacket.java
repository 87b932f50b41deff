// Stand-in for the game's record of this name.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

public record ServerboundMoveVehiclePacket(Vec3 position, float yRot, float xRot, boolean onGround)
        implements Packet<ServerGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundMoveVehiclePacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeDouble(packet.position().x());
                buffer.writeDouble(packet.position().y());
                buffer.writeDouble(packet.position().z());
                buffer.writeFloat(packet.yRot());
                buffer.writeFloat(packet.xRot());
                buffer.writeBoolean(packet.onGround());
            },
            buffer -> new ServerboundMoveVehiclePacket(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                    buffer.readFloat(), buffer.readFloat(), buffer.readBoolean()));

    @Override
    public void handle(ServerGamePacketListener handler) {
        handler.handleMoveVehicle(this);
    }
}
