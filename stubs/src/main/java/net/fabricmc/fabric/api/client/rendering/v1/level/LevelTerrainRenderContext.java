// Stand-in for Fabric API's type of this name: only the members this mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public interface LevelTerrainRenderContext {
    LevelRenderer levelRenderer();

    LevelRenderState levelState();

    ChunkSectionsToRender sectionsToRender();
}
