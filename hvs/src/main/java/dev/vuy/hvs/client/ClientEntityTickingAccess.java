/*
 * Lets a chunk's client-side entity ticking be started or stopped by position.
 */
package dev.vuy.hvs.client;

import net.minecraft.world.level.ChunkPos;

public interface ClientEntityTickingAccess {
    void hvs$startEntityTicking(ChunkPos pos);
    void hvs$stopEntityTicking(ChunkPos pos);
}
