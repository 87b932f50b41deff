// Stand-in for the game's class of this name: the border's centre, size, lerp target and lerp time.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.border.WorldBorder;

/**
 * The game's packet also sends the absolute max size, warning blocks and warning time as VarInts,
 * and the lerp time as a VarLong; this stub sends a fixed-width long and nothing after it.
 */
public class ClientboundInitializeBorderPacket implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundInitializeBorderPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeDouble(packet.newCenterX);
                buffer.writeDouble(packet.newCenterZ);
                buffer.writeDouble(packet.oldSize);
                buffer.writeDouble(packet.newSize);
                buffer.writeLong(packet.lerpTime);
            },
            buffer -> new ClientboundInitializeBorderPacket(
                    buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readLong()));

    private final double newCenterX;
    private final double newCenterZ;
    private final double oldSize;
    private final double newSize;
    private final long lerpTime;

    public ClientboundInitializeBorderPacket(WorldBorder border) {
        this(border.getCenterX(), border.getCenterZ(), border.getSize(), border.getLerpTarget(), border.getLerpTime());
    }

    private ClientboundInitializeBorderPacket(double newCenterX, double newCenterZ, double oldSize, double newSize, long lerpTime) {
        this.newCenterX = newCenterX;
        this.newCenterZ = newCenterZ;
        this.oldSize = oldSize;
        this.newSize = newSize;
        this.lerpTime = lerpTime;
    }

    public double getNewCenterX() {
        return newCenterX;
    }

    public double getNewCenterZ() {
        return newCenterZ;
    }

    public double getNewSize() {
        return newSize;
    }

    public long getLerpTime() {
        return lerpTime;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleInitializeBorder(this);
    }
}
