package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Stand-in for Fabric Loader's JUnit support: boots the launcher once per test run, in a game dir
 * of the run's own ({@code target/test-game}), and has JUnit load the test classes through the
 * game's class loader, so tests call the mod with its mixins applied.
 */
public class TestSessionListener implements LauncherSessionListener {

    private ClassLoader previous;

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        previous = Thread.currentThread().getContextClassLoader();
        try {
            if (Launcher.getGameClassLoader() == null) {
                Path gameDir = Path.of("target", "test-game").toAbsolutePath();
                if (Files.exists(gameDir)) {
                    try (Stream<Path> files = Files.walk(gameDir)) {
                        files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                    }
                }
                Files.createDirectories(gameDir);
                Launcher.boot(gameDir);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in game did not start", e);
        }
        Thread.currentThread().setContextClassLoader(Launcher.getGameClassLoader());
    }

    @Override
    public void launcherSessionClosed(LauncherSession session) {
        Thread.currentThread().setContextClassLoader(previous);
    }
}
