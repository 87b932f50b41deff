package dev.vuy.hvs.mixin;

import dev.vuy.hvs.client.render.SurfaceRenderer;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.shadows.ShadowRenderer", remap = false)
public abstract class IrisShadowRendererMixin {
    /**
     * Adds the opaque Surface meshes to Iris's shadow pass after its own terrain, just before the
     * pass ends (the second write of {@code ACTIVE}, which clears it). Without Iris nothing applies.
     */
    @Inject(
            method = "renderShadows",
            at = @At(
                    value = "FIELD",
                    target = "Lnet/irisshaders/iris/shadows/ShadowRenderer;ACTIVE:Z",
                    opcode = Opcodes.PUTSTATIC,
                    ordinal = 1
            ),
            require = 0,
            remap = false
    )
    private void hvs$drawSurfaceShadowDepth(CallbackInfo callback) {
        SurfaceRenderer.drawIrisShadowOpaque(this);
    }
}
