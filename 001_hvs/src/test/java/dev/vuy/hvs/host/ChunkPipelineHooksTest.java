package dev.vuy.hvs.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's hooks in the game's chunk pipeline, through the stand-in host's start. */
class ChunkPipelineHooksTest {
    @TempDir
    Path game;

    @Test
    void prebakeBlocksVanillaWritesAndCapsTheFillOnce() throws Exception {
        try (HostServer server = new HostServer(game, "-Dhvsprebaker.fillCellCap=10")) {
            server.type("hvsprebake start minecraft:overworld 10 10 3 square");
            server.await("HVS prebake complete: .* discardedTargets=49 blockedVanillaWrites=49 ");
            String all = server.stop();
            assertEquals(1, all.split("EXPERIMENT: noise fill capped at 10 of 48 cells", -1).length - 1, all);
            assertFalse(Files.exists(game.resolve("world/dimensions/minecraft/overworld/region")), "a vanilla write went through");
        }
    }
}
