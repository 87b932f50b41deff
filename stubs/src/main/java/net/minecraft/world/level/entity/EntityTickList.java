// Stand-in for the game's class of this name: the entities a level ticks, in insertion order;
// only the members this mod calls.
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;

public class EntityTickList {
    private final Map<Integer, Entity> active = new LinkedHashMap<>();

    public void add(Entity entity) {
        active.put(entity.getId(), entity);
    }

    public void remove(Entity entity) {
        active.remove(entity.getId());
    }

    public boolean contains(Entity entity) {
        return active.get(entity.getId()) == entity;
    }

    /** Visits a snapshot, so the action may add or remove entities. */
    public void forEach(Consumer<Entity> action) {
        new ArrayList<>(active.values()).forEach(action);
    }
}
