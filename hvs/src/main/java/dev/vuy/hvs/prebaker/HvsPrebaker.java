/*
 * Static entry point for the prebaker. initialize registers a chunk ticket type and hands it to
 * HvsPrebakeService, and the other static methods pass the chunk-discard and FULL-promotion checks
 * to that service's single instance. A private CompletableFuture subclass marks the futures made
 * for blocked promotions, so callers can recognise them by type. An optional fill cell cap is read
 * from a system property once, when the class loads, and its first use is logged only once.
 */
package dev.vuy.hvs.prebaker;

import dev.vuy.hvs.HighVelocityStreamingMod;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HvsPrebaker {
    public static final Logger LOGGER = LoggerFactory.getLogger("highvelocitystreaming/prebaker");

    /**
     * This stays null until initialize runs.
     */
    private static TicketType prebakeTicket;

    private HvsPrebaker() {
    }

    public static boolean shouldDiscardVanillaChunk(ServerLevel level, ChunkAccess chunk) {
        return HvsPrebakeService.INSTANCE.shouldDiscardVanillaChunk(level, chunk);
    }

    public static boolean shouldDiscardC2meChunk(RegionStorageInfo storageInfo, long packedChunkPos) {
        // This variant receives the chunk position packed into a long and unpacks it into a
        // ChunkPos before asking the service.
        return HvsPrebakeService.INSTANCE.shouldDiscardC2meChunk(storageInfo, ChunkPos.unpack(packedChunkPos));
    }

    public static boolean shouldBlockFullPromotion(ServerLevel level, ChunkHolder holder) {
        return HvsPrebakeService.INSTANCE.shouldBlockFullPromotion(level, holder);
    }

    public static CompletableFuture<ChunkResult<LevelChunk>> blockedFullPromotionFuture() {
        // Returns a new instance of the marker subclass, which isBlockedFullPromotionFuture
        // recognises by type; an ordinary CompletableFuture never matches.
        return new BlockedFullPromotionFuture();
    }

    public static boolean isBlockedFullPromotionFuture(CompletableFuture<?> future) {
        return future instanceof BlockedFullPromotionFuture;
    }

    private static final class BlockedFullPromotionFuture
        extends CompletableFuture<ChunkResult<LevelChunk>> {
    }

    /**
     * Experimental noise fill cell cap, read from -Dhvsprebaker.fillCellCap; 0 disables it.
     */
    private static final int FILL_CELL_CAP = readFillCellCap();
    private static final AtomicBoolean FILL_CAP_LOGGED = new AtomicBoolean();

    public static int fillCellCap() {
        return FILL_CELL_CAP;
    }

    public static void noteFillCellCapApplied(int naturalCells, int cappedCells) {
        // compareAndSet lets only the first caller across all threads log the warning; later calls
        // stay silent.
        if (FILL_CAP_LOGGED.compareAndSet(false, true)) {
            LOGGER.warn(
                "EXPERIMENT: noise fill capped at {} of {} cells; terrain above the cap is deleted. Set -Dhvsprebaker.fillCellCap=0 to disable.",
                cappedCells,
                naturalCells
            );
        }
    }

    private static int readFillCellCap() {
        String value = System.getProperty("hvsprebaker.fillCellCap");
        if (value == null || value.isBlank()) {
            return 0; // experiment off by default
        }

        try {
            // Negative values clamp to 0 and text that does not parse gives 0, so the cap stays
            // off unless a positive number is supplied.
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    public static void initialize() {
        prebakeTicket = Registry.register(
            BuiltInRegistries.TICKET_TYPE,
            HighVelocityStreamingMod.id("prebaker_generation"),
            new TicketType(0L, 10)
        );
        HvsPrebakeService.INSTANCE.register(prebakeTicket);
        LOGGER.info(
            "HVS Prebaker initialized: command=/hvsprebake, defaultThreads={}, maxThreads={}, fillCellCap={}",
            HvsPrebakeService.DEFAULT_THREADS,
            HvsPrebakeService.MAX_THREADS,
            FILL_CELL_CAP
        );
    }
}
