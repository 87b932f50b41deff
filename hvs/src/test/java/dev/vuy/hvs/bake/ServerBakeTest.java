/*
 * Starts a HostServer on a temporary game folder holding four stone chunks and drives the hvs
 * bake, refresh, compact and world-trim commands by typing them and waiting for their console
 * lines. Each test builds the region files through regions() first and stops the server inside the
 * try block, so files are final before the checks on disk that follow.
 */
package dev.vuy.hvs.bake;

import static dev.vuy.hvs.bake.SurfaceRegionBakerTest.stoneChunk;
import static dev.vuy.hvs.bake.SurfaceRegionBakerTest.writeMca;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vuy.hvs.host.HostServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stand-in dedicated server's jobs on a world with region files: bake, refresh and the world trim. */
class ServerBakeTest {
    @TempDir
    Path game;

    /**
     * Chunks (0,0) and (1,0) fall in region 0,0, (-1,-1) in region -1,-1 and (300,300) in region
     * 9,9 since 300 >> 5 = 9, which gives 4 chunks in 3 region files.
     */
    private Path regions() throws Exception {
        Path region = game.resolve("world/dimensions/minecraft/overworld/region");
        Files.createDirectories(region);
        writeMca(region, stoneChunk(0, 0), stoneChunk(1, 0), stoneChunk(-1, -1), stoneChunk(300, 300));
        return region;
    }

    @Test
    void bakeWritesSurfaceFilesAndReportsItsStatus() throws Exception {
        regions();
        try (HostServer server = new HostServer(game)) {
            // Awaited texts are written as regular expressions, hence the .* and \\d+ in them.
            server.type("hvs bake status").await("No HVS Surface bake has run");
            server.type("hvs bake").await("incremental bake started .*: 1 dimension");
            server.await("bake complete: 4 chunks, 3 regions converted, 0 skipped, 0 failed");
            // A second incremental bake finds all three regions unchanged and converts nothing.
            server.type("hvs bake").await("bake complete: 0 chunks, 0 regions converted, 3 skipped");
            server.type("hvs bake force").await("full rebake started");
            server.await("bake complete: 4 chunks, 3 regions converted");
            String finished = server.type("hvs bake status").await("HVS Surface bake finished: .*chunks=4");
            // The two status lines a second apart must agree from elapsed= onward.
            Thread.sleep(1_000L);
            String later = server.type("hvs bake status").await("HVS Surface bake finished");
            assertEquals(finished.substring(finished.indexOf("elapsed=")), later.substring(later.indexOf("elapsed=")),
                    "a finished bake's elapsed time stands still");
            server.type("hvs bake cancel").await("No HVS Surface bake is running");
            // Cancel is typed right after the forced bake so it arrives while the bake is running.
            server.type("hvs bake force").type("hvs bake cancel").await("Cancelling the HVS Surface bake");
            server.await("HVS Surface bake cancelled after \\d+ chunks");
            server.stop();
        }
        // The far chunk's region 9,9 is baked too, into surface-flight-db.
        assertTrue(Files.exists(game.resolve("surface-flight-db/overworld/r.9.9.sfr")));
    }

    @Test
    void refreshRebuildsAroundTheSourceAndInAnArea() throws Exception {
        regions();
        try (HostServer server = new HostServer(game)) {
            server.type("hvs refresh status").await("No HVS Surface refresh has run");
            server.type("hvs refresh 1").await("refresh started: radius=1 center=0,0, \\d+ chunk\\(s\\) in minecraft:overworld");
            server.await("refresh complete: refreshed=2 ");
            // Blocks -16..31 by -16..15 cover chunks x -1..1 and z -1..0 (-16 >> 4 = -1, 31 >> 4 =
            // 1, 15 >> 4 = 0), which holds the three near chunks, matching refreshed=3.
            server.type("hvs refresh -16 -16 31 15").await("refresh started: area=blocks -16,-16..31,15");
            server.await("refresh complete: refreshed=3 ");
            server.type("hvs refresh status").await("refresh finished: area=");
            server.type("hvs refresh cancel").await("No HVS Surface refresh is running");
            server.type("hvs refresh 3").type("hvs refresh cancel").await("Cancelling the HVS Surface refresh");
            // Either state is accepted, since the cancel may not have finished when status is
            // typed.
            server.type("hvs refresh status").await("HVS Surface refresh (cancelled|running): radius=3");
            server.stop();
        }
        // The refresh output lands under hvs-cache, apart from the baked surface-flight-db files.
        assertTrue(Files.exists(game.resolve("hvs-cache/surface-region/overworld/r.0.0.sfr")));
    }

    @Test
    void compactFoldsRefreshedOverlaysIntoTheBakedDatabase() throws Exception {
        regions();
        try (HostServer server = new HostServer(game)) {
            server.type("hvs compact status").await("No HVS Surface compaction has run");
            server.type("hvs compact cancel").await("No HVS Surface compaction is running");
            server.type("hvs bake").await("bake complete");
            server.type("hvs refresh 1").await("refresh complete");
            // A bake runs first so that compaction has a baked region to fold the one refreshed
            // overlay into.
            server.type("hvs compact").await("compaction started: 1 overlay region");
            server.await("compaction complete: regions=1/1 chunks=\\d+ overlaysRemoved=1 failed=0");
            server.type("hvs compact status").await("compaction finished: regions=1/1");
            server.stop();
        }
        // The overlay region file is gone once it has been folded in.
        assertFalse(Files.exists(game.resolve("hvs-cache/surface-region/overworld/r.0.0.sfr")));
    }

    @Test
    void worldTrimWritesItsTemplateThenMovesAFarOldRegionToTheTrash() throws Exception {
        Path region = regions();
        try (HostServer server = new HostServer(game)) {
            // The first start writes the settings file in report mode; the region files are new
            // and none would be trimmed.
            server.await("world trim \\(report\\) minecraft:overworld: would trim 0 of 3 region files");
            server.stop();
        }
        Path settings = game.resolve("config/highvelocitystreaming-worldtrim.properties");
        assertTrue(Files.readString(settings).contains("mode=report"));
        // Switching to trash mode and backdating every region file by ten days leads the next
        // start to move only region 9,9 out of the region folder.
        Files.writeString(settings, "mode=trash\n");
        try (var files = Files.list(region)) {
            for (Path file : files.toList()) {
                Files.setLastModifiedTime(file, FileTime.from(Instant.now().minus(10, ChronoUnit.DAYS)));
            }
        }
        try (HostServer server = new HostServer(game)) {
            server.await("world trim \\(trash\\) minecraft:overworld: moved 1 of 3 region files");
            server.stop();
        }
        assertFalse(Files.exists(region.resolve("r.9.9.mca")));
    }
}
