// Stand-in for Fabric Loader's interface of this name: the main entrypoint the host calls.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
