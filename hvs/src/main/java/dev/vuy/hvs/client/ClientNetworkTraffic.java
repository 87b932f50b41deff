/*
 * Keeps sliding-window and lifetime byte and chunk counters for two client traffic streams, HVS
 * chunks and vanilla chunks, plus the bandwidth cap the server last sent. Record calls feed the
 * meters, and connection or flight starts clear them. snapshot combines both meters with the cap
 * to report current rates and whether traffic has reached the cap. The cap fields are volatile and
 * each meter synchronizes its own methods, so callers take no extra lock.
 */
package dev.vuy.hvs.client;

import dev.vuy.hvs.network.HvsNetworking;

import java.util.Arrays;

/** Client-only HVS traffic counters and cap state. */
public final class ClientNetworkTraffic {
    private static final TrafficMeter HVS = new TrafficMeter();
    private static final TrafficMeter VANILLA = new TrafficMeter();
    /**
     * NaN means no cap has been received, so snapshot falls back to the local surface cap.
     */
    private static volatile double serverCapBytesPerSecond = Double.NaN;
    private static volatile double serverPeakBytesPerSecond = Double.NaN;
    private static volatile boolean serverCapCoversVanilla;

    private ClientNetworkTraffic() {}

    public static void beginConnection() {
        long now = System.nanoTime();
        HVS.reset(now);
        VANILLA.reset(now);
    }

    public static void beginFlight() {
        long now = System.nanoTime();
        HVS.reset(now);
        VANILLA.reset(now);
    }

    /**
     * Clears the server cap as well as the counters, unlike beginConnection and beginFlight, which
     * only reset the meters.
     */
    public static void resetConnection() {
        serverCapBytesPerSecond = Double.NaN;
        serverPeakBytesPerSecond = Double.NaN;
        serverCapCoversVanilla = false;
        beginConnection();
    }

    public static void acceptServerCap(HvsNetworking.BandwidthCapPayload payload) {
        serverPeakBytesPerSecond = payload.peakBytesPerSecond();
        serverCapCoversVanilla = payload.coversVanilla();
        // The cap is written last, so a snapshot that reads the new cap also sees the matching
        // peak and coverage flag.
        serverCapBytesPerSecond = payload.bytesPerSecond();
    }

    public static void recordHvsChunk(int wireBytes) {
        HVS.record(System.nanoTime(), wireBytes);
    }

    public static void recordVanillaChunk(int wireBytes) {
        VANILLA.record(System.nanoTime(), wireBytes);
    }

    public static Snapshot snapshot() {
        long now = System.nanoTime();
        Rate hvs = HVS.snapshot(now);
        Rate vanilla = VANILLA.snapshot(now);

        double serverCap = serverCapBytesPerSecond;
        // A NaN, infinite, zero or negative server cap counts as absent.
        boolean fromServer = Double.isFinite(serverCap) && serverCap > 0.0;
        double cap = fromServer ? serverCap : HvsNetworking.surfaceBytesPerSecondCap();
        double peak = fromServer ? serverPeakBytesPerSecond : Double.NaN;
        boolean coversVanilla = fromServer && serverCapCoversVanilla;

        double capped = hvs.currentBytesPerSecond()
                + (coversVanilla ? vanilla.currentBytesPerSecond() : 0.0);
        // Saturation allows 0.5% slack: with a 1,000,000 B/s cap, 995,000 B/s already counts as
        // saturated.
        boolean saturated = capped >= cap * 0.995;
        return new Snapshot(hvs, vanilla, cap, peak, fromServer, coversVanilla, capped,
                saturated);
    }

    public record Snapshot(Rate hvs, Rate vanilla, double capBytesPerSecond,
            double peakBytesPerSecond, boolean capFromServer, boolean capCoversVanilla,
            double cappedBytesPerSecond, boolean saturated) {}

    public record Rate(double currentBytesPerSecond, double averageBytesPerSecond,
            double currentChunksPerSecond, double averageBytesPerChunk, long totalBytes,
            long totalChunks) {}

    /**
     * Ten 100 ms buckets form a ring covering the last second. Each bucket remembers its epoch, so
     * stale slots are recognised and recycled on write instead of being cleared on a timer.
     */
    static final class TrafficMeter {
        private static final long BUCKET_NANOS = 100_000_000L;
        private static final int WINDOW_BUCKETS = 10;

        private final long[] bucketEpochs = new long[WINDOW_BUCKETS];
        private final long[] bucketBytes = new long[WINDOW_BUCKETS];
        private final long[] bucketChunks = new long[WINDOW_BUCKETS];

        private long startNanos;
        private long totalBytes;
        private long totalChunks;

        TrafficMeter() {
            // Long.MIN_VALUE marks a bucket as never used, so it never falls inside a snapshot
            // window.
            Arrays.fill(bucketEpochs, Long.MIN_VALUE);
        }

        synchronized void reset(long now) {
            Arrays.fill(bucketEpochs, Long.MIN_VALUE);
            Arrays.fill(bucketBytes, 0L);
            Arrays.fill(bucketChunks, 0L);
            startNanos = now;
            totalBytes = 0L;
            totalChunks = 0L;
        }

        synchronized void record(long now, int bytes) {
            if (bytes < 0) return;
            // A zero start time means no reset has happened yet, so the first record starts the
            // clock.
            if (startNanos == 0L) startNanos = now;

            long epoch = Math.floorDiv(now, BUCKET_NANOS);
            // For example, now = 2,350,000,000 ns gives epoch 23 and slot 3. Epoch 33 later reuses
            // slot 3, and the check below clears the old counts.
            int index = Math.floorMod(epoch, WINDOW_BUCKETS);
            if (bucketEpochs[index] != epoch) {
                bucketEpochs[index] = epoch;
                bucketBytes[index] = 0L;
                bucketChunks[index] = 0L;
            }
            bucketBytes[index] += bytes;
            bucketChunks[index]++;
            totalBytes += bytes;
            totalChunks++;
        }

        synchronized Rate snapshot(long now) {
            long currentEpoch = Math.floorDiv(now, BUCKET_NANOS);
            // The window spans the current epoch and the nine before it, e.g. epochs 14 through 23
            // when the current epoch is 23.
            long firstEpoch = currentEpoch - WINDOW_BUCKETS + 1;

            long recentBytes = 0L;
            long recentChunks = 0L;
            for (int i = 0; i < WINDOW_BUCKETS; i++) {
                long epoch = bucketEpochs[i];
                if (epoch >= firstEpoch && epoch <= currentEpoch) {
                    recentBytes += bucketBytes[i];
                    recentChunks += bucketChunks[i];
                }
            }

            double elapsedSeconds = startNanos == 0L ? 0.0 : Math.max(0L, now - startNanos) / 1_000_000_000.0;
            // Early on, the current rate divides by the true elapsed time rather than a full
            // second: 0.25 s after reset with 50,000 bytes gives 200,000 B/s, not 50,000.
            double currentWindowSeconds = Math.min(1.0, elapsedSeconds);
            double currentBytesPerSecond = currentWindowSeconds > 0.0 ? recentBytes / currentWindowSeconds : 0.0;
            double currentChunksPerSecond = currentWindowSeconds > 0.0 ? recentChunks / currentWindowSeconds : 0.0;
            double averageBytesPerSecond = elapsedSeconds > 0.0 ? totalBytes / elapsedSeconds : 0.0;
            double averageBytesPerChunk = totalChunks > 0L ? totalBytes / (double) totalChunks : 0.0;
            return new Rate(currentBytesPerSecond, averageBytesPerSecond, currentChunksPerSecond, averageBytesPerChunk,
                    totalBytes, totalChunks);
        }
    }
}
