/*
 * Drives the host's client mode through HostServer: each test starts a separate JVM on a temporary
 * game folder, types player commands and waits for log lines in order, because each await scans
 * only lines after the previous match. flyIntoFlight places the player at height 300 and z -250,
 * moving +z at 100 b/s, optionally after a prebake. Results are then checked in the whole output
 * returned by stop, in the client disk cache under the game folder, or in the latest diagnostics
 * report read by diagnostics().
 */
package dev.vuy.hvs.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vuy.hvs.runtime.SurfaceDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client jobs, through the stand-in host's client mode: one local player joined to the in-process server. */
class ClientStartTest {
    /**
     * A fresh folder for each test, and also the child process's working directory, so the cache
     * and log paths resolved from it are where the process writes.
     */
    @TempDir
    Path game;

    /** Prebakes the surface around the origin, then flies the player north at 100 b/s until the flight world. */
    private static void flyIntoFlight(HostServer client, boolean prebake) throws Exception {
        if (prebake) {
            // The await blocks until the prebake reports completion, so the flight below starts
            // over an already baked surface.
            client.type("hvsprebake start minecraft:overworld 0 0 20 square").await("HVS prebake complete");
        }
        // type returns the same HostServer, so commands chain; only the await that follows waits
        // for anything.
        client.type("pos 0.5 300 -250").type("velocity 0 0 100");
        client.await("Player HVS PREPARING_FLIGHT session=\\d+ at 100.0 b/s reason=speed-enter");
    }

    @Test
    void flightPreparesFliesAndRestores() throws Exception {
        String all;
        try (HostServer client = HostServer.client(game)) {
            flyIntoFlight(client, true);
            client.await("Surface renderer ready ack sent session=2 with \\d+ cached chunks \\(289 local");
            client.await("suppressing Vanilla chunk delivery; queued \\d+ client chunk drops");
            client.await("HVS FLIGHT_WORLD session=2 clientReady=true suppressVanilla=true");
            client.await("Client HVS Vanilla terrain suppression=true");
            client.await("entity-tick bridge intercepted first terrain unload");
            // Still flying (the exit hold), a refresh around the player re-sends the columns it already holds.
            client.type("velocity 0 0 0").await("^\\[host\\] velocity 0.0 0.0 0.0");
            client.type("hvs refresh 1").await("^\\[Player\\] HVS Surface refresh complete: refreshed=5 ");
            client.await("Player HVS RESTORING_NORMAL session=2 at 0.0 b/s reason=speed-exit-hold");
            client.await("Vanilla restore ack sent session=2");
            client.await("Player HVS NORMAL_WORLD session=2 reason=client-vanilla-restored-ack");
            all = client.stop();
        }
        assertTrue(all.contains("Persistent Surface GPU renderer active") && !all.contains("CPU replay fallback"), all);
        // The refresh's centre chunk and its revision are read from the output so the cache check
        // below can look up that exact column.
        Matcher center = Pattern.compile("refresh started: radius=1 center=(-?\\d+),(-?\\d+),").matcher(all);
        Matcher revisions = Pattern.compile("refresh complete: .* revisions=(\\d+)\\.").matcher(all);
        assertTrue(center.find() && revisions.find(), all);
        // Opened only after stop has returned, when the client process has exited, so the process
        // has no further writes to the cache.
        try (SurfaceDatabase cache = new SurfaceDatabase(game.resolve("hvs-client-cache/embedded/overworld"))) {
            int revision = cache.readRecord(Integer.parseInt(center.group(1)), Integer.parseInt(center.group(2))).revision();
            // A cached revision at least as high as the refresh's shows that the re-sent column
            // reached the client's disk cache.
            assertTrue(revision >= Integer.parseInt(revisions.group(1)), "the refreshed column was not re-sent: " + revision);
        }
    }

    @Test
    void diskCacheIsStoredAndServedOnTheNextJoin() throws Exception {
        Path cache = game.resolve("hvs-client-cache/embedded/overworld");
        try (HostServer client = HostServer.client(game)) {
            flyIntoFlight(client, true);
            client.await("HVS FLIGHT_WORLD session=\\d+");
            // The first session only has to leave .sfr files in the cache for the second join.
            client.stop();
        }
        try (Stream<Path> files = Files.list(cache)) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().endsWith(".sfr")), "nothing stored in " + cache);
        }
        try (HostServer client = HostServer.client(game)) {
            // No prebake this time: the second join has to be served from what the first session
            // stored.
            flyIntoFlight(client, false);
            client.await("HVS FLIGHT_WORLD session=\\d+");
            client.type("key F9").await("^\\[chat\\] HVS diagnostics written to logs/hvs-diagnostics-");
            client.stop();
        }
        String report = diagnostics();
        assertTrue(report.startsWith("HVS CLIENT DIAGNOSTICS") && report.contains("HVS SERVER DIAGNOSTICS\nplayer=Player"), report);
        Matcher hits = Pattern.compile(" hits=(\\d+) ").matcher(diagnostics());
        // A positive hit count in the report shows the stored surface was used.
        assertTrue(hits.find() && Long.parseLong(hits.group(1)) > 0, diagnostics());
        // The vanilla chunk packets left through the host's compressing pipeline, recorded at their compressed sizes.
        Matcher vanilla = Pattern.compile("vanillaChunkWireSinceJoin=(\\S+) MiB").matcher(diagnostics());
        assertTrue(vanilla.find() && Double.parseDouble(vanilla.group(1)) > 0, diagnostics());
    }

    @Test
    void clientControlAnswersInChatAndTheOverlayDraws() throws Exception {
        try (HostServer client = HostServer.client(game)) {
            client.type("hvs clientcache").await("^\\[chat\\] HVS client Surface disk cache: on");
            client.type("hvs clientcache false").await("^\\[chat\\] HVS client Surface disk cache: off");
            client.type("hvs stat").await("^\\[chat\\] HVS network statistics overlay: off");
            // With the overlay off, the pattern matches either an overlay line or the host's end
            // marker; ending with the marker proves no overlay line came first.
            assertTrue(client.type("overlay").await("^\\[(overlay\\]|host\\] overlay end)").endsWith("overlay end"));
            client.type("hvs stat enable").await("^\\[chat\\] HVS network statistics overlay: on");
            client.type("overlay").await("^\\[overlay\\] HVS NET");
            client.await("^\\[overlay\\] Vanilla NET");
            client.stop();
        }
    }

    @Test
    void playAreaAndBandwidthReachTheClient() throws Exception {
        try (HostServer client = HostServer.client(game)) {
            client.type("hvs border size 2 3").await("^\\[Player\\] HVS play area set and saved");
            // Size 2 3 gives 2000 by 3000 blocks centred on the origin; the client's border edges
            // read -1000.0..1000.0, where 1000.0 is the far edge of the last block, 999.
            client.type("client").await("^\\[client\\] .* border X -1000.0..1000.0 Z -1500.0..1500.0 ");
            client.type("hvs stat enable").type("hvs bandwidth 512").await("^\\[Player\\] HVS Surface bandwidth cap changed");
            client.type("overlay").await("^\\[overlay\\] cap +?= 512 KiB/s");
            client.type("hvs border off").await("^\\[Player\\] HVS play area turned off");
            // With the area off, the client is back on the game's widest border.
            client.type("client").await("^\\[client\\] .* border X -2.9999984E7..2.9999984E7 ");
            client.stop();
        }
    }

    /** Flying down into the baked surface while vanilla terrain is suppressed: the surface shapes stop the player. */
    @Test
    void aDescentStopsOnTheSurface() throws Exception {
        try (HostServer client = HostServer.client(game)) {
            flyIntoFlight(client, true);
            client.await("Client HVS Vanilla terrain suppression=true");
            client.type("velocity 0 -200 100").await("^\\[host\\] velocity");
            String landed = "";
            // Polls the client's state every 100 ms, for up to about 10 s, until the player rests
            // at y 64.0; with vanilla terrain suppressed, only the surface shapes can stop it
            // there.
            for (int i = 0; i < 100 && !landed.contains(" position 0.5 64.0 "); i++) {
                Thread.sleep(100);
                landed = client.type("client").await("^\\[client\\] ");
            }
            assertTrue(landed.contains(" position 0.5 64.0 "), landed);
            client.type("key F9").await("HVS diagnostics exported to");
            client.stop();
        }
        String probe = diagnostics();
        // The [1-9] in both counts rules out zero, so the collision hooks ran and their queries
        // found shapes.
        assertTrue(probe.contains("collisionProbe failure=none ") && Pattern.compile(
                " entityCollideBoundingBoxHooks=[1-9]\\d* .* queriesWithShapes=[1-9]").matcher(probe).find(), probe);
    }

    /** A ride at flight speed through a 2 s stall: the client's vehicle moves queue up and are merged into one resync. */
    @Test
    void aRiddenVehicleResyncsAcrossAStall() throws Exception {
        try (HostServer client = HostServer.client(game)) {
            client.type("pos 0.5 300 -250").type("ride").await("^\\[host\\] riding HostVehicle");
            client.type("velocity 0 0 100").await("Player HVS PREPARING_FLIGHT session=\\d+ at 100.0 b/s");
            client.type("stall 2").await("^\\[host\\] holding the server thread for 2 s");
            // [1-9]\d+ needs two or more digits, so at least 10 queued moves must have been
            // merged.
            client.await("HVS resynced its vehicle across a \\d+\\.\\d s stall: [1-9]\\d+ queued move\\(s\\) merged");
            client.type("key F9").await("HVS diagnostics exported to");
            String output = client.stop();
            // The sampler's line and the resync's come from two threads in either order.
            assertTrue(Pattern.compile("holding the server thread[\\s\\S]*Server thread stall: 2\\.\\d s without a completed tick")
                    .matcher(output).find(), output);
        }
        // The server's vehicle stands where the client's last moves put it, far north of where the ride began.
        Matcher vehicle = Pattern.compile("controlledEntityNow id=\\d+ class=\\S+HostVehicle .* position=\\(0.500,[\\d.]+,(-?[\\d.]+)\\)")
                .matcher(diagnostics());
        // The ride began at z -250 moving +z, so a z above -100 means the server applied at least
        // 150 blocks of the client's moves.
        assertTrue(vehicle.find() && Double.parseDouble(vehicle.group(1)) > -100, diagnostics());
    }

    /**
     * Lists the logs folder for diagnostics reports and reads the last one listed; each call lists
     * the folder again.
     */
    private String diagnostics() throws Exception {
        try (Stream<Path> files = Files.list(game.resolve("logs"))) {
            List<Path> reports = files.filter(f -> f.getFileName().toString().startsWith("hvs-diagnostics-")).toList();
            return Files.readString(reports.getLast());
        }
    }
}
