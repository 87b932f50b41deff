// Stand-in for the game's class of this name.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundSetPassengersPacket implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetPassengersPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeVarInt(packet.vehicle);
                buffer.writeVarInt(packet.passengers.length);
                for (int passenger : packet.passengers) {
                    buffer.writeVarInt(passenger);
                }
            },
            buffer -> {
                int vehicle = buffer.readVarInt();
                int[] passengers = new int[buffer.readVarInt()];
                for (int i = 0; i < passengers.length; i++) {
                    passengers[i] = buffer.readVarInt();
                }
                return new ClientboundSetPassengersPacket(vehicle, passengers);
            });

    private final int vehicle;
    private final int[] passengers;

    public ClientboundSetPassengersPacket(Entity vehicle) {
        this(vehicle.getId(), vehicle.getPassengers().stream().mapToInt(Entity::getId).toArray());
    }

    private ClientboundSetPassengersPacket(int vehicle, int[] passengers) {
        this.vehicle = vehicle;
        this.passengers = passengers;
    }

    public int getVehicle() {
        return vehicle;
    }

    public int[] getPassengers() {
        return passengers;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleSetEntityPassengersPacket(this);
    }
}
