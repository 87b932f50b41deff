/*
 * Plans which region files of one dimension to trim and, in TRASH mode, moves them into a dated
 * trash batch. It lists the region files, reuses cached facts from a per-dimension index when the
 * region and entity files keep their size and modification time, and scans the rest on a thread
 * pool. It then hands those facts to WorldTrimPlanner, together with the protections gathered from
 * players, chunk tickets, overlay files and keep areas. The index is written before planning, and
 * the report is written after any moves, trash purge and report pruning.
 */
package dev.vuy.hvs.trim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/**
 * The trimmer. Scans a dimension's region files, plans which ones to trim, and in {@code TRASH}
 * mode moves them into a dated trash batch. Regions whose region and entity files are unchanged
 * since the last pass are taken from an index instead of being read again.
 */
public final class WorldTrim {

    /**
     * Coordinates may be negative and the extension must be mca or sfr, so "r.-1.2.mca" yields
     * group 1 "-1", group 2 "2" and group 3 "mca".
     */
    private static final Pattern REGION_NAME = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.(mca|sfr)");
    /**
     * Names both the trash batch folders and the report files, and purgeTrash parses batch folder
     * names back with it. Because it runs from year down to second, sorting names as text also
     * sorts them by time.
     */
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT);
    /**
     * The limit applies to the whole reports folder, which every dimension shares.
     */
    private static final int REPORTS_KEPT = 50;
    /**
     * readIndex ignores an index whose stored version differs from this one.
     */
    private static final int INDEX_VERSION = 1;

    /**
     * Not instantiable; every entry point is static.
     */
    private WorldTrim() {}

    /**
     * One dimension. {@code overlayDir} is a folder of {@code .sfr} files whose regions are
     * protected, or {@code null}. {@code storageName} names the index, report and trash folder
     * of this dimension under {@code trimRoot}.
     */
    public record Context(
            String dimensionId,
            String storageName,
            Path dimensionDir,
            Path trimRoot,
            Path overlayDir,
            Set<Long> playerRegions,
            Predicate<String> naturalEntity,
            String indexFingerprint,
            WorldTrimSettings settings,
            int threads,
            long nowMillis,
            boolean writeIndex,
            Consumer<String> log) {
    }

    /** {@code report} is {@code null} when the dimension was skipped. */
    public record Outcome(String summary, Path report, int moved, int failed, boolean skipped) {
    }

    /** Plans one dimension; in {@code TRASH} mode it then moves the candidates away. */
    public static Outcome run(Context c) throws IOException, InterruptedException {
        // Elapsed time covers scanning, planning, moves and the trash purge.
        long started = System.nanoTime();
        WorldTrimSettings.Mode mode = c.settings().mode();
        Path regionDir = c.dimensionDir().resolve("region");
        // Nothing is read or written for a dimension without a region folder, the index included.
        if (!Files.isDirectory(regionDir)) {
            return new Outcome(c.dimensionId() + ": no region folder at " + regionDir, null, 0, 0, true);
        }
        Set<Long> tickets = ticketRegions(c.dimensionDir().resolve("data").resolve("minecraft")
                .resolve("chunk_tickets.dat"));
        // Returning before any scan means no region of this dimension is trimmed while its ticket
        // protection is unknown.
        if (tickets == null) {
            return new Outcome(c.dimensionId()
                    + ": chunk_tickets.dat holds tickets in a layout this version cannot place; nothing trimmed",
                    null, 0, 0, true);
        }
        // Keep areas apply only when their dimension id equals this one exactly.
        List<WorldTrimSettings.KeepArea> keepAreas = new ArrayList<>();
        for (WorldTrimSettings.KeepArea area : c.settings().keepAreas()) {
            if (area.dimension().equals(c.dimensionId())) {
                keepAreas.add(area);
            }
        }
        // The overlay keys come only from .sfr file names; a null or absent overlay folder gives
        // an empty set.
        WorldTrimPlanner.Protections protections = new WorldTrimPlanner.Protections(
                c.playerRegions(), tickets, regionKeys(c.overlayDir(), "sfr"), keepAreas);

        // The glob is looser than REGION_NAME, so parseRegion drops names such as "r.a.b.mca". The
        // TreeMap keeps the scan order, and so the report listings, sorted by file name as text.
        Map<String, int[]> names = new TreeMap<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(regionDir, "r.*.mca")) {
            for (Path file : files) {
                int[] xz = parseRegion(file.getFileName().toString(), "mca");
                if (xz != null) {
                    names.put(file.getFileName().toString(), xz);
                }
            }
        }

        Path indexFile = c.trimRoot().resolve("index-" + c.storageName() + ".dat");
        // A missing, mismatched or unreadable index comes back empty, and then every region is
        // scanned.
        Map<String, CompoundTag> index = readIndex(indexFile, c.indexFingerprint());
        List<RegionFacts> facts = new ArrayList<>(names.size());
        // Only regions found in this pass go into the new index, so entries for deleted files drop
        // out and unreadable regions are retried next time.
        Map<String, CompoundTag> newIndex = new HashMap<>();
        // pending and pendingRegions are parallel lists: position i in both refers to the same
        // region, which names a region whose task failed.
        List<Future<RegionFacts>> pending = new ArrayList<>();
        List<int[]> pendingRegions = new ArrayList<>();
        // Counts both scanned and failed regions; the "from the index" figure is facts.size()
        // minus this.
        AtomicInteger scanned = new AtomicInteger();
        // A single scanner instance is used by every pool task.
        RegionScanner scanner = new RegionScanner(
                c.settings().visitedTicks(), c.naturalEntity(), c.settings().ignoredEntities());
        // Threads are clamped to at least one. They are daemon threads, so they do not keep the
        // JVM running.
        ExecutorService pool = Executors.newFixedThreadPool(
                Math.max(1, c.threads()), runnable -> {
                    Thread thread = new Thread(runnable, "HVS-world-trim");
                    thread.setDaemon(true);
                    return thread;
                });
        try {
            for (Map.Entry<String, int[]> entry : names.entrySet()) {
                String name = entry.getKey();
                int x = entry.getValue()[0];
                int z = entry.getValue()[1];
                Path region = regionDir.resolve(name);
                Path entities = c.dimensionDir().resolve("entities").resolve(name);
                Path poi = c.dimensionDir().resolve("poi").resolve(name);
                long[] stamp = stamp(region, entities);
                CompoundTag cached = index.get(name);
                // All four stamp values must match. The poi file is not part of the stamp, so a
                // changed poi file alone does not force a rescan.
                if (cached != null && matches(cached, stamp)) {
                    // Byte totals are not cached and are summed again from disk, poi included.
                    facts.add(fromIndex(cached, x, z, bytes(region, entities, poi), stamp));
                    newIndex.put(name, cached);
                } else {
                    pendingRegions.add(new int[]{x, z});
                    pending.add(pool.submit(() -> {
                        RegionFacts read = scanner.scan(x, z, region, entities, poi);
                        scanned.incrementAndGet();
                        return read;
                    }));
                }
            }
            // Futures are awaited in submission order, so facts holds all index hits in name
            // order, followed by the scanned regions in name order.
            for (int i = 0; i < pending.size(); i++) {
                RegionFacts read;
                try {
                    // An interrupt while waiting propagates out of run, and the finally block
                    // still stops the pool.
                    read = pending.get(i).get();
                } catch (ExecutionException failure) {
                    // A region the scanner fails on is recorded as unreadable and left out of the index.
                    int[] xz = pendingRegions.get(i);
                    c.log().accept("HVS world trim: r." + xz[0] + "." + xz[1] + ".mca unreadable: "
                            + failure.getCause());
                    scanned.incrementAndGet();
                    // Placeholder facts with zero bytes, a zero modification time, not visited,
                    // unreadable and with no keepers. The report lists it among the unreadable
                    // regions.
                    facts.add(new RegionFacts(xz[0], xz[1], 0, 0, false, true, Map.of()));
                    continue;
                }
                facts.add(read);
                // The stamp is read again after the scan, from the file name the scanner returns.
                newIndex.put(read.fileName(), toIndex(read, stamp(
                        regionDir.resolve(read.fileName()),
                        c.dimensionDir().resolve("entities").resolve(read.fileName()))));
            }
        } finally {
            // Interrupts tasks that are still running when the loop exits early through an
            // exception.
            pool.shutdownNow();
        }
        // With writeIndex off, the existing index file stays as it was.
        if (c.writeIndex()) {
            writeIndex(indexFile, c.indexFingerprint(), newIndex);
        }

        WorldTrimPlanner.Plan plan = WorldTrimPlanner.plan(facts, protections, c.settings(), c.nowMillis());
        // Sums region, entity and poi bytes; unreadable placeholders add zero.
        long total = 0;
        for (RegionFacts region : facts) {
            total += region.bytes();
        }
        // Local wall-clock time shared by the batch folder and the report name. purgeTrash
        // compares it against nowMillis from the context.
        String stamp = LocalDateTime.now().format(STAMP);
        int moved = 0;
        int failed = 0;
        Path batch = null;
        // batch stays null unless something is moved in TRASH mode.
        if (mode == WorldTrimSettings.Mode.TRASH && !plan.candidates().isEmpty()) {
            batch = c.trimRoot().resolve("trash").resolve(stamp).resolve(c.storageName());
            for (RegionFacts region : plan.candidates()) {
                // A failed move is counted, and the loop goes on with the next candidate.
                if (moveRegion(c.dimensionDir(), batch, region.fileName())) {
                    moved++;
                } else {
                    failed++;
                }
            }
        }
        // Purging runs on every TRASH pass, even with no candidates. It deletes whole stamp
        // folders, so other dimensions' files in the same batch go too.
        int purged = mode == WorldTrimSettings.Mode.TRASH
                ? purgeTrash(c.trimRoot().resolve("trash"), c.nowMillis(), c.settings().trashRetentionMillis())
                : 0;

        double seconds = (System.nanoTime() - started) / 1e9;
        // Reports go to reports/<stamp>-<storageName>.txt under trimRoot.
        Path report = c.trimRoot().resolve("reports").resolve(stamp + "-" + c.storageName() + ".txt");
        String text = report(c, mode, plan, facts, total, scanned.get(), seconds, moved, failed, batch, purged);
        Files.createDirectories(report.getParent());
        Files.writeString(report, text, StandardCharsets.UTF_8);
        // Pruning runs after the new report is written; since it has the newest stamp, it survives
        // unless the clock has gone back.
        pruneReports(report.getParent());

        String action = mode == WorldTrimSettings.Mode.TRASH
                ? String.format(Locale.ROOT, "moved %d%s", moved,
                        failed > 0 ? " (" + failed + " could not be moved)" : "")
                : "would trim " + plan.candidates().size();
        // The "from the index" count is derived as facts.size() minus the regions read or failed
        // in this pass.
        String summary = String.format(Locale.ROOT,
                "%s: %s of %d region files, %.2f GiB of %.2f GiB; kept %s; %d read, %d from the index, %.1f s; report %s",
                c.dimensionId(), action, facts.size(), gib(plan.candidateBytes()), gib(total),
                plan.keptBy(), scanned.get(), facts.size() - scanned.get(), seconds, report);
        return new Outcome(summary, report, moved, failed, false);
    }

    /**
     * Moves a region's entities, poi and region files into {@code batch}; stops at the first
     * failure and returns {@code false} then.
     */
    static boolean moveRegion(Path dimensionDir, Path batch, String name) {
        // Entities and poi are moved before the region file, so a failure part way leaves the
        // region file in place. Files already moved stay in the batch, and missing files are
        // skipped.
        boolean ok = true;
        for (String folder : List.of("entities", "poi", "region")) {
            Path source = dimensionDir.resolve(folder).resolve(name);
            if (!Files.exists(source)) {
                continue;
            }
            Path target = batch.resolve(folder).resolve(name);
            try {
                Files.createDirectories(target.getParent());
                try {
                    // If an atomic move is not supported, for example across file stores, it falls
                    // back to a plain move. Without REPLACE_EXISTING, that plain move fails when
                    // the target already exists.
                    Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException differentVolume) {
                    Files.move(source, target);
                }
            } catch (IOException failure) {
                ok = false;
                break;
            }
        }
        return ok;
    }

    /** Deletes trash batches whose stamp is older than the retention; returns the count. */
    static int purgeTrash(Path trash, long nowMillis, long retentionMillis) throws IOException {
        // No trash folder means nothing to purge.
        if (!Files.isDirectory(trash)) {
            return 0;
        }
        int purged = 0;
        // Each direct child is a stamp folder holding the batches of every dimension moved in that
        // pass.
        try (DirectoryStream<Path> batches = Files.newDirectoryStream(trash)) {
            for (Path batch : batches) {
                long taken;
                try {
                    // The stamp is read in the system default zone, matching the
                    // LocalDateTime.now() used to name it. Folders whose names do not parse are
                    // never deleted.
                    taken = LocalDateTime.parse(batch.getFileName().toString(), STAMP)
                            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                } catch (DateTimeParseException notOurs) {
                    continue;
                }
                // With a 7-day retention of 604,800,000 ms, a batch stamped 8 days earlier is
                // 691,200,000 ms old and is deleted; one stamped 6 days earlier is kept.
                if (nowMillis - taken < retentionMillis) {
                    continue;
                }
                try (var tree = Files.walk(batch)) {
                    // Reverse path order puts children before their parent folders, so each folder
                    // is empty when it is deleted.
                    for (Path path : tree.sorted(java.util.Comparator.reverseOrder()).toList()) {
                        Files.deleteIfExists(path);
                    }
                }
                purged++;
            }
        }
        return purged;
    }

    /**
     * Every region that holds a ticket, from the {@code chunk_pos} entries anywhere under the
     * file's {@code data} tag. Returns {@code null} instead when the file carries list entries
     * but no position this version can map to a region.
     */
    static Set<Long> ticketRegions(Path file) throws IOException {
        // A missing ticket file or an empty data tag means no ticket protections, not an error. A
        // corrupt file throws an IOException, which run passes on.
        Set<Long> regions = new HashSet<>();
        if (!Files.isRegularFile(file)) {
            return regions;
        }
        CompoundTag root;
        root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        CompoundTag data = root.getCompoundOrEmpty("data");
        if (data.isEmpty()) {
            return regions;
        }
        int[] entries = {0};
        collectChunkPositions(data, regions, entries);
        // For example, a list of three ticket compounds without chunk_pos gives entries 3 and no
        // regions, so the result is null. Lists that are all empty count zero and give an empty
        // set.
        return entries[0] > 0 && regions.isEmpty() ? null : regions;
    }

    /**
     * entries is a one-element array so the recursive calls can share and add to one count. Tag
     * types other than compounds and lists are ignored.
     */
    private static void collectChunkPositions(Tag tag, Set<Long> regions, int[] entries) {
        if (tag instanceof CompoundTag compound) {
            if (compound.get("chunk_pos") instanceof IntArrayTag position
                    && position.getAsIntArray().length == 2) {
                int[] xz = position.getAsIntArray();
                // There are 32 chunks per region, and the arithmetic shift floors negative values:
                // chunk 33 maps to region 1, chunk -1 to region -1.
                regions.add(RegionFacts.key(xz[0] >> 5, xz[1] >> 5));
            }
            for (String key : compound.keySet()) {
                collectChunkPositions(compound.get(key), regions, entries);
            }
        } else if (tag instanceof ListTag list) {
            // Every list element counts, found at any depth, whether or not it later yields a
            // position.
            entries[0] += list.size();
            for (int i = 0; i < list.size(); i++) {
                collectChunkPositions(list.get(i), regions, entries);
            }
        }
    }

    /**
     * Regions holding a player's position or respawn point in this dimension, read from the
     * player files, plus the regions of {@code extraBlocks} (block coordinates). A player file
     * without a dimension counts as overworld. An unreadable player file is skipped.
     */
    public static Set<Long> playerRegions(Path playerDataDir, String dimensionId, List<int[]> extraBlocks) {
        // There are 512 blocks per region: block 512 maps to region 1 and block -1 to region -1.
        Set<Long> regions = new HashSet<>();
        for (int[] xz : extraBlocks) {
            regions.add(RegionFacts.key(xz[0] >> 9, xz[1] >> 9));
        }
        if (!Files.isDirectory(playerDataDir)) {
            return regions;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(playerDataDir, "*.dat")) {
            for (Path file : files) {
                CompoundTag player;
                try {
                    player = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                } catch (IOException unreadable) {
                    continue;
                }
                // The position only counts for this dimension, but the respawn point below is
                // checked for every player.
                if (player.getStringOr("Dimension", "minecraft:overworld").equals(dimensionId)) {
                    ListTag pos = player.getListOrEmpty("Pos");
                    if (pos.size() == 3) {
                        // Flooring before the cast and shift keeps negative positions right: x
                        // -0.5 floors to -1, which is region -1, while truncation would give 0.
                        // Missing list entries default to 0.
                        regions.add(RegionFacts.key((int) Math.floor(pos.getDoubleOr(0, 0))
                                >> 9, (int) Math.floor(pos.getDoubleOr(2, 0)) >> 9));
                    }
                }
                // The respawn point keeps its own block position and dimension id.
                CompoundTag respawn = player.getCompoundOrEmpty("respawn");
                // The x and z of the three-int respawn position are at indexes 0 and 2.
                int[] at = respawn.getIntArray("pos").orElse(null);
                if (at != null && at.length == 3
                        && respawn.getStringOr("dimension", "minecraft:overworld").equals(dimensionId)) {
                    regions.add(RegionFacts.key(at[0] >> 9, at[2] >> 9));
                }
            }
        } catch (IOException ignored) {
            // Best-effort: an unreadable playerdata folder just contributes no further regions.
        }
        return regions;
    }

    /** Keys of the region files named {@code r.x.z.<extension>} in {@code folder}; empty when it is absent. */
    static Set<Long> regionKeys(Path folder, String extension) throws IOException {
        Set<Long> keys = new HashSet<>();
        // A null folder is treated like an absent one.
        if (folder == null || !Files.isDirectory(folder)) {
            return keys;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "r.*." + extension)) {
            for (Path file : files) {
                int[] xz = parseRegion(file.getFileName().toString(), extension);
                if (xz != null) {
                    keys.add(RegionFacts.key(xz[0], xz[1]));
                }
            }
        }
        return keys;
    }

    /**
     * A name whose number exceeds the int range passes the regex but makes parseInt throw
     * NumberFormatException.
     */
    static int[] parseRegion(String name, String extension) {
        Matcher m = REGION_NAME.matcher(name);
        if (!m.matches() || !m.group(3).equals(extension)) {
            return null;
        }
        return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    // Freshness stamps: size and modification time of the region and entity files, -1 when a
    // file is missing.

    private static long[] stamp(Path region, Path entities) throws IOException {
        // A file that is absent now and was absent when cached still matches, because both sides
        // hold -1.
        return new long[]{
                Files.isRegularFile(region) ? Files.size(region) : -1,
                Files.isRegularFile(region) ? Files.getLastModifiedTime(region).toMillis() : -1,
                Files.isRegularFile(entities) ? Files.size(entities) : -1,
                Files.isRegularFile(entities) ? Files.getLastModifiedTime(entities).toMillis() : -1,
        };
    }

    /**
     * Counts only files that exist, so a region with no entities or poi file is sized by its
     * region file alone.
     */
    private static long bytes(Path region, Path entities, Path poi) throws IOException {
        long total = 0;
        for (Path file : List.of(region, entities, poi)) {
            if (Files.isRegularFile(file)) {
                total += Files.size(file);
            }
        }
        return total;
    }

    /**
     * The default of -2 differs from the -1 used for missing files, so an entry lacking a key
     * never matches.
     */
    private static boolean matches(CompoundTag cached, long[] stamp) {
        return cached.getLongOr("rs", -2) == stamp[0] && cached.getLongOr("rt", -2) == stamp[1]
                && cached.getLongOr("es", -2) == stamp[2] && cached.getLongOr("et", -2) == stamp[3];
    }

    /**
     * Stores the file name, the four stamp values, the visited and unreadable flags, and the
     * keeper counts by id. Byte size and modification time are rebuilt from disk on reuse.
     */
    private static CompoundTag toIndex(RegionFacts facts, long[] stamp) {
        CompoundTag tag = new CompoundTag();
        tag.putString("n", facts.fileName());
        tag.putLong("rs", stamp[0]);
        tag.putLong("rt", stamp[1]);
        tag.putLong("es", stamp[2]);
        tag.putLong("et", stamp[3]);
        tag.putBoolean("v", facts.visited());
        tag.putBoolean("u", facts.unreadable());
        CompoundTag keepers = new CompoundTag();
        facts.keepers().forEach(keepers::putInt);
        tag.put("k", keepers);
        return tag;
    }

    /**
     * A missing unreadable flag defaults to true and a missing visited flag to false; keeper
     * counts without a readable int default to 1.
     */
    private static RegionFacts fromIndex(CompoundTag tag, int x, int z, long bytes, long[] stamp) {
        Map<String, Integer> keepers = new HashMap<>();
        CompoundTag stored = tag.getCompoundOrEmpty("k");
        for (String id : stored.keySet()) {
            keepers.put(id, stored.getIntOr(id, 1));
        }
        // The newer of the region and entity file times stands in for the last modification.
        return new RegionFacts(x, z, bytes, Math.max(stamp[1], stamp[3]),
                tag.getBooleanOr("v", false), tag.getBooleanOr("u", true), keepers);
    }

    private static Map<String, CompoundTag> readIndex(Path file, String fingerprint) {
        Map<String, CompoundTag> index = new HashMap<>();
        if (!Files.isRegularFile(file)) {
            return index;
        }
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            if (root.getIntOr("version", 0) != INDEX_VERSION
                    || !root.getStringOr("fingerprint", "").equals(fingerprint)) {
                // An index from another version or fingerprint is not reused at all.
                return index;
            }
            ListTag regions = root.getListOrEmpty("regions");
            for (int i = 0; i < regions.size(); i++) {
                // Entries are keyed by their stored file name, which run looks up with the file
                // names it lists.
                CompoundTag entry = regions.getCompoundOrEmpty(i);
                index.put(entry.getStringOr("n", ""), entry);
            }
        } catch (IOException | RuntimeException unreadable) {
            // Clearing drops anything loaded before the failure, so a damaged index is never
            // partly reused.
            index.clear();
        }
        return index;
    }

    // Written to a temporary file first, then moved over the old index.
    private static void writeIndex(Path file, String fingerprint, Map<String, CompoundTag> entries)
            throws IOException {
        CompoundTag root = new CompoundTag();
        root.putInt("version", INDEX_VERSION);
        root.putString("fingerprint", fingerprint);
        // The entries come out of a HashMap, so their order in the file is unspecified; readIndex
        // does not depend on it.
        ListTag list = new ListTag();
        list.addAll(entries.values());
        root.put("regions", list);
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        NbtIo.writeCompressed(root, temporary);
        // If writing the temporary file fails, the previous index is left intact.
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
    }

    private static String report(Context c, WorldTrimSettings.Mode mode, WorldTrimPlanner.Plan plan,
            List<RegionFacts> facts, long total, int scanned, double seconds,
            int moved, int failed, Path batch, int purged) {
        StringBuilder out = new StringBuilder();
        WorldTrimSettings settings = c.settings();
        out.append(String.format(Locale.ROOT, "HVS world trim -- %s -- %s -- mode %s%n",
                c.dimensionId(), LocalDateTime.now().withNano(0), mode.name().toLowerCase(Locale.ROOT)));
        out.append(String.format(Locale.ROOT,
                "settings: visitedTicks=%d visitedBufferRegions=%d playerBufferRegions=%d minAgeDays=%s trashRetentionDays=%s keepAreas=%d%n",
                settings.visitedTicks(), settings.visitedBufferRegions(), settings.playerBufferRegions(),
                settings.minAgeDays(), settings.trashRetentionDays(), settings.keepAreas().size()));
        out.append(String.format(Locale.ROOT,
                "regions: %d, %.2f GiB with entities and poi; %d read, %d from the index, %.1f s%n",
                facts.size(), gib(total), scanned, facts.size() - scanned, seconds));
        if (mode == WorldTrimSettings.Mode.TRASH) {
            out.append(String.format(Locale.ROOT, "moved: %d regions, %.2f GiB, into %s%s%n",
                    moved, gib(plan.candidateBytes()), batch,
                    failed > 0 ? "; " + failed + " could not be moved" : ""));
            out.append("trash batches past retention deleted: ").append(purged).append('\n');
        } else {
            out.append(String.format(Locale.ROOT, "would trim: %d regions, %.2f GiB, leaving %.2f GiB%n",
                    plan.candidates().size(), gib(plan.candidateBytes()), gib(total - plan.candidateBytes())));
        }

        out.append("\nkept, by the first rule that keeps each:\n");
        plan.keptBy().forEach((reason, count) ->
                out.append(String.format(Locale.ROOT, "  %6d  %s%n", count, reason)));

        out.append("\nkept for what they hold:\n");
        for (RegionFacts region : facts) {
            if (!region.keepers().isEmpty()
                    && WorldTrimPlanner.KEEPERS.equals(plan.reasons().get(region.key()))) {
                out.append("  ").append(region.fileName()).append("  ")
                        .append(new TreeMap<>(region.keepers())).append('\n');
            }
        }
        out.append("\nunreadable (kept):\n");
        for (RegionFacts region : facts) {
            if (region.unreadable()) {
                out.append("  ").append(region.fileName()).append('\n');
            }
        }
        out.append(mode == WorldTrimSettings.Mode.TRASH ? "\nmoved:\n" : "\nwould trim:\n");
        for (RegionFacts region : plan.candidates()) {
            out.append(String.format(Locale.ROOT, "  %s  %.1f MiB%n",
                    region.fileName(), region.bytes() / (1024.0 * 1024.0)));
        }
        return out.toString();
    }

    private static void pruneReports(Path folder) throws IOException {
        List<Path> reports = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.txt")) {
            for (Path file : files) {
                reports.add(file);
            }
        }
        // Names begin with the stamp, so the oldest reports sort first; reports with the same
        // stamp order by storage name.
        reports.sort(Comparator.comparing(path -> path.getFileName().toString()));
        // With 53 reports, the first three are deleted and 50 remain; with 50 or fewer, none are
        // deleted.
        for (int i = 0; i < reports.size() - REPORTS_KEPT; i++) {
            Files.deleteIfExists(reports.get(i));
        }
    }

    private static double gib(long bytes) {
        // For example, 1,610,612,736 bytes give 1.5.
        return bytes / (1024.0 * 1024.0 * 1024.0);
    }
}
