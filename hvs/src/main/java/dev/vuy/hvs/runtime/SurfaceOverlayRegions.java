/*
 * Converts between region coordinates, their r.X.Z.sfr file names and a single long key. parse
 * accepts only names that fileName could have produced, so for any coordinates parse(fileName(x,
 * z)) equals pack(x, z), and regionX and regionZ recover x and z from that key.
 */
package dev.vuy.hvs.runtime;

/** Name/key codec for Surface region files. */
public final class SurfaceOverlayRegions {
    private static final String PREFIX = "r.";
    private static final String SUFFIX = ".sfr";

    private SurfaceOverlayRegions() {
    }

    public static String fileName(int regionX, int regionZ) {
        return PREFIX + regionX + "." + regionZ + SUFFIX;
    }

    public static long pack(int regionX, int regionZ) {
        return ((long) regionX << 32) ^ (regionZ & 0xFFFF_FFFFL);
    }

    public static int regionX(long regionKey) {
        // The arithmetic shift restores the signed high half: X = -1 is stored as all ones in the
        // high 32 bits and comes back as -1.
        return (int) (regionKey >> 32);
    }

    public static int regionZ(long regionKey) {
        // The narrowing cast keeps only the low 32 bits, which is exactly where pack placed Z.
        return (int) regionKey;
    }

    /** Parses r.X.Z.sfr file names, returning null for anything else. */
    public static Long parse(String fileName) {
        // The length check stops prefix and suffix from overlapping: "r.sfr" starts with "r." and
        // ends with ".sfr" but is shorter than 6, and without the check the substring below would
        // get an end index before its start.
        if (fileName == null || fileName.length() < PREFIX.length() + SUFFIX.length()
                || !fileName.startsWith(PREFIX) || !fileName.endsWith(SUFFIX)) {
            return null;
        }
        String body = fileName.substring(PREFIX.length(), fileName.length() - SUFFIX.length());
        // For "r.-3.12.sfr" the body is "-3.12", the dot is at index 2, and the coordinates are -3
        // and 12; a body with no dot, or two dots as in "r.1.2.3.sfr", fails here.
        int separator = separatorBetweenCoordinates(body);
        if (separator < 0) {
            return null;
        }
        Integer regionX = parseCoordinate(body.substring(0, separator));
        Integer regionZ = parseCoordinate(body.substring(separator + 1));
        if (regionX == null || regionZ == null) {
            return null;
        }
        return pack(regionX, regionZ);
    }

    /** Returns the index of the only dot, or -1 if there is none or more than one. */
    private static int separatorBetweenCoordinates(String body) {
        int found = -1;
        for (int index = 0; index < body.length(); index++) {
            if (body.charAt(index) == '.') {
                if (found >= 0) {
                    return -1;
                }
                found = index;
            }
        }
        return found;
    }

    private static Integer parseCoordinate(String text) {
        if (text.isEmpty()) {
            return null;
        }
        int start = text.charAt(0) == '-' ? 1 : 0;
        // A lone "-" has no digits.
        if (start == text.length()) {
            return null;
        }
        // Leading zeros such as "07", and "-0", are rejected; fileName never writes them.
        if (text.charAt(start) == '0' && text.length() > 1) {
            return null;
        }
        for (int index = start; index < text.length(); index++) {
            char character = text.charAt(index);
            if (character < '0' || character > '9') {
                return null;
            }
        }
        try {
            // Digits-only text can still exceed int range, such as "2147483648", which throws here
            // and yields null.
            return Integer.valueOf(text);
        } catch (NumberFormatException overflow) {
            return null;
        }
    }
}
