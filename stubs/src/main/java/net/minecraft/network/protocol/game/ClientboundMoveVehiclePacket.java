// Stand-in for the game's record of this name.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record ClientboundMoveVehiclePacket(Vec3 position, float yRot, float xRot) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundMoveVehiclePacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeDouble(packet.position().x());
                buffer.writeDouble(packet.position().y());
                buffer.writeDouble(packet.position().z());
                buffer.writeFloat(packet.yRot());
                buffer.writeFloat(packet.xRot());
            },
            buffer -> new ClientboundMoveVehiclePacket(
                    new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat(), buffer.readFloat()));

    public static ClientboundMoveVehiclePacket fromEntity(Entity entity) {
        return new ClientboundMoveVehiclePacket(entity.position(), entity.getYRot(), entity.getXRot());
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleMoveVehicle(this);
    }
}
