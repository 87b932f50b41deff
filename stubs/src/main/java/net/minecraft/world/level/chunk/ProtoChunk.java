// Stand-in for the game's class of this name: a chunk still being generated; only the members
// this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ProtoChunk extends ChunkAccess {
    private volatile ChunkStatus status = ChunkStatus.EMPTY;

    public ProtoChunk(ChunkPos pos, int minY, int height, Holder<Biome> biome) {
        super(pos, minY, height, biome, null);
    }

    protected ProtoChunk(ChunkPos pos, int minY, int height, LevelChunkSection[] sections) {
        super(pos, minY, height, null, sections);
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
        markUnsaved();
    }
}
