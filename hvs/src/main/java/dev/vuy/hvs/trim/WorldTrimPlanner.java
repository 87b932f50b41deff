package dev.vuy.hvs.trim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pure decision logic: which regions may be trimmed and why something is kept. The rule order in
 * {@link #reasonToKeep} is meaningful — the first matching reason is the one recorded.
 */
public final class WorldTrimPlanner {

    public static final String UNREADABLE = "a chunk could not be read, or is stored outside the file";
    public static final String VISITED = "near a place players stayed";
    public static final String PLAYERS = "near a player's position, respawn point or the world spawn";
    public static final String KEEPERS = "holds something a player or a mod placed";
    public static final String TICKETS = "near a persistent chunk ticket (forceload, ender pearl)";
    public static final String OVERLAY = "has HVS Surface overlay data";
    public static final String KEEP_AREA = "inside a configured keep area";
    public static final String RECENT = "written recently";

    /** Regions kept around the region of a persistent chunk ticket. */
    static final int TICKET_BUFFER_REGIONS = 1;

    private WorldTrimPlanner() {
    }

    /**
     * Everything the keep rules look at besides the region facts themselves.
     *
     * @param playerRegions    regions near where a player stands/respawns and around world spawn
     * @param ticketRegions    regions a persistent ticket can load
     * @param overlayRegions   regions with HVS Surface storage
     * @param keepAreas        configured block-coordinate areas that must never be trimmed
     */
    public record Protections(Set<Long> playerRegions,
                              Set<Long> ticketRegions,
                              Set<Long> overlayRegions,
                              List<WorldTrimSettings.KeepArea> keepAreas) {
        /**
         * With no protections, only the region facts and the settings decide what is kept.
         */
        public static Protections none() {
            return new Protections(Set.of(), Set.of(), Set.of(), List.of());
        }
    }

    /**
     * @param candidates the regions that may be trimmed
     * @param keptBy     for every kept region: how many were kept, by reason
     * @param reasons    the reason per kept region key
     */
    public record Plan(List<RegionFacts> candidates,
                       Map<String, Integer> keptBy,
                       Map<Long, String> reasons) {
        public long candidateBytes() {
            long total = 0;
            for (RegionFacts region : candidates) {
                total += region.bytes();
            }
            return total;
        }
    }

    public static Plan plan(Collection<RegionFacts> regions,
                            Protections protections,
                            WorldTrimSettings settings,
                            long nowMillis) {
        // Built from all regions before any is judged, so a region can be kept for a visited
        // neighbour that comes later in the collection.
        Set<Long> visited = new HashSet<>();
        for (RegionFacts region : regions) {
            if (region.visited()) {
                visited.add(region.key());
            }
        }
        // Regions written after this instant count as recent. For example, minAgeDays 3.0 puts the
        // cutoff 259,200,000 ms before nowMillis, and 0 puts it at nowMillis itself.
        long cutoff = nowMillis - settings.minAgeMillis();

        List<RegionFacts> candidates = new ArrayList<>();
        // Insertion order keeps the reasons in the order they were first met, so summaries list
        // them consistently for the same input.
        Map<String, Integer> keptBy = new LinkedHashMap<>();
        Map<Long, String> reasons = new LinkedHashMap<>();
        for (RegionFacts region : regions) {
            String reason = reasonToKeep(region, visited, protections, settings, cutoff);
            if (reason == null) {
                candidates.add(region);
            } else {
                keptBy.merge(reason, 1, Integer::sum);
                reasons.put(region.key(), reason);
            }
        }
        // Only the candidate list is copied into an immutable list. The two maps are handed out as
        // built.
        return new Plan(List.copyOf(candidates), keptBy, reasons);
    }

    /**
     * Returns null when no rule applies, and plan() reads that null as "trim this region".
     */
    static String reasonToKeep(RegionFacts region,
                               Set<Long> visited,
                               Protections protections,
                               WorldTrimSettings settings,
                               long cutoff) {
        int x = region.regionX();
        int z = region.regionZ();

        // Fail closed: anything the scanner could not fully read must certainly not disappear.
        if (region.unreadable()) {
            return UNREADABLE;
        }
        if (near(x, z, visited, settings.visitedBufferRegions())) {
            return VISITED;
        }
        if (near(x, z, protections.playerRegions(), settings.playerBufferRegions())) {
            return PLAYERS;
        }
        if (!region.keepers().isEmpty()) {
            return KEEPERS;
        }
        if (near(x, z, protections.ticketRegions(), TICKET_BUFFER_REGIONS)) {
            return TICKETS;
        }
        if (protections.overlayRegions().contains(region.key())) {
            return OVERLAY;
        }
        for (WorldTrimSettings.KeepArea area : protections.keepAreas()) {
            if (area.coversRegion(x, z)) {
                return KEEP_AREA;
            }
        }
        // Strictly later than the cutoff: a region last modified exactly at the cutoff is still a
        // candidate.
        if (region.lastModified() > cutoff) {
            return RECENT;
        }
        return null;
    }

    /**
     * Tests the (2r+1)² square of region keys centred on (x, z). Radius 2 means 25 lookups, radius
     * 0 only the region itself, and a negative radius never matches.
     */
    static boolean near(int x, int z, Set<Long> targets, int radius) {
        // With no targets the square is never scanned.
        if (targets.isEmpty()) {
            return false;
        }
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (targets.contains(RegionFacts.key(x + dx, z + dz))) {
                    return true;
                }
            }
        }
        return false;
    }
}
