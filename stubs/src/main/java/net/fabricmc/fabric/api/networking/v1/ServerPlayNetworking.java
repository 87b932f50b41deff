// Stand-in for Fabric API's class of this name: global receivers for serverbound payloads, and sends to a player.
// canSend is true for the channels the player's client declared it receives: the host passes them to
// declareClientChannels (from the client's registered receivers) when the player joins.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayNetworking {
    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final Map<ServerGamePacketListenerImpl, Set<String>> CLIENT_CHANNELS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /** False when a receiver is already registered for the type. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id().toString(), handler) == null;
    }

    public static Set<String> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && canSend(player.connection, type);
    }

    public static boolean canSend(ServerGamePacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
        Set<String> channels = CLIENT_CHANNELS.get(handler);
        return channels != null && channels.contains(type.id().toString());
    }

    public static Packet<?> createS2CPacket(CustomPacketPayload payload) {
        return new ClientboundCustomPayloadPacket(payload);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.send(createS2CPacket(payload));
    }

    /** Host side: the channels the client on this connection receives; forgotten on {@link #forget}. */
    public static void declareClientChannels(ServerGamePacketListenerImpl handler, Collection<String> channels) {
        CLIENT_CHANNELS.put(handler, Set.copyOf(channels));
    }

    public static void forget(ServerGamePacketListenerImpl handler) {
        CLIENT_CHANNELS.remove(handler);
    }

    /** Hands a decoded serverbound payload to its receiver; false when none is registered. */
    @SuppressWarnings("unchecked")
    public static boolean receive(ServerGamePacketListenerImpl handler, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> receiver =
                (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id().toString());
        if (receiver == null) {
            return false;
        }
        receiver.receive(payload, new Context(handler.getServer(), handler.getPlayer(), getSender(handler)));
        return true;
    }

    public static PacketSender getSender(ServerGamePacketListenerImpl handler) {
        return new PacketSender() {
            @Override
            public Packet<?> createPacket(CustomPacketPayload payload) {
                return createS2CPacket(payload);
            }

            @Override
            public void sendPacket(Packet<?> packet) {
                handler.send(packet);
            }
        };
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, ServerPlayer player, PacketSender responseSender) {
    }
}
