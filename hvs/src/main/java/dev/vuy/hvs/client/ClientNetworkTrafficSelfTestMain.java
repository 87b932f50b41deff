/*
 * Drives the client traffic meter through a fixed nanosecond timeline and checks its rates. It
 * records 800 and 1,200 bytes within the first half second, then takes one snapshot at 0.5 s and
 * another at 2 s. Any mismatch throws IllegalStateException, and a full pass prints PASS.
 */
package dev.vuy.hvs.client;

/**
 * Local, deterministic proof of Surface traffic accounting. This intentionally exercises the real
 * {@link ClientNetworkTraffic.TrafficMeter}.
 */
public final class ClientNetworkTrafficSelfTestMain {
    private ClientNetworkTrafficSelfTestMain() {
    }

    public static void main(String[] args) {
        ClientNetworkTraffic.TrafficMeter meter = new ClientNetworkTraffic.TrafficMeter();
        long start = 1_000_000_000L;
        meter.reset(start);
        meter.record(start + 100_000_000L, 800);
        meter.record(start + 300_000_000L, 1_200);

        // 2,000 bytes in two records over 0.5 s give 4,000 bytes/s, 4 records/s and 1,000 bytes
        // per record.
        ClientNetworkTraffic.Rate active = meter.snapshot(start + 500_000_000L);
        requireClose(active.currentBytesPerSecond(), 4_000.0, "startup current bytes/s");
        requireClose(active.averageBytesPerSecond(), 4_000.0, "startup average bytes/s");
        requireClose(active.currentChunksPerSecond(), 4.0, "startup chunks/s");
        requireClose(active.averageBytesPerChunk(), 1_000.0, "average bytes/chunk");

        // At 2 s both current rates are expected to be zero, while the lifetime average is 2,000
        // bytes over 2 s, or 1,000 bytes/s.
        ClientNetworkTraffic.Rate idle = meter.snapshot(start + 2_000_000_000L);
        requireClose(idle.currentBytesPerSecond(), 0.0, "idle current bytes/s");
        requireClose(idle.currentChunksPerSecond(), 0.0, "idle chunks/s");
        requireClose(idle.averageBytesPerSecond(), 1_000.0, "lifetime average bytes/s");
        System.out.println("Client network traffic selftest: PASS");
    }

    /**
     * An absolute tolerance of 0.0001 absorbs floating-point rounding in the rate divisions.
     */
    private static void requireClose(double actual, double expected, String label) {
        if (Math.abs(actual - expected) > 0.0001) {
            throw new IllegalStateException(label + ": expected " + expected + ", got " + actual);
        }
    }
}
