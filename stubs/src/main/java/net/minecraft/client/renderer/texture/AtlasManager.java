// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new ConcurrentHashMap<>();

    public TextureAtlas getAtlasOrThrow(Identifier atlas) {
        return atlases.computeIfAbsent(atlas, TextureAtlas::new);
    }
}
