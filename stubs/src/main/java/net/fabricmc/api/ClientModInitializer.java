package net.fabricmc.api;

/** Stand-in for Fabric Loader's ClientModInitializer: a "client" entrypoint, run once the client is up. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
