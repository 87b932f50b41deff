// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.TagType;

/** One root field to keep: its type and name. */
public record FieldSelector(TagType<?> type, String name) {
}
