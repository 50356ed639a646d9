package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Stand-in for Minecraft's Resource: one file of one pack. */
public final class Resource {

    private final String packId;
    private final Path file;

    Resource(String packId, Path file) {
        this.packId = packId;
        this.file = file;
    }

    public InputStream getInputStream() throws IOException {
        return Files.newInputStream(file);
    }

    /** The pack that holds the file: a mod id, or {@code file/NAME} for a resource pack. */
    public String getPackId() {
        return packId;
    }
}
