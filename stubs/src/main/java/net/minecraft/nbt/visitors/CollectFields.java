// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.nbt.visitors;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagType;

/**
 * Keeps only the selected root fields (name and type both match) and skips the rest unread;
 * the parse stops once every selected field was found.
 */
public class CollectFields implements StreamTagVisitor {
    private final List<FieldSelector> missing;
    private CompoundTag result;

    public CollectFields(FieldSelector... selectors) {
        this.missing = new ArrayList<>(List.of(selectors));
    }

    @Override
    public EntryResult visitRootEntry(TagType<?> type) {
        if (type != CompoundTag.TYPE) {
            return EntryResult.HALT;
        }
        result = new CompoundTag();
        return missing.isEmpty() ? EntryResult.HALT : EntryResult.ENTER;
    }

    @Override
    public EntryResult visitEntry(TagType<?> type, String name) {
        return missing.stream().anyMatch(s -> s.type() == type && s.name().equals(name))
                ? EntryResult.ENTER : EntryResult.SKIP;
    }

    @Override
    public EntryResult visitValue(String name, Tag value) {
        result.put(name, value);
        missing.removeIf(s -> s.type() == value.getType() && s.name().equals(name));
        return missing.isEmpty() ? EntryResult.HALT : EntryResult.ENTER;
    }

    /** The collected compound, or null when the root was not a compound. */
    public Tag getResult() {
        return result;
    }
}
