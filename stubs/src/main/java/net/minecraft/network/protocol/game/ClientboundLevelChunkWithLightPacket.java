// Stand-in for the game's class of this name. A placeholder body: the chunk's position only; the stand-in client
// reads the chunk itself from the shared world.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundLevelChunkWithLightPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeInt(packet.x);
                buffer.writeInt(packet.z);
            },
            buffer -> new ClientboundLevelChunkWithLightPacket(buffer.readInt(), buffer.readInt()));

    private final int x;
    private final int z;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk) {
        this(chunk.getPos().x(), chunk.getPos().z());
    }

    private ClientboundLevelChunkWithLightPacket(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleLevelChunkWithLight(this);
    }
}
