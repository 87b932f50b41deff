// Stand-in for the game's class of this name: a dimension of the server with its chunks, entity
// manager and tick list; the mod's accessor names entityManager and entityTickList, and its mixin
// wraps tickNonPassenger.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.entity.EntityTickList;
import net.minecraft.world.level.entity.LevelCallback;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    final EntityTickList entityTickList = new EntityTickList();
    private final PersistentEntitySectionManager<Entity> entityManager;
    private final ServerChunkCache chunkSource;

    /** A level whose stored chunks live in {@code regionFolder}; new chunks come from {@code generator}. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minY, int height,
            ChunkGenerator generator, Path regionFolder) {
        super(dimension, minY, height);
        this.server = server;
        this.entityManager = new PersistentEntitySectionManager<>(new LevelCallback<>() {
            @Override
            public void onTrackingStart(Entity entity) {
                chunkSource.chunkMap.addEntity(entity);
            }

            @Override
            public void onTrackingEnd(Entity entity) {
                chunkSource.chunkMap.removeEntity(entity);
            }

            @Override
            public void onTickingStart(Entity entity) {
                entityTickList.add(entity);
            }

            @Override
            public void onTickingEnd(Entity entity) {
                entityTickList.remove(entity);
            }
        });
        this.chunkSource = new ServerChunkCache(this, generator, regionFolder);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    PersistentEntitySectionManager<Entity> entityManager() {
        return entityManager;
    }

    public List<ServerPlayer> players() {
        // Returns a copy here; the game's ServerLevel returns its live player list.
        return List.copyOf(players);
    }

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        return entityManager.addNewEntity(entity);
    }

    public void addNewPlayer(ServerPlayer player) {
        player.setLevel(this);
        players.add(player);
        entityManager.addNewEntity(player);
        chunkSource.move(player);
    }

    public void removePlayerImmediately(ServerPlayer player) {
        players.remove(player);
        chunkSource.chunkMap.removePlayer(player);
        entityManager.removeEntity(player);
    }

    public Entity getEntity(int id) {
        return entityManager.getEntityGetter().getEntity(id);
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return chunkSource.chunkMap.getDistanceManager()
                .inEntityTickingRange(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
    }

    /** Tracked entities other than {@code except} whose box meets {@code box} and that pass the test. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> test) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entityManager.getEntityGetter().getAll()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && test.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    /** One tick: chunks and tickets, then every ticking entity that rides nothing and stands under an entity-ticking ticket. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // hasTimeLeft is ignored here; the game passes it on to the chunk source's tick.
        chunkSource.tick();
        DistanceManager distances = chunkSource.chunkMap.getDistanceManager();
        entityTickList.forEach(entity -> {
            if (entity.isRemoved()) {
                entityManager.removeEntity(entity);
            } else if (!entity.isPassenger() && !tickRateManager().isEntityFrozen(entity)
                    && distances.inEntityTickingRange(entity.chunkPosition().pack())) {
                // Called directly here; the game runs it through guardEntityTick, which turns a
                // thrown exception into a crash report.
                tickNonPassenger(entity);
            }
        });
    }

    /** Ticks the entity, then its passengers, and moves it to the section it now stands in. */
    public void tickNonPassenger(Entity entity) {
        entity.tick();
        for (Entity passenger : entity.getPassengers()) {
            tickPassenger(entity, passenger);
        }
        entityManager.updateEntitySection(entity);
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            return;
        }
        // A fixed one-block offset here; in the game the passenger's rideTick has the vehicle
        // position it.
        passenger.setPos(vehicle.getX(), vehicle.getY() + 1.0, vehicle.getZ());
        passenger.tick();
        for (Entity next : passenger.getPassengers()) {
            tickPassenger(passenger, next);
        }
        entityManager.updateEntitySection(passenger);
    }

    @Override
    public String toString() {
        // Named by dimension here; the game's toString uses the level's name from its level data.
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
