// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.resources;

/** A namespaced id such as {@code minecraft:stone}; a missing namespace means {@code minecraft}. */
public record Identifier(String namespace, String path) implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";

    public Identifier {
        if (!validNamespace(namespace) || !validPath(path)) {
            throw new IdentifierException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        }
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier(DEFAULT_NAMESPACE, path);
    }

    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? new Identifier(DEFAULT_NAMESPACE, text)
                : new Identifier(colon == 0 ? DEFAULT_NAMESPACE : text.substring(0, colon), text.substring(colon + 1));
    }

    public static Identifier tryParse(String text) {
        try {
            return parse(text);
        } catch (IdentifierException invalid) {
            return null;
        }
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    private static boolean validNamespace(String s) {
        return s.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9');
    }

    private static boolean validPath(String s) {
        return s.chars().allMatch(c -> c == '/' || c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9');
    }

    @Override
    public int compareTo(Identifier other) {
        int byPath = path.compareTo(other.path);
        return byPath != 0 ? byPath : namespace.compareTo(other.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    public static final class IdentifierException extends RuntimeException {
        public IdentifierException(String message) {
            super(message);
        }
    }
}
