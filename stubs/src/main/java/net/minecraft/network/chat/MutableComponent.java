// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;

/**
 * Has no equals or hashCode in this stub, so two components compare by identity; the game's
 * MutableComponent is equal by contents, siblings and style.
 */
public class MutableComponent implements Component {
    /** One format spec: %s, %n$s or %%; any other letter (or a lone % at the end) is an error. */
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    /** The formats are not kept: nothing reads them back. */
    public MutableComponent withStyle(ChatFormatting... formats) {
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (text != null) {
            out.append(text);
        } else {
            String template = fallback != null ? fallback : key;
            try {
                fill(template, out);
            } catch (IllegalArgumentException broken) {
                // The game shows the bare key for a template it cannot decompose.
                out.setLength(0);
                out.append(key);
            }
        }
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    @Override
    public String toString() {
        // Gives the plain text here; the game's toString gives a debug form of contents, siblings
        // and style.
        return getString();
    }

    private void fill(String template, StringBuilder out) {
        Matcher matcher = FORMAT.matcher(template);
        int next = 0;
        int copied = 0;
        while (matcher.find()) {
            out.append(template, copied, matcher.start());
            copied = matcher.end();
            String type = matcher.group(2);
            if ("%".equals(type) && matcher.group(1) == null) {
                out.append('%');
                continue;
            }
            if (!"s".equals(type)) {
                throw new IllegalArgumentException("unsupported format '" + matcher.group() + "'");
            }
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) {
                throw new IllegalArgumentException("no argument " + (index + 1));
            }
            Object arg = args[index];
            out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
        }
        out.append(template, copied, template.length());
    }
}
