package dev.vuy.hvs.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The mod's chat text: a translatable component whose fallback is the bundled English, so a server
 * console and a client without the mod read English rather than a key.
 */
public final class HvsText {
    private static final String ENGLISH = "/assets/highvelocitystreaming/lang/en_us.json";

    private HvsText() {
    }

    public static MutableComponent of(String key, Object... args) {
        return Component.translatableWithFallback(key, english().get(key), args);
    }

    /** The bundled English, key to text, loaded once. */
    public static Map<String, String> english() {
        return English.TEXTS;
    }

    private static final class English {
        static final Map<String, String> TEXTS = load();

        private static Map<String, String> load() {
            Map<String, String> texts = new LinkedHashMap<>();
            try (InputStream stream = HvsText.class.getResourceAsStream(ENGLISH)) {
                if (stream == null) {
                    throw new IOException(ENGLISH + " is not on the class path");
                }
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                    texts.put(entry.getKey(), entry.getValue().getAsString());
                }
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
            return Collections.unmodifiableMap(texts);
        }
    }
}
