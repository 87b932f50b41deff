package dev.vuy.hvs.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.vuy.hvs.runtime.HvsAirRead;
import dev.vuy.hvs.runtime.HvsRuntime;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Wraps each non-passenger entity tick so the runtime can track it and, when it
 * asks for it, enable {@link HvsAirRead} for the duration of the tick.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelOutrunTerrainMixin {
    @WrapMethod(method = "tickNonPassenger")
    private void hvs$readAirWhileOutrunningTerrain(Entity entity, Operation<Void> original) {
        // Called outside the try, so endEntityTick runs only if beginEntityTick returned normally.
        boolean airReads = HvsRuntime.INSTANCE.beginEntityTick(entity);
        try {
            if (!airReads) {
                original.call(entity);
                return;
            }
            // The nested finally runs exit before endEntityTick even when the tick throws, so air
            // reads never outlast the entity's tick.
            HvsAirRead.enter();
            try {
                original.call(entity);
            } finally {
                HvsAirRead.exit();
            }
        } finally {
            HvsRuntime.INSTANCE.endEntityTick();
        }
    }
}
