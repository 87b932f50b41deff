/*
 * Prebake modes, each pairing a command name with the chunk status that generation stops at and a
 * light mode for surface extraction. All of the radii are derived from that status:
 * dependencyRadius comes from the vanilla generation pyramid, saveGuardRadius returns the same
 * value, and ticketRadius is a difference of chunk levels.
 */
package dev.vuy.hvs.prebaker;

import dev.vuy.hvs.bake.ChunkAccessSurfaceExtractor;

import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;

enum PrebakeMode {
    TERRAIN(
        "terrain",
        ChunkStatus.SURFACE,
        ChunkAccessSurfaceExtractor.LightMode.FULL_SKY_FALLBACK,
        "base terrain and water; no placed features; approximate light"
    ),
    /**
     * FAST and EXACT stop at the same LIGHT status and differ only in their light mode.
     */
    FAST(
        "fast",
        ChunkStatus.LIGHT,
        ChunkAccessSurfaceExtractor.LightMode.FULL_SKY_FALLBACK,
        "stable terrain, structures and placed features using the vanilla LIGHT dependency barrier; approximate Surface light"
    ),
    EXACT(
        "exact",
        ChunkStatus.LIGHT,
        ChunkAccessSurfaceExtractor.LightMode.EXACT,
        "terrain, structures, placed features and propagated light"
    ),
    LEGACY(
        "legacy",
        ChunkStatus.FULL,
        ChunkAccessSurfaceExtractor.LightMode.EXACT,
        "strict traditional MCA-to-SFR compatible output from the final in-memory FULL chunk, without an MCA intermediate"
    );

    private final String commandName;
    private final ChunkStatus targetStatus;
    private final ChunkAccessSurfaceExtractor.LightMode lightMode;
    private final String description;

    PrebakeMode(
        String commandName,
        ChunkStatus targetStatus,
        ChunkAccessSurfaceExtractor.LightMode lightMode,
        String description
    ) {
        this.commandName = commandName;
        this.targetStatus = targetStatus;
        this.lightMode = lightMode;
        this.description = description;
    }

    String commandName() {
        return commandName;
    }

    ChunkStatus targetStatus() {
        return targetStatus;
    }

    ChunkAccessSurfaceExtractor.LightMode lightMode() {
        return lightMode;
    }

    String description() {
        return description;
    }

    /**
     * The switch has no default branch, so adding a constant without a key here stops the code
     * from compiling.
     */
    String descriptionKey() {
        return switch (this) {
            case TERRAIN -> "highvelocitystreaming.prebaker.description.terrain";
            case FAST -> "highvelocitystreaming.prebaker.description.fast";
            case EXACT -> "highvelocitystreaming.prebaker.description.exact";
            case LEGACY -> "highvelocitystreaming.prebaker.description.legacy";
        };
    }

    boolean legacyCompatible() {
        return this == LEGACY;
    }

    int dependencyRadius() {
        // This is the accumulated dependency radius of the pyramid step that reaches the target
        // status, which describes how far around a chunk that step reaches.
        return ChunkPyramid.GENERATION_PYRAMID.getStepTo(targetStatus).accumulatedDependencies().getRadius();
    }

    int saveGuardRadius() {
        return dependencyRadius();
    }

    /**
     * Distance in chunk levels between the FULL level and this mode's target status level.
     */
    int ticketRadius() {
        // For LEGACY, whose target is FULL, both levels are the same and the result is 0.
        return ChunkLevel.byStatus(FullChunkStatus.FULL) - ChunkLevel.byStatus(targetStatus);
    }
}
