// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.world.phys.Vec3;

/** Two block coordinates "x z"; each may be "~" or "~offset", relative to the source's position. */
public class ColumnPosArgument implements ArgumentType<ColumnPosArgument.Column> {
    /** The parsed column before it is resolved against a source. */
    public record Column(boolean relativeX, double x, boolean relativeZ, double z) {
    }

    public static ColumnPosArgument columnPos() {
        return new ColumnPosArgument();
    }

    public static ColumnPos getColumnPos(CommandContext<CommandSourceStack> context, String name) {
        Column column = context.getArgument(name, Column.class);
        Vec3 at = column.relativeX() || column.relativeZ() ? context.getSource().getPosition() : Vec3.ZERO;
        return new ColumnPos((int) Math.floor(column.relativeX() ? at.x + column.x() : column.x()),
                (int) Math.floor(column.relativeZ() ? at.z + column.z() : column.z()));
    }

    /**
     * Only parse is overridden, so tab completion offers nothing here, unlike the game's column
     * argument, which suggests coordinates such as "~ ~".
     */
    @Override
    public Column parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        boolean relativeX = relative(reader);
        double x = coordinate(reader, relativeX);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw new CommandSyntaxException("Incomplete (expected 2 coordinates)");
        }
        reader.setCursor(reader.getCursor() + 1);
        boolean relativeZ = relative(reader);
        return new Column(relativeX, x, relativeZ, coordinate(reader, relativeZ));
    }

    private static boolean relative(StringReader reader) {
        if (reader.canRead() && reader.peek() == '~') {
            reader.setCursor(reader.getCursor() + 1);
            return true;
        }
        return false;
    }

    private static double coordinate(StringReader reader, boolean relative) throws CommandSyntaxException {
        if (relative) {
            return reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0D;
        }
        return reader.readInt();
    }
}
