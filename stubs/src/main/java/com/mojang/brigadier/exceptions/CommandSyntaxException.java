// Stand-in for brigadier's class of this name: only the members this mod calls.
package com.mojang.brigadier.exceptions;

/** A command line that cannot be parsed or run; the message says why. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
    }
}
