// Stand-in for the game's interface of this name: the chunks a player sees, a circle of view
// distance around its chunk; only the members this mod calls.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.world.level.ChunkPos;

public interface ChunkTrackingView {
    ChunkTrackingView EMPTY = new ChunkTrackingView() {
        @Override
        public boolean contains(int x, int z) {
            return false;
        }

        @Override
        public void forEach(Consumer<ChunkPos> action) {
        }
    };

    static ChunkTrackingView of(ChunkPos center, int viewDistance) {
        return new Positioned(center, viewDistance);
    }

    boolean contains(int x, int z);

    void forEach(Consumer<ChunkPos> action);

    record Positioned(ChunkPos center, int viewDistance) implements ChunkTrackingView {
        @Override
        public boolean contains(int x, int z) {
            long dx = x - center.x();
            long dz = z - center.z();
            // The game's view trims two chunks off each offset before comparing with the squared
            // distance, so it also counts the ring next to the border. This plain circle counts
            // fewer chunks: at distance 10 it reaches 10 chunks straight out, where the game's
            // reaches 11.
            return dx * dx + dz * dz <= (long) viewDistance * viewDistance + viewDistance;
        }

        @Override
        public void forEach(Consumer<ChunkPos> action) {
            for (int x = center.x() - viewDistance; x <= center.x() + viewDistance; x++) {
                for (int z = center.z() - viewDistance; z <= center.z() + viewDistance; z++) {
                    if (contains(x, z)) {
                        action.accept(new ChunkPos(x, z));
                    }
                }
            }
        }
    }
}
