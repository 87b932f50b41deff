package dev.vuy.hvs.runtime;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlayerBandwidthTest {
    @Test
    void sendsStayUnderTheCapAndThePeak() {
        double cap = 900 * 1024.0;
        double peak = 1024 * 1024.0;
        double depth = PlayerBandwidth.depthBytes(cap, peak);
        PlayerBandwidth bandwidth = new PlayerBandwidth(depth);
        int ticks = 400;
        int wire = 30_000;
        long[] sent = new long[ticks];
        long total = 0;
        for (int tick = 0; tick < ticks; tick++) {
            bandwidth.beginTick(cap, peak, depth, 0L, 0, true);
            // As HvsRuntime streams surface chunks: send while the next one fits.
            while (wire <= bandwidth.sendable(true)) {
                bandwidth.charge(wire);
                sent[tick] += wire;
            }
            total += sent[tick];
            long lastSecond = 0;
            for (int back = Math.max(0, tick - 19); back <= tick; back++) {
                lastSecond += sent[back];
            }
            assertTrue(lastSecond <= peak, "tick " + tick + " sent " + lastSecond + " bytes in a second");
            assertTrue(total <= depth + (tick + 1) * cap / 20.0, "tick " + tick + " overdraws the cap: " + total);
        }
        // And the budget is used: 20 s at the cap, within a chunk a tick.
        assertTrue(total >= ticks * (cap / 20.0 - wire), "the player was starved: " + total);
    }
}
