// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements EntityAccess {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private int id = ENTITY_COUNTER.incrementAndGet();
    private final EntityType<?> type;
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private float yHeadRot;
    private boolean onGround;
    private boolean removed;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    /**
     * Every entity gets this 0.6 by 1.8 box here, while in the game its type sets the size.
     */
    protected float width = 0.6F;
    protected float height = 1.8F;
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int getId() {
        return id;
    }

    /** The client's copy of an entity takes the server's id. */
    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void absSnapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public AABB getBoundingBox() {
        double half = width / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isAlwaysTicking() {
        return false;
    }

    public void tick() {
        // The game's base Entity.tick does not move the entity; this stub moves it by its velocity
        // on each tick.
        tickCount++;
        move(deltaMovement);
    }

    /** Moves as far as the level's block collisions let the box go; blocked while moving down, it stands on ground. */
    public void move(Vec3 movement) {
        Vec3 allowed = movement.lengthSqr() == 0.0 ? movement : collideBoundingBox(this, movement, getBoundingBox(), level, List.of());
        setPos(x + allowed.x, y + allowed.y, z + allowed.z);
        onGround = movement.y < 0.0 && allowed.y != movement.y;
    }

    /** The unit vector the entity looks along, from its pitch and yaw. */
    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored and the current rotation is used, where the game interpolates
        // from the previous tick's rotation.
        double pitch = Math.toRadians(getXRot());
        double yaw = -Math.toRadians(getYRot());
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return getRootVehicle() == other.getRootVehicle();
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public Iterable<Entity> getIndirectPassengers() {
        List<Entity> all = new ArrayList<>();
        for (Entity passenger : passengers) {
            all.add(passenger);
            passenger.getIndirectPassengers().forEach(all::add);
        }
        return all;
    }

    public boolean startRiding(Entity vehicle) {
        // The game dismounts an entity that already rides before mounting it and refuses riding
        // cycles; this stub refuses any rider that already has a vehicle and does not check for
        // cycles.
        if (this.vehicle != null || vehicle == this) {
            return false;
        }
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public LivingEntity getControllingPassenger() {
        // The game's base Entity returns null here and lets riding types choose; this stub gives
        // the first passenger if it is living.
        return !passengers.isEmpty() && passengers.getFirst() instanceof LivingEntity living ? living : null;
    }

    /**
     * The movement that the shapes (the given ones and the level's block collisions) leave to the box: along y first,
     * then along the longer and the shorter horizontal axis, each cut where the box would meet a shape.
     */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level,
            List<net.minecraft.world.phys.shapes.VoxelShape> entityShapes) {
        List<AABB> shapes = new ArrayList<>();
        for (net.minecraft.world.phys.shapes.VoxelShape shape : entityShapes) {
            if (!shape.isEmpty()) {
                // Each shape counts as its whole bounding box here, with no step-up or world
                // border, unlike the game's collision.
                shapes.add(shape.bounds());
            }
        }
        for (net.minecraft.world.phys.shapes.VoxelShape shape : level.getBlockCollisions(entity, box.expandTowards(movement))) {
            if (!shape.isEmpty()) {
                shapes.add(shape.bounds());
            }
        }
        double dy = clip(shapes, box, 1, movement.y);
        box = box.move(0.0, dy, 0.0);
        boolean xFirst = Math.abs(movement.x) >= Math.abs(movement.z);
        double dx = xFirst ? clip(shapes, box, 0, movement.x) : 0.0;
        double dz = clip(shapes, box.move(dx, 0.0, 0.0), 2, movement.z);
        if (!xFirst) {
            dx = clip(shapes, box.move(0.0, 0.0, dz), 0, movement.x);
        }
        return new Vec3(dx, dy, dz);
    }

    /** How far the box can go along the axis (0 x, 1 y, 2 z) before it meets a shape that overlaps it across. */
    private static double clip(List<AABB> shapes, AABB box, int axis, double move) {
        if (Math.abs(move) < 1.0E-7) {
            return 0.0;
        }
        double[] b = {box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ};
        for (AABB shape : shapes) {
            double[] s = {shape.minX, shape.minY, shape.minZ, shape.maxX, shape.maxY, shape.maxZ};
            boolean across = true;
            for (int other = 0; other < 3; other++) {
                across &= other == axis || s[other + 3] - 1.0E-7 > b[other] && s[other] + 1.0E-7 < b[other + 3];
            }
            if (!across) {
                continue;
            }
            if (move > 0.0 && s[axis] >= b[axis + 3] - 1.0E-7) {
                move = Math.min(move, s[axis] - b[axis + 3]);
            } else if (move < 0.0 && s[axis + 3] <= b[axis] + 1.0E-7) {
                move = Math.max(move, s[axis + 3] - b[axis]);
            }
        }
        return move;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
