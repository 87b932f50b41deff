// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

/** The client end of a play connection: custom payloads go to their Fabric receivers. */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection;

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public Connection getConnection() {
        return connection;
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }

    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        ClientPlayNetworking.receive(this, packet.payload());
    }
}
