package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for Fabric Loader's Knot class loader: defines the game's, the mods' and the tests'
 * classes itself, each passed through the Mixin transformer, and leaves the libraries to its parent.
 */
final class GameClassLoader extends ClassLoader {

    static {
        registerAsParallelCapable();
    }

    private static final String[] PARENT_PACKAGES = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.", "org.lwjgl.",
        "com.google.", "org.slf4j.", "org.junit.", "org.opentest4j.", "org.apiguardian.", "org.apache.maven.",
        "net.fabricmc."
    };

    private final IMixinTransformer transformer;
    private final Set<String> mixinPackages;

    GameClassLoader(ClassLoader parent, IMixinTransformer transformer, Set<String> mixinPackages) {
        super("game", parent);
        this.transformer = transformer;
        this.mixinPackages = mixinPackages;
    }

    static boolean isParentClass(String name) {
        for (String prefix : PARENT_PACKAGES) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    /** The class file of a class as it lies on the class path, or null. */
    static byte[] readClassBytes(ClassLoader source, String name) throws IOException {
        try (InputStream in = source.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (isParentClass(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                for (String mixinPackage : mixinPackages) {
                    if (name.startsWith(mixinPackage)) {
                        throw new ClassNotFoundException("Mixin class " + name + " cannot be loaded directly");
                    }
                }
                byte[] bytes;
                try {
                    bytes = readClassBytes(getParent(), name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                bytes = transformer.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }
}
