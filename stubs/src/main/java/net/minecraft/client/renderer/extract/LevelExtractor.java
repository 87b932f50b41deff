// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.renderer.extract;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.entity.Entity;

public class LevelExtractor {
    private final LevelRenderer levelRenderer;

    public LevelExtractor(LevelRenderer levelRenderer) {
        this.levelRenderer = levelRenderer;
    }

    public boolean isEntityVisible(Entity entity) {
        return levelRenderer.isSectionCompiledAndVisible(entity.blockPosition());
    }
}
