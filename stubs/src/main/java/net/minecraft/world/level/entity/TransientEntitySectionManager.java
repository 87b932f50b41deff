// Stand-in for the game's class of this name: only the members this mod calls. Here nothing reads back which chunks'
// entities tick, so starting and stopping keep nothing.
package net.minecraft.world.level.entity;

import net.minecraft.world.level.ChunkPos;

public class TransientEntitySectionManager<T extends EntityAccess> {
    public void startTicking(ChunkPos pos) {
    }

    public void stopTicking(ChunkPos pos) {
    }
}
