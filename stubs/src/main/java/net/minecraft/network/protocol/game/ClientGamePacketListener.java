// Stand-in for the game's interface of this name: only the packets the stand-in protocol carries to the client.
// The methods do nothing by default, so a client listener overrides what it handles.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

public interface ClientGamePacketListener extends PacketListener {
    default void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
    }

    default void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
    }

    default void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet) {
    }

    default void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet) {
    }

    default void handleMoveVehicle(ClientboundMoveVehiclePacket packet) {
    }

    default void handleInitializeBorder(ClientboundInitializeBorderPacket packet) {
    }
}
