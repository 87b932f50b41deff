// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.core;

/** A reference to a registry value. */
public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }

    /** The entry's id as text; a direct holder has none. */
    default String getRegisteredName() {
        return "[unregistered]";
    }

    /** A holder of a registered entry, named by its key. */
    record Reference<T>(net.minecraft.resources.ResourceKey<T> key, T value) implements Holder<T> {
        @Override
        public String getRegisteredName() {
            return key.identifier().toString();
        }
    }
}
