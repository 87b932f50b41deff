package dev.vuy.hvs.api;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;

/** Published overworld play-area boundary for other Fabric mods running on the same process. */
public final class HvsPlayArea {
    /** Same-process Fabric object-share key the bounds are published under. */
    public static final String OBJECT_SHARE_KEY = "highvelocitystreaming:play_area";
    /** Dimension the play area applies to. */
    public static final String DIMENSION = "minecraft:overworld";
    /**
     * Layout version written into toShared(); fromShared() does not read it.
     */
    public static final int FORMAT = 1;
    /** Largest absolute block coordinate a play area may reach. */
    public static final int MAX_COORDINATE = 29_999_984;

    private HvsPlayArea() {
    }

    /**
     * Snapshots currently published bounds. Values arriving through Fabric object-share can be damaged or
     * mutable from another mod, so this always validates and copies through {@link #fromShared}.
     */
    public static Optional<Bounds> current() {
        // A missing entry comes back as null, and fromShared() turns that into an empty Optional.
        return Bounds.fromShared(FabricLoader.getInstance().getObjectShare().get(OBJECT_SHARE_KEY));
    }

    /** Inclusive block bounds. */
    public record Bounds(int minX, int maxX, int minZ, int maxZ) {
        public Bounds {
            // Reversed corners are rejected rather than swapped; use between() to accept corners
            // in any order.
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException(
                        "play area corners are reversed: " + minX + ".." + maxX + " x " + minZ + ".." + maxZ
                );
            }
            // Widened to long before abs, because Math.abs(Integer.MIN_VALUE) stays negative and
            // would pass the check.
            if (Math.abs((long) minX) > MAX_COORDINATE || Math.abs((long) maxX) > MAX_COORDINATE
                    || Math.abs((long) minZ) > MAX_COORDINATE || Math.abs((long) maxZ) > MAX_COORDINATE) {
                throw new IllegalArgumentException("play area runs past the world limit of +/-" + MAX_COORDINATE);
            }
        }

        public static Bounds between(int x1, int z1, int x2, int z2) {
            // Orders each axis, so between(10, 5, -3, 0) gives X -3..10, Z 0..5.
            return new Bounds(Math.min(x1, x2), Math.max(x1, x2), Math.min(z1, z2), Math.max(z1, z2));
        }

        /** @throws IllegalArgumentException for a zero-sized area or one crossing the world limit */
        public static Bounds ofSize(double centerX, double centerZ, long widthBlocks, long depthBlocks) {
            // Zero or negative sizes are rejected before any rounding.
            if (widthBlocks < 1L || depthBlocks < 1L) {
                throw new IllegalArgumentException("a play area must be at least one block each way");
            }
            // Math.round rounds halves up. Center 0, width 3 gives round(-1.5) = -1, so X -1..1;
            // center 0, width 10 gives X -5..4.
            long minX = Math.round(centerX - widthBlocks / 2.0D);
            long minZ = Math.round(centerZ - depthBlocks / 2.0D);
            // max = min + size - 1, so the inclusive span holds exactly widthBlocks blocks.
            long maxX = minX + widthBlocks - 1L;
            long maxZ = minZ + depthBlocks - 1L;
            // Checked in long before the int casts below, so those casts cannot wrap.
            if (Math.abs(minX) > MAX_COORDINATE || Math.abs(maxX) > MAX_COORDINATE
                    || Math.abs(minZ) > MAX_COORDINATE || Math.abs(maxZ) > MAX_COORDINATE) {
                throw new IllegalArgumentException("play area runs past the world limit of +/-" + MAX_COORDINATE);
            }
            return new Bounds((int) minX, (int) maxX, (int) minZ, (int) maxZ);
        }

        public long widthBlocks() {
            // Inclusive count: X 0..9 is 10 blocks.
            return (long) maxX - minX + 1L;
        }

        public long depthBlocks() {
            return (long) maxZ - minZ + 1L;
        }

        public double centerX() {
            // Midpoint between the west face and the east face: X 0..9 gives (0 + 9 + 1) / 2 =
            // 5.0.
            return (minX + (double) maxX + 1.0D) / 2.0D;
        }

        public double centerZ() {
            return (minZ + (double) maxZ + 1.0D) / 2.0D;
        }

        public double westEdge() {
            return minX;
        }

        public double eastEdge() {
            // The +1 turns the inclusive last block into its far face, so X 0..9 has its east edge
            // at 10.0.
            return maxX + 1.0D;
        }

        public double northEdge() {
            return minZ;
        }

        public double southEdge() {
            return maxZ + 1.0D;
        }

        public double longSideBlocks() {
            return Math.max(widthBlocks(), depthBlocks());
        }

        /** Copy suitable for {@code ObjectShare}; JSON-compatible, primitive-only, and never live state. */
        public Map<String, Object> toShared() {
            // Map.of gives an immutable map of boxed primitives, so other mods cannot change this
            // record through it.
            return Map.of(
                    "minX", minX,
                    "maxX", maxX,
                    "minZ", minZ,
                    "maxZ", maxZ,
                    "dimension", DIMENSION,
                    "format", FORMAT);
        }

        /** Parses and validates a shared snapshot; extra fields are ignored. */
        public static Optional<Bounds> fromShared(Object value) {
            // Also covers null.
            if (!(value instanceof Map<?, ?> area)) {
                return Optional.empty();
            }
            // Any Number type is accepted. intValue() drops fractions and narrows longs before the
            // constructor's range check.
            if (!(area.get("minX") instanceof Number minX) || !(area.get("maxX") instanceof Number maxX)
                    || !(area.get("minZ") instanceof Number minZ) || !(area.get("maxZ") instanceof Number maxZ)) {
                return Optional.empty();
            }
            // Reversed or out-of-range values yield empty instead of propagating the exception to
            // the caller.
            try {
                return Optional.of(new Bounds(minX.intValue(), maxX.intValue(), minZ.intValue(), maxZ.intValue()));
            } catch (IllegalArgumentException malformed) {
                return Optional.empty();
            }
        }

        public String describe() {
            // Locale.ROOT keeps '.' as the decimal mark whatever the server locale; X 0..9999
            // prints as 10.000 km.
            return String.format(Locale.ROOT,
                    "X %d..%d (%.3f km), Z %d..%d (%.3f km)",
                    minX, maxX, widthBlocks() / 1_000.0D,
                    minZ, maxZ, depthBlocks() / 1_000.0D);
        }
    }
}
