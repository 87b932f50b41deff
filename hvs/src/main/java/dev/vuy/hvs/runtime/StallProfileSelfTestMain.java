/*
 * Builds small StallProfile instances from hand-made stack traces and checks, one require at a
 * time, the sample counts, grouping, frame naming and report text they produce. Samples go in
 * through add, with or without a TickContext, and are read back through samples, ranked, describe
 * and firstApplicationFrame. Each check group uses its own fresh profile, so counts never carry
 * over between groups. The first failed check throws an AssertionError carrying its message, and
 * the final line prints only once every check has passed.
 */
package dev.vuy.hvs.runtime;

/** Self-test of how a stall is attributed to the call stacks sampled from the server thread. */
public final class StallProfileSelfTestMain {

    private StallProfileSelfTestMain() {
    }

    public static void main(String[] args) {
        // Frames are ordered innermost first, as a sampled stack trace lists them: the JDK parking
        // frames sit at index 0 and 1, and the outermost caller sits at index 5.
        StackTraceElement[] chunkWait = new StackTraceElement[]{
                frame("jdk.internal.misc.Unsafe", "park"),
                frame("java.util.concurrent.locks.LockSupport", "park"),
                frame("net.minecraft.server.level.ServerChunkCache", "getChunkBlocking"),
                frame("net.minecraft.world.level.Level", "getChunk"),
                frame("net.minecraft.world.entity.Entity", "move"),
                frame("net.minecraft.server.network.ServerGamePacketListenerImpl", "handleMoveVehicle")
        };
        // Same six frames, with only the outermost caller swapped. It is used for the
        // shallow-stack grouping check further down.
        StackTraceElement[] sameWaitOtherCaller = chunkWait.clone();
        sameWaitOtherCaller[5] = frame("net.minecraft.server.level.ServerLevel", "tickNonPassenger");
        // A two-frame stack whose top frame is a JDK wait. It serves as the runner-up place in the
        // report.
        StackTraceElement[] tickWait = new StackTraceElement[]{
                frame("java.lang.Object", "wait"),
                frame("net.minecraft.server.MinecraftServer", "waitUntilNextTick")
        };

        StallProfile profile = new StallProfile();
        // Seven chunk waits and two tick waits make nine samples. The null and empty stacks added
        // afterwards must leave the count at nine.
        for (int sample = 0; sample < 7; sample++) {
            profile.add(chunkWait);
        }
        for (int sample = 0; sample < 2; sample++) {
            profile.add(tickWait);
        }
        profile.add(null);
        profile.add(new StackTraceElement[0]);

        require(profile.samples() == 9, "empty and missing samples are not counted: " + profile.samples());
        require(profile.ranked().get(0).count == 7, "the dominant place leads the report");

        String report = profile.describe(18.4, 0.3);
        require(report.contains("18.4 s without a completed tick"), "the stall's length is stated");
        require(report.contains("0.3 s of it in garbage collection"),
                "garbage collection is reported, so a JVM pause reads differently from a wait");
        // The share is 7 / 9 = 0.777..., and the expected text is 78%, so the percentage must be
        // rounded rather than truncated to 77.
        require(report.contains("7 of 9 samples (78%)"), "the dominant stack's share is stated: " + report);
        require(report.contains("ServerChunkCache.getChunkBlocking"), "the dominant stack is printed in full");
        // The first frame of tickWait is java.lang.Object.wait, which is JDK, so the runner-up
        // must be named by its second frame.
        require(report.contains("Also 2 samples in net.minecraft.server.MinecraftServer.waitUntilNextTick"),
                "a runner-up is named by its first frame outside the JDK: " + report);

        // Grouping is keyed on the top frames of a deep stack: callers that differ only below
        // them share a group, while a different frame near the wait starts a group of its own.
        StackTraceElement[] deep = new StackTraceElement[20];
        // The frames are a.Frame0 to a.Frame19, with index 0 as the top of the stack.
        for (int index = 0; index < deep.length; index++) {
            deep[index] = frame("a.Frame" + index, "run");
        }
        StackTraceElement[] deepOtherCaller = deep.clone();
        // Only the outermost frame, index 19, differs from deep.
        deepOtherCaller[deep.length - 1] = frame("b.OtherCaller", "run");
        StackTraceElement[] deepOtherWait = deep.clone();
        // Only index 1 differs, which is close to the top of the stack.
        deepOtherWait[1] = frame("c.OtherWait", "run");
        StallProfile grouped = new StallProfile();
        grouped.add(deep);
        grouped.add(deepOtherCaller);
        grouped.add(deepOtherWait);
        // The expected groups are deep with deepOtherCaller, counted 2, and deepOtherWait alone,
        // counted 1. So the key must cover index 1 but not index 19.
        require(grouped.ranked().size() == 2, "callers differing only below the key frames share a group");
        require(grouped.ranked().get(0).count == 2, "and are counted together");

        // This guards the premise of the shallow check: a six-frame stack falls within the limit,
        // so a change in its outermost caller alone must already split the group.
        require(sameWaitOtherCaller.length <= 12, "a shallow stack is keyed on all of its frames");
        StallProfile shallow = new StallProfile();
        shallow.add(chunkWait);
        shallow.add(sameWaitOtherCaller);
        require(shallow.ranked().size() == 2, "a shallow stack is keyed on all of its frames");
        // Unsafe.park and LockSupport.park are passed over, so the place is named by index 2.
        require(StallProfile.firstApplicationFrame(chunkWait).contains("ServerChunkCache.getChunkBlocking"),
                "JDK parking frames are skipped when naming a place");
        // With no non-JDK frame to find, the name falls back to the top frame instead of being
        // empty.
        require(StallProfile.firstApplicationFrame(new StackTraceElement[]{frame("java.lang.Thread", "sleep")})
                        .contains("java.lang.Thread.sleep"),
                "a stack that is all JDK is named by its top frame");

        // The entity being ticked rides alongside each sample and is reported with its share
        // of the samples.
        StallProfile.TickContext unmanned = new StallProfile.TickContext(
                "amrac:f16", 4321, "5f1c0b7e-0000-4000-8000-000000000001",
                -122.5, 951.7, 49022.5, -8, 3063, true, false, false, true, false, false);
        StallProfile named = new StallProfile();
        // Two samples carry the same context and one carries a null context. That gives the 2 of 3
        // "Ticking" share and the 1 of 3 "Outside" share checked below.
        named.add(chunkWait, unmanned);
        named.add(chunkWait, unmanned);
        named.add(tickWait, null);
        String namedReport = named.describe(1.3, 0.0);
        require(namedReport.contains("Ticking, in 2 of 3 samples: amrac:f16 #4321"),
                "the entity is named with its share of the samples: " + namedReport);
        require(namedReport.contains("at (-122.5, 951.7, 49022.5), chunk [-8, 3063]"), "with where it was");
        require(namedReport.contains("kept alive by HVS yes; chunk entity-ticking no, loaded no, under an entity-ticking ticket yes; air reads off; ticked by the level's entity loop"),
                "and why it was being ticked there, and whether the scope was on: " + namedReport);
        require(namedReport.contains("Outside any entity tick in 1 of 3 samples"), "the rest is accounted for");
        // An entity-ticking chunk is reported as loaded and ticketed by definition, and an
        // entity ticked by the bridge names the bridge as the ticker.
        StallProfile.TickContext settled = new StallProfile.TickContext(
                "amrac:f16", 4321, "u", 0.0, 0.0, 0.0, 0, 0,
                false, true, false, false, true, true);
        require(settled.describe().contains("chunk entity-ticking yes, loaded yes, under an entity-ticking ticket yes"),
                "an entity-ticking chunk is loaded and ticketed by definition: " + settled.describe());
        require(settled.describe().contains("ticked by the HVS altitude bridge"),
                "and the bridge is named as the ticker");
        // The first profile got its samples through the one-argument add, so none of them carries
        // a context.
        require(!profile.describe(18.4, 0.3).contains("Ticking,"),
                "samples without a context add no entity line");

        System.out.println("Stall profile self-test passed: the report leads with where the server thread waited, its"
                + " share of the stall, the garbage-collection time beside it, and the entity it was ticking.");
    }

    /**
     * The file name is the simple class name plus .java, and the line is 1. For example,
     * "a.Frame3" gives "Frame3.java". A name with no dot gives lastIndexOf -1, so the whole name
     * is kept.
     */
    private static StackTraceElement frame(String type, String method) {
        return new StackTraceElement(type, method, type.substring(type.lastIndexOf('.') + 1) + ".java", 1);
    }

    /**
     * The AssertionError is thrown directly, so the checks run whether or not assertions are
     * enabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
