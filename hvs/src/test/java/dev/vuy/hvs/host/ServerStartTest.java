/*
 * Starts the dedicated-server mode through HostServer for each test, types console commands and
 * awaits each expected reply in order. Settings come in two ways: a properties file written into
 * the config folder before start, or JVM system properties placed ahead of the launcher class.
 * Each test ends with stop, which also asserts a clean exit.
 */
package dev.vuy.hvs.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the stand-in dedicated server, each typed on its console. */
class ServerStartTest {
    @TempDir
    Path game;

    @Test
    void modStartsWithItsBoundaryAndEveryServerMixinApplies() throws Exception {
        Files.createDirectories(game.resolve("config"));
        // The file has to exist before the server starts, because the boundary is reported at
        // startup as coming from the setting.
        Files.writeString(game.resolve("config/highvelocitystreaming-border.properties"), "minX=-100\nmaxX=99\nminZ=-50\nmaxZ=49\n");
        try (HostServer server = new HostServer(game)) {
            String all = server.stop();
            assertTrue(all.contains("High Velocity Streaming initialized (enter=100.0 b/s"), all);
            assertTrue(all.contains("HVS play-area boundary: X -100..99"), all);
            assertTrue(all.contains("(from setting)"), all);
            assertTrue(all.contains("[host] mixins applied: 17, optional targets absent: 1, not applied: 0"), all);
        }
    }

    @Test
    void launchFlagsSetTheBoundary() throws Exception {
        // HostServer puts these before the main class, so the server sees them as system
        // properties.
        try (HostServer server = new HostServer(game, "-Dhighvelocitystreaming.borderMinX=-2000",
                "-Dhighvelocitystreaming.borderMaxX=1999", "-Dhighvelocitystreaming.borderMinZ=-1000",
                "-Dhighvelocitystreaming.borderMaxZ=999")) {
            server.await("HVS play-area boundary: X -2000..1999 .*\\(from launch flags\\)");
            server.stop();
        }
    }

    @Test
    void borderCommandsSetSaveAndReset() throws Exception {
        try (HostServer server = new HostServer(game)) {
            // Size 2 3 means 2 km by 3 km centred on the origin: X runs from -1000 through 999
            // inclusive, 2000 blocks, and Z from -1500 through 1499.
            server.type("hvs border size 2 3").await("play area set and saved: X -1000..999 \\(2.000 km\\), Z -1500..1499");
            assertTrue(Files.exists(game.resolve("config/highvelocitystreaming-border.properties")));
            server.type("hvs border").await("HVS play area: X -1000..999 .*\\(source: setting\\)");
            // The given corners are used as they stand, so X spans 0..1000.
            server.type("hvs border corners 0 0 1000 500").await("set and saved: X 0..1000");
            server.type("hvs border off").await("turned off and saved");
            // Reset comes after off, and its reply must say that no play area is in force.
            server.type("hvs border reset").await("no play area is in force");
            server.stop();
        }
    }

    @Test
    void enableAndDisableSwitchHighSpeedMode() throws Exception {
        try (HostServer server = new HostServer(game)) {
            // High-speed mode is on at start, so the first enable only reports that it already is.
            server.type("hvs enable").await("already enabled");
            server.type("hvs disable").await("high-speed mode disabled; flying players");
            server.type("hvs disable").await("already disabled");
            server.type("hvs enable").await("HVS high-speed mode enabled");
            server.stop();
        }
    }

    @Test
    void bandwidthShowsSetsAndRestoresTheCap() throws Exception {
        try (HostServer server = new HostServer(game)) {
            // 900 KiB/s divided by 1024 gives the 0.88 MiB/s shown.
            server.type("hvs bandwidth").await("bandwidth cap: 900.0 KiB/s \\(0.88 MiB/s\\)");
            server.type("hvs bandwidth 500").await("changed from 900.0 KiB/s to 500.0 KiB/s");
            server.type("hvs bandwidth default").await("changed from 500.0 KiB/s to 900.0 KiB/s");
            server.stop();
        }
    }

    @Test
    void planModeShowsAndChanges() throws Exception {
        try (HostServer server = new HostServer(game)) {
            server.type("hvs pmode").await("HVS plan mode: low");
            server.type("hvs pmode high").await("changed from low to high .*cap 200 KiB/s");
            server.type("hvs pmode medium").await("changed from high to medium");
            server.stop();
        }
    }

    @Test
    void clientCommandsNeedAPlayer() throws Exception {
        try (HostServer server = new HostServer(game)) {
            // A line typed on the console has no player behind it, so client-side commands are
            // refused.
            server.type("hvs clientcache").await("A player is required");
            server.type("hvs stat enable").await("A player is required");
            server.stop();
        }
    }

    /** The prebake also blocks the game's own chunk writes and caps the noise fill, logged once. */
    @Test
    void prebakeGeneratesChunksAndReportsProgress() throws Exception {
        // The fill cap is passed as a system property; the log line about it must appear exactly
        // once.
        try (HostServer server = new HostServer(game, "-Dhvsprebaker.fillCellCap=10")) {
            server.type("hvsprebake status").await("No HVS prebake has run");
            // A radius-3 square around chunk 10,10 covers 7 × 7 = 49 chunks.
            server.type("hvsprebake start minecraft:overworld 10 10 3 square").await("HVS prebake started: .*targets=49");
            server.await("HVS prebake complete: scheduled=49/49 .*generated=49 surface=49 failed=0 .*"
                    + "discardedTargets=49 blockedVanillaWrites=49 ");
            server.type("hvsprebake status").await("HVS prebake finished");
            server.await("Progress: 49/49");
            // A large circle is started and cancelled at once, so the cancel arrives while the
            // prebake is still running.
            server.type("hvsprebake start minecraft:overworld 0 0 40 circle terrain 1");
            server.type("hvsprebake cancel").await("cancel requested");
            server.await("HVS prebake cancelled: scheduled=");
            String all = server.stop();
            // Splitting with limit -1 yields one more piece than there are matches, so this
            // asserts exactly one such line across both prebakes.
            assertEquals(1, all.split("EXPERIMENT: noise fill capped at 10 of 48 cells", -1).length - 1, all);
            // No vanilla region folder exists afterwards, which shows the game's own chunk writes
            // were blocked.
            assertFalse(Files.exists(game.resolve("world/dimensions/minecraft/overworld/region")), "a vanilla write went through");
        }
    }

    @Test
    void aStalledTickIsLoggedWithItsProfile() throws Exception {
        try (HostServer server = new HostServer(game)) {
            server.type("stall 2").await("Server thread stall: 2\\.\\d s without a completed tick");
            // The stall report carries a stack of the server thread, which here includes the frame
            // running the stall command.
            server.await("at .*standin.host.DedicatedServerHost.runCommand");
            server.stop();
        }
    }
}
