/*
 * Runs the server on a world with hand-written Anvil region files and a level.dat, built with the
 * bake test's chunk helpers. One test prebakes a stored chunk, compares it with an offline bake of
 * the same region, and checks a neighbour that had to be generated. The other ages two region
 * files and checks that the startup trim report keeps only the region around the spawn read from
 * level.dat.
 */
package dev.vuy.hvs.host;

import static dev.vuy.hvs.bake.SurfaceRegionBakerTest.stoneChunk;
import static dev.vuy.hvs.bake.SurfaceRegionBakerTest.writeMca;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vuy.hvs.runtime.SurfaceDatabase;
import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stand-in server on a world of its own: stored chunks from the region files, the spawn from level.dat. */
class StoredWorldTest {
    @TempDir
    Path game;

    private Path region() throws Exception {
        Path region = game.resolve("world/dimensions/minecraft/overworld/region");
        Files.createDirectories(region);
        return region;
    }

    @Test
    void prebakeOfAStoredChunkMatchesItsBake() throws Exception {
        // Chunk 0,0 holds stone up to y 64 + z and air above it, its indices packed 16 to a long (one z row each).
        CompoundTag chunk = stoneChunk(0, 0);
        CompoundTag states = chunk.getListOrEmpty("sections").getCompoundOrEmpty(0).getCompoundOrEmpty("block_states");
        CompoundTag air = new CompoundTag();
        air.putString("Name", "minecraft:air");
        states.getListOrEmpty("palette").add(air);
        long[] data = new long[256];
        for (int row = 0; row < 256; row++) {
            // Row r covers y = r >> 4 and z = r & 15, and all sixteen of its 4-bit indices are set
            // to air when y > z; at z = 15 no row qualifies, so that row is stone up to the
            // section's top.
            data[row] = row >> 4 > (row & 15) ? 0x1111111111111111L : 0L;
        }
        states.putLongArray("data", data);
        chunk.getListOrEmpty("sections").getCompoundOrEmpty(0).getCompoundOrEmpty("biomes").getListOrEmpty("palette")
                .set(0, StringTag.valueOf("minecraft:desert"));
        writeMca(region(), chunk);
        try (HostServer server = new HostServer(game)) {
            // A radius-1 square covers 9 chunks; only 0,0 is stored, so the other 8 must be
            // generated.
            server.type("hvsprebake start minecraft:overworld 0 0 1 square").await("HVS prebake complete: scheduled=9/9 .* failed=0");
            server.type("hvs bake").await("bake complete: 1 chunks");
            server.stop();
        }
        // The prebake writes to its cache folder and the bake to the flight database; the stored
        // chunk has to decode the same from both.
        try (SurfaceDatabase prebaked = new SurfaceDatabase(game.resolve("hvs-cache/surface-region/overworld"));
                SurfaceDatabase baked = new SurfaceDatabase(game.resolve("surface-flight-db/overworld"))) {
            SurfaceChunkData stored = SurfaceChunkBinaryCodec.decodeRecord(prebaked.readRecord(0, 0));
            SurfaceChunkData bake = SurfaceChunkBinaryCodec.decodeRecord(baked.readRecord(0, 0));
            assertArrayEquals(bake.terrainHeight(), stored.terrainHeight());
            // Index 15 << 4 = 240 falls in the z 15 row, which has no air, so the column reaches
            // 64 + 15 = 79.
            assertEquals(79, stored.terrainHeight()[15 << 4]);
            assertEquals(bake.biomePalette(), stored.biomePalette());
            assertArrayEquals(bake.biomeSampleIndex(), stored.biomeSampleIndex());
            // The desert entry set in the chunk's biome palette must come through the prebake.
            assertTrue(stored.biomePalette().contains("minecraft:desert"), stored.biomePalette().toString());
            SurfaceChunkData generated = SurfaceChunkBinaryCodec.decodeRecord(prebaked.readRecord(1, 1));
            assertEquals(63, generated.terrainHeight()[0]);
        }
    }

    @Test
    void trimAtStartKeepsTheRegionOfTheLevelDatSpawn() throws Exception {
        Path region = region();
        // Chunk 162,162 falls in region 5,5 (162 >> 5 = 5), and chunk 0,0 falls in region 0,0.
        writeMca(region, stoneChunk(162, 162), stoneChunk(0, 0));
        for (String name : new String[] {"r.5.5.mca", "r.0.0.mca"}) {
            // Both files are aged by the same ten days, 10 × 86,400,000 ms, so neither is newer
            // than the other.
            Files.setLastModifiedTime(region.resolve(name), FileTime.fromMillis(System.currentTimeMillis() - 10L * 86_400_000));
        }
        CompoundTag spawn = new CompoundTag();
        // Block 2600 lies in chunk 2600 >> 4 = 162, so the spawn is in region 5,5 and only r.0.0
        // is left to trim.
        spawn.putIntArray("pos", new int[] {2600, 70, 2600});
        spawn.putString("dimension", "minecraft:overworld");
        CompoundTag data = new CompoundTag();
        data.put("spawn", spawn);
        CompoundTag level = new CompoundTag();
        level.put("Data", data);
        NbtIo.writeCompressed(level, game.resolve("world/level.dat"));
        try (HostServer server = new HostServer(game)) {
            String trim = server.await("world trim \\(report\\) minecraft:overworld: would trim 1 of 2 region files");
            // A radius-0 refresh centred on chunk 162,162 shows that the spawn was taken from
            // level.dat.
            server.type("hvs refresh 0").await("refresh started: radius=0 center=162,162,");
            server.stop();
            // The report path is the text after the last "report ", which is seven characters
            // long.
            String report = Files.readString(Path.of(trim.substring(trim.lastIndexOf("report ") + 7)));
            assertTrue(report.endsWith("would trim:\n  r.0.0.mca  0.0 MiB\n"), report);
        }
    }
}
