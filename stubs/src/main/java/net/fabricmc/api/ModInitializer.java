package net.fabricmc.api;

/** Stand-in for Fabric Loader's ModInitializer: a "main" entrypoint, run at game start. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
