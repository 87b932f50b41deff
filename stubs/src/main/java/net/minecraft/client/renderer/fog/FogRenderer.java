// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;

/** Fog from the render distance alone: it ends at the render distance and starts 10% before it. */
public class FogRenderer {
    public FogData setupFog(Camera camera, int renderDistanceChunks, DeltaTracker deltaTracker, float darkness,
            ClientLevel level) {
        FogData fog = new FogData();
        float end = renderDistanceChunks * 16.0F;
        fog.renderDistanceStart = end * 0.9F;
        fog.renderDistanceEnd = end;
        fog.environmentalStart = end;
        fog.environmentalEnd = end;
        fog.skyEnd = end;
        fog.cloudEnd = end;
        return fog;
    }
}
