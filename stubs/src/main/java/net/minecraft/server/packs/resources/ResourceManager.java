package net.minecraft.server.packs.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for Minecraft's resource manager: the mods' own resources, then the resource packs that
 * options.txt enables ({@code resourcePacks:["file/NAME",…]}, folders or zips in resourcepacks/),
 * later ones on top.
 */
public class ResourceManager {

    private record Pack(String id, Path root) {}

    private final Path gameDir;
    private final List<Pack> packs = new ArrayList<>();
    private final List<FileSystem> openZips = new ArrayList<>();

    public ResourceManager(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** Reads the packs again. */
    public void reload() {
        for (FileSystem zip : openZips) {
            try {
                zip.close();
            } catch (IOException ignored) {
            }
        }
        openZips.clear();
        packs.clear();
        for (FabricLoaderImpl.Mod mod : FabricLoaderImpl.INSTANCE.getMods()) {
            Path root = modRoot(mod.root());
            if (root != null) packs.add(new Pack(mod.id(), root));
        }
        for (String packId : enabledPacks()) {
            // Ids without the file/ prefix, such as vanilla, are skipped, so no game assets are
            // served, unlike Minecraft.
            if (!packId.startsWith("file/")) continue;
            Path path = gameDir.resolve("resourcepacks").resolve(packId.substring("file/".length()));
            try {
                if (Files.isDirectory(path)) {
                    packs.add(new Pack(packId, path));
                } else if (Files.isRegularFile(path)) {
                    FileSystem zip = FileSystems.newFileSystem(path);
                    openZips.add(zip);
                    packs.add(new Pack(packId, zip.getPath("/")));
                }
            } catch (IOException e) {
                System.out.println("[host] could not open resource pack " + packId + ": " + e.getMessage());
            }
        }
    }

    private static Path modRoot(URI root) {
        try {
            if ("jar".equals(root.getScheme())) {
                try {
                    FileSystems.newFileSystem(root, Map.of());
                } catch (FileSystemAlreadyExistsException ignored) {
                }
            }
            return Path.of(root);
        } catch (Exception e) {
            return null;
        }
    }

    private List<String> enabledPacks() {
        List<String> ids = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(gameDir.resolve("options.txt"), StandardCharsets.UTF_8)) {
                if (!line.startsWith("resourcePacks:")) continue;
                for (JsonElement id : JsonParser.parseString(line.substring("resourcePacks:".length())).getAsJsonArray()) {
                    ids.add(id.getAsString());
                }
            }
        } catch (Exception ignored) {
        }
        return ids;
    }

    /** The ids of the packs, bottom first. */
    public List<String> getPackIds() {
        return packs.stream().map(Pack::id).toList();
    }

    /** {@code assets/<ns>/<path>} in each pack that holds it, top-most first. */
    public List<Resource> getResourceStack(Identifier id) {
        List<Resource> stack = new ArrayList<>();
        // Top-most first here, unlike Minecraft, whose resource stack lists packs bottom first.
        for (int i = packs.size() - 1; i >= 0; i--) {
            Pack pack = packs.get(i);
            Path file = pack.root().resolve("assets").resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) stack.add(new Resource(pack.id(), file));
        }
        return stack;
    }

    /** {@code assets/<ns>/<path>} of the top-most pack that holds it. */
    public Optional<Resource> getResource(Identifier id) {
        return getResourceStack(id).stream().findFirst();
    }
}
