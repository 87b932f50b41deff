/*
 * Holds the play-area bounds the server sent and applies them to the client level's world border
 * in the overworld only; other dimensions get null. tick applies them again whenever the client's
 * level object changes, and accept and forget clear appliedTo to force that. Outside singleplayer
 * the bounds are also published to, or removed from, Fabric's object share.
 */
package dev.vuy.hvs.client;

import dev.vuy.hvs.api.HvsPlayArea;
import dev.vuy.hvs.internal.RectangularWorldBorder;
import dev.vuy.hvs.network.HvsNetworking;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ObjectShare;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

public final class ClientPlayArea {
    private static volatile HvsPlayArea.Bounds received;
    private static ClientLevel appliedTo;

    private ClientPlayArea() {}

    static void accept(HvsNetworking.PlayAreaPayload payload, Minecraft client) {
        received = payload.bounds();
        // Clearing appliedTo makes the tick call below push the new bounds to the current level
        // even if the level has not changed.
        appliedTo = null;
        tick(client);
        if (client.hasSingleplayerServer()) return;
        ObjectShare share = FabricLoader.getInstance().getObjectShare();
        if (received == null) share.remove("highvelocitystreaming:play_area");
        else share.put("highvelocitystreaming:play_area", received.toShared());
    }

    static void tick(Minecraft client) {
        ClientLevel level = client.level;
        // This is an identity check, so each new level instance gets the bounds applied exactly
        // once.
        if (level == appliedTo) return;
        appliedTo = level;
        if (level == null) return;

        RectangularWorldBorder border = (RectangularWorldBorder) level.getWorldBorder();
        border.hvs$setPlayArea(Level.OVERWORLD.equals(level.dimension()) ? received : null);
    }

    static void forget(Minecraft client) {
        received = null;
        ClientLevel level = client.level;
        if (level != null) {
            ((RectangularWorldBorder) level.getWorldBorder()).hvs$setPlayArea(null);
        }
        appliedTo = null;
        if (client.hasSingleplayerServer()) return;
        FabricLoader.getInstance().getObjectShare().remove("highvelocitystreaming:play_area");
    }
}
