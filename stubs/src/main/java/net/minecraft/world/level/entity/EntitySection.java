// Stand-in for the game's class of this name: the entities stored in one chunk column; only the
// members this mod calls.
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class EntitySection<T extends EntityAccess> {
    private final List<T> storage = new ArrayList<>();

    public void add(T entity) {
        storage.add(entity);
    }

    public boolean remove(T entity) {
        return storage.remove(entity);
    }

    public Stream<T> getEntities() {
        return List.copyOf(storage).stream();
    }

    public boolean isEmpty() {
        return storage.isEmpty();
    }
}
