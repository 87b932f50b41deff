// Stand-in host (not part of the game, nor Fabric Loader): boots sponge-mixin, reads every fabric.mod.json on the class
// path for its entrypoints and mixin configs, applies those configs through HostClassLoader, and hands over to the game
// side (GameHost, loaded through that loader). Usage: Launcher server|client <gameDir>.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.MixinEnvironment.Side;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.ClassInfo;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {
    private static final Map<String, String> MOD_VERSIONS = new LinkedHashMap<>();
    private static final Map<String, List<String>> ENTRYPOINTS = new LinkedHashMap<>();
    private static final List<String> MIXIN_CONFIGS = new ArrayList<>();
    private static HostClassLoader loader;
    private static boolean client;

    private Launcher() {
    }

    public static void main(String[] args) throws Throwable {
        client = args.length > 0 && args[0].equals("client");
        if (System.getProperty("org.slf4j.simpleLogger.logFile") == null) {
            System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        }
        System.setProperty("mixin.service", HostMixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(client ? Side.CLIENT : Side.SERVER);
        loader = new HostClassLoader(Launcher.class.getClassLoader());
        HostMixinService.loader = loader;
        readModFiles();
        for (String config : MIXIN_CONFIGS) {
            Mixins.addConfiguration(config);
        }
        HostMixinService service = (HostMixinService) MixinService.getService();
        loader.transformer = service.createTransformer();
        MixinExtrasBootstrap.init();
        service.gotoPhase(Phase.DEFAULT);
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> game = Class.forName("standin.host.GameHost", true, loader);
        try {
            game.getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public static boolean isClient() {
        return client;
    }

    /** Mod id to version, from every fabric.mod.json found. */
    public static Map<String, String> modVersions() {
        return Collections.unmodifiableMap(MOD_VERSIONS);
    }

    /** Entrypoint class names of one kind ("main", "client", "server") in the order the mod files list them. */
    public static List<String> entrypoints(String kind) {
        return ENTRYPOINTS.getOrDefault(kind, List.of());
    }

    private static void readModFiles() throws IOException {
        Enumeration<URL> files = loader.getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            JsonObject mod = readJson(files.nextElement().openStream());
            // A missing "version" becomes "0" here, while Fabric Loader rejects a fabric.mod.json
            // without one. The mod's own top-level "environment" is never read, so every mod found
            // is loaded on both sides, unlike Fabric Loader, which skips a mod declared for the
            // other side.
            MOD_VERSIONS.put(mod.get("id").getAsString(), mod.has("version") ? mod.get("version").getAsString() : "0");
            if (mod.has("entrypoints")) {
                for (Map.Entry<String, JsonElement> kind : mod.getAsJsonObject("entrypoints").entrySet()) {
                    for (JsonElement entry : kind.getValue().getAsJsonArray()) {
                        // For an object entry only "value" is read. Its "adapter" field, which
                        // Fabric Loader uses to choose a language adapter, is ignored, so every
                        // entry here is kept as a plain class name.
                        String value = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                        ENTRYPOINTS.computeIfAbsent(kind.getKey(), k -> new ArrayList<>()).add(value);
                    }
                }
            }
            if (mod.has("mixins")) {
                for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                    if (entry.isJsonObject()) {
                        JsonObject object = entry.getAsJsonObject();
                        String environment = object.has("environment") ? object.get("environment").getAsString() : "*";
                        if (environment.equals("*") || environment.equals(client ? "client" : "server")) {
                            MIXIN_CONFIGS.add(object.get("config").getAsString());
                        }
                    } else {
                        MIXIN_CONFIGS.add(entry.getAsString());
                    }
                }
            }
        }
    }

    private static JsonObject readJson(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * Loads the target classes of every mixin the configs list for this side and reports, one line each, whether the
     * mixin was applied. Returns the mixins that were not (a @Pseudo mixin whose target is absent does not count).
     */
    public static List<String> reportMixins() throws IOException {
        List<String> notApplied = new ArrayList<>();
        int applied = 0;
        int absent = 0;
        for (String configName : MIXIN_CONFIGS) {
            JsonObject config = readJson(loader.getResourceAsStream(configName));
            String pkg = config.get("package").getAsString();
            List<String> names = new ArrayList<>();
            for (String list : List.of("mixins", client ? "client" : "server")) {
                if (config.has(list)) {
                    for (JsonElement e : config.getAsJsonArray(list)) {
                        names.add(pkg + "." + e.getAsString());
                    }
                }
            }
            for (String mixin : names) {
                byte[] bytes = HostClassLoader.readClassBytes(Launcher.class.getClassLoader(), mixin);
                if (bytes == null) {
                    System.out.println("[host] mixin " + mixin + ": NOT APPLIED: mixin class missing");
                    notApplied.add(mixin);
                    continue;
                }
                ClassNode node = new ClassNode();
                new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
                boolean pseudo = false;
                List<String> targets = new ArrayList<>();
                for (AnnotationNode a : node.invisibleAnnotations != null ? node.invisibleAnnotations : List.<AnnotationNode>of()) {
                    pseudo |= a.desc.equals("Lorg/spongepowered/asm/mixin/Pseudo;");
                    if (a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") && a.values != null) {
                        for (int i = 0; i < a.values.size(); i += 2) {
                            if (a.values.get(i).equals("value")) {
                                for (Object t : (List<?>) a.values.get(i + 1)) {
                                    targets.add(((Type) t).getClassName());
                                }
                            } else if (a.values.get(i).equals("targets")) {
                                for (Object t : (List<?>) a.values.get(i + 1)) {
                                    targets.add(((String) t).replace('/', '.'));
                                }
                            }
                        }
                    }
                }
                for (String target : targets) {
                    String result;
                    try {
                        Class.forName(target, false, loader);
                        // Mixin records an applied mixin on the mixin's own ClassInfo.
                        boolean ok = false;
                        for (IMixinInfo m : ClassInfo.forName(mixin).getAppliedMixins()) {
                            ok |= m.getClassName().equals(mixin) && m.getTargetClasses().contains(target.replace('.', '/'));
                        }
                        result = ok ? "applied" : "NOT APPLIED";
                    } catch (ClassNotFoundException e) {
                        result = pseudo ? "target absent (@Pseudo, optional)" : "NOT APPLIED: target class missing";
                    } catch (Throwable e) {
                        result = "NOT APPLIED: " + e;
                    }
                    System.out.println("[host] mixin " + mixin + " -> " + target + ": " + result);
                    if (result.equals("applied")) {
                        applied++;
                    } else if (result.startsWith("target absent")) {
                        absent++;
                    } else {
                        notApplied.add(mixin + " -> " + target);
                    }
                }
            }
        }
        System.out.println("[host] mixins applied: " + applied + ", optional targets absent: " + absent
                + ", not applied: " + notApplied.size() + (notApplied.isEmpty() ? "" : " " + notApplied));
        return notApplied;
    }
}
