/*
 * Runs the offline baker end to end: two stone chunks go into an Anvil region folder,
 * SurfaceBakeMain converts it, and the baked record must encode to the same bytes as a direct
 * AnvilSurfaceExtractor run. stoneChunk and writeMca are shared with ServerBakeTest.
 */
package dev.vuy.hvs.bake;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceCompression;
import dev.vuy.hvs.surface.SurfaceRegionFile;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SurfaceRegionBakerTest {
    /** A chunk whose section 4 (y 64..79) is all stone, under plains. */
    public static CompoundTag stoneChunk(int chunkX, int chunkZ) {
        // A one-entry palette with no data array makes the whole section that block; the biome
        // palette works the same way.
        CompoundTag block = new CompoundTag();
        block.putString("Name", "minecraft:stone");
        ListTag palette = new ListTag();
        palette.add(block);
        CompoundTag states = new CompoundTag();
        states.put("palette", palette);
        ListTag biomes = new ListTag();
        biomes.add(StringTag.valueOf("minecraft:plains"));
        CompoundTag biomeStates = new CompoundTag();
        biomeStates.put("palette", biomes);
        CompoundTag section = new CompoundTag();
        // Section Y 4 covers y 4 * 16 = 64 through 79, so the top solid block of every column is
        // at 79.
        section.putByte("Y", (byte) 4);
        section.put("block_states", states);
        section.put("biomes", biomeStates);
        ListTag sections = new ListTag();
        sections.add(section);
        CompoundTag chunk = new CompoundTag();
        chunk.putInt("xPos", chunkX);
        chunk.putInt("zPos", chunkZ);
        chunk.put("sections", sections);
        return chunk;
    }

    public static void writeMca(Path regionDir, CompoundTag... chunks) throws Exception {
        // Closed by try-with-resources, so the region files are complete before a baker or server
        // reads them.
        try (RegionFileStorage storage = new RegionFileStorage(
                new RegionStorageInfo("test", Level.OVERWORLD, "chunk"), regionDir, false)) {
            for (CompoundTag chunk : chunks) {
                // Each chunk's position comes from its own xPos and zPos tags.
                storage.write(new ChunkPos(chunk.getIntOr("xPos", 0), chunk.getIntOr("zPos", 0)), chunk);
            }
        }
    }

    @Test
    void bakedRegionDecodesToTheExtractedSurfaceAndARebakeRaisesTheRevision(@TempDir Path root) throws Exception {
        Path mca = root.resolve("region");
        Files.createDirectories(mca);
        // Both chunks land in region -1,0: -1 >> 5 = -1, -2 >> 5 = -1, 0 >> 5 = 0 and 3 >> 5 = 0.
        writeMca(mca, stoneChunk(-1, 0), stoneChunk(-2, 3));
        Path out = root.resolve("sfr");

        SurfaceBakeMain.main(new String[] {mca.toString(), out.toString()});
        int firstRevision;
        try (SurfaceRegionFile region = SurfaceRegionFile.open(out.resolve("r.-1.0.sfr"))) {
            SurfaceChunkData baked = SurfaceChunkBinaryCodec.decodeRecord(region.readRecord(-2, 3));
            SurfaceChunkData expected = AnvilSurfaceExtractor.extract(stoneChunk(-2, 3), -2, 3)
                    .withRevision(baked.revision());
            assertArrayEquals(SurfaceChunkBinaryCodec.encodeRaw(expected), SurfaceChunkBinaryCodec.encodeRaw(baked));
            assertEquals(79, baked.terrainHeight()[0]);
            firstRevision = baked.revision();
        }

        // The second run asks for LZ4; the rebaked records must carry that compression and a
        // higher revision than the first bake.
        SurfaceBakeMain.main(new String[] {mca.toString(), out.toString(), "0", "lz4"});
        try (SurfaceRegionFile region = SurfaceRegionFile.open(out.resolve("r.-1.0.sfr"))) {
            assertTrue(region.readRecord(-2, 3).revision() > firstRevision, "a rebake must outrank cached copies");
            assertEquals(SurfaceCompression.LZ4, region.readRecord(-1, 0).compression());
        }
    }
}
