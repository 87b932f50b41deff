// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.nbt;

/** Counts bytes read against a quota; the unlimited one never refuses. */
public final class NbtAccounter {
    private final long quota;
    private long usage;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) {
            throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + usage
                    + " bytes where max allowed: " + quota);
        }
    }
}
