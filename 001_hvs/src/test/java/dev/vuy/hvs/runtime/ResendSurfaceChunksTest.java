package dev.vuy.hvs.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.vuy.hvs.network.HvsFlightState;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/**
 * A refreshed or prebaked column (keyed by ChunkPos.pack, as SurfaceRefreshService and HvsPrebakeBridge hand it over)
 * is forgotten from a flying player's sent set, so it is streamed again. The host has no player yet, so the player's
 * state is set up here directly.
 */
class ResendSurfaceChunksTest {
    @Test
    void theRefreshedColumnIsResentAndNotItsMirror() throws Exception {
        Class<?> stateClass = Class.forName(HvsRuntime.class.getName() + "$PlayerState");
        Constructor<?> constructor = stateClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object state = constructor.newInstance();
        field(stateClass, "mode").set(state, HvsFlightState.FLIGHT_WORLD);
        field(stateClass, "streamDimension").set(state, Level.OVERWORLD);
        LongOpenHashSet sent = (LongOpenHashSet) field(stateClass, "sent").get(state);
        long refreshed = runtimeKey(3, -7);
        long mirror = runtimeKey(-7, 3);
        sent.addAll(LongSet.of(refreshed, mirror));
        @SuppressWarnings("unchecked")
        Map<UUID, Object> players = (Map<UUID, Object>) field(HvsRuntime.class, "players").get(HvsRuntime.INSTANCE);
        UUID player = UUID.randomUUID();
        players.put(player, state);
        try {
            HvsRuntime.INSTANCE.resendSurfaceChunks(Level.OVERWORLD, LongSet.of(ChunkPos.pack(3, -7)));
        } finally {
            players.remove(player);
        }
        assertEquals(LongSet.of(mirror), sent);
    }

    /** HvsRuntime's own key layout: x in the high 32 bits. */
    private static long runtimeKey(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
