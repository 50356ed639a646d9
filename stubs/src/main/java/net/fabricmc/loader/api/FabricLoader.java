package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.FabricLoaderImpl;

/** Stand-in for Fabric Loader's FabricLoader: the game dir, the config dir and the mods' entrypoints. */
public interface FabricLoader {

    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    /** The folder the game runs in. */
    Path getGameDir();

    /** {@code <game dir>/config}. */
    Path getConfigDir();

    /** Instances of the classes that the mods name under this entrypoint key, in mod order. */
    <T> List<T> getEntrypoints(String key, Class<T> type);
}
