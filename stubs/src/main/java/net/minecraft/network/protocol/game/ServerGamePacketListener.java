// Stand-in for the game's interface of this name: only the packets the stand-in protocol carries to the server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

public interface ServerGamePacketListener extends PacketListener {
    void handleCustomPayload(ServerboundCustomPayloadPacket packet);

    void handleMovePlayer(ServerboundMovePlayerPacket packet);

    void handleMoveVehicle(ServerboundMoveVehiclePacket packet);
}
