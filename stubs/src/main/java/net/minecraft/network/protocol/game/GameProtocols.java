// Stand-in for the game's class of this name: the play protocol in each direction, with only the stand-in's packets.
// Server pipeline: PacketDecoder(SERVERBOUND) in, PacketEncoder(CLIENTBOUND) out; the client the other way round.
package net.minecraft.network.protocol.game;

import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

public final class GameProtocols {
    /**
     * Each packet's wire id is its index in this list, counting from 0. These ids therefore differ
     * from the game's, whose play protocol lists many more packets.
     */
    public static final ProtocolInfo<ClientGamePacketListener> CLIENTBOUND = new ProtocolInfo<ClientGamePacketListener>()
            .addPacket(ClientboundCustomPayloadPacket.class, ClientboundCustomPayloadPacket.STREAM_CODEC)
            .addPacket(ClientboundLevelChunkWithLightPacket.class, ClientboundLevelChunkWithLightPacket.STREAM_CODEC)
            .addPacket(ClientboundForgetLevelChunkPacket.class, ClientboundForgetLevelChunkPacket.STREAM_CODEC)
            .addPacket(ClientboundSetPassengersPacket.class, ClientboundSetPassengersPacket.STREAM_CODEC)
            .addPacket(ClientboundMoveVehiclePacket.class, ClientboundMoveVehiclePacket.STREAM_CODEC)
            .addPacket(ClientboundInitializeBorderPacket.class, ClientboundInitializeBorderPacket.STREAM_CODEC);
    public static final ProtocolInfo<ServerGamePacketListener> SERVERBOUND = new ProtocolInfo<ServerGamePacketListener>()
            .addPacket(ServerboundCustomPayloadPacket.class, ServerboundCustomPayloadPacket.STREAM_CODEC)
            .addPacket(ServerboundMovePlayerPacket.class, ServerboundMovePlayerPacket.STREAM_CODEC)
            .addPacket(ServerboundMoveVehiclePacket.class, ServerboundMoveVehiclePacket.STREAM_CODEC);

    private GameProtocols() {
    }
}
