// Stand-in for Fabric API's type of this name: only the members this mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class LevelRenderEvents {
    public static final Event<AfterOpaqueTerrain> AFTER_OPAQUE_TERRAIN = EventFactory.createArrayBacked(
            AfterOpaqueTerrain.class, listeners -> context -> {
                for (AfterOpaqueTerrain listener : listeners) {
                    listener.afterOpaqueTerrain(context);
                }
            });
    public static final Event<CollectSubmits> COLLECT_SUBMITS = EventFactory.createArrayBacked(
            CollectSubmits.class, listeners -> context -> {
                for (CollectSubmits listener : listeners) {
                    listener.collectSubmits(context);
                }
            });

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface AfterOpaqueTerrain {
        void afterOpaqueTerrain(LevelTerrainRenderContext context);
    }

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }
}
