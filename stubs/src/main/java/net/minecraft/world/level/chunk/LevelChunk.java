// Stand-in for the game's class of this name: a finished chunk held by a level; only the members
// this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        super(pos, level.getMinY(), level.getHeight(), biome, null);
        this.level = level;
    }

    /** Promotes a generated proto chunk: keeps its sections. */
    public LevelChunk(Level level, ProtoChunk proto) {
        super(proto.getPos(), proto.getMinY(), proto.getHeight(), null, proto.getSections());
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.FULL;
    }
}
