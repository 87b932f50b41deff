/*
 * Lets another mod feed prebaked surface chunks into this mod's runtime pipeline for one
 * dimension. open() binds a Session to a level's dimension and to the pipeline that HvsRuntime
 * hands out for companion prebaking. The caller installs chunks, either from Anvil NBT or from
 * loaded ChunkAccess objects. It then flushes the pipeline and publishes the chunk keys so the
 * runtime learns of them. Legacy installs form their own run, which finishLegacy closes by keeping
 * or discarding it.
 */
package dev.vuy.hvs.api;

import dev.vuy.hvs.bake.AnvilSurfaceExtractor;
import dev.vuy.hvs.bake.ChunkAccessSurfaceExtractor;
import dev.vuy.hvs.runtime.HvsRuntime;
import dev.vuy.hvs.runtime.SurfaceRuntimePipeline;
import dev.vuy.hvs.surface.SurfaceChunkData;
import dev.vuy.hvs.surface.SurfaceChunkRecord;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class HvsPrebakeBridge {
    private HvsPrebakeBridge() {
    }

    /**
     * Rejects a null level with a NullPointerException. The session stores only the dimension key,
     * not the level itself.
     */
    public static Session open(ServerLevel level) {
        Objects.requireNonNull(level, "level");
        return new Session(level.dimension(), HvsRuntime.INSTANCE.pipelineForCompanionPrebake(level));
    }

    /**
     * Reports what the pipeline actually stored: the chunk position from the extracted record, its
     * revision, and its compressed size in bytes.
     */
    public record InstalledChunk(int chunkX, int chunkZ, int revision, int compressedBytes) {
    }

    public static final class Session {
        private final ResourceKey<Level> dimension;
        private final SurfaceRuntimePipeline pipeline;

        private Session(ResourceKey<Level> dimension, SurfaceRuntimePipeline pipeline) {
            this.dimension = dimension;
            this.pipeline = pipeline;
        }

        public ResourceKey<Level> dimension() {
            return dimension;
        }

        /**
         * This overload takes no level, so no dimension is compared here. The fallback coordinates
         * are passed straight to the NBT extractor.
         */
        public InstalledChunk install(
                CompoundTag chunkNbt,
                int fallbackChunkX,
                int fallbackChunkZ
        ) throws IOException {
            Objects.requireNonNull(chunkNbt, "chunkNbt");
            SurfaceChunkData surface =
                    AnvilSurfaceExtractor.extract(chunkNbt, fallbackChunkX, fallbackChunkZ);
            SurfaceChunkRecord record = pipeline.installCompanionPrebaked(surface);
            return new InstalledChunk(
                    record.chunkX(),
                    record.chunkZ(),
                    record.revision(),
                    record.compressedLength());
        }

        /**
         * The level's dimension must equal the session's; for example, a Nether level given to an
         * overworld session throws IllegalArgumentException before anything is extracted.
         */
        public InstalledChunk install(
                ServerLevel level,
                ChunkAccess chunk,
                ChunkAccessSurfaceExtractor.LightMode lightMode
        ) throws IOException {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(chunk, "chunk");
            if (!level.dimension().equals(dimension)) {
                throw new IllegalArgumentException(
                        "Chunk level does not match prebake session dimension");
            }
            SurfaceChunkData surface =
                    ChunkAccessSurfaceExtractor.extract(level, chunk, lightMode);
            SurfaceChunkRecord record = pipeline.installCompanionPrebaked(surface);
            return new InstalledChunk(
                    record.chunkX(),
                    record.chunkZ(),
                    record.revision(),
                    record.compressedLength());
        }

        /**
         * Uses the legacy extractor and the legacy install path. Chunks installed this way belong
         * to the current legacy run until finishLegacy is called.
         */
        public InstalledChunk installLegacy(ServerLevel level, ChunkAccess chunk) throws IOException {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(chunk, "chunk");
            if (!level.dimension().equals(dimension)) {
                throw new IllegalArgumentException(
                        "Chunk level does not match prebake session dimension");
            }
            SurfaceChunkData surface = ChunkAccessSurfaceExtractor.extractLegacy(level, chunk);
            SurfaceChunkRecord record = pipeline.installCompanionLegacy(surface);
            return new InstalledChunk(
                    record.chunkX(),
                    record.chunkZ(),
                    record.revision(),
                    record.compressedLength());
        }

        /** Finishes the current run of legacy installations; {@code commit} decides whether it is kept. */
        public void finishLegacy(boolean commit) throws IOException {
            // Passing false tells the pipeline that the run is not to be kept.
            pipeline.finishCompanionLegacy(commit);
        }

        /**
         * The legacy flag chooses which record store is checked, matching the install path that
         * was used.
         */
        public boolean hasCurrentRecord(int chunkX, int chunkZ, boolean legacy) throws IOException {
            return pipeline.hasCurrentRecord(chunkX, chunkZ, legacy);
        }

        /**
         * Forwards to the pipeline's companion flush.
         */
        public void flush() throws IOException {
            pipeline.flushCompanionPrebake();
        }

        /**
         * The server argument is only null-checked. The chunk position is packed into a
         * one-element set so the runtime's set-based publish can be reused.
         */
        public void publish(MinecraftServer server, int chunkX, int chunkZ) {
            Objects.requireNonNull(server, "server");
            LongOpenHashSet keys = new LongOpenHashSet(1);
            keys.add(ChunkPos.pack(chunkX, chunkZ));
            HvsRuntime.INSTANCE.publishCompanionPrebake(dimension, keys);
        }

        /**
         * Hands the caller's set to the runtime as-is, without copying it.
         */
        public void publish(MinecraftServer server, LongSet chunkKeys) {
            Objects.requireNonNull(server, "server");
            Objects.requireNonNull(chunkKeys, "chunkKeys");
            HvsRuntime.INSTANCE.publishCompanionPrebake(dimension, chunkKeys);
        }
    }
}
