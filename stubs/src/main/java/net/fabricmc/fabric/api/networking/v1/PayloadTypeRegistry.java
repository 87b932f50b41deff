// Stand-in for Fabric API's registry of this name: the payload types of each play direction and their codecs.
// The custom payload packets encode and decode their payloads through it (channel id, then the codec's body).
package net.fabricmc.fabric.api.networking.v1;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>("clientbound play");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>("serverbound play");

    private final String name;
    private final Map<String, CustomPacketPayload.TypeAndCodec<? super B, ? extends CustomPacketPayload>> types = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        CustomPacketPayload.TypeAndCodec<? super B, T> entry = new CustomPacketPayload.TypeAndCodec<>(type, codec);
        if (types.putIfAbsent(type.id().toString(), entry) != null) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered in " + name);
        }
        return entry;
    }

    /** The registered entry for a channel id, or null. */
    public CustomPacketPayload.TypeAndCodec<? super B, ? extends CustomPacketPayload> get(String id) {
        return types.get(id);
    }

    @SuppressWarnings("unchecked")
    public void encode(B buffer, CustomPacketPayload payload) {
        String id = payload.type().id().toString();
        CustomPacketPayload.TypeAndCodec<? super B, ? extends CustomPacketPayload> entry = types.get(id);
        if (entry == null) {
            throw new EncoderException("Payload type " + id + " is not registered in " + name);
        }
        buffer.writeUtf(id);
        ((StreamCodec<B, CustomPacketPayload>) entry.codec()).encode(buffer, payload);
    }

    public CustomPacketPayload decode(B buffer) {
        String id = buffer.readUtf();
        CustomPacketPayload.TypeAndCodec<? super B, ? extends CustomPacketPayload> entry = types.get(id);
        // An unregistered channel id throws here, unlike the game, whose custom payload packet
        // codecs read the body of an unknown channel into a discarded payload and carry on.
        if (entry == null) {
            throw new DecoderException("Payload type " + id + " is not registered in " + name);
        }
        return entry.codec().decode(buffer);
    }
}
