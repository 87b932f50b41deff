/*
 * Hands out chunk positions around a center one at a time. The square of side 2*radius+1 is cut
 * into strips of stripWidth columns, and each strip is swept in a serpentine order. For CIRCLE,
 * positions outside the radius are skipped. count precomputes how many positions will be emitted,
 * and next returns null once that many have been returned; the cursor is never reset.
 */
package dev.vuy.hvs.prebaker;

import net.minecraft.world.level.ChunkPos;

final class ChunkTargetCursor {
    static final int DEFAULT_STRIP_WIDTH = 96;
    private static final int CONFIGURED_STRIP_WIDTH = readStripWidth();

    private final int centerX;
    private final int centerZ;
    private final int radius;
    private final PrebakeShape shape;
    private final int stripWidth;
    private final int stripCount;
    private final long total;
    private int strip;
    private int row;
    private int column;
    private long emitted;

    ChunkTargetCursor(int centerX, int centerZ, int radius, PrebakeShape shape) {
        this(centerX, centerZ, radius, shape, CONFIGURED_STRIP_WIDTH);
    }

    ChunkTargetCursor(int centerX, int centerZ, int radius, PrebakeShape shape, int requestedStripWidth) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radius = radius;
        this.shape = shape;
        this.total = count(radius, shape);
        int diameter = radius * 2 + 1;
        // A non-positive width means one strip spanning the whole diameter, and wider requests are
        // clamped to the diameter. For example, radius 100 gives a diameter of 201, which a width
        // of 96 splits into three strips of 96, 96 and 9 columns.
        this.stripWidth = requestedStripWidth <= 0 ? diameter : Math.min(requestedStripWidth, diameter);
        this.stripCount = (diameter + stripWidth - 1) / stripWidth;
    }

    long total() {
        return total;
    }

    int stripWidth() {
        return stripWidth;
    }

    ChunkPos next() {
        if (emitted >= total) {
            return null;
        }

        int diameter = radius * 2 + 1;
        long radiusSquared = (long) radius * radius;

        while (strip < stripCount) {
            int stripStart = strip * stripWidth;
            int stripSpan = Math.min(stripWidth, diameter - stripStart);

            // Reverse alternate strips so the cursor travels in a serpentine pattern.
            int rowIndex = (strip & 1) == 0 ? row : diameter - 1 - row;
            int dz = rowIndex - radius;

            // Odd rows run from right to left inside the strip, so each row starts at the edge
            // where the previous one ended.
            int local = (rowIndex & 1) == 0 ? column : stripSpan - 1 - column;
            int dx = stripStart + local - radius;

            // The counters advance before the shape test, so a position skipped by the circle is
            // still consumed.
            column++;
            if (column >= stripSpan) {
                column = 0;
                row++;
                if (row >= diameter) {
                    row = 0;
                    strip++;
                }
            }

            if (shape != PrebakeShape.CIRCLE || (long) dx * dx + (long) dz * dz <= radiusSquared) {
                emitted++;
                return new ChunkPos(centerX + dx, centerZ + dz);
            }
        }

        // This is reached only if the strips run out before total positions were emitted, which
        // means count and this walk disagree.
        throw new IllegalStateException("HVS Prebaker target count disagrees with target iterator");
    }

    private static int readStripWidth() {
        String value = System.getProperty("hvsprebaker.stripWidth");
        if (value == null || value.isBlank()) {
            return DEFAULT_STRIP_WIDTH;
        }

        try {
            int parsed = Integer.parseInt(value.trim());
            // A non-positive property yields 0, which the constructor treats as one full-width
            // strip; text that does not parse falls back to 96.
            return parsed <= 0 ? 0 : Math.max(1, parsed);
        } catch (NumberFormatException ignored) {
            return DEFAULT_STRIP_WIDTH;
        }
    }

    static long count(int radius, PrebakeShape shape) {
        if (radius < 0) {
            throw new IllegalArgumentException("radius must be non-negative");
        }

        long diameter = 2L * radius + 1L;
        if (shape == PrebakeShape.SQUARE) {
            return Math.multiplyExact(diameter, diameter);
        }

        long total = 0L;
        long radiusSquared = (long) radius * radius;
        for (int dx = -radius; dx <= radius; dx++) {
            long remaining = radiusSquared - (long) dx * dx;
            // A floating-point square root can be off by one, so the two loops move maxDz to the
            // largest integer whose square fits in remaining. For example, radius 2 and dx 1 give
            // remaining 3 and maxDz 1, which is three positions in that column.
            int maxDz = (int) Math.sqrt(remaining);
            while ((long) (maxDz + 1) * (maxDz + 1) <= remaining) {
                maxDz++;
            }
            while ((long) maxDz * maxDz > remaining) {
                maxDz--;
            }
            total = Math.addExact(total, 2L * maxDz + 1L);
        }
        return total;
    }
}
