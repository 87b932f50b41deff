// Stand-in host (not part of the game): the game side of the launch, loaded through HostClassLoader. It makes the game
// folder, tells the stand-in FabricLoader about it and the mods, calls the mods' entrypoints, logs which mixins applied
// and starts the stand-in dedicated server.
package standin.host;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class GameHost {
    private GameHost() {
    }

    /** args: server|client [gameDir] (default: the working directory). */
    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 1 ? args[1] : "").toAbsolutePath().normalize();
        Files.createDirectories(gameDir.resolve("config"));
        FabricLoader.getInstance().setGameDir(gameDir);
        Launcher.modVersions().forEach(FabricLoader.getInstance()::addMod);
        for (String name : Launcher.entrypoints("main")) {
            ((ModInitializer) newInstance(name)).onInitialize();
        }
        if (Launcher.isClient()) {
            IntegratedClientHost.run(gameDir);
            return;
        }
        Launcher.reportMixins();
        DedicatedServerHost.run(gameDir);
    }

    static Object newInstance(String name) throws ReflectiveOperationException {
        return Class.forName(name, true, GameHost.class.getClassLoader()).getDeclaredConstructor().newInstance();
    }
}
