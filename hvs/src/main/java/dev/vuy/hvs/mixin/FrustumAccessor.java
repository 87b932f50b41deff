/*
 * Exposes Frustum's private JOML intersection object so callers can run their own culling tests
 * against the current frustum.
 */
package dev.vuy.hvs.mixin;

import net.minecraft.client.renderer.culling.Frustum;

import org.joml.FrustumIntersection;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Frustum.class)
public interface FrustumAccessor {
    @Accessor("intersection")
    FrustumIntersection hvs$getIntersection();
}
