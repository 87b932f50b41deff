// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/** A placeholder atlas: every sprite asked for gets the whole atlas. */
public class TextureAtlas {
    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new ConcurrentHashMap<>();

    public TextureAtlas(Identifier location) {
        this.location = location;
    }

    public Identifier location() {
        return location;
    }

    public TextureAtlasSprite getSprite(Identifier sprite) {
        return sprites.computeIfAbsent(sprite, id -> new TextureAtlasSprite(location, id, 0.0F, 1.0F, 0.0F, 1.0F));
    }
}
