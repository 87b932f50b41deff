// Stand-in for the game's class of this name: only the members this mod calls. Here it keeps the chunks whose
// entities tick.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.world.level.ChunkPos;

public class TransientEntitySectionManager<T extends EntityAccess> {
    private final LongOpenHashSet tickingChunks = new LongOpenHashSet();

    public void startTicking(ChunkPos pos) {
        tickingChunks.add(pos.pack());
    }

    public void stopTicking(ChunkPos pos) {
        tickingChunks.remove(pos.pack());
    }

    public boolean isTicking(ChunkPos pos) {
        return tickingChunks.contains(pos.pack());
    }
}
