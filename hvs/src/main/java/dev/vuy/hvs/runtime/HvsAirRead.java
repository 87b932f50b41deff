package dev.vuy.hvs.runtime;

import java.util.concurrent.atomic.LongAdder;

public final class HvsAirRead {
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[] {0});
    private static final LongAdder SERVED = new LongAdder();

    private HvsAirRead() {
    }

    public enum Answer {
        LOADED_CHUNK,

        EMPTY_CHUNK,

        NOT_LOADED
    }

    public static Answer answer(boolean inMemory, boolean load) {
        if (inMemory) {
            return Answer.LOADED_CHUNK;
        }
        return load ? Answer.EMPTY_CHUNK : Answer.NOT_LOADED;
    }

    public static boolean coversEntityTick(
            boolean carriesOutrunningPilot,
            boolean keptAliveByHvs,
            boolean chunkEntityTicking
    ) {
        return carriesOutrunningPilot || keptAliveByHvs || !chunkEntityTicking;
    }

    public static void enter() {
        DEPTH.get()[0]++;
    }

    public static void exit() {
        int[] depth = DEPTH.get();
        if (depth[0] > 0) {
            depth[0]--;
        }
    }

    public static boolean active() {
        return DEPTH.get()[0] > 0;
    }

    public static void recordServed() {
        SERVED.increment();
    }

    public static long served() {
        return SERVED.sum();
    }
}
