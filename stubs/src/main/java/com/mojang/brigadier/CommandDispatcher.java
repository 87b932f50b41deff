// Stand-in for brigadier's class of this name: only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Holds the command tree; parses a typed line (words separated by single spaces) and runs it. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getException() != null) {
            throw parse.getException();
        }
        if (parse.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + parse.getContext().getInput());
        }
        return parse.getCommand().run(parse.getContext());
    }

    public ParseResults<S> parse(String command, S source) {
        // Brigadier's own parse keeps a leading slash, but this stub strips it before reading.
        StringReader reader = new StringReader(command.startsWith("/") ? command.substring(1) : command);
        Map<String, Object> arguments = new HashMap<>();
        CommandSyntaxException[] error = new CommandSyntaxException[1];
        CommandNode<S> end = parseNodes(root, reader, source, arguments, error);
        CommandContext<S> context = new CommandContext<>(source, reader.getString(), arguments);
        // On failure this stub keeps a single error and none of the part already read, while
        // brigadier's results keep the partial context and an error for each failed node.
        if (end == null) {
            return new ParseResults<>(context, null, error[0] != null ? error[0]
                    : new CommandSyntaxException("Unknown or incomplete command: " + reader.getString()));
        }
        return new ParseResults<>(context, end.getCommand(), null);
    }

    /** Walks the children that fit the next word (a matching literal before any argument); gives the last node or null. */
    private CommandNode<S> parseNodes(CommandNode<S> node, StringReader reader, S source,
            Map<String, Object> arguments, CommandSyntaxException[] error) {
        if (!reader.canRead()) {
            return node;
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                error[0] = new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data at: "
                        + reader.getRemaining());
                return null;
            }
            reader.setCursor(reader.getCursor() + 1);
        }
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        reader.setCursor(start);
        List<CommandNode<S>> candidates = new ArrayList<>();
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode<S>) {
            candidates.add(literal);
        } else {
            for (CommandNode<S> child : node.getChildren()) {
                if (!(child instanceof LiteralCommandNode<S>)) {
                    candidates.add(child);
                }
            }
        }
        for (CommandNode<S> child : candidates) {
            reader.setCursor(start);
            if (!child.canUse(source)) {
                continue;
            }
            Object value;
            try {
                value = child.parse(reader);
            } catch (CommandSyntaxException invalid) {
                error[0] = invalid;
                continue;
            }
            Map<String, Object> branch = new HashMap<>(arguments);
            if (!(child instanceof LiteralCommandNode<S>)) {
                branch.put(child.getName(), value);
            }
            CommandNode<S> end = parseNodes(child, reader, source, branch, error);
            // The first child whose branch reads to the end of the line wins here, whereas
            // brigadier parses every candidate and keeps the best result.
            if (end != null) {
                arguments.putAll(branch);
                return end;
            }
        }
        if (error[0] == null) {
            error[0] = new CommandSyntaxException("Unknown or incomplete command, see below for error at: " + reader.getRemaining());
        }
        return null;
    }
}
