// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.network.chat;

/** A chat text: a literal or a translatable message and appended siblings. */
public interface Component {
    /** The plain text: translatable messages use their fallback (the server has no mod language files), else the key. */
    String getString();

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args);
    }
}
