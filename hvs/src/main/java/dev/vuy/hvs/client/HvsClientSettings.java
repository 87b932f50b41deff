package dev.vuy.hvs.client;

import dev.vuy.hvs.HighVelocityStreamingMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

/**
 * Client switches kept in {@code highvelocitystreaming-client.properties}: the network statistics
 * overlay (off by default) and the client disk cache (on by default). The folder is the property
 * highvelocitystreaming.clientConfigDir, else the loader's config folder; without either the
 * defaults are used and nothing is saved.
 */
public final class HvsClientSettings {
    private static final Logger LOGGER = HighVelocityStreamingMod.LOGGER;
    public static final HvsClientSettings INSTANCE = new HvsClientSettings();
    private static final String FILE_NAME = "highvelocitystreaming-client.properties";

    private final Path file = locate();
    private volatile boolean statisticsEnabled;
    private volatile boolean diskCacheEnabled = true;

    private HvsClientSettings() {
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
            statisticsEnabled = Boolean.parseBoolean(properties.getProperty("statistics", "false").trim());
            diskCacheEnabled = Boolean.parseBoolean(properties.getProperty("clientCache", "true").trim());
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.warn("Could not read {}; using defaults", file, e);
        }
    }

    public boolean statisticsEnabled() {
        return statisticsEnabled;
    }

    public void setStatisticsEnabled(boolean enabled) {
        statisticsEnabled = enabled;
        save();
    }

    public boolean diskCacheEnabled() {
        return diskCacheEnabled;
    }

    public void setDiskCacheEnabled(boolean enabled) {
        diskCacheEnabled = enabled;
        save();
    }

    /** Written to a temporary file and moved over the old one, so a crash never leaves half a file. */
    private synchronized void save() {
        if (file == null) {
            return;
        }
        Properties properties = new Properties();
        properties.setProperty("statistics", Boolean.toString(statisticsEnabled));
        properties.setProperty("clientCache", Boolean.toString(diskCacheEnabled));
        Path temporary = file.resolveSibling(FILE_NAME + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                properties.store(writer, "HVS client settings");
            }
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOGGER.warn("Could not save {}", file, e);
        }
    }

    private static Path locate() {
        String configured = System.getProperty("highvelocitystreaming.clientConfigDir");
        if (configured != null && !configured.isBlank()) {
            return Path.of(configured).resolve(FILE_NAME);
        }
        try {
            FabricLoader loader = FabricLoader.getInstance();
            Path config = loader == null ? null : loader.getConfigDir();
            return config == null ? null : config.resolve(FILE_NAME);
        } catch (RuntimeException | LinkageError e) {
            // No loader (a tool or a self-test): defaults only.
            return null;
        }
    }
}
