/*
 * Lets other code reach the entity manager's private section storage, its visible-entity lookup
 * and its per-chunk visibility map. The invokers run the manager's own private start/stop tracking
 * and ticking transitions directly, so the caller decides when an entity enters or leaves those
 * states.
 */
package dev.vuy.hvs.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntityLookup;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.entity.Visibility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the entity-lifecycle state and operations required by the bridge. */
@Mixin(PersistentEntitySectionManager.class)
public interface PersistentEntitySectionManagerAccessor {
    @Accessor("sectionStorage")
    EntitySectionStorage<Entity> hvs$sectionStorage();

    @Accessor("visibleEntityStorage")
    EntityLookup<Entity> hvs$visibleEntityStorage();

    /**
     * Keyed by packed chunk position longs, the same kind of key processChunkUnload receives.
     */
    @Accessor("chunkVisibility")
    Long2ObjectMap<Visibility> hvs$chunkVisibility();

    @Invoker("startTracking")
    void hvs$startTracking(EntityAccess entity);

    @Invoker("stopTracking")
    void hvs$stopTracking(EntityAccess entity);

    @Invoker("startTicking")
    void hvs$startTicking(EntityAccess entity);

    @Invoker("stopTicking")
    void hvs$stopTicking(EntityAccess entity);
}
