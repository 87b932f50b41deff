/*
 * Both start and stop calls go straight to the level's own entity storage, so they change the same
 * ticking state that vanilla manages. The unload wrapper decides per chunk, by asking
 * HighVelocityStreamingClient.shouldPreserveEntityTicking, whether vanilla's stopTicking call
 * inside unload runs at all.
 */
package dev.vuy.hvs.mixin;

import com.llamalad7.mixinextras.injector.WrapWithCondition;

import dev.vuy.hvs.client.ClientEntityTickingAccess;
import dev.vuy.hvs.client.HighVelocityStreamingClient;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.entity.TransientEntitySectionManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets the client start and stop entity ticking for a chunk on its own, and keeps an unloading chunk's entities
 * ticking while the entity-tick bridge wants them.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelEntityTickingMixin implements ClientEntityTickingAccess {
    /**
     * The ClientLevel's own section manager; because it is shadowed rather than copied, ticking
     * changes made here act on the live storage.
     */
    @Shadow
    @Final
    private TransientEntitySectionManager<Entity> entityStorage;

    @Override
    public void hvs$startEntityTicking(ChunkPos pos) {
        entityStorage.startTicking(pos);
    }

    @Override
    public void hvs$stopEntityTicking(ChunkPos pos) {
        entityStorage.stopTicking(pos);
    }

    /**
     * Only the stopTicking call inside unload is wrapped. The rest of unload still runs for a
     * preserved chunk.
     */
    @WrapWithCondition(
            method = "unload",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/entity/TransientEntitySectionManager;stopTicking(Lnet/minecraft/world/level/ChunkPos;)V"
            )
    )
    private boolean hvs$keepEntityTicking(TransientEntitySectionManager<?> storage, ChunkPos pos) {
        // Returning false skips the call, so a preserved chunk's entities keep ticking after the
        // chunk unloads. Returning true lets vanilla stop them as usual.
        return !HighVelocityStreamingClient.shouldPreserveEntityTicking(pos);
    }
}
