// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.nbt;

public class NbtException extends RuntimeException {
    public NbtException(String message) {
        super(message);
    }
}
