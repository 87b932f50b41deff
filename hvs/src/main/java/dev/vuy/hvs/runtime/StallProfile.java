package dev.vuy.hvs.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stacks sampled from the server thread during one stall, grouped by their top frames, with the
 * entity that was being ticked at each sample; {@link #describe} says where the stall was spent.
 */
public final class StallProfile {
    /** Frames from the top of a stack that key its group; callers below them share the group. */
    static final int KEY_FRAMES = 12;
    /** Runner-up places named after the leading one. */
    private static final int RUNNERS_UP = 3;

    private final Map<List<StackTraceElement>, Group> groups = new HashMap<>();
    private final Map<String, Ticked> ticked = new LinkedHashMap<>();
    private int samples;
    private int withContext;

    /** One place the server thread was found in: its top frames and how many samples hit it. */
    public static final class Group {
        public final StackTraceElement[] frames;
        public int count;

        Group(StackTraceElement[] frames) {
            this.frames = frames;
        }
    }

    /** An entity seen ticking, with its latest context and its number of samples. */
    private static final class Ticked {
        TickContext context;
        int count;
    }

    /**
     * The entity being ticked when a sample was taken, where it was, and why it was ticked there.
     * An entity-ticking chunk counts as loaded and under an entity-ticking ticket.
     */
    public record TickContext(String type, int id, String uuid, double x, double y, double z, int chunkX,
            int chunkZ, boolean keptAlive, boolean entityTicking, boolean loaded, boolean underTicket,
            boolean airReads, boolean bridged) {

        public String describe() {
            return String.format(Locale.ROOT, "%s #%d (%s) at (%.1f, %.1f, %.1f), chunk [%d, %d]; kept alive by HVS %s;"
                            + " chunk entity-ticking %s, loaded %s, under an entity-ticking ticket %s; air reads %s;"
                            + " ticked by %s",
                    type, id, uuid, x, y, z, chunkX, chunkZ, yes(keptAlive), yes(entityTicking),
                    yes(entityTicking || loaded), yes(entityTicking || underTicket), airReads ? "on" : "off",
                    bridged ? "the HVS altitude bridge" : "the level's entity loop");
        }

        private static String yes(boolean value) {
            return value ? "yes" : "no";
        }
    }

    /** Adds a sample taken outside any known entity tick. */
    public void add(StackTraceElement[] stack) {
        add(stack, null);
    }

    /** Adds one sample; a missing or empty stack is dropped, a null context counts toward no entity. */
    public void add(StackTraceElement[] stack, TickContext context) {
        if (stack == null || stack.length == 0) {
            return;
        }
        samples++;
        StackTraceElement[] top = Arrays.copyOf(stack, Math.min(KEY_FRAMES, stack.length));
        groups.computeIfAbsent(List.of(top), key -> new Group(top)).count++;
        if (context != null) {
            withContext++;
            Ticked entity = ticked.computeIfAbsent(context.type() + " #" + context.id(), key -> new Ticked());
            entity.context = context;
            entity.count++;
        }
    }

    public int samples() {
        return samples;
    }

    /** The groups, most samples first. */
    public List<Group> ranked() {
        List<Group> ranked = new ArrayList<>(groups.values());
        ranked.sort(Comparator.comparingInt((Group group) -> group.count).reversed());
        return ranked;
    }

    /** The first frame outside the JDK, or the top frame when the stack is all JDK. */
    public static String firstApplicationFrame(StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            String type = frame.getClassName();
            if (!type.startsWith("java.") && !type.startsWith("javax.") && !type.startsWith("jdk.")
                    && !type.startsWith("sun.") && !type.startsWith("com.sun.")) {
                return frame.toString();
            }
        }
        return stack.length == 0 ? "nothing" : stack[0].toString();
    }

    /** The report of a stall of this length, with the garbage-collection time of the same window. */
    public String describe(double stallSeconds, double gcSeconds) {
        StringBuilder report = new StringBuilder(String.format(Locale.ROOT,
                "Server thread stall: %.1f s without a completed tick, %.1f s of it in garbage collection.",
                stallSeconds, gcSeconds));
        List<Group> ranked = ranked();
        if (ranked.isEmpty()) {
            return report.append(" No stack was sampled.").toString();
        }
        Group lead = ranked.get(0);
        report.append(String.format(Locale.ROOT, "%nThe server thread was here in %d of %d samples (%d%%):",
                lead.count, samples, Math.round(100.0 * lead.count / samples)));
        for (StackTraceElement frame : lead.frames) {
            report.append(System.lineSeparator()).append("    at ").append(frame);
        }
        for (Group group : ranked.subList(1, Math.min(ranked.size(), 1 + RUNNERS_UP))) {
            report.append(String.format(Locale.ROOT, "%nAlso %d sample%s in %s", group.count,
                    group.count == 1 ? "" : "s", firstApplicationFrame(group.frames)));
        }
        List<Ticked> entities = new ArrayList<>(ticked.values());
        entities.sort(Comparator.comparingInt((Ticked entity) -> entity.count).reversed());
        for (Ticked entity : entities.subList(0, Math.min(entities.size(), 1 + RUNNERS_UP))) {
            report.append(String.format(Locale.ROOT, "%nTicking, in %d of %d samples: %s",
                    entity.count, samples, entity.context.describe()));
        }
        if (samples > withContext) {
            report.append(String.format(Locale.ROOT, "%nOutside any entity tick in %d of %d samples",
                    samples - withContext, samples));
        }
        return report.toString();
    }
}
