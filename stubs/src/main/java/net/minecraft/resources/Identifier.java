package net.minecraft.resources;

/** Stand-in for Minecraft's Identifier: a {@code namespace:path} name of a game object. */
public final class Identifier {

    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Parses {@code ns:path} ({@code minecraft} when no namespace is given); null when invalid. */
    public static Identifier tryParse(String location) {
        if (location == null) return null;
        int colon = location.indexOf(':');
        String namespace = colon >= 0 ? location.substring(0, colon) : DEFAULT_NAMESPACE;
        String path = colon >= 0 ? location.substring(colon + 1) : location;
        if (namespace.isEmpty()) namespace = DEFAULT_NAMESPACE;
        return isValid(namespace, false) && isValid(path, true) ? new Identifier(namespace, path) : null;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!isValid(namespace, false) || !isValid(path, true)) {
            // Throws IllegalArgumentException here, while Minecraft throws its own runtime
            // exception type for bad identifiers.
            throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    private static boolean isValid(String part, boolean path) {
        if (part.isEmpty()) return false;
        for (char c : part.toCharArray()) {
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.'
                    || (path && c == '/');
            if (!ok) return false;
        }
        return true;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier id && namespace.equals(id.namespace) && path.equals(id.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
