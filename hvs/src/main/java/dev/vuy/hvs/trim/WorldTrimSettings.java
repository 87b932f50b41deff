/*
 * Holds the parsed trim settings and loads them from a properties file in the config directory. On
 * first start it can write a documented template instead. load parses each key on its own with a
 * fallback to defaults(), appending readable messages to the caller's problems list instead of
 * throwing. A system property, read after the file, can replace the mode. KeepArea normalises its
 * corners and tests overlap with a whole 512-block region. template renders a settings value back
 * into the commented file text.
 */
package dev.vuy.hvs.trim;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Settings for the startup world trim, loaded from {@code
 * config/highvelocitystreaming-worldtrim.properties} or the default content written on first
 * start. Format: java.util.Properties.
 * <p>The file lists with full defaults; the examples here hold the minimum:
 * <pre>
 * mode=trash
 * dimensions=minecraft:overworld
 * visitedTicks=200
 * visitedBufferRegions=2
 * playerBufferRegions=1
 * minAgeDays=3.0
 * ignoredEntities=minecraft:arrow,minecraft:spectral_arrow,minecraft:trident
 * keepAreas=minecraft:overworld -2000 -2000 2000 2000
 * </pre>
 */
public record WorldTrimSettings(WorldTrimSettings.Mode mode,
                                boolean integratedServer,
                                List<String> dimensions,
                                int visitedTicks,
                                int visitedBufferRegions,
                                int playerBufferRegions,
                                double minAgeDays,
                                double trashRetentionDays,
                                Set<String> ignoredEntities,
                                List<WorldTrimSettings.KeepArea> keepAreas) {

    /**
     * Resolved against the config directory handed to load.
     */
    public static final String FILE = "highvelocitystreaming-worldtrim.properties";
    /**
     * Parsed the same way as the mode key. A blank value leaves the file's mode in place.
     */
    public static final String MODE_PROPERTY = "highvelocitystreaming.worldTrim";

    public enum Mode {
        /** Read nothing, move nothing. */
        OFF,
        /** Write what would be trimmed, move nothing. The default. */
        REPORT,
        /** Move trimmed regions belonging to the world into the trash. */
        TRASH
    }

    /** Block coordinates, inclusive; evaluated as a whole region: any overlap keeps it. */
    public record KeepArea(String dimension, int minX, int minZ, int maxX, int maxZ) {
        /**
         * Swaps corners so that min never exceeds max on either axis. For example (10, 5, -10, 50)
         * becomes minX -10, maxX 10, minZ 5, maxZ 50.
         */
        public KeepArea {
            if (minX > maxX) {
                int t = minX;
                minX = maxX;
                maxX = t;
            }
            if (minZ > maxZ) {
                int t = minZ;
                minZ = maxZ;
                maxZ = t;
            }
        }

        /**
         * Shifting by 9 multiplies by 512, so the region spans blocks regionX*512 through
         * regionX*512+511. Any overlap on both axes counts. Example: region -4 spans -2048..-1537,
         * which meets an area from -2000 to 2000 because -2048 <= 2000 and -1537 >= -2000.
         */
        boolean coversRegion(int regionX, int regionZ) {
            return (regionX << 9) <= maxX && (regionX << 9) + 511 >= minX
                    && (regionZ << 9) <= maxZ && (regionZ << 9) + 511 >= minZ;
        }
    }

    /**
     * defaults() copies this list into a LinkedHashSet, so a template written from defaults lists
     * the ids in this order.
     */
    static final List<String> DEFAULT_IGNORED_ENTITIES = List.of(
            "minecraft:arrow",
            "minecraft:spectral_arrow",
            "minecraft:trident",
            "minecraft:snowball",
            "minecraft:egg",
            "minecraft:ender_pearl",
            "minecraft:splash_potion",
            "minecraft:lingering_potion",
            "minecraft:experience_bottle",
            "minecraft:fireball",
            "minecraft:small_fireball",
            "minecraft:dragon_fireball",
            "minecraft:wither_skull",
            "minecraft:firework_rocket",
            "minecraft:llama_spit",
            "minecraft:shulker_bullet",
            "minecraft:wind_charge",
            "minecraft:breeze_wind_charge",
            "minecraft:fishing_bobber",
            "minecraft:tnt",
            "minecraft:area_effect_cloud",
            "minecraft:evoker_fangs",
            "minecraft:lightning_bolt"
    );

    /**
     * Report mode, integrated server off, overworld only, 200 ticks, buffers of 2 and 1 regions, 3
     * days minimum age, 7 days trash retention and no keep areas. The first-start template is
     * written from these values.
     */
    public static WorldTrimSettings defaults() {
        return new WorldTrimSettings(
                Mode.REPORT,
                false,
                List.of("minecraft:overworld"),
                200,
                2,
                1,
                3.0,
                7.0,
                new LinkedHashSet<>(DEFAULT_IGNORED_ENTITIES),
                List.of());
    }

    /**
     * The cast truncates toward zero. For example 3.0 days gives 259,200,000 ms and 0.5 gives
     * 43,200,000 ms.
     */
    public long minAgeMillis() {
        return (long) (minAgeDays * 86_400_000d);
    }

    /**
     * Same conversion; the default 7.0 days gives 604,800,000 ms.
     */
    public long trashRetentionMillis() {
        return (long) (trashRetentionDays * 86_400_000d);
    }

    /**
     * Reads the settings. {@code writeTemplate} writes the documented default file when missing;
     * the mode system property overrides the file for single launches.
     */
    public static WorldTrimSettings load(Path configDirectory, List<String> problems, boolean writeTemplate) {
        WorldTrimSettings defaults = defaults();
        Path file = configDirectory.resolve(FILE);
        Properties properties = new Properties();
        // A missing file, or a path that is not a regular file, leaves properties empty, so every
        // key below falls back to its default. A failed template write is only recorded.
        if (!Files.isRegularFile(file)) {
            if (writeTemplate) {
                writeTemplate(file, defaults, problems);
            }
        } else {
            // A read failure is recorded and parsing continues with what is in properties, so
            // absent keys use their defaults.
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException failure) {
                problems.add("could not read " + file + ": " + failure.getMessage());
            }
        }

        // The file's mode is parsed first and then used as the fallback for the override. An
        // unknown value in either place yields REPORT, not the fallback.
        Mode mode = parseMode(properties.getProperty("mode"), defaults.mode(), problems);
        String override = System.getProperty(MODE_PROPERTY);
        if (override != null) {
            mode = parseMode(override, mode, problems);
        }

        // An absent key, or one holding only blanks and commas, falls back to the default
        // dimension list. Ids are not validated here.
        List<String> dimensions = new ArrayList<>();
        for (String id : split(properties.getProperty("dimensions"), ",")) {
            dimensions.add(id);
        }
        if (dimensions.isEmpty()) {
            dimensions.addAll(defaults.dimensions());
        }

        // Only a missing key uses the defaults. A present but empty value such as
        // "ignoredEntities=" yields an empty set, so no entity is ignored.
        Set<String> ignored = new LinkedHashSet<>();
        String ignoredText = properties.getProperty("ignoredEntities");
        if (ignoredText == null) {
            ignored.addAll(defaults.ignoredEntities());
        } else {
            ignored.addAll(split(ignoredText, ","));
        }

        // Areas are separated by ';' and their fields by whitespace, for example
        // "minecraft:overworld -2000 -2000 2000 2000". A bad entry is recorded and skipped while
        // the other areas are kept.
        List<KeepArea> keepAreas = new ArrayList<>();
        for (String area : split(properties.getProperty("keepAreas"), ";")) {
            String[] parts = area.trim().split("\\s+");
            try {
                // A wrong field count is raised as NumberFormatException so a single catch reports
                // both kinds of malformed entry.
                if (parts.length != 5) {
                    throw new NumberFormatException("needs 5 fields");
                }
                keepAreas.add(new KeepArea(
                        parts[0],
                        Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3]),
                        Integer.parseInt(parts[4])));
            } catch (NumberFormatException bad) {
                problems.add("ignored keep area \"" + area + "\": expected 'dimension minX minZ maxX maxZ'");
            }
        }

        // integratedServer is true only for "true" in any letter case; any other text gives false.
        // Numbers below their minimums (1 tick, 0 regions, 0 days) are raised to the minimum
        // without a problem message.
        return new WorldTrimSettings(
                mode,
                Boolean.parseBoolean(properties.getProperty("integratedServer", "false").trim()),
                List.copyOf(dimensions),
                parseInt(properties, "visitedTicks", defaults.visitedTicks(), 1, problems),
                parseInt(properties, "visitedBufferRegions", defaults.visitedBufferRegions(), 0, problems),
                parseInt(properties, "playerBufferRegions", defaults.playerBufferRegions(), 0, problems),
                parseDouble(properties, "minAgeDays", defaults.minAgeDays(), 0, problems),
                parseDouble(properties, "trashRetentionDays", defaults.trashRetentionDays(), 0, problems),
                Set.copyOf(ignored),
                List.copyOf(keepAreas));
    }

    private static void writeTemplate(Path file, WorldTrimSettings defaults, List<String> problems) {
        try {
            // Creates the config directory first, so writing works even when it does not exist
            // yet.
            Files.createDirectories(file.getParent());
            Files.writeString(file, template(defaults), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            problems.add("could not write " + file + ": " + failure.getMessage());
        }
    }

    private static Mode parseMode(String text, Mode fallback, List<String> problems) {
        // The fallback applies only to absent or blank text. A non-blank unknown value gets REPORT
        // instead.
        if (text == null || text.isBlank()) {
            return fallback;
        }
        try {
            return Mode.valueOf(text.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException bad) {
            problems.add("unknown mode \"" + text + "\"; using " + Mode.REPORT);
            return Mode.REPORT;
        }
    }

    /**
     * Clamps rather than rejects. For example visitedBufferRegions=-3 becomes 0, while "abc" gives
     * the fallback and a problem message.
     */
    private static int parseInt(Properties properties, String key, int fallback, int min, List<String> problems) {
        String text = properties.getProperty(key);
        if (text == null || text.isBlank()) {
            return fallback;
        }
        try {
            return Math.max(min, Integer.parseInt(text.trim()));
        } catch (NumberFormatException bad) {
            problems.add(key + "=\"" + text + "\" is not a number; using " + fallback);
            return fallback;
        }
    }

    private static double parseDouble(Properties properties, String key, double fallback, double min, List<String> problems) {
        String text = properties.getProperty(key);
        if (text == null || text.isBlank()) {
            return fallback;
        }
        try {
            double value = Double.parseDouble(text.trim());
            // "NaN" and "Infinity" parse without an exception. They are replaced by the fallback
            // and no problem is recorded.
            return Double.isFinite(value) ? Math.max(min, value) : fallback;
        } catch (NumberFormatException bad) {
            problems.add(key + "=\"" + text + "\" is not a number; using " + fallback);
            return fallback;
        }
    }

    /**
     * Pattern.quote makes the separator match literally. Blank parts are dropped and the rest
     * trimmed, so " a, ,b " gives [a, b]; null gives an empty list.
     */
    private static List<String> split(String text, String separator) {
        List<String> out = new ArrayList<>();
        if (text == null) {
            return out;
        }
        for (String part : text.split(Pattern.quote(separator))) {
            if (!part.isBlank()) {
                out.add(part.trim());
            }
        }
        return out;
    }

    /**
     * Lines are joined with '\n', and the final empty string leaves a trailing newline. keepAreas
     * is always written empty, whatever the given settings hold; the other values come from the
     * given settings.
     */
    static String template(WorldTrimSettings settings) {
        return String.join("\n",
                "# High Velocity Streaming -- startup world trim",
                "#",
                "# Every start, before the world opens, HVS can take away region files nobody",
                "# needs: terrain generated because something flew over it and that no one has",
                "# stood on since. Minecraft regenerates it, identically from the seed, if anyone",
                "# comes back. A region file is 512 x 512 blocks; the region, entities and poi",
                "# files of the same name go together.",
                "#",
                "# A region is kept when it is near a place any player stayed " + settings.visitedTicks() + " ticks or more,",
                "# near a player's position, respawn point or the world spawn, holds an entity",
                "# or block a player or a mod placed (anything that is not a naturally spawning",
                "# mob, command blocks, signs, any modded block entity), is near a persistent",
                "# chunk ticket (/forceload, ender pearls), has HVS Surface overlay data, lies in",
                "# a keep area, or was written recently. Chunks that cannot be read keep their",
                "# region. What leaves no trace is not protected: holes blown in the ground,",
                "# blocks broken or placed in a visit shorter than the threshold.",
                "#",
                "# Reports go to hvs-world-trim/reports/, trashed files to hvs-world-trim/trash/.",
                "",
                "# off: nothing. report: write what would be trimmed, move nothing.",
                "# trash: move it into hvs-world-trim/trash/, deleted after trashRetentionDays.",
                "# -Dhighvelocitystreaming.worldTrim=off|report|trash overrides this for one launch.",
                "mode=" + settings.mode().name().toLowerCase(Locale.ROOT),
                "",
                "# Also trim singleplayer / LAN worlds (the integrated server).",
                "integratedServer=" + settings.integratedServer(),
                "",
                "# Dimensions to trim, comma separated.",
                "dimensions=" + String.join(",", settings.dimensions()),
                "",
                "# A chunk counts as a place players stayed at this InhabitedTime (20 ticks = 1 s).",
                "visitedTicks=" + settings.visitedTicks(),
                "# Regions kept around such a place, around player positions and respawn points.",
                "visitedBufferRegions=" + settings.visitedBufferRegions(),
                "playerBufferRegions=" + settings.playerBufferRegions(),
                "",
                "# A region written in the last minAgeDays is kept, so a route flown this week",
                "# is not regenerated after every restart.",
                "minAgeDays=" + settings.minAgeDays(),
                "trashRetentionDays=" + settings.trashRetentionDays(),
                "",
                "# Entities that do not keep a region, comma separated (projectiles by default).",
                "ignoredEntities=" + String.join(",", settings.ignoredEntities()),
                "",
                "# Areas never trimmed, in blocks: dimension minX minZ maxX maxZ, separated by ';'.",
                "# Example: keepAreas=minecraft:overworld -2000 -2000 2000 2000",
                "keepAreas=",
                "");
    }
}
