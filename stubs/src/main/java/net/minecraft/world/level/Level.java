// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public abstract class Level implements CollisionGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final int minY;
    private final int height;
    private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();
    private final net.minecraft.world.TickRateManager tickRateManager = new net.minecraft.world.TickRateManager();

    protected Level() {
        this(OVERWORLD, -64, 384);
    }

    protected Level(ResourceKey<Level> dimension, int minY, int height) {
        this.dimension = dimension;
        this.minY = minY;
        this.height = height;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public int getMinY() {
        return minY;
    }

    public int getHeight() {
        return height;
    }

    public int getMaxY() {
        return minY + height - 1;
    }

    public net.minecraft.world.level.border.WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public net.minecraft.world.TickRateManager tickRateManager() {
        return tickRateManager;
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return net.minecraft.core.RegistryAccess.DEFAULT;
    }

    /**
     * Always false in this stub, unlike the game, where a level on the client side answers true.
     */
    public boolean isClientSide() {
        return false;
    }

    public abstract net.minecraft.world.level.chunk.ChunkSource getChunkSource();

    @Override
    public net.minecraft.world.level.chunk.ChunkAccess getChunkForCollisions(int chunkX, int chunkZ) {
        return getChunkSource().getChunk(chunkX, chunkZ, net.minecraft.world.level.chunk.status.ChunkStatus.FULL, false);
    }

    public abstract net.minecraft.world.entity.Entity getEntity(int id);
}
