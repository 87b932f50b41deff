// Stand-in host (not part of the game): the child-first class loader that passes the game's, the loader's and the
// mods' classes through the Mixin transformer. Libraries (Mixin, ASM, MixinExtras, fastutil, netty, gson, slf4j, ...)
// and the host's boot classes stay with the parent.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class HostClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static final List<String> OWNED = List.of("net.minecraft.", "com.mojang.", "net.fabricmc.", "dev.vuy.hvs.", "standin.");
    private static final List<String> BOOT = List.of("standin.host.Launcher", "standin.host.HostMixinService",
            "standin.host.HostGlobalProperties", "standin.host.HostClassLoader");

    volatile IMixinTransformer transformer;

    HostClassLoader(ClassLoader parent) {
        super("hvs-host", parent);
    }

    static boolean owns(String name) {
        for (String boot : BOOT) {
            if (name.equals(boot) || name.startsWith(boot + "$")) {
                return false;
            }
        }
        for (String prefix : OWNED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    static byte[] readClassBytes(ClassLoader loader, String name) throws IOException {
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in != null ? in.readAllBytes() : null;
        }
    }

    /**
     * Unlike ClassLoader's parent-first default, owned names skip the parent and are defined here
     * by findClass, under the per-name lock; other names delegate as usual.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!owns(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                loaded = findClass(name);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    /**
     * ClassLoader's findClass just throws; this one defines the parent's class bytes, transformed
     * once a transformer is set.
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes;
        try {
            bytes = readClassBytes(getParent(), name);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        IMixinTransformer t = transformer;
        if (t != null) {
            bytes = bytes != null ? t.transformClassBytes(name, name, bytes)
                    : t.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
        }
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
