package dev.vuy.hvs.runtime;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

final class ControlledVehicleTicketPolicy {
    static final int TICKET_RADIUS = 4;
    static final int LOOKAHEAD_TICKS = 8;
    static final int MAX_CENTER_SPACING_CHUNKS = TICKET_RADIUS;
    static final int MAX_CENTERS = 8;
    static final int HIGH_ALTITUDE_TICKET_RADIUS = 2;
    static final int HIGH_ALTITUDE_LOOKAHEAD_TICKS = 10;
    static final int HIGH_ALTITUDE_MAX_CENTERS = 16;

    private ControlledVehicleTicketPolicy() {
    }

    static LongSet plan(double x, double z, double velocityX, double velocityZ) {
        return plan(x, z, velocityX, velocityZ, LOOKAHEAD_TICKS, MAX_CENTERS);
    }

    static LongSet plan(
            double x,
            double z,
            double velocityX,
            double velocityZ,
            int lookaheadTicks,
            int maxCenters
    ) {
        LongOpenHashSet result = new LongOpenHashSet();
        int startX = chunkCoordinate(x);
        int startZ = chunkCoordinate(z);
        result.add(pack(startX, startZ));

        if (!Double.isFinite(velocityX) || !Double.isFinite(velocityZ)) {
            return result;
        }
        double endXValue = x + velocityX * lookaheadTicks;
        double endZValue = z + velocityZ * lookaheadTicks;
        if (!Double.isFinite(endXValue) || !Double.isFinite(endZValue)) {
            return result;
        }

        int endX = chunkCoordinate(endXValue);
        int endZ = chunkCoordinate(endZValue);
        int deltaX = endX - startX;
        int deltaZ = endZ - startZ;
        int distance = Math.max(Math.abs(deltaX), Math.abs(deltaZ));
        int maximumCoveredDistance = MAX_CENTER_SPACING_CHUNKS * (Math.max(1, maxCenters) - 1);
        if (distance > maximumCoveredDistance) {
            double scale = (double) maximumCoveredDistance / distance;
            endX = startX + (int) Math.round(deltaX * scale);
            endZ = startZ + (int) Math.round(deltaZ * scale);
            distance = Math.max(Math.abs(endX - startX), Math.abs(endZ - startZ));
        }

        int segments = Math.max(1, (distance + MAX_CENTER_SPACING_CHUNKS - 1) / MAX_CENTER_SPACING_CHUNKS);
        for (int step = 1; step <= segments; step++) {
            double progress = (double) step / segments;
            int chunkX = (int) Math.round(startX + (endX - startX) * progress);
            int chunkZ = (int) Math.round(startZ + (endZ - startZ) * progress);
            result.add(pack(chunkX, chunkZ));
        }
        return result;
    }

    private static int chunkCoordinate(double blockCoordinate) {
        if (!Double.isFinite(blockCoordinate)) {
            return 0;
        }
        double clamped = Math.max(-30_000_000.0, Math.min(30_000_000.0, blockCoordinate));
        return SectionPos.blockToSectionCoord((int) Math.floor(clamped));
    }

    private static long pack(int x, int z) {
        return ChunkPos.pack(x, z);
    }
}
