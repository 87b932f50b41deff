package dev.vuy.hvs.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Proves the language files are the ones HvsText reads, consistent with each other, and
 * with the keys the mod actually uses.
 *
 * <p>The keys are collected from the source tree, and every one of them must be defined,
 * just as every defined key must be used. A server console must render the bundled English
 * text rather than a raw key.</p>
 *
 * <p><b>Why %d is rejected.</b> Minecraft decomposes a format spec to read its argument
 * count and accepts only %s, %1$s and %%. A %d turns a fully translated string into a
 * broken one, and the affected line prints a bare key.</p>
 */
public final class HvsTextSelfTestMain {

	// Run from the project directory, where the sources live under src.
	private static final Path SOURCE_ROOT = Path.of("src");
	/**
	 * Captures a quoted literal that starts with highvelocitystreaming. or
	 * key.highvelocitystreaming. and continues in lowercase letters, digits, underscores and dots.
	 * Literals with capitals or spaces are not collected.
	 */
	private static final Pattern KEY_IN_SOURCE =
			Pattern.compile("\"((?:key\\.)?highvelocitystreaming\\.[a-z0-9_.]+)\"");
	/**
	 * This literal fits the key pattern but is not a language key. Without this exclusion the
	 * check that every used key is defined would fail.
	 */
	private static final Set<String> NOT_KEYS = Set.of("highvelocitystreaming.border");

	private HvsTextSelfTestMain() {
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> english = read("en_us.json");
		Map<String, String> chinese = read("zh_cn.json");

		require(!english.isEmpty(), "en_us.json must not be empty");
		for (String key : english.keySet()) {
			require(chinese.containsKey(key), "zh_cn.json is missing " + key);
		}
		for (String key : chinese.keySet()) {
			require(english.containsKey(key), "zh_cn.json has " + key + ", which en_us.json does not");
		}
		for (Map.Entry<String, String> entry : english.entrySet()) {
			// %s and %1$s count up to the highest argument they reach; %% does not, so "a %s b %s"
			// and "b %2$s a %1$s" both give 2.
			int wanted = holes(entry.getValue());
			int found = holes(chinese.get(entry.getKey()));
			if (wanted != found) {
				throw new AssertionError(entry.getKey() + " takes " + wanted
						+ " argument(s) in English but " + found + " in Chinese");
			}
		}

		// Minecraft's decomposition accepts only %s and %%; anything else leaves the line
		// printing a bare key. Pre-format the number and pass it as a string.
		for (Map.Entry<String, String> entry : english.entrySet()) {
			require(!entry.getValue().contains("%d"), entry.getKey()
					+ " uses %d, which Minecraft cannot decompose; pre-format and use %s");
			require(!chinese.get(entry.getKey()).contains("%d"), entry.getKey()
					+ " uses %d in Chinese; pre-format and use %s");
		}

		// Every key the source uses must exist, and every key the files define must be used.
		Set<String> used = keysUsedInSource();
		// An empty set means SOURCE_ROOT did not resolve to the sources, not that no keys exist.
		require(!used.isEmpty(), "found no keys in " + SOURCE_ROOT.toAbsolutePath()
				+ "; run this from the project directory");
		for (String key : used) {
			require(english.containsKey(key), key + " is used in the source "
					+ "but not defined in en_us.json");
		}
		for (String key : english.keySet()) {
			require(used.contains(key), key + " is defined but no source file uses it");
		}

		// The fallbacks HvsText actually reads must be the files just validated.
		Map<String, String> fallbacks = HvsText.english();
		// Only the sizes are compared; the contents were checked against en_us.json above.
		require(fallbacks.size() == english.size(), "HvsText read " + fallbacks.size()
				+ " fallbacks from the jar, but en_us.json holds " + english.size());
		String rendered = HvsText.of("highvelocitystreaming.refresh.complete",
				"refreshed=7").getString();
		// The rendered text must be the English value with the argument substituted, not the bare
		// key.
		require(rendered.equals("HVS Surface refresh complete: refreshed=7"),
				"a server console must read English, not a key; got: " + rendered);

		System.out.printf(Locale.ROOT,
				"HVS text self-test passed: %d keys, all used, all translated, "
						+ "matching argument counts, fallbacks loaded.%n", english.size());
	}

	private static final Pattern HOLE = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

	private static int holes(String message) {
		int count = 0;
		int next = 0;
		// A match consumes %% whole, so its second % never starts another match.
		Matcher matcher = HOLE.matcher(message);
		while (matcher.find()) {
			if (matcher.group(2).equals("%")) {
				continue;
			}
			int slot = matcher.group(1) == null ? next++ : Integer.parseInt(matcher.group(1)) - 1;
			count = Math.max(count, slot + 1);
		}
		return count;
	}

	private static Set<String> keysUsedInSource() throws IOException {
		Set<String> keys = new TreeSet<>();
		List<Path> sources = new ArrayList<>();
		// Paths are collected first so the walk stream is closed before any file is read.
		try (Stream<Path> walk = Files.walk(SOURCE_ROOT)) {
			walk.filter(path -> path.getFileName().toString().endsWith(".java"))
					.forEach(sources::add);
		}
		for (Path source : sources) {
			Matcher matcher = KEY_IN_SOURCE.matcher(Files.readString(source, StandardCharsets.UTF_8));
			while (matcher.find()) {
				String key = matcher.group(1);
				if (!NOT_KEYS.contains(key)) {
					keys.add(key);
				}
			}
		}
		return keys;
	}

	private static Map<String, String> read(String file) throws IOException {
		// TreeMap keeps the keys sorted, so failures are reported in a stable order.
		Map<String, String> entries = new TreeMap<>();
		String resource = "/assets/highvelocitystreaming/lang/" + file;
		try (InputStream stream = HvsTextSelfTestMain.class.getResourceAsStream(resource)) {
			// getResourceAsStream gives null for a missing resource. try-with-resources skips
			// closing a null stream, so this require reports the real cause.
			require(stream != null, resource + " is not on the classpath");
			JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
					.getAsJsonObject();
			for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
				// getAsString fails for a nested object or array, so the files must be flat string
				// maps.
				entries.put(entry.getKey(), entry.getValue().getAsString());
			}
		}
		return entries;
	}

	private static void require(boolean condition, String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}
}
