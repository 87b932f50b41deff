// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

public class EntityLookup<T extends EntityAccess> {
    private final Int2ObjectMap<T> byId = new Int2ObjectLinkedOpenHashMap<>();

    public void add(T entity) {
        byId.put(entity.getId(), entity);
    }

    public void remove(T entity) {
        byId.remove(entity.getId());
    }

    public T getEntity(int id) {
        return byId.get(id);
    }

    public Iterable<T> getAll() {
        return byId.values();
    }
}
