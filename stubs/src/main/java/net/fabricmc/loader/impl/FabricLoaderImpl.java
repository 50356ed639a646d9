package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Stand-in for Fabric Loader's loader state: the mods found through the {@code fabric.mod.json}
 * files on the class path, the game dir, and the class loader that the game's classes live in.
 */
public final class FabricLoaderImpl implements FabricLoader {

    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    /** One mod, as its fabric.mod.json describes it. */
    public record Mod(String id, String name, URI root, Map<String, List<String>> entrypoints, List<String> mixins) {}

    private final List<Mod> mods = new ArrayList<>();
    private Path gameDir = Path.of("").toAbsolutePath();
    private ClassLoader gameClassLoader;

    private FabricLoaderImpl() {}

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
    }

    public void setGameClassLoader(ClassLoader loader) {
        this.gameClassLoader = loader;
    }

    public List<Mod> getMods() {
        return mods;
    }

    /** Reads every fabric.mod.json that the loader sees. */
    public void discoverMods(ClassLoader loader) throws IOException {
        mods.clear();
        Enumeration<URL> found = loader.getResources("fabric.mod.json");
        while (found.hasMoreElements()) {
            URL url = found.nextElement();
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Map<String, List<String>> entrypoints = new LinkedHashMap<>();
                if (json.has("entrypoints")) {
                    for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("entrypoints").entrySet()) {
                        List<String> classes = new ArrayList<>();
                        for (JsonElement value : entry.getValue().getAsJsonArray()) {
                            // The adapter key of the object form is not read, so every entrypoint
                            // is built through its no-argument constructor, whereas Fabric Loader
                            // hands the entry to the named language adapter.
                            classes.add(value.isJsonObject() ? value.getAsJsonObject().get("value").getAsString() : value.getAsString());
                        }
                        entrypoints.put(entry.getKey(), classes);
                    }
                }
                List<String> mixins = new ArrayList<>();
                if (json.has("mixins")) {
                    for (JsonElement value : json.getAsJsonArray("mixins")) {
                        mixins.add(value.isJsonObject() ? value.getAsJsonObject().get("config").getAsString() : value.getAsString());
                    }
                }
                String id = json.get("id").getAsString();
                String file = url.toString();
                URI root = URI.create(file.substring(0, file.length() - "fabric.mod.json".length()));
                mods.add(new Mod(id, json.has("name") ? json.get("name").getAsString() : id, root, entrypoints, mixins));
            }
        }
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Mod mod : mods) {
            for (String className : mod.entrypoints().getOrDefault(key, List.of())) {
                try {
                    Class<?> cls = Class.forName(className, true, gameClassLoader);
                    // Each call builds new instances, and a failure becomes an
                    // IllegalStateException, whereas Fabric Loader keeps one instance per
                    // entrypoint and throws EntrypointException.
                    result.add(type.cast(cls.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not create entrypoint " + className + " of " + mod.id(), e);
                }
            }
        }
        return result;
    }
}
