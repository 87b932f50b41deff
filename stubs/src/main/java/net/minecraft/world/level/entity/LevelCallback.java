// Stand-in for the game's interface of this name: how the entity manager tells its level that an
// entity starts or stops being tracked or ticked.
package net.minecraft.world.level.entity;

public interface LevelCallback<T> {
    void onTrackingStart(T entity);

    void onTrackingEnd(T entity);

    void onTickingStart(T entity);

    void onTickingEnd(T entity);
}
