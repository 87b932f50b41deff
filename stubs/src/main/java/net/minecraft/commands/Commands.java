// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.function.Predicate;

public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The command tree; the host fires CommandRegistrationCallback with it, as Fabric does when the game makes it. */
    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    /** Which kind of server the commands are registered for. */
    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }
}
