/*
 * Pairs region files from two directories by file name and compares each chunk slot present in
 * both on its decoded contents, counting records found on only one side. A region file missing
 * from B makes all of A's records count as only in A. A region missing from A is counted
 * afterwards through countRecords. For each compared chunk, compare lists the differing field
 * names. These names feed per-field counts and up to MAX_REPORTED example lines. The final verdict
 * needs at least one compared record, every compared record identical, and no one-sided records.
 */
package dev.vuy.hvs.benchmark;

import dev.vuy.hvs.surface.SurfaceChunkBinaryCodec;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceRegionFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Compares the decoded payload of every chunk across two surface databases.
 *
 * Records are compared field by field on their decompressed, decoded payload rather than on the
 * stored bytes, so two regions compressed differently but holding the same data still compare as
 * identical. Material and biome data is resolved through each side's own palette before
 * comparison, so the same IDs stored under different palette indices compare as equal.
 */
public final class SurfaceDirectoryDiffMain {
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.sfr");
    /**
     * Only the first eight differing chunks in traversal order are printed; field counts still
     * cover all of them.
     */
    private static final int MAX_REPORTED = 8;

    private SurfaceDirectoryDiffMain() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: surfaceDirectoryDiff <region-dir-a> <region-dir-b>");
            System.exit(2);
        }
        Path directoryA = Path.of(args[0]);
        Path directoryB = Path.of(args[1]);
        // Both maps are keyed by bare file name in sorted order, and a path that is not a
        // directory gives an empty map.
        Map<String, Path> regionsA = regions(directoryA);
        Map<String, Path> regionsB = regions(directoryB);

        long comparedRecords = 0;
        long identicalRecords = 0;
        long recordsOnlyInA = 0;
        long recordsOnlyInB = 0;
        Map<String, Long> fieldCounts = new LinkedHashMap<>();
        List<String> examples = new ArrayList<>();

        for (Map.Entry<String, Path> entry : regionsA.entrySet()) {
            Path pathA = entry.getValue();
            // Regions pair by file name, and pathB is null when B has no file of that name.
            Path pathB = regionsB.get(entry.getKey());
            Matcher m = REGION.matcher(pathA.getFileName().toString());
            if (!m.matches()) {
                continue;
            }
            int regionX = Integer.parseInt(m.group(1));
            int regionZ = Integer.parseInt(m.group(2));
            try (SurfaceRegionFile fileA = SurfaceRegionFile.open(pathA);
                 SurfaceRegionFile fileB = pathB == null ? null : SurfaceRegionFile.open(pathB)) {
                for (int z = 0; z < 32; z++) {
                    for (int x = 0; x < 32; x++) {
                        int cx = (regionX << 5) + x;
                        int cz = (regionZ << 5) + z;
                        // Presence is checked before reading so that one-sided records are counted
                        // without decoding them.
                        boolean hasA = fileA.hasRecord(cx, cz);
                        boolean hasB = fileB != null && fileB.hasRecord(cx, cz);
                        if (hasA && !hasB) {
                            recordsOnlyInA++;
                            continue;
                        }
                        if (!hasA && hasB) {
                            recordsOnlyInB++;
                            continue;
                        }
                        // Here neither side holds the slot, so nothing is counted.
                        if (!hasA) {
                            continue;
                        }
                        // The slot is counted before reading, so if either read returns null it
                        // still counts as compared but never as identical, and it shows up in the
                        // differing total.
                        comparedRecords++;
                        SurfaceChunkRecord recordA = fileA.readRecord(cx, cz);
                        SurfaceChunkRecord recordB = fileB.readRecord(cx, cz);
                        if (recordA == null || recordB == null) {
                            continue;
                        }
                        SurfaceChunkData dataA = dev.vuy.hvs.surface.SurfaceChunkBinaryCodec.decodeRecord(recordA);
                        SurfaceChunkData dataB = dev.vuy.hvs.surface.SurfaceChunkBinaryCodec.decodeRecord(recordB);
                        List<String> differing = compare(dataA, dataB);
                        if (differing.isEmpty()) {
                            identicalRecords++;
                        } else {
                            for (String field : differing) {
                                // Each differing field is counted once per chunk, so a field's
                                // count is the number of chunks where it differs.
                                fieldCounts.merge(field, 1L, Long::sum);
                            }
                            if (examples.size() < MAX_REPORTED) {
                                examples.add(String.format(Locale.ROOT, "  chunk %d,%d: %s",
                                        cx, cz, String.join(", ", differing)));
                            }
                        }
                    }
                }
            }
        }
        // Regions present only in A were already handled in the loop above, so only B-only regions
        // are added here.
        for (String key : regionsB.keySet()) {
            if (!regionsA.containsKey(key)) {
                // A whole region missing from one side: count its records as only-in-B.
                recordsOnlyInB += countRecords(regionsB.get(key));
            }
        }

        System.out.printf(Locale.ROOT, "compared %d records: %d identical, %d differing%n",
                comparedRecords, identicalRecords, comparedRecords - identicalRecords);
        System.out.printf(Locale.ROOT, "records only in A: %d, only in B: %d%n",
                recordsOnlyInA, recordsOnlyInB);
        if (!fieldCounts.isEmpty()) {
            System.out.println("differing fields (record counts):");
            // Fields are printed by descending count, and because the sort is stable, ties keep
            // the order in which the fields were first seen.
            fieldCounts.entrySet().stream()
                    .sorted((x, y) -> Long.compare(y.getValue(), x.getValue()))
                    .forEach(e -> System.out.printf(Locale.ROOT, "  %-24s %d%n", e.getKey(), e.getValue()));
            System.out.println("examples:");
            examples.forEach(System.out::println);
        }
        // Two empty directories compare zero records and are therefore reported as differing.
        boolean equivalent = comparedRecords > 0 && identicalRecords == comparedRecords
                && recordsOnlyInA == 0 && recordsOnlyInB == 0;
        System.out.println(equivalent ? "RESULT: databases are equivalent" : "RESULT: databases differ");
    }

    /** Names every field that differs between two decoded payloads. */
    private static List<String> compare(SurfaceChunkData a, SurfaceChunkData b) {
        // Only the fields listed here are checked, so chunk coordinates and revision never cause a
        // difference, and the order of the checks sets the order of names in the example lines.
        List<String> differing = new ArrayList<>();
        if (!Arrays.equals(a.terrainHeight(), b.terrainHeight())) {
            differing.add("terrainHeight");
        }
        if (!Arrays.equals(a.waterHeight(), b.waterHeight())) {
            differing.add("waterHeight");
        }
        if (!Arrays.equals(a.collisionHeight(), b.collisionHeight())) {
            differing.add("collisionHeight");
        }
        if (!Arrays.equals(a.flags(), b.flags())) {
            differing.add("flags");
        }
        if (!Arrays.equals(a.packedLight(), b.packedLight())) {
            differing.add("packedLight");
        }
        if (!Arrays.equals(a.bakedShade(), b.bakedShade())) {
            differing.add("bakedShade");
        }
        if (!Arrays.equals(a.obstacleColumnOffsets(), b.obstacleColumnOffsets())) {
            differing.add("obstacleColumnOffsets");
        }
        if (!Arrays.equals(a.obstacleMinY(), b.obstacleMinY())) {
            differing.add("obstacleMinY");
        }
        if (!Arrays.equals(a.obstacleMaxY(), b.obstacleMaxY())) {
            differing.add("obstacleMaxY");
        }
        if (!Arrays.equals(a.obstacleFlags(), b.obstacleFlags())) {
            differing.add("obstacleFlags");
        }
        // Material indices from both the terrain and the obstacle arrays are resolved through the
        // same per-side material palette.
        if (!resolvedEqual(a.terrainMaterialIndex(), a.materialPalette(),
                b.terrainMaterialIndex(), b.materialPalette())) {
            differing.add("terrainMaterial");
        }
        if (!resolvedEqual(a.obstacleMaterialIndex(), a.materialPalette(),
                b.obstacleMaterialIndex(), b.materialPalette())) {
            differing.add("obstacleMaterial");
        }
        if (!resolvedEqual(a.biomeSampleIndex(), a.biomePalette(),
                b.biomeSampleIndex(), b.biomePalette())) {
            differing.add("biome");
        }
        return differing;
    }

    /** Compares two index arrays by the IDs they resolve to, not by the stored indices. */
    private static boolean resolvedEqual(byte[] indicesA, List<String> paletteA,
                                         byte[] indicesB, List<String> paletteB) {
        // Arrays of different lengths count as different without resolving any entry.
        if (indicesA.length != indicesB.length) {
            return false;
        }
        for (int i = 0; i < indicesA.length; i++) {
            // For example, index 0 in palette [stone, dirt] and index 1 in palette [dirt, stone]
            // both resolve to stone and compare equal.
            if (!name(paletteA, indicesA[i]).equals(name(paletteB, indicesB[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the byte as unsigned, so -1 becomes 255. An index past the palette end yields a
     * placeholder naming that index, so two out-of-range indices compare equal only when they have
     * the same value.
     */
    private static String name(List<String> palette, byte index) {
        int i = index & 0xFF;
        return i < palette.size() ? palette.get(i) : "<oob:" + i + ">";
    }

    private static Map<String, Path> regions(Path directory) throws Exception {
        Map<String, Path> regions = new LinkedHashMap<>();
        if (!Files.isDirectory(directory)) {
            return regions;
        }
        try (Stream<Path> stream = Files.list(directory)) {
            for (Path path : stream.filter(p -> REGION.matcher(p.getFileName().toString()).matches())
                    .sorted()
                    .toList()) {
                regions.put(path.getFileName().toString(), path);
            }
        }
        return regions;
    }

    /**
     * Counts the occupied slots of one region by presence alone, without reading the records, and
     * returns 0 for a name that does not match the pattern.
     */
    private static long countRecords(Path region) throws Exception {
        Matcher m = REGION.matcher(region.getFileName().toString());
        if (!m.matches()) {
            return 0;
        }
        int regionX = Integer.parseInt(m.group(1));
        int regionZ = Integer.parseInt(m.group(2));
        long records = 0;
        try (SurfaceRegionFile file = SurfaceRegionFile.open(region)) {
            for (int z = 0; z < 32; z++) {
                for (int x = 0; x < 32; x++) {
                    if (file.hasRecord((regionX << 5) + x, (regionZ << 5) + z)) {
                        records++;
                    }
                }
            }
        }
        return records;
    }
}
