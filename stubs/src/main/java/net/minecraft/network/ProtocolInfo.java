// Stand-in for the game's class of this name: one direction of the play protocol, a packet id per listed packet type.
// A frame is the VarInt id and the packet's own codec output (see GameProtocols).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public final class ProtocolInfo<T extends PacketListener> {
    private final List<Class<?>> types = new ArrayList<>();
    private final List<StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = new ArrayList<>();

    public <P extends Packet<? super T>> ProtocolInfo<T> addPacket(Class<P> type, StreamCodec<? super RegistryFriendlyByteBuf, P> codec) {
        types.add(type);
        codecs.add(codec);
        return this;
    }

    @SuppressWarnings("unchecked")
    public StreamCodec<ByteBuf, Packet<? super T>> codec() {
        return StreamCodec.of((buffer, packet) -> {
            int id = types.indexOf(packet.getClass());
            if (id < 0) {
                throw new EncoderException("Packet " + packet.getClass().getName() + " is not in this protocol");
            }
            RegistryFriendlyByteBuf output = new RegistryFriendlyByteBuf(buffer);
            output.writeVarInt(id);
            ((StreamCodec<RegistryFriendlyByteBuf, Object>) codecs.get(id)).encode(output, packet);
        }, buffer -> {
            RegistryFriendlyByteBuf input = new RegistryFriendlyByteBuf(buffer);
            int id = input.readVarInt();
            if (id < 0 || id >= codecs.size()) {
                throw new DecoderException("Unknown packet id " + id);
            }
            return (Packet<? super T>) codecs.get(id).decode(input);
        });
    }
}
