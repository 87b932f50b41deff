/*
 * Handles the server's client-control payload on the client thread, switching or querying the disk
 * cache or the statistics setting and reporting the resulting state to the player in chat.
 */
package dev.vuy.hvs.client;

import dev.vuy.hvs.network.HvsNetworking;
import dev.vuy.hvs.runtime.HvsText;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

/**
 * Receiver of the server's client-control payload ({@code /hvs clientcache} and {@code /hvs stat}):
 * queries or switches the client disk cache or the network overlay and tells the player the
 * resulting state in chat.
 */
public final class HvsClientControl {
    private HvsClientControl() {
    }

    public static void register() {
        // apply is queued on the client's executor rather than run inside the receiver callback.
        ClientPlayNetworking.registerGlobalReceiver(HvsNetworking.CLIENT_CONTROL,
                (payload, context) -> context.client().execute(() -> apply(context.client(), payload)));
    }

    private static void apply(Minecraft client, HvsNetworking.ClientControlPayload payload) {
        // Any action other than ENABLE counts as disable when it changes something; QUERY changes
        // nothing.
        boolean enable = payload.action() == HvsNetworking.ClientControlAction.ENABLE;
        boolean change = payload.action() != HvsNetworking.ClientControlAction.QUERY;
        String key;
        // Any target other than CLIENT_CACHE goes to the statistics setting.
        if (payload.target() == HvsNetworking.ClientControlTarget.CLIENT_CACHE) {
            if (change) {
                ClientSurfaceDiskCache.INSTANCE.setEnabled(enable);
            }
            // The state is read back after the change, so the message shows the value actually in
            // effect.
            key = ClientSurfaceDiskCache.INSTANCE.metrics().enabled()
                    ? "highvelocitystreaming.clientcontrol.clientcache.enabled"
                    : "highvelocitystreaming.clientcontrol.clientcache.disabled";
        } else {
            if (change) {
                HvsClientSettings.INSTANCE.setStatisticsEnabled(enable);
            }
            key = HvsClientSettings.INSTANCE.statisticsEnabled()
                    ? "highvelocitystreaming.clientcontrol.stat.enabled"
                    : "highvelocitystreaming.clientcontrol.stat.disabled";
        }
        // Without a player there is no message, but the setting has already been changed.
        if (client.player != null) {
            client.player.sendSystemMessage(HvsText.of(key));
        }
    }
}
