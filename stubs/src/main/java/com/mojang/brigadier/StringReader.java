// Stand-in for brigadier's class of this name: only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A typed command line and a cursor into it. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    /** Reads up to the next space. */
    public String readUnquotedString() {
        int start = cursor;
        // This stops only at a space, whereas brigadier also stops at any character other than
        // letters, digits, '_', '-', '.' and '+'.
        while (canRead() && peek() != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String number = readUnquotedString();
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException invalid) {
            cursor = start;
            throw new CommandSyntaxException("Invalid integer '" + number + "'");
        }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String number = readUnquotedString();
        try {
            // Unlike brigadier, this stub accepts a leading '+'.
            if (number.isEmpty() || !number.matches("[-+]?[0-9.]+")) {
                throw new NumberFormatException(number);
            }
            return Double.parseDouble(number);
        } catch (NumberFormatException invalid) {
            cursor = start;
            throw new CommandSyntaxException("Invalid double '" + number + "'");
        }
    }
}
