// Stand-in for Fabric Loader's class of this name: only the members this mod calls, plus setters for the stand-in host.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
