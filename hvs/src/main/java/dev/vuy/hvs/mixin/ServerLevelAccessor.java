/*
 * Exposes the level's private entity manager and entity tick list. This gives other code the same
 * PersistentEntitySectionManager instance that the unload hook and the manager accessor act on.
 */
package dev.vuy.hvs.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityTickList;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes level-owned entity collections needed by the replacement lifecycle. */
@Mixin(ServerLevel.class)
public interface ServerLevelAccessor {
    @Accessor("entityManager")
    PersistentEntitySectionManager<Entity> hvs$getEntityManager();

    @Accessor("entityTickList")
    EntityTickList hvs$getEntityTickList();
}
