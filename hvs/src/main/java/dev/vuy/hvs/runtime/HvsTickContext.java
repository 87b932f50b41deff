package dev.vuy.hvs.runtime;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;

/**
 * The entity the server thread is ticking, for the stall sampler. Written on the server thread
 * around each entity tick (passengers nest inside their vehicle's tick), read from the sampler
 * thread: each tick pushes one small immutable frame and publishes it through a volatile field.
 */
public final class HvsTickContext {
    private record Frame(Frame outer, Entity entity, boolean airReads, boolean keptAlive, boolean entityTicking,
            boolean loaded, boolean underTicket, boolean bridged) {
    }

    private static volatile Frame current;
    /** Whether the altitude bridge, rather than the level's entity loop, is ticking; server thread only. */
    private static boolean bridging;

    private HvsTickContext() {
    }

    public static void enter(Entity entity, boolean airReads, boolean keptAlive, boolean entityTicking,
            boolean loaded, boolean underTicket) {
        current = new Frame(current, entity, airReads, keptAlive, entityTicking, loaded, underTicket, bridging);
    }

    public static void exit() {
        Frame frame = current;
        if (frame != null) {
            current = frame.outer();
        }
    }

    public static void bridging(boolean active) {
        bridging = active;
    }

    /** The innermost entity tick in progress, described for a stall profile; null outside any. */
    public static StallProfile.TickContext current() {
        Frame frame = current;
        if (frame == null) {
            return null;
        }
        Entity entity = frame.entity();
        ChunkPos chunk = entity.chunkPosition();
        return new StallProfile.TickContext(String.valueOf(EntityType.getKey(entity.getType())), entity.getId(),
                String.valueOf(entity.getUUID()), entity.getX(), entity.getY(), entity.getZ(), chunk.x(), chunk.z(),
                frame.keptAlive(), frame.entityTicking(), frame.loaded(), frame.underTicket(), frame.airReads(),
                frame.bridged());
    }
}
