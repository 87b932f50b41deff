// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.nbt;

/**
 * Receives a root compound field by field from {@link NbtIo#parse}: each field is offered by
 * type and name, then read whole (ENTER) or skipped unread (SKIP); HALT ends the parse.
 */
public interface StreamTagVisitor {
    enum EntryResult { ENTER, SKIP, HALT }

    /** The root's type; anything but ENTER for a compound ends the parse. */
    EntryResult visitRootEntry(TagType<?> type);

    EntryResult visitEntry(TagType<?> type, String name);

    /** A field that was entered, read whole; HALT ends the parse. */
    EntryResult visitValue(String name, Tag value);
}
