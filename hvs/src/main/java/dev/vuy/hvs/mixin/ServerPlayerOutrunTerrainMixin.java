/*
 * Wraps each server player tick so that, when the runtime's beginEntityTick reports air reads for
 * this player, the whole tick runs between HvsAirRead.enter and exit, and endEntityTick always
 * runs afterwards, even if the tick throws.
 */
package dev.vuy.hvs.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.vuy.hvs.runtime.HvsAirRead;
import dev.vuy.hvs.runtime.HvsRuntime;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerOutrunTerrainMixin {
    @WrapMethod(method = "doTick")
    private void hvs$readAirWhileOutrunningTerrain(Operation<Void> original) {
        boolean airReads = HvsRuntime.INSTANCE.beginEntityTick((ServerPlayer) (Object) this);
        try {
            if (!airReads) {
                original.call();
                return;
            }
            // exit has its own finally, so the air-read scope closes before endEntityTick runs.
            HvsAirRead.enter();
            try {
                original.call();
            } finally {
                HvsAirRead.exit();
            }
        } finally {
            HvsRuntime.INSTANCE.endEntityTick();
        }
    }
}
