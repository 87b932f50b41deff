package dev.vuy.hvs.runtime;

import dev.vuy.hvs.HighVelocityStreamingMod;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import org.slf4j.Logger;

/**
 * Watches the server thread from a daemon thread. Once a tick has run for
 * {@link VehicleStallResync#MIN_STALL_SECONDS}, samples the server thread's stack with the entity
 * it is ticking into a {@link StallProfile}, and logs the profile when the tick completes.
 */
public final class HvsTickStallSampler {
    public static final HvsTickStallSampler INSTANCE = new HvsTickStallSampler();
    private static final Logger LOGGER = HighVelocityStreamingMod.LOGGER;
    private static final long SAMPLE_MILLIS = 20L;

    private volatile Thread serverThread;
    private volatile long tickStartNanos;
    /** Starts at construction, so the first tick counts as running from its start. */
    private volatile long tickEndNanos = System.nanoTime();
    private volatile Thread sampler;

    // Sampler thread only.
    private StallProfile profile;
    private long stallStartNanos;
    private long gcMillisBefore;

    private HvsTickStallSampler() {
    }

    public void register() {
        ServerTickEvents.START_SERVER_TICK.register(server -> {
            serverThread = Thread.currentThread();
            tickStartNanos = System.nanoTime();
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> tickEndNanos = System.nanoTime());
        ServerLifecycleEvents.SERVER_STARTED.register(server -> start());
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> stop());
    }

    private void start() {
        Thread thread = new Thread(this::run, "HVS tick stall sampler");
        thread.setDaemon(true);
        sampler = thread;
        thread.start();
    }

    private void stop() {
        Thread thread = sampler;
        sampler = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void run() {
        profile = null;
        gcMillisBefore = gcMillis();
        while (sampler == Thread.currentThread()) {
            try {
                Thread.sleep(SAMPLE_MILLIS);
            } catch (InterruptedException stopped) {
                return;
            }
            sample();
        }
    }

    private void sample() {
        long start = tickStartNanos;
        long end = tickEndNanos;
        Thread thread = serverThread;
        if (profile != null) {
            if (end - stallStartNanos < 0L) {
                profile.add(thread.getStackTrace(), HvsTickContext.current());
                return;
            }
            LOGGER.warn(profile.describe((end - stallStartNanos) / 1e9,
                    (gcMillis() - gcMillisBefore) / 1000.0));
            profile = null;
        }
        // A tick is running when it started after the last one ended.
        if (thread != null && start - end > 0L && VehicleStallResync.isStall((System.nanoTime() - start) / 1e9)) {
            profile = new StallProfile();
            stallStartNanos = start;
            profile.add(thread.getStackTrace(), HvsTickContext.current());
        } else {
            gcMillisBefore = gcMillis();
        }
    }

    private static long gcMillis() {
        long total = 0L;
        for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
            total += Math.max(0L, collector.getCollectionTime());
        }
        return total;
    }
}
