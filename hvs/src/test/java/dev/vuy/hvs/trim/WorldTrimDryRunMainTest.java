/*
 * Writes a world with two one-chunk region files and a level.dat whose spawn is at the origin,
 * then runs the trim dry run with System.out captured. It checks the printed summary, the single
 * report in the output folder, and that the reported region file is still in place. r.0.0 is kept,
 * and r.30.0, with inhabited time 3, is the only file listed.
 */
package dev.vuy.hvs.trim;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dry run on a small world: a visited region is kept, an old unvisited one is reported. */
class WorldTrimDryRunMainTest {
    @TempDir
    Path server;

    @Test
    void reportsTheOldUnvisitedRegionOnly() throws Exception {
        Path world = server.resolve("world");
        Path region = world.resolve("dimensions/minecraft/overworld/region");
        // Region 0,0 holds the spawn and a chunk with inhabited time 5000; region 30,0 starts at x
        // 30 × 512 = 15,360, and its chunk has time 3.
        writeRegion(region, "r.0.0.mca", 5000);
        writeRegion(region, "r.30.0.mca", 3);
        CompoundTag spawn = new CompoundTag();
        spawn.putIntArray("pos", new int[] {0, 64, 0});
        CompoundTag data = new CompoundTag();
        data.put("spawn", spawn);
        CompoundTag level = new CompoundTag();
        level.put("Data", data);
        NbtIo.writeCompressed(level, world.resolve("level.dat"));
        Path out = server.resolve("out");

        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures the main's console output; the finally restores System.out so later tests print
        // normally.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            WorldTrimDryRunMain.main(new String[] {server.toString(), "--out", out.toString()});
        } finally {
            System.setOut(console);
        }
        String summary = printed.toString(StandardCharsets.UTF_8);
        assertTrue(summary.contains("minecraft:overworld: would trim 1 of 2 region files")
                && summary.contains("near a place players stayed=1"), summary);
        List<Path> reports;
        try (var files = Files.list(out.resolve("reports"))) {
            reports = files.toList();
        }
        String report = Files.readString(reports.getFirst());
        assertTrue(reports.size() == 1 && report.endsWith("would trim:\n  r.30.0.mca  0.0 MiB\n"), report);
        // The report lists the file, but the dry run leaves it where it is.
        assertTrue(Files.exists(region.resolve("r.30.0.mca")), "a dry run moves nothing");
    }

    /** One chunk (index 0) with the given inhabited time, zlib-compressed, in a file aged ten days. */
    private static void writeRegion(Path folder, String name, long inhabited) throws Exception {
        CompoundTag chunk = new CompoundTag();
        chunk.putLong("InhabitedTime", inhabited);
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        try (DataOutputStream nbt = new DataOutputStream(new DeflaterOutputStream(zlib))) {
            NbtIo.write(chunk, nbt);
        }
        byte[] body = zlib.toByteArray();
        // Two 4096-byte header sectors, the location and timestamp tables, plus one data sector,
        // so the body has to fit in one sector.
        ByteBuffer file = ByteBuffer.allocate(3 * 4096);
        file.putInt(0, 2 << 8 | 1); // sector 2, one sector
        // At sector 2, byte 8192: a length that counts the compression-type byte plus the body,
        // then type 2 for zlib, then the body.
        file.putInt(8192, body.length + 1).put(8196, (byte) 2).put(8197, body);
        Files.createDirectories(folder);
        Path path = folder.resolve(name);
        Files.write(path, file.array());
        // Set ten days back, 10 × 86,400,000 ms, so both files count as old.
        Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis() - 10L * 86_400_000));
    }
}
