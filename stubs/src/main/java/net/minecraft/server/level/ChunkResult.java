// Stand-in for the game's interface of this name: a chunk or the error that kept it; only the
// members this mod calls.
package net.minecraft.server.level;

public interface ChunkResult<T> {
    static <T> ChunkResult<T> of(T value) {
        return new Success<>(value);
    }

    static <T> ChunkResult<T> error(String error) {
        return new Fail<>(error);
    }

    T orElse(T other);

    String getError();

    record Success<T>(T value) implements ChunkResult<T> {
        @Override
        public T orElse(T other) {
            return value;
        }

        @Override
        public String getError() {
            return null;
        }
    }

    record Fail<T>(String error) implements ChunkResult<T> {
        @Override
        public T orElse(T other) {
            return other;
        }

        @Override
        public String getError() {
            return error;
        }
    }
}
