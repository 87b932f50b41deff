package dev.vuy.hvs.runtime;

import dev.vuy.hvs.HighVelocityStreamingMod;
import dev.vuy.hvs.api.HvsPlayArea;
import dev.vuy.hvs.internal.RectangularWorldBorder;
import dev.vuy.hvs.network.HvsNetworking;

import java.io.IOException;
import java.util.Locale;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ObjectShare;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;

public final class HvsPlayAreaService {
    public static final HvsPlayAreaService INSTANCE = new HvsPlayAreaService();

    private volatile MinecraftServer server;

    private HvsPlayAreaService() {
    }

    public void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(started -> {
            this.server = started;
            publish();
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(stopped -> {
            this.server = null;
            FabricLoader.getInstance().getObjectShare().remove("highvelocitystreaming:play_area");
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, joined) ->
                sendTo(handler.getPlayer(), HvsWorldBorder.current()));
        HvsWorldBorder.onChange(this::publish);
    }

    private void publish() {
        HvsPlayArea.Bounds area = HvsWorldBorder.current();

        ObjectShare share = FabricLoader.getInstance().getObjectShare();
        if (area == null) {
            share.remove("highvelocitystreaming:play_area");
        } else {
            share.put("highvelocitystreaming:play_area", area.toShared());
        }

        MinecraftServer current = this.server;
        if (current == null) {
            return;
        }

        ServerLevel overworld = current.getLevel(Level.OVERWORLD);
        if (overworld != null) {
            WorldBorder border = overworld.getWorldBorder();
            ((RectangularWorldBorder) border).hvs$setPlayArea(area);
            current.getPlayerList().broadcastAll(
                    new ClientboundInitializeBorderPacket(border), Level.OVERWORLD);
        }

        for (ServerPlayer player : current.getPlayerList().getPlayers()) {
            sendTo(player, area);
        }
    }

    private static void sendTo(ServerPlayer player, HvsPlayArea.Bounds area) {
        if (ServerPlayNetworking.canSend(player, HvsNetworking.PLAY_AREA)) {
            ServerPlayNetworking.send(player, HvsNetworking.PlayAreaPayload.of(area));
        }
    }

    int show(CommandSourceStack source) {
        HvsPlayArea.Bounds area = HvsWorldBorder.current();
        source.sendSuccess(() -> area == null
                ? HvsText.of("highvelocitystreaming.playarea.none",
                        HvsWorldBorder.source())
                : HvsText.of("highvelocitystreaming.playarea.current",
                        area.describe(), HvsWorldBorder.source()), false);
        if (area != null) {
            source.sendSuccess(() -> HvsText.of(
                    "highvelocitystreaming.playarea.centre",
                    String.format(Locale.ROOT, "%.1f", area.centerX()),
                    String.format(Locale.ROOT, "%.1f", area.centerZ()),
                    "highvelocitystreaming:play_area"), false);
        }
        HvsPlayArea.Bounds launch = HvsWorldBorder.launchFlags();
        if (launch != null && !launch.equals(area)) {
            source.sendSuccess(() -> HvsText.of(
                    "highvelocitystreaming.playarea.launch_flags", launch.describe()), false);
        }
        return 1;
    }

    int size(CommandSourceStack source, double xKm, double zKm, ColumnPos center) {
        double centerX;
        double centerZ;
        if (center != null) {
            centerX = center.x();
            centerZ = center.z();
        } else {
            HvsPlayArea.Bounds anchor = HvsWorldBorder.current() != null
                    ? HvsWorldBorder.current() : HvsWorldBorder.launchFlags();
            centerX = anchor != null ? anchor.centerX() : 0.0;
            centerZ = anchor != null ? anchor.centerZ() : 0.0;
        }
        long width = Math.round(xKm * 1000.0);
        long depth = Math.round(zKm * 1000.0);
        final HvsPlayArea.Bounds area;
        try {
            area = HvsPlayArea.Bounds.ofSize(centerX, centerZ, width, depth);
        } catch (IllegalArgumentException invalid) {
            source.sendFailure(HvsText.of("highvelocitystreaming.playarea.unchanged", invalid.getMessage()));
            return 0;
        }
        return apply(source, area);
    }

    int corners(CommandSourceStack source, ColumnPos from, ColumnPos to) {
        final HvsPlayArea.Bounds area;
        try {
            area = HvsPlayArea.Bounds.between(
                    from.x(), from.z(), to.x(), to.z());
        } catch (IllegalArgumentException invalid) {
            source.sendFailure(HvsText.of("highvelocitystreaming.playarea.unchanged", invalid.getMessage()));
            return 0;
        }
        return apply(source, area);
    }

    int off(CommandSourceStack source) {
        try {
            HvsWorldBorder.disable();
        } catch (IOException failure) {
            source.sendFailure(HvsText.of(
                    "highvelocitystreaming.playarea.save_failed", failure.getMessage()));
            return 0;
        }
        source.sendSuccess(() -> HvsText.of("highvelocitystreaming.playarea.off"), true);
        return 1;
    }

    int reset(CommandSourceStack source) {
        try {
            HvsWorldBorder.resetToLaunchFlags();
        } catch (IOException failure) {
            source.sendFailure(HvsText.of(
                    "highvelocitystreaming.playarea.reset_failed", failure.getMessage()));
            return 0;
        }
        HvsPlayArea.Bounds area = HvsWorldBorder.current();
        source.sendSuccess(() -> area == null
                ? HvsText.of("highvelocitystreaming.playarea.reset.none")
                : HvsText.of("highvelocitystreaming.playarea.reset.launch_flags",
                        area.describe()), true);
        return 1;
    }

    private int apply(CommandSourceStack source, HvsPlayArea.Bounds area) {
        if (!HvsWorldBorder.usable(area)) {
            source.sendFailure(HvsText.of("highvelocitystreaming.playarea.too_small"));
            return 0;
        }
        try {
            HvsWorldBorder.set(area);
        } catch (IOException | IllegalArgumentException failure) {
            source.sendFailure(HvsText.of(
                    "highvelocitystreaming.playarea.unchanged", failure.getMessage()));
            return 0;
        }
        HighVelocityStreamingMod.LOGGER.info("HVS play area set: {}", area.describe());
        source.sendSuccess(() -> HvsText.of(
                "highvelocitystreaming.playarea.set", area.describe(), "highvelocitystreaming:play_area"), true);

        double[] overhang = overhangBeyondLaunchFlags(area);
        if (overhang != null) {
            source.sendSuccess(() -> HvsText.of("highvelocitystreaming.playarea.overhang",
                    kilometres(overhang[0]), kilometres(overhang[1]),
                    kilometres(overhang[2]), kilometres(overhang[3]))
                    .withStyle(ChatFormatting.YELLOW), false);
        }
        return 1;
    }

    static double[] overhangBeyondLaunchFlags(HvsPlayArea.Bounds area) {
        HvsPlayArea.Bounds baked = HvsWorldBorder.launchFlags();
        if (baked == null) {
            return null;
        }
        long west = Math.max(0L, (long) baked.minX() - area.minX());
        long east = Math.max(0L, (long) area.maxX() - baked.maxX());
        long north = Math.max(0L, (long) baked.minZ() - area.minZ());
        long south = Math.max(0L, (long) area.maxZ() - baked.maxZ());
        if (west + east + north + south == 0L) {
            return null;
        }
        return new double[] {
                west / 1000.0, east / 1000.0, north / 1000.0, south / 1000.0
        };
    }

    private static String kilometres(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
