// Stand-in for the game's record of this name.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;

public record ClientboundForgetLevelChunkPacket(ChunkPos pos) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundForgetLevelChunkPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> buffer.writeLong(packet.pos().toLong()),
            buffer -> new ClientboundForgetLevelChunkPacket(ChunkPos.unpack(buffer.readLong())));

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleForgetLevelChunk(this);
    }
}
