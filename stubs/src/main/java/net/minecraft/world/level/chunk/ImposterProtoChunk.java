// Stand-in for the game's class of this name: a finished chunk seen as a proto chunk; only the
// members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ImposterProtoChunk extends ProtoChunk {
    public ImposterProtoChunk(LevelChunk wrapped) {
        super(wrapped.getPos(), wrapped.getMinY(), wrapped.getHeight(), wrapped.getSections());
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.FULL;
    }
}
