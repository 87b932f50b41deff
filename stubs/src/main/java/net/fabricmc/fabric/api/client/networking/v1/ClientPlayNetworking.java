// Stand-in for Fabric API's type of this name: only the members this mod calls.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Global receivers for clientbound payloads, and sends to the server. canSend is true for the channels the server
 * declared it receives: the host passes them to {@link #setServerChannels} when the client joins.
 */
public final class ClientPlayNetworking {
    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile Set<String> serverChannels = Set.of();

    private ClientPlayNetworking() {
    }

    /** False when a receiver is already registered for the type. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id().toString(), handler) == null;
    }

    public static Set<String> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return serverChannels.contains(type.id().toString());
    }

    public static Packet<?> createC2SPacket(CustomPacketPayload payload) {
        return new ServerboundCustomPayloadPacket(payload);
    }

    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        connection.send(createC2SPacket(payload));
    }

    /** Host side: the channels the server on this connection receives. */
    public static void setServerChannels(Collection<String> channels) {
        serverChannels = Set.copyOf(channels);
    }

    /** Hands a decoded clientbound payload to its receiver; false when none is registered. */
    @SuppressWarnings("unchecked")
    public static boolean receive(ClientPacketListener handler, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> receiver =
                (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id().toString());
        if (receiver == null) {
            return false;
        }
        PacketSender sender = new PacketSender() {
            @Override
            public Packet<?> createPacket(CustomPacketPayload reply) {
                return createC2SPacket(reply);
            }

            @Override
            public void sendPacket(Packet<?> packet) {
                handler.send(packet);
            }
        };
        Minecraft client = Minecraft.getInstance();
        receiver.receive(payload, new Context(client, client.player, sender));
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client, LocalPlayer player, PacketSender responseSender) {
    }
}
