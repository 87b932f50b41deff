/*
 * Self-tests the prebaker's chunk target iteration, its command tree, and the settings that tie
 * each PrebakeMode to chunk ticket levels, throwing AssertionError at the first mismatch. The
 * target checks run first and need no game state. Version detection and Bootstrap then run before
 * commands are registered on a fresh Brigadier dispatcher, whose nodes are walked one by one. The
 * later checks compare mode target statuses with ChunkLevel values, test the marker future used to
 * block FULL promotion, and probe generation window and per-tick schedule sizing at fixed points.
 */
package dev.vuy.hvs.prebaker;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import java.util.concurrent.CompletableFuture;

import net.minecraft.SharedConstants;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class HvsPrebakerSelfTestMain {
    private HvsPrebakerSelfTestMain() {
    }

    public static void main(String[] args) {
        // A square of radius r covers (2r + 1)^2 chunks, for example 25 at r = 2. A circle keeps
        // offsets with dx^2 + dz^2 <= r^2; at r = 2 that is 13: the center, 8 on the axes and 4
        // diagonal neighbours.
        verifyTargets(0, PrebakeShape.SQUARE, 1L);
        verifyTargets(0, PrebakeShape.CIRCLE, 1L);
        verifyTargets(1, PrebakeShape.SQUARE, 9L);
        verifyTargets(1, PrebakeShape.CIRCLE, 5L);
        verifyTargets(2, PrebakeShape.SQUARE, 25L);
        verifyTargets(2, PrebakeShape.CIRCLE, 13L);
        verifyStripWidthsAgree();

        // Sets up the game's static state so registerCommands can be called outside a running
        // server.
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        HvsPrebakeService.INSTANCE.registerCommands(dispatcher);
        // Walks the start path: hvsprebake, start, dimension, center_chunk_x, center_chunk_z,
        // radius, then each shape.
        CommandNode<CommandSourceStack> root = require(dispatcher.getRoot(), "hvsprebake");
        CommandNode<CommandSourceStack> start = require(root, "start");
        CommandNode<CommandSourceStack> dimension = require(start, "dimension");
        CommandNode<CommandSourceStack> centerX = require(dimension, "center_chunk_x");
        CommandNode<CommandSourceStack> centerZ = require(centerX, "center_chunk_z");
        CommandNode<CommandSourceStack> radius = require(centerZ, "radius");
        verifyShapeNode(require(radius, "square"));
        verifyShapeNode(require(radius, "circle"));
        // The here branch skips dimension and center and goes straight to radius and the two
        // shapes.
        CommandNode<CommandSourceStack> hereRadius = require(require(root, "here"), "radius");
        verifyShapeNode(require(hereRadius, "square"));
        verifyShapeNode(require(hereRadius, "circle"));
        // status and cancel only need to exist; the returned nodes are ignored.
        require(root, "status");
        require(root, "cancel");

        // Each mode's ticket must land on its target status: the FULL level minus ticketRadius has
        // to equal the level ChunkLevel gives for targetStatus.
        for (PrebakeMode mode : PrebakeMode.values()) {
            int effectiveLevel = ChunkLevel.byStatus(FullChunkStatus.FULL) - mode.ticketRadius();
            int expectedLevel = ChunkLevel.byStatus(mode.targetStatus());
            if (effectiveLevel != expectedLevel) {
                throw new AssertionError(mode + " ticket level=" + effectiveLevel
                        + " expected=" + expectedLevel);
            }
        }
        if (PrebakeMode.FAST.targetStatus() != ChunkStatus.LIGHT
                || PrebakeMode.EXACT.targetStatus() != ChunkStatus.LIGHT) {
            throw new AssertionError("Fast and exact must use the vanilla LIGHT dependency barrier");
        }
        if (PrebakeMode.LEGACY.targetStatus() != ChunkStatus.FULL || !PrebakeMode.LEGACY.legacyCompatible()) {
            throw new AssertionError("Legacy must require final FULL compatibility extraction");
        }
        // LIGHT and FULL must share one ticket level, and the fast and exact modes must use radius
        // 0, so a LIGHT ticket sits at the FULL level. The check fails if either of these changes.
        if (ChunkLevel.byStatus(ChunkStatus.LIGHT) != ChunkLevel.byStatus(FullChunkStatus.FULL)
                || PrebakeMode.FAST.ticketRadius() != 0 || PrebakeMode.EXACT.ticketRadius() != 0) {
            throw new AssertionError("Minecraft 26.2 LIGHT/FULL ticket-level alias changed; review FULL promotion guard");
        }
        // The marker future must be recognized by isBlockedFullPromotionFuture and still be
        // incomplete when returned.
        CompletableFuture<ChunkResult<LevelChunk>> blockedPromotion = HvsPrebaker.blockedFullPromotionFuture();
        if (!HvsPrebaker.isBlockedFullPromotionFuture(blockedPromotion) || blockedPromotion.isDone()) {
            throw new AssertionError("FULL promotion marker future contract changed");
        }
        // Fixed points: 1 gives 24, 8 gives 64, and Integer.MAX_VALUE is capped at 4096.
        if (HvsPrebakeService.generationWindowFor(1) != 24
                || HvsPrebakeService.generationWindowFor(8) != 64
                || HvsPrebakeService.generationWindowFor(Integer.MAX_VALUE) != 4096) {
            throw new AssertionError("Unexpected generation window sizing");
        }
        // schedulesPerTickFor must return 64 for 64, and at least 409 for 2048.
        if (HvsPrebakeService.schedulesPerTickFor(64) != 64
                || HvsPrebakeService.schedulesPerTickFor(2048) < 409) {
            throw new AssertionError("Unexpected schedule pump sizing");
        }

        System.out.println("HVS Prebaker self-test passed");
    }

    /**
     * A shape node must accept threads directly, and also under each mode's command name.
     */
    private static void verifyShapeNode(CommandNode<CommandSourceStack> shape) {
        require(shape, "threads");
        for (PrebakeMode mode : PrebakeMode.values()) {
            require(require(shape, mode.commandName()), "threads");
        }
    }

    /**
     * For both shapes and radii 0, 1, 5 and 17, every strip width must emit the same target set
     * with no duplicates. It must also visit strips in non-decreasing order and resolve to the
     * expected width.
     */
    private static void verifyStripWidthsAgree() {
        for (PrebakeShape shape : PrebakeShape.values()) {
            for (int radius : new int[] {0, 1, 5, 17}) {
                java.util.Set<Long> reference = null;
                for (int width : new int[] {0, 1, 2, 7, 96, 4096}) {
                    ChunkTargetCursor cursor =
                            new ChunkTargetCursor(17, -23, radius, shape, width);
                    var seen = new java.util.HashSet<Long>();
                    int previousStrip = -1;
                    ChunkPos pos;
                    while ((pos = cursor.next()) != null) {
                        if (!seen.add(pos.pack())) {
                            throw new AssertionError("Duplicate target " + pos
                                    + " at stripWidth=" + width);
                        }
                        // Strips are counted from the west edge. At radius 5 with width 2, x = 12
                        // is strip 0 and x = 22 is strip (22 - 17 + 5) / 2 = 5.
                        int stripIndex = (pos.x() - 17 + radius) / cursor.stripWidth();
                        if (stripIndex < previousStrip) {
                            throw new AssertionError("stripWidth=" + width
                                    + " revisited strip " + stripIndex + " after "
                                    + previousStrip + " at " + pos);
                        }
                        previousStrip = stripIndex;
                    }
                    if (seen.size() != cursor.total()) {
                        throw new AssertionError("stripWidth=" + width
                                + " emitted " + seen.size() + " of " + cursor.total()
                                + " targets");
                    }
                    // A width of 0 or less means one strip spanning the full diameter 2r + 1, and
                    // larger widths are capped to it; width 96 at radius 17 resolves to 35.
                    int expectedWidth = width <= 0 ? radius * 2 + 1 : Math.min(width, radius * 2 + 1);
                    if (cursor.stripWidth() != expectedWidth) {
                        throw new AssertionError("stripWidth=" + width
                                + " resolved to " + cursor.stripWidth()
                                + " expected " + expectedWidth);
                    }
                    // The first width's set becomes the reference that the other widths are
                    // compared against.
                    if (reference == null) {
                        reference = seen;
                    } else if (!reference.equals(seen)) {
                        throw new AssertionError("stripWidth=" + width
                                + " changed the target set for " + shape
                                + " radius " + radius);
                    }
                }
            }
        }
    }

    /**
     * Beyond the count, every emitted chunk must be unique and within r of the center (17, -23) on
     * each axis. For circles it must also lie inside r squared.
     */
    private static void verifyTargets(int radius, PrebakeShape shape, long expected) {
        ChunkTargetCursor cursor = new ChunkTargetCursor(17, -23, radius, shape);
        if (cursor.total() != expected) {
            throw new AssertionError(shape + " radius " + radius
                    + " count=" + cursor.total() + " expected=" + expected);
        }
        var unique = new java.util.HashSet<Long>();
        ChunkPos pos;
        while ((pos = cursor.next()) != null) {
            if (!unique.add(pos.pack())) {
                throw new AssertionError("Duplicate target " + pos);
            }
            int dx = pos.x() - 17;
            // The center z is -23, so the offset is z + 23.
            int dz = pos.z() + 23;
            if (Math.abs(dx) > radius || Math.abs(dz) > radius) {
                throw new AssertionError("Target escaped range " + pos);
            }
            // Long arithmetic keeps the squared distances from overflowing int at large radii.
            if (shape == PrebakeShape.CIRCLE
                    && (long) dx * dx + (long) dz * dz > (long) radius * radius) {
                throw new AssertionError("Circle target escaped radius " + pos);
            }
        }
        if (unique.size() != expected) {
            throw new AssertionError("Iterator emitted " + unique.size()
                    + " expected=" + expected);
        }
    }

    /**
     * Brigadier's getChild returns null for an absent child, and this turns that into an
     * AssertionError naming the child.
     */
    private static CommandNode<CommandSourceStack> require(
            CommandNode<CommandSourceStack> parent,
            String child) {
        CommandNode<CommandSourceStack> node = parent.getChild(child);
        if (node == null) {
            throw new AssertionError("Missing command node " + child);
        }
        return node;
    }
}
