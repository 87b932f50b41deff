// Stand-in for brigadier's class of this name: only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What parsing a line gave: the context to run and its command, or why the line does not parse. */
public class ParseResults<S> {
    private final CommandContext<S> context;
    private final Command<S> command;
    private final CommandSyntaxException exception;

    public ParseResults(CommandContext<S> context, Command<S> command, CommandSyntaxException exception) {
        this.context = context;
        this.command = command;
        this.exception = exception;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    public Command<S> getCommand() {
        return command;
    }

    public CommandSyntaxException getException() {
        return exception;
    }
}
