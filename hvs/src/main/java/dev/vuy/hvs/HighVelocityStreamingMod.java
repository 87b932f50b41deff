/*
 * Wires up the mod when Fabric initializes it. It registers network payload types, loads the world
 * border from the Fabric config directory, and registers each runtime, prebake and trim service
 * through its singleton, in a fixed order. It then logs the active streaming settings and the
 * play-area boundary. When a JVM system property asks for it, it also schedules a Mixin audit to
 * run once the server has started.
 */
package dev.vuy.hvs;

import dev.vuy.hvs.network.HvsNetworking;
import dev.vuy.hvs.prebaker.HvsPrebaker;
import dev.vuy.hvs.runtime.HvsPlayAreaService;
import dev.vuy.hvs.runtime.HvsRuntime;
import dev.vuy.hvs.runtime.HvsTickStallSampler;
import dev.vuy.hvs.runtime.HvsWorldBorder;
import dev.vuy.hvs.runtime.SurfaceCompactService;
import dev.vuy.hvs.runtime.SurfacePrebakeService;
import dev.vuy.hvs.runtime.SurfaceRefreshService;
import dev.vuy.hvs.trim.WorldTrimService;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.MixinEnvironment;

public final class HighVelocityStreamingMod implements ModInitializer {
    /**
     * Serves as both the identifier namespace and the logger name.
     */
    public static final String MOD_ID = "highvelocitystreaming";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Builds a namespaced identifier; for example, "surface" becomes
     * highvelocitystreaming:surface.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        // Each call below runs once, in this order, during mod initialization.
        HvsNetworking.registerPayloadTypes();
        HvsWorldBorder.initialize(FabricLoader.getInstance().getConfigDir());
        HvsPlayAreaService.INSTANCE.register();
        HvsTickStallSampler.INSTANCE.register();
        SurfaceRefreshService.INSTANCE.register();
        SurfaceCompactService.INSTANCE.register();
        HvsRuntime.INSTANCE.register();
        SurfacePrebakeService.INSTANCE.register();
        WorldTrimService.INSTANCE.register();
        HvsPrebaker.initialize();
        // The enter, exit and moveTooQuickly figures are literal constants in the message, while
        // the suppression flag and bandwidth are read live. The bandwidth cap is logged in KiB/s,
        // so a cap of 1048576 b/s shows as 1024.
        LOGGER.info(
                "High Velocity Streaming initialized (enter={} b/s, exit={} b/s, moveTooQuickly={} blocks/packet, suppressVanillaChunks={}, surfaceBandwidth={} KiB/s)",
                100.0D,
                80.0D,
                194.0D,
                HvsRuntime.SUPPRESS_VANILLA_CHUNKS,
                HvsNetworking.surfaceBytesPerSecondCap() / 1024.0D
        );
        LOGGER.info("HVS play-area boundary: {} (from {}); published as {}",
                HvsWorldBorder.describe(), HvsWorldBorder.source(), dev.vuy.hvs.api.HvsPlayArea.OBJECT_SHARE_KEY);

        // Boolean.getBoolean is true only when the JVM was started with
        // -Dhighvelocitystreaming.mixinAudit=true.
        if (Boolean.getBoolean("highvelocitystreaming.mixinAudit")) {
            // The audit waits for SERVER_STARTED so that it runs against a fully started server
            // rather than during initialization.
            ServerLifecycleEvents.SERVER_STARTED.register(server -> {
                MixinEnvironment.getCurrentEnvironment().audit();
                LOGGER.info("HVS mixin audit finished");
            });
        }
    }
}
