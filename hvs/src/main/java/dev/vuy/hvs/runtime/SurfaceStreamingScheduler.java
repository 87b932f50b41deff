/*
 * Builds a prioritised list of chunks to stream around a moving vehicle, working only in the
 * horizontal XZ plane. The main plan method collects candidates into one hash map keyed by packed
 * chunk coordinates. It adds a square ready area, then (in LOW mode) a view cone, then samples
 * along a constant-acceleration path, either as lateral sweeps or as corridor band rectangles.
 * Each chunk keeps only its smallest packed metadata: zone priority, then time, then lateral
 * distance. orderedPlan sorts those longs and wraps them in a lazy list, while planLod builds a
 * plain square of WARM candidates and nextTier switches speed tiers with hysteresis.
 */
package dev.vuy.hvs.runtime;

import dev.vuy.hvs.api.HvsVehicleAdapter;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrays;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.RandomAccess;

import net.minecraft.world.phys.Vec3;

/** Computes a prioritised chunk streaming plan in the XZ plane. */
public final class SurfaceStreamingScheduler {
    /**
     * The lookahead horizon is 2 + speed/100 seconds, clamped to this range; for example, 150
     * blocks/second gives 3.5 s and 300 or more gives 5 s.
     */
    public static final double MIN_LOOKAHEAD_SECONDS = 2.0D;
    public static final double MAX_LOOKAHEAD_SECONDS = 5.0D;
    /**
     * The default ready radius used by the shorter plan overloads, giving a 9×9 square of 81
     * chunks.
     */
    public static final int READY_RADIUS_CHUNKS = 4;
    /**
     * With radius 8 this gives a diameter of 17 and a total of 289 chunks.
     */
    public static final int PREPARING_READY_RADIUS_CHUNKS = READY_RADIUS_CHUNKS * 2;
    public static final int PREPARING_READY_DIAMETER_CHUNKS = PREPARING_READY_RADIUS_CHUNKS * 2 + 1;
    public static final int PREPARING_READY_TOTAL_CHUNKS = PREPARING_READY_DIAMETER_CHUNKS
            * PREPARING_READY_DIAMETER_CHUNKS;
    public static final int PREPARING_READY_REQUIRED_CHUNKS = 261;
    /**
     * The LOW-mode lateral sweep runs from -8 to +8, giving 17 one-chunk (16-block) offsets across
     * the path at each sample.
     */
    public static final int CORRIDOR_HALF_WIDTH = 8;
    /** Visual depth is fixed at 32 chunks at every speed. */
    public static final int MIN_VISUAL_DEPTH_CHUNKS = 32;
    /**
     * These aliases are all equal to 32, so depth does not change with speed.
     */
    public static final int MAX_VISUAL_DEPTH_CHUNKS = MIN_VISUAL_DEPTH_CHUNKS;
    public static final int MAX_VISUAL_CORE_DEPTH_CHUNKS = MIN_VISUAL_DEPTH_CHUNKS;
    public static final int MAX_VISUAL_FAR_DEPTH_CHUNKS = MIN_VISUAL_DEPTH_CHUNKS;
    /**
     * Predictive chunks farther than the visual depth but within depth plus 18 chunks fall into
     * the WARM zone.
     */
    public static final int WARM_AHEAD_CHUNKS = 18;
    /**
     * Equals the visual depth plus the warm band, 32 + 18.
     */
    public static final int WARM_OUTER_DISTANCE_CHUNKS = 50;
    public static final int VISUAL_DEPTH_CHUNKS = MIN_VISUAL_DEPTH_CHUNKS;
    public static final double VISUAL_CORE_FOV_DEGREES = 90D;
    public static final double VISUAL_OUTER_FOV_DEGREES = 120D;
    /**
     * Half-angle tangents: tan(45°) = 1 for the core and tan(60°) ≈ 1.732 for the outer cone.
     */
    private static final double VISUAL_CORE_HALF_TAN = Math.tan(Math.toRadians(VISUAL_CORE_FOV_DEGREES / 2D));
    private static final double VISUAL_OUTER_HALF_TAN = Math.tan(Math.toRadians(VISUAL_OUTER_FOV_DEGREES / 2D));

    /**
     * Ultra tier: entered at or above the enter speed, left below the exit speed, with a
     * narrower core FOV and a shorter outer depth.
     */
    public static final double ULTRA_ENTER_SPEED = 200D;
    /**
     * Below the enter speed but at or above this exit speed, nextTier keeps whatever tier is
     * current, which stops flapping around 180–200.
     */
    public static final double ULTRA_EXIT_SPEED = 180D;
    /**
     * A half angle of 26.5° gives a half tangent of about 0.499, so the core cone is roughly half
     * as wide per block of forward distance as NORMAL's.
     */
    public static final double ULTRA_CORE_FOV_DEGREES = 53D;
    public static final int ULTRA_OUTER_DEPTH_CHUNKS = 9;

    /** Speed at and below which the corridor has its wide width. */
    public static final double CORRIDOR_WIDE_SPEED = 200D;
    /** Speed at and above which the corridor has its narrow width. */
    public static final double CORRIDOR_NARROW_SPEED = 400D;

    /** Half the diagonal of a chunk. */
    private static final double VISUAL_EDGE_MARGIN_BLOCKS = Math.sqrt(128.0D);
    /**
     * Sample spacing along the predicted path; a 2 s horizon gives about 40 steps and a 5 s
     * horizon about 100.
     */
    private static final double SAMPLE_SECONDS = 0.05D;
    /**
     * Acceleration magnitudes above this are scaled down onto this cap, keeping their direction.
     */
    private static final double MAX_ACCELERATION_BLOCKS_PER_SECOND_SQUARED = 600D;
    /**
     * A lower bound on the speed used to turn forward distance in the cone into an ordering time.
     * For example, a chunk 160 blocks ahead at 20 blocks/second is ordered as if reached in 160/80
     * = 2.0 s, not 8 s.
     */
    private static final double ENTER_VISUAL_ORDER_SPEED = 80.0D;

    /** FOV and depth settings of the visual cone for a speed tier. */
    public enum SpeedTier {
        /**
         * NORMAL uses a 90° core and a 120° outer cone, both 32 chunks deep.
         */
        NORMAL(VISUAL_CORE_FOV_DEGREES, VISUAL_OUTER_FOV_DEGREES, MIN_VISUAL_DEPTH_CHUNKS, MIN_VISUAL_DEPTH_CHUNKS),
        ULTRA(ULTRA_CORE_FOV_DEGREES, VISUAL_OUTER_FOV_DEGREES, MIN_VISUAL_DEPTH_CHUNKS, ULTRA_OUTER_DEPTH_CHUNKS);

        private final double coreFovDegrees;
        private final double outerFovDegrees;
        private final int coreDepthChunks;
        private final int outerDepthChunks;
        private final double coreHalfTan;
        private final double outerHalfTan;

        SpeedTier(double coreFovDegrees, double outerFovDegrees, int coreDepthChunks, int outerDepthChunks) {
            this.coreFovDegrees = coreFovDegrees;
            this.outerFovDegrees = outerFovDegrees;
            this.coreDepthChunks = coreDepthChunks;
            this.outerDepthChunks = outerDepthChunks;
            // Half-angle tangents are precomputed so the cone test is lateral ≤ forward × halfTan.
            this.coreHalfTan = Math.tan(Math.toRadians(coreFovDegrees * 0.5D));
            this.outerHalfTan = Math.tan(Math.toRadians(outerFovDegrees * 0.5D));
        }

        public double coreFovDegrees() { return this.coreFovDegrees; }
        public double outerFovDegrees() { return this.outerFovDegrees; }
        public int coreDepthChunks() { return this.coreDepthChunks; }
        public int outerDepthChunks() { return this.outerDepthChunks; }
        double coreHalfTan() { return this.coreHalfTan; }
        double outerHalfTan() { return this.outerHalfTan; }

        /** Max perpendicular extent (chunks) of this tier's cone inside its scan range. */
        public double lateralReachChunks() {
            // For NORMAL: scan 32, core min(32, 32×1) = 32, outer min(32, 32×1.732) = 32, giving
            // 32. For ULTRA: core 32×0.499 ≈ 16.0 and outer 9×1.732 ≈ 15.6, giving about 16.0.
            int scan = Math.max(this.coreDepthChunks, this.outerDepthChunks);
            double core = Math.min(scan, this.coreDepthChunks * this.coreHalfTan);
            double outer = Math.min(scan, this.outerDepthChunks * this.outerHalfTan);
            return Math.max(core, outer);
        }
    }

    /**
     * Planning mode. LOW plans the visual cone plus a fixed-width lateral sweep along the
     * predicted path. MEDIUM and HIGH plan only a swept corridor of band rectangles along the
     * predicted path; the band narrows from its wide to its narrow width between 200 and
     * 400 blocks/second.
     */
    public enum PlanMode {
        /**
         * Arguments are wide width and narrow width in chunks, then bandwidth in KiB; LOW's width
         * is 17 at every speed.
         */
        LOW(17D, 17D, 900D),
        MEDIUM(18D, 12D, 400D),
        HIGH(6D, 3D, 200D);

        private final double wideChunks;
        private final double narrowChunks;
        private final double bandwidthKib;

        PlanMode(double wideChunks, double narrowChunks, double bandwidthKib) {
            this.wideChunks = wideChunks;
            this.narrowChunks = narrowChunks;
            this.bandwidthKib = bandwidthKib;
        }

        /**
         * True for MEDIUM and HIGH, which skip the cone and the lateral sweep and plan only
         * corridor bands.
         */
        public boolean corridorOnly() {
            return this != LOW;
        }

        /**
         * Full band width at the given speed. The corridor narrows from the wide to the narrow
         * width while the vehicle accelerates between 200 and 400 blocks/second.
         */
        public double corridorWidthChunks(double speedBlocksPerSecond) {
            // Non-finite or non-positive speed becomes 0, so t clamps to 0 and the wide width is
            // used. For MEDIUM at 300 blocks/second, t = 0.5 and the width is 18 + (12 − 18)×0.5 =
            // 15 chunks.
            double t = Math.clamp((finitePositive(speedBlocksPerSecond) - CORRIDOR_WIDE_SPEED)
                    / (CORRIDOR_NARROW_SPEED - CORRIDOR_WIDE_SPEED), 0.0D, 1.0D);
            return this.wideChunks + (this.narrowChunks - this.wideChunks) * t;
        }

        /**
         * Ready radius during flight: the full radius in LOW, otherwise the largest radius
         * that fits inside the corridor width, between 1 and the full radius.
         */
        public int flightReadyRadiusChunks(double speedBlocksPerSecond) {
            if (!corridorOnly()) {
                return READY_RADIUS_CHUNKS;
            }
            // Largest radius r with 2r+1 ≤ width. For example, MEDIUM at 300: floor((15−1)/2) = 7,
            // capped to 4; HIGH at 400: width 3 gives 1; HIGH at 200: width 6 gives 2.
            int fit = (int) Math.floor((corridorWidthChunks(speedBlocksPerSecond) - 1.0D) / 2.0D);
            return Math.max(1, Math.min(READY_RADIUS_CHUNKS, fit));
        }

        /** Bandwidth in KiB associated with this mode. */
        public double bandwidthKib() {
            return this.bandwidthKib;
        }

        public String id() {
            // Lower-case enum name, e.g. "medium", independent of the default locale.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Holds only static methods and nested types, so it is never instantiated.
     */
    private SurfaceStreamingScheduler() {
    }

    /**
     * Returns ULTRA at or above the enter speed and NORMAL below the exit speed; in between
     * the current tier is kept.
     */
    public static SpeedTier nextTier(SpeedTier current, double speedBlocksPerSecond) {
        // NaN, infinite or negative speeds count as 0 and therefore give NORMAL.
        double speed = finitePositive(speedBlocksPerSecond);
        if (speed >= ULTRA_ENTER_SPEED) return SpeedTier.ULTRA;
        if (speed < ULTRA_EXIT_SPEED) return SpeedTier.NORMAL;
        // Inside the 180–200 band with no current tier, NORMAL is chosen.
        return current == null ? SpeedTier.NORMAL : current;
    }

    public static Plan plan(double positionX, double positionZ, Vec3 velocityBlocksPerTick, double speedBlocksPerSecond, Optional<HvsVehicleAdapter.Prediction> prediction) {
        // Defaults: ready radius 4, no explicit view direction, tier from speed, LOW mode.
        return plan(positionX, positionZ, velocityBlocksPerTick, speedBlocksPerSecond, prediction, READY_RADIUS_CHUNKS, Optional.empty());
    }

    public static Plan plan(double positionX, double positionZ, Vec3 velocityBlocksPerTick, double speedBlocksPerSecond, Optional<HvsVehicleAdapter.Prediction> prediction, int readyRadiusChunks) {
        return plan(positionX, positionZ, velocityBlocksPerTick, speedBlocksPerSecond, prediction, readyRadiusChunks, Optional.empty());
    }

    public static Plan plan(double positionX, double positionZ, Vec3 velocityBlocksPerTick, double speedBlocksPerSecond, Optional<HvsVehicleAdapter.Prediction> prediction, int readyRadiusChunks, Optional<Vec3> visualDirection) {
        // Starting from NORMAL means a speed in the hysteresis band yields NORMAL; callers that
        // track the tier pass it in through the longer overload.
        return plan(positionX, positionZ, velocityBlocksPerTick, speedBlocksPerSecond, prediction, readyRadiusChunks, visualDirection, nextTier(SpeedTier.NORMAL, speedBlocksPerSecond));
    }

    public static Plan plan(double positionX, double positionZ, Vec3 velocityBlocksPerTick, double speedBlocksPerSecond, Optional<HvsVehicleAdapter.Prediction> prediction, int readyRadiusChunks, Optional<Vec3> visualDirection, SpeedTier tier) {
        return plan(positionX, positionZ, velocityBlocksPerTick, speedBlocksPerSecond, prediction, readyRadiusChunks, visualDirection, tier, PlanMode.LOW);
    }

    public static Plan plan(double positionX, double positionZ, Vec3 velocityBlocksPerTick, double speedBlocksPerSecond, Optional<HvsVehicleAdapter.Prediction> prediction, int readyRadiusChunks, Optional<Vec3> visualDirection, SpeedTier tier, PlanMode mode) {
        // The speed argument sets path length; the velocity vector supplies only the heading.
        double speed = finitePositive(speedBlocksPerSecond);
        PlanMode planMode = mode == null ? PlanMode.LOW : mode;
        SpeedTier speedTier = tier == null ? SpeedTier.NORMAL : tier;
        // The cone scan and predictive zoning use the deeper of the core and outer depths, 32 for
        // both tiers.
        int visualDepthChunks = Math.max(speedTier.coreDepthChunks(), speedTier.outerDepthChunks());
        int visualCoreDepthChunks = speedTier.coreDepthChunks();
        int visualFarDepthChunks = speedTier.outerDepthChunks();
        // A null velocity counts as stationary; horizontal speeds below 1e-8 blocks/tick are
        // treated as no heading.
        double horizontal = velocityBlocksPerTick == null
                ? 0.0D
                : Math.hypot(velocityBlocksPerTick.x, velocityBlocksPerTick.z);
        double velocityDirectionX = horizontal < 1.0E-8D ? 0.0D : velocityBlocksPerTick.x / horizontal;
        double velocityDirectionZ = horizontal < 1.0E-8D ? 0.0D : velocityBlocksPerTick.z / horizontal;
        // An explicit, valid visual direction wins; otherwise the velocity heading is used, and
        // with neither the view is null and no cone is planned.
        Direction view = normalizedDirection(visualDirection)
                .orElseGet(() -> horizontal < 1.0E-8D ? null : new Direction(velocityDirectionX, velocityDirectionZ));
        double velocityX = velocityDirectionX * speed;
        double velocityZ = velocityDirectionZ * speed;
        Acceleration acceleration = acceleration(prediction);
        // Example: at 150 blocks/second the horizon is min(5, 2 + 1.5) = 3.5 s.
        double horizon = Math.max(MIN_LOOKAHEAD_SECONDS, Math.min(MAX_LOOKAHEAD_SECONDS, MIN_LOOKAHEAD_SECONDS + speed / 100.0D));
        // Zero samples when there is no speed or no heading, so only the ready square is planned.
        int samples = speed <= 0.0D || horizontal < 1.0E-8D
                ? 0
                : Math.max(1, (int) Math.ceil(horizon / SAMPLE_SECONDS));
        int originChunkX = floorChunk(positionX);
        int originChunkZ = floorChunk(positionZ);
        int diameter = readyRadiusChunks * 2 + 1;
        // Capacity hint: the ready square, slack for the cone, and 17 entries per sample for the
        // sweep.
        Long2LongOpenHashMap unique = new Long2LongOpenHashMap(diameter * diameter + 1024 + (samples + 1) * 17);
        // Long.MIN_VALUE marks "absent". Real metadata is never negative, because the priority
        // class is at most 5 in the top byte and time is clamped non-negative.
        unique.defaultReturnValue(Long.MIN_VALUE);
        // READY has priority class 0, so these chunks keep their READY entry whatever is added
        // later.
        putLocalReady(unique, positionX, positionZ, readyRadiusChunks);
        // The cone is added only in LOW mode and only with a known direction.
        if (view != null && !planMode.corridorOnly()) {
            putVisualCone(unique, positionX, positionZ, speed, visualDepthChunks, visualCoreDepthChunks, visualFarDepthChunks, view, speedTier);
        }
        // Corridor mode plans each sampled step as a band rectangle: ±halfWidth perpendicular,
        // ±halfStep tangential centred on the sample, so consecutive bands chain into one
        // continuous swept region.
        double bandHalfWidthBlocks = planMode.corridorWidthChunks(speed) * 16.0D / 2.0D;
        // The extra speed and heading checks stop sample 0 from running when samples is 0.
        for (int sample = 0; sample <= samples && speed > 0.0D && horizontal >= 1.0E-8D; sample++) {
            // Because samples uses ceil, the last step can pass the horizon, so time is clamped to
            // it.
            double time = Math.min(horizon, sample * SAMPLE_SECONDS);
            // Constant-acceleration position x0 + v·t + ½·a·t², with v in blocks/second and a in
            // blocks/second².
            double sampleX = positionX + velocityX * time + 0.5D * acceleration.x * time * time;
            double sampleZ = positionZ + velocityZ * time + 0.5D * acceleration.z * time * time;
            double sampleVelocityX = velocityX + acceleration.x * time;
            double sampleVelocityZ = velocityZ + acceleration.z * time;
            // The tangent follows the sampled velocity; if acceleration cancels it to near zero,
            // the initial heading is used.
            double sampleSpeed = Math.hypot(sampleVelocityX, sampleVelocityZ);
            double tangentX = sampleSpeed < 1.0E-8D ? velocityDirectionX : sampleVelocityX / sampleSpeed;
            double tangentZ = sampleSpeed < 1.0E-8D ? velocityDirectionZ : sampleVelocityZ / sampleSpeed;
            // The tangent rotated 90° in the XZ plane.
            double perpendicularX = -tangentZ;
            double perpendicularZ = tangentX;
            if (planMode.corridorOnly()) {
                putCorridorBand(unique, sampleX, sampleZ, tangentX, tangentZ, bandHalfWidthBlocks,
                        sampleSpeed * SAMPLE_SECONDS * 0.5D + 8.0D,
                        time, originChunkX, originChunkZ, visualDepthChunks);
                // Corridor modes skip the LOW lateral sweep below.
                continue;
            }
            // Steps one chunk width at a time along the perpendicular; the absolute step index is
            // stored as the lateral distance.
            for (int lateral = -CORRIDOR_HALF_WIDTH; lateral <= CORRIDOR_HALF_WIDTH; lateral++) {
                double offset = lateral * 16.0D;
                int chunkX = floorChunk(sampleX + perpendicularX * offset);
                int chunkZ = floorChunk(sampleZ + perpendicularZ * offset);
                // Chebyshev distance in chunks from the origin chunk decides between the near,
                // WARM and far zones.
                int distance = Math.max(Math.abs(chunkX - originChunkX), Math.abs(chunkZ - originChunkZ));
                putCandidate(unique, pack(chunkX, chunkZ), predictiveZone(time, distance, visualDepthChunks),
                        time, Math.abs(lateral));
            }
        }
        return orderedPlan(horizon, visualDepthChunks, visualCoreDepthChunks, visualFarDepthChunks, unique);
    }

    /**
     * Copies the map into two parallel arrays, counts candidates per zone, and sorts both arrays
     * together by metadata. Because metadata holds zone, then time, then lateral from high to low
     * bits, ascending long order gives that priority order.
     */
    private static Plan orderedPlan(double horizon, int visualDepthChunks, int visualCoreDepthChunks, int visualFarDepthChunks, Long2LongOpenHashMap unique) {
        int size = unique.size();
        long[] metadata = new long[size];
        long[] order = new long[size];
        int[] zoneCounts = new int[ZONES.length];
        int index = 0;
        for (Long2LongMap.Entry entry : unique.long2LongEntrySet()) {
            long key = entry.getLongKey();
            long value = entry.getLongValue();
            metadata[index] = value;
            order[index] = orderKey(unpackX(key), unpackZ(key));
            int priority = priorityClass(value);
            // Counts are indexed by priority class, which matches the Zone ordinal for the current
            // constants.
            if (priority >= 0 && priority < zoneCounts.length) zoneCounts[priority]++;
            index++;
        }
        // The two-array sort orders pairs by metadata first and then by order key, so ties fall
        // back to X and then Z.
        LongArrays.quickSort(metadata, order);
        return new Plan(horizon, visualDepthChunks, visualCoreDepthChunks, visualFarDepthChunks,
                new OrderedCandidates(metadata, order, zoneCounts));
    }

    /** Packs a chunk coordinate so that signed long order sorts by X, then by Z. */
    private static long orderKey(int chunkX, int chunkZ) {
        // XOR with MIN_VALUE makes the low word compare like a signed Z. For example, z = −1
        // becomes 0x7FFFFFFF and z = 0 becomes 0x80000000, so −1 sorts first; plain pack would put
        // −1 (0xFFFFFFFF) after 0.
        return ((long) chunkX << 32) | ((chunkZ ^ Integer.MIN_VALUE) & 0xFFFF_FFFFL);
    }

    private static int orderX(long ordered) {
        // Arithmetic shift recovers a negative X.
        return (int) (ordered >> 32);
    }

    private static int orderZ(long ordered) {
        // Undoes the sign flip applied by orderKey.
        return ((int) ordered) ^ Integer.MIN_VALUE;
    }

    /** Flyweight view: two backing longs per candidate, no per-candidate object until read. */
    private static final class OrderedCandidates extends AbstractList<Candidate> implements RandomAccess {
        private final long[] metadata;
        private final long[] order;
        private final int[] zoneCounts;

        OrderedCandidates(long[] metadata, long[] order, int[] zoneCounts) {
            this.metadata = metadata;
            this.order = order;
            this.zoneCounts = zoneCounts;
        }

        @Override
        public Candidate get(int index) {
            long value = this.metadata[index];
            // Time is stored in microseconds, so read values have microsecond resolution.
            double time = timeMicros(value) / 1_000_000.0D;
            Zone zone = metadataZone(value);
            return new Candidate(orderX(this.order[index]), orderZ(this.order[index]), zone, time,
                    deadlineSeconds(zone, time), lateral(value));
        }

        @Override
        public int size() {
            return this.metadata.length;
        }

        int zoneCount(Zone zone) {
            int priority = zone.priorityClass();
            return priority >= 0 && priority < this.zoneCounts.length ? this.zoneCounts[priority] : 0;
        }

        void addChunkKeysTo(LongSet out) {
            // Converts each order key back into the public pack format before adding it.
            for (long ordered : this.order) out.add(pack(orderX(ordered), orderZ(ordered)));
        }
    }

    /**
     * Plans a filled square of WARM chunks with no path or cone; negative radii become 0, giving
     * just the origin chunk.
     */
    public static Plan planLod(double positionX, double positionZ, int radiusChunks) {
        int radius = Math.max(0, radiusChunks);
        int originX = floorChunk(positionX);
        int originZ = floorChunk(positionZ);
        int diameter = radius * 2 + 1;
        ArrayList<Candidate> candidates = new ArrayList<>(diameter * diameter);
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int distance = Math.max(Math.abs(dx), Math.abs(dz));
                if (distance > radius) continue;
                // Both time and deadline are 1 + ring distance; for example, ring 3 gives 4.0 s.
                double deadline = 1.0D + distance;
                candidates.add(new Candidate(originX + dx, originZ + dz, Zone.WARM, deadline, deadline, Math.min(255, distance)));
            }
        }
        // With every zone WARM, the comparator orders by ring, then X, then Z.
        candidates.sort(CANDIDATE_ORDER);
        return new Plan(0.0D, radius, radius, radius, List.copyOf(candidates));
    }

    /**
     * Builds the ready square as Candidate objects with zero time and deadline, ordered by ring,
     * then X, then Z.
     */
    private static List<Candidate> localReady(double positionX, double positionZ, int readyRadiusChunks) {
        int originX = floorChunk(positionX);
        int originZ = floorChunk(positionZ);
        int diameter = readyRadiusChunks * 2 + 1;
        ArrayList<Candidate> ready = new ArrayList<>(diameter * diameter);
        for (int dz = -readyRadiusChunks; dz <= readyRadiusChunks; dz++) {
            for (int dx = -readyRadiusChunks; dx <= readyRadiusChunks; dx++) {
                int lateral = Math.max(Math.abs(dx), Math.abs(dz));
                ready.add(new Candidate(originX + dx, originZ + dz, Zone.READY, 0.0D, 0.0D, lateral));
            }
        }
        ready.sort(CANDIDATE_ORDER);
        return ready;
    }

    /**
     * Adds (2r+1)² chunks around the position's chunk, using Chebyshev ring distance as the
     * lateral value.
     */
    private static void putLocalReady(Long2LongOpenHashMap unique, double positionX, double positionZ, int readyRadiusChunks) {
        int originX = floorChunk(positionX);
        int originZ = floorChunk(positionZ);
        for (int dz = -readyRadiusChunks; dz <= readyRadiusChunks; dz++) {
            for (int dx = -readyRadiusChunks; dx <= readyRadiusChunks; dx++) {
                int lateral = Math.max(Math.abs(dx), Math.abs(dz));
                putCandidate(unique, pack(originX + dx, originZ + dz), Zone.READY, 0.0D, lateral);
            }
        }
    }

    /**
     * Scans a square of side 2·scan+1 around the origin chunk and projects each chunk centre onto
     * the view direction (forward) and its perpendicular (lateral). Chunks are kept if they fall
     * inside the core or outer cone widened by half a chunk diagonal.
     */
    private static void putVisualCone(Long2LongOpenHashMap unique, double positionX, double positionZ,
                                      double speedBlocksPerSecond, int visualDepthChunks, int visualCoreDepthChunks,
                                      int visualFarDepthChunks, Direction direction, SpeedTier tier) {
        int originX = floorChunk(positionX);
        int originZ = floorChunk(positionZ);
        int scanChunks = Math.max(visualCoreDepthChunks, visualFarDepthChunks);
        double maxOuterForward = visualFarDepthChunks * 16.0D;
        double maxCoreForward = visualCoreDepthChunks * 16.0D;
        double maxForward = Math.max(maxOuterForward, maxCoreForward);
        double outerHalfTan = tier.outerHalfTan();
        double coreHalfTan = tier.coreHalfTan();
        double orderingSpeed = Math.max(ENTER_VISUAL_ORDER_SPEED, speedBlocksPerSecond);

        for (int dz = -scanChunks; dz <= scanChunks; dz++) {
            for (int dx = -scanChunks; dx <= scanChunks; dx++) {
                int chunkX = originX + dx;
                int chunkZ = originZ + dz;
                double centerX = chunkX * 16.0D + 8.0D;
                double centerZ = chunkZ * 16.0D + 8.0D;
                double relativeX = centerX - positionX;
                double relativeZ = centerZ - positionZ;
                double forward = relativeX * direction.x + relativeZ * direction.z;
                // Chunks up to one margin behind the vehicle are still tested, so the chunks next
                // to the vehicle are not lost.
                if (forward < -VISUAL_EDGE_MARGIN_BLOCKS || forward > maxForward + VISUAL_EDGE_MARGIN_BLOCKS) continue;

                // Absolute perpendicular distance from the view axis, taken from the 2D cross
                // product.
                double lateral = Math.abs(relativeX * -direction.z + relativeZ * direction.x);
                // Forward is clamped at 0, so chunks slightly behind get only the margin. For
                // NORMAL at 160 blocks forward, the core limit is 160 + 11.3 ≈ 171.3 and the outer
                // limit is 160×1.732 + 11.3 ≈ 288.4.
                double outerLimit = Math.max(0.0D, forward) * outerHalfTan + VISUAL_EDGE_MARGIN_BLOCKS;
                double coreLimit = Math.max(0.0D, forward) * coreHalfTan + VISUAL_EDGE_MARGIN_BLOCKS;
                // Each cone also has its own depth limit, which matters for ULTRA, where the outer
                // depth is only 9 chunks.
                boolean inCore = forward <= maxCoreForward + VISUAL_EDGE_MARGIN_BLOCKS
                        && lateral <= coreLimit;
                boolean inOuter = forward <= maxOuterForward + VISUAL_EDGE_MARGIN_BLOCKS
                        && lateral <= outerLimit;
                if (!inCore && !inOuter) continue;

                // A chunk inside both cones is classed as core.
                Zone zone = inCore ? Zone.VISUAL_CORE : Zone.VISUAL_MARGIN;
                double orderTime = Math.max(0.0D, forward) / orderingSpeed;
                // Lateral distance in whole chunks, capped to fit the 8-bit metadata field.
                int order = Math.min(255, (int) Math.round(lateral / 16.0D));
                putCandidate(unique, pack(chunkX, chunkZ), zone, orderTime, order);
            }
        }
    }

    /**
     * Plans one corridor step: every chunk whose center lies within ±halfWidth perpendicular
     * and ±halfReach tangential of the sample. Adjacent steps chain into a continuous region.
     */
    private static void putCorridorBand(Long2LongOpenHashMap unique, double sampleX, double sampleZ,
                                        double tangentX, double tangentZ, double halfWidthBlocks,
                                        double halfReachBlocks, double time, int originChunkX, int originChunkZ,
                                        int visualDepthChunks) {
        // The band's half diagonal bounds the rectangle at any rotation, so this square scan
        // covers every chunk it could hold.
        double reach = Math.hypot(halfWidthBlocks, halfReachBlocks);
        int minX = floorChunk(sampleX - reach);
        int maxX = floorChunk(sampleX + reach);
        int minZ = floorChunk(sampleZ - reach);
        int maxZ = floorChunk(sampleZ + reach);
        for (int chunkZ = minZ; chunkZ <= maxZ; chunkZ++) {
            double relativeZ = chunkZ * 16.0D + 8.0D - sampleZ;
            for (int chunkX = minX; chunkX <= maxX; chunkX++) {
                double relativeX = chunkX * 16.0D + 8.0D - sampleX;
                // Tangential (forward/back) and perpendicular (left/right) offsets of the center.
                if (Math.abs(relativeX * tangentX + relativeZ * tangentZ) > halfReachBlocks) continue;
                // Perpendicular offset, taken from the cross product of the offset and the unit
                // tangent.
                double lateral = Math.abs(relativeZ * tangentX - relativeX * tangentZ);
                if (lateral > halfWidthBlocks) continue;
                // Zoning uses distance from the vehicle's chunk, not from the sample.
                int distance = Math.max(Math.abs(chunkX - originChunkX), Math.abs(chunkZ - originChunkZ));
                putCandidate(unique, pack(chunkX, chunkZ), predictiveZone(time, distance, visualDepthChunks),
                        time, Math.min(255, (int) Math.round(lateral / 16.0D)));
            }
        }
    }

    /**
     * Returns 32 whatever the speed; the argument is ignored.
     */
    public static int visualDepthChunks(double speedBlocksPerSecond) {
        return VISUAL_DEPTH_CHUNKS;
    }

    public static int visualCoreDepthChunks(double speedBlocksPerSecond) {
        return VISUAL_DEPTH_CHUNKS;
    }

    public static int visualFarDepthChunks(double speedBlocksPerSecond) {
        return VISUAL_DEPTH_CHUNKS;
    }

    /**
     * Gives a unit XZ direction, or empty for a null or empty Optional, a null vector, a
     * non-finite component, or a near-zero length.
     */
    private static Optional<Direction> normalizedDirection(Optional<Vec3> value) {
        if (value == null || value.isEmpty() || value.get() == null) return Optional.empty();
        Vec3 raw = value.get();
        if (!Double.isFinite(raw.x) || !Double.isFinite(raw.z)) return Optional.empty();
        double magnitude = Math.hypot(raw.x, raw.z);
        if (magnitude < 1.0E-8D) return Optional.empty();
        return Optional.of(new Direction(raw.x / magnitude, raw.z / magnitude));
    }

    /**
     * Keeps the smaller packed value for a chunk seen more than once, which means a better zone,
     * then an earlier time, then a smaller lateral distance.
     */
    private static void putCandidate(Long2LongOpenHashMap unique, long key, Zone zone, double time, int lateral) {
        long metadata = metadata(zone, time, lateral);
        long previous = unique.get(key);
        if (previous == Long.MIN_VALUE || metadata < previous) unique.put(key, metadata);
    }

    private static long metadata(Zone zone, double time, int lateral) {
        // Time is clamped to 0–10 s in microseconds, well within the 48 bits between the zone byte
        // and the lateral byte.
        long micros = Math.max(0L, Math.min(10_000_000L, Math.round(time * 1_000_000.0D)));
        // Layout: priority class in bits 56–63, microseconds in 8–55, lateral in 0–7. For example,
        // CONVERSION at 1.5 s with lateral 3 packs as (4<<56) | (1,500,000<<8) | 3.
        return ((long) zone.priorityClass() << 56) | (micros << 8) | (lateral & 0xFFL);
    }

    private static long timeMicros(long metadata) {
        // Unsigned shift and 48-bit mask give the microseconds back.
        return (metadata >>> 8) & 0xFFFF_FFFF_FFFFL;
    }

    private static int lateral(long metadata) {
        return (int) (metadata & 0xFFL);
    }

    private static int priorityClass(long metadata) {
        return (int) ((metadata >>> 56) & 0xFFL);
    }

    /**
     * Cached once so lookups do not clone the values array on each call.
     */
    private static final Zone[] ZONES = Zone.values();

    /**
     * The fast path uses the class as an index when it matches the ordinal; otherwise it searches,
     * and unknown classes fall back to PREFETCH.
     */
    private static Zone metadataZone(long metadata) {
        int priority = priorityClass(metadata);
        if (priority >= 0 && priority < ZONES.length && ZONES[priority].priorityClass() == priority) {
            return ZONES[priority];
        }
        for (Zone zone : ZONES) if (zone.priorityClass() == priority) return zone;
        return Zone.PREFETCH;
    }

    /**
     * Time-based zones: up to 1 s is VISUAL_CORE, up to 2.5 s is CONVERSION, later is PREFETCH.
     */
    private static Zone zone(double timeSeconds) {
        if (timeSeconds <= 1.0D) return Zone.VISUAL_CORE;
        if (timeSeconds <= 2.5D) return Zone.CONVERSION;
        return Zone.PREFETCH;
    }

    /**
     * With depth 32: a chunk 20 away at 0.5 s is VISUAL_CORE, one 40 away at 1.8 s is WARM, and
     * one 60 away at 2.0 s is CONVERSION.
     */
    private static Zone predictiveZone(double timeSeconds, int distanceChunks, int visualDepthChunks) {
        if (distanceChunks <= visualDepthChunks) return zone(timeSeconds);
        if (distanceChunks <= visualDepthChunks + WARM_AHEAD_CHUNKS) return Zone.WARM;
        return timeSeconds <= 2.5D ? Zone.CONVERSION : Zone.PREFETCH;
    }

    /**
     * Deadline is time to reach minus a per-zone lead, never below 0. For example, CONVERSION at
     * 2.0 s gives 1.0 s, and WARM at 1.0 s gives 0.
     */
    private static double deadlineSeconds(Zone zone, double timeToReach) {
        double lead = switch (zone) {
            case VISUAL_CORE -> 0.75D;
            case VISUAL_MARGIN -> 0.5D;
            case CONVERSION -> 1.0D;
            case PREFETCH -> 1.25D;
            case WARM -> 1.5D;
            case READY -> 0.75D;
        };
        return Math.max(0.0D, timeToReach - lead);
    }

    /**
     * Empty, null or non-finite predictions give zero acceleration; otherwise the value is scaled
     * by confidence clamped to 0–1.
     */
    private static Acceleration acceleration(Optional<HvsVehicleAdapter.Prediction> prediction) {
        if (prediction == null || prediction.isEmpty()) return Acceleration.ZERO;
        HvsVehicleAdapter.Prediction value = prediction.get();
        Vec3 raw = value.acceleration();
        if (raw == null || !Double.isFinite(raw.x) || !Double.isFinite(raw.z)) return Acceleration.ZERO;
        double confidence = Math.max(0.0D, Math.min(1.0D, value.confidence()));
        // Blocks/tick² to blocks/second² (20 ticks per second, squared).
        double x = raw.x * 400.0D * confidence;
        double z = raw.z * 400.0D * confidence;
        double magnitude = Math.hypot(x, z);
        // For example, a raw 2 blocks/tick² at full confidence becomes 800 blocks/second² and is
        // scaled down to 600.
        if (magnitude > MAX_ACCELERATION_BLOCKS_PER_SECOND_SQUARED) {
            double scale = MAX_ACCELERATION_BLOCKS_PER_SECOND_SQUARED / magnitude;
            x *= scale;
            z *= scale;
        }
        return new Acceleration(x, z);
    }

    private static int floorChunk(double blockCoordinate) {
        // Floor and then arithmetic shift give floor division by 16, so −0.5 maps to chunk −1, not
        // 0.
        return ((int) Math.floor(blockCoordinate)) >> 4;
    }

    private static double finitePositive(double value) {
        // NaN, infinities, zero and negatives all become 0.
        return Double.isFinite(value) && value > 0.0D ? value : 0.0D;
    }

    public static long pack(int x, int z) {
        // X goes in the high word and Z's bits in the low word; unpackX shifts back with sign and
        // unpackZ truncates.
        return ((long) x << 32) ^ (z & 0xFFFF_FFFFL);
    }

    public static int unpackX(long packed) {
        return (int) (packed >> 32);
    }

    public static int unpackZ(long packed) {
        return (int) packed;
    }

    /**
     * Ordering for plain Candidate lists that mirrors the metadata sort: zone, deadline, time,
     * lateral, then X and Z.
     */
    private static final Comparator<Candidate> CANDIDATE_ORDER = Comparator
            .comparingInt((Candidate candidate) -> candidate.zone().priorityClass())
            .thenComparingDouble(Candidate::deadlineSeconds)
            .thenComparingDouble(Candidate::timeToReachSeconds)
            .thenComparingInt(Candidate::lateralDistance)
            .thenComparingInt(Candidate::chunkX)
            .thenComparingInt(Candidate::chunkZ);

    /**
     * The priority class is the top byte of the metadata; lower classes sort and win first.
     */
    public enum Zone {
        READY(0),
        VISUAL_CORE(1),
        VISUAL_MARGIN(2),
        WARM(3),
        CONVERSION(4),
        PREFETCH(5);

        private final int priorityClass;

        Zone(int priorityClass) { this.priorityClass = priorityClass; }

        public int priorityClass() { return this.priorityClass; }
    }

    /**
     * Time and deadline are in seconds; the lateral distance is in chunks, at most 255.
     */
    public record Candidate(int chunkX, int chunkZ, Zone zone, double timeToReachSeconds, double deadlineSeconds,
                            int lateralDistance) {
    }

    /**
     * Candidates are either the lazy sorted view returned by plan or an ordinary list from
     * planLod.
     */
    public record Plan(double lookaheadSeconds, int visualDepthChunks, int visualCoreDepthChunks,
                       int visualFarDepthChunks, List<Candidate> candidates) {
        public int zoneCount(Zone zone) {
            // Ordered plans answer from counts taken during the build; other lists are scanned.
            if (this.candidates instanceof OrderedCandidates ordered) return ordered.zoneCount(zone);
            int count = 0;
            for (Candidate candidate : this.candidates) if (candidate.zone() == zone) count++;
            return count;
        }

        /** Adds the chunk keys of all candidates without creating candidate objects for ordered plans. */
        public void addChunkKeysTo(LongSet out) {
            if (this.candidates instanceof OrderedCandidates ordered) {
                ordered.addChunkKeysTo(out);
                return;
            }
            for (Candidate candidate : this.candidates) out.add(pack(candidate.chunkX(), candidate.chunkZ()));
        }
    }

    /**
     * Horizontal acceleration in blocks/second².
     */
    private record Acceleration(double x, double z) {
        private static final Acceleration ZERO = new Acceleration(0.0D, 0.0D);
    }

    /**
     * A unit-length XZ heading.
     */
    private record Direction(double x, double z) {
    }
}
