// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;

/** The client's copy of one dimension: the entities and chunks the host put into it. */
public class ClientLevel extends Level {
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final ClientChunkCache chunkSource = new ClientChunkCache();
    private final net.minecraft.world.level.entity.TransientEntitySectionManager<Entity> entityStorage =
            new net.minecraft.world.level.entity.TransientEntitySectionManager<>();

    public ClientLevel(ResourceKey<Level> dimension, int minY, int height) {
        super(dimension, minY, height);
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    public Iterable<Entity> entitiesForRendering() {
        return new ArrayList<>(entities.values());
    }

    @Override
    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public void removeEntity(int id) {
        entities.remove(id);
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunkSource.hasChunk(chunkX, chunkZ);
    }

    public CardinalLighting cardinalLighting() {
        return CardinalLighting.DEFAULT;
    }

    public boolean isTickingEntity(Entity entity) {
        return entities.get(entity.getId()) == entity;
    }

    /** Ticks the entity, then its passengers, each put on its vehicle first (as the server's level does). */
    public void tickNonPassenger(Entity entity) {
        entity.tick();
        for (Entity passenger : List.copyOf(entity.getPassengers())) {
            passenger.setPos(entity.getX(), entity.getY() + 1.0, entity.getZ());
            passenger.tick();
        }
    }

    /** A chunk arrived: its entities tick. */
    public void onChunkLoaded(net.minecraft.world.level.ChunkPos pos) {
        entityStorage.startTicking(pos);
    }

    /** A chunk left (the host dropped it from the chunk source): its entities stop ticking. */
    public void unload(net.minecraft.world.level.chunk.LevelChunk chunk) {
        entityStorage.stopTicking(chunk.getPos());
    }
}
