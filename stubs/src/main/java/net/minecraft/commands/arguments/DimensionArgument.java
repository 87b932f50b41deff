// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;

/** A dimension id such as minecraft:the_nether; resolved to the server's level of that id. */
public class DimensionArgument implements ArgumentType<Identifier> {
    public static DimensionArgument dimension() {
        return new DimensionArgument();
    }

    public static ServerLevel getDimension(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        Identifier id = context.getArgument(name, Identifier.class);
        ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null) {
            throw new CommandSyntaxException("Invalid dimension: " + id);
        }
        return level;
    }

    /**
     * Only parse is overridden, so tab completion offers nothing here, unlike the game's dimension
     * argument, which suggests the ids of the loaded dimensions.
     */
    @Override
    public Identifier parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readUnquotedString();
        try {
            return Identifier.parse(text);
        } catch (Identifier.IdentifierException invalid) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid dimension id '" + text + "'");
        }
    }
}
