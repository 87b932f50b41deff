// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;
import net.jpountz.lz4.LZ4BlockInputStream;

/** The compression of one stored chunk, by the id byte that precedes it in a region file. */
public final class RegionFileVersion {
    public static final RegionFileVersion VERSION_GZIP = new RegionFileVersion(1, "gzip");
    public static final RegionFileVersion VERSION_DEFLATE = new RegionFileVersion(2, "deflate");
    public static final RegionFileVersion VERSION_NONE = new RegionFileVersion(3, "none");
    public static final RegionFileVersion VERSION_LZ4 = new RegionFileVersion(4, "lz4");
    /** Chunk data that names its own compression; nothing here can read or write it. */
    public static final RegionFileVersion VERSION_CUSTOM = new RegionFileVersion(127, "custom");
    public static final RegionFileVersion DEFAULT = VERSION_DEFLATE;

    private final int id;
    private final String name;

    private RegionFileVersion(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Null for an unknown id. */
    public static RegionFileVersion fromId(int id) {
        return switch (id) {
            case 1 -> VERSION_GZIP;
            case 2 -> VERSION_DEFLATE;
            case 3 -> VERSION_NONE;
            case 4 -> VERSION_LZ4;
            case 127 -> VERSION_CUSTOM;
            default -> null;
        };
    }

    public int getId() {
        return id;
    }

    public InputStream wrap(InputStream in) throws IOException {
        return switch (id) {
            case 1 -> new GZIPInputStream(in);
            case 2 -> new InflaterInputStream(in);
            case 3 -> in;
            case 4 -> new LZ4BlockInputStream(in);
            default -> throw new IOException("Chunk compression " + name + " cannot be read here");
        };
    }

    public OutputStream wrap(OutputStream out) throws IOException {
        return switch (id) {
            case 1 -> new GZIPOutputStream(out);
            case 2 -> new DeflaterOutputStream(out);
            case 3 -> out;
            default -> throw new IOException("Chunk compression " + name + " cannot be written here");
        };
    }

    @Override
    public String toString() {
        return name;
    }
}
