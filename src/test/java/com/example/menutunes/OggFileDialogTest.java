/*
 * Adds a custom track from an OGG file through the config screen's folder button. The test copies
 * a bundled tone to a temp file named My Tune.ogg, opens the add form and presses the folder
 * button. It then waits for an AWT FileDialog, types the file's path with java.awt.Robot and
 * presses Enter. Next it waits for the mod's copy under config/menutunes/sounds, checks that the
 * track lists change only on a game tick, and plays the new track through FileMusicPlayer. AWT
 * windows and key events need a real display.
 */
package com.example.menutunes;

import static com.example.menutunes.ConfigScreenTest.clickText;
import static com.example.menutunes.ConfigScreenTest.frames;
import static com.example.menutunes.TestGame.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.menutunes.config.MenuTunesConfig;

import java.awt.FileDialog;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8: an OGG file picked in the JDK's file dialog (run under a display such as Xvfb). */
class OggFileDialogTest {

    /**
     * The id expected for a file named My Tune.ogg, whose copy is named my_tune.ogg.
     */
    private static final String TRACK = "menutunes:custom_my_tune";

    /** Types as a player does, key by key. */
    private static void type(Robot robot, String text) {
        for (char c : text.toCharArray()) {
            // getExtendedKeyCodeForChar gives the key of the unshifted character, so upper-case
            // letters and the underscore (Shift plus minus) need Shift held around the key press.
            boolean shift = Character.isUpperCase(c) || c == '_';
            int key = c == '_' ? KeyEvent.VK_MINUS : KeyEvent.getExtendedKeyCodeForChar(c);
            if (shift) robot.keyPress(KeyEvent.VK_SHIFT);
            robot.keyPress(key);
            robot.keyRelease(key);
            if (shift) robot.keyRelease(KeyEvent.VK_SHIFT);
        }
    }

    private static boolean until(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 100 ms for up to 15 s and returns a final check, so a condition that becomes
        // true right at the deadline still passes.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(100);
        return done.getAsBoolean();
    }

    @Test
    void pickedOggIsCopiedAddedEnabledAndPlays(@TempDir Path dir) throws Exception {
        Path song = dir.resolve("My Tune.ogg");
        Files.copy(Path.of(getClass().getResource("/tone.ogg").toURI()), song);
        Path copy = FabricLoader.getInstance().getConfigDir().resolve("menutunes/sounds/my_tune.ogg");
        // A copy left by an earlier run would let the wait below pass at once, so it is removed
        // first.
        Files.deleteIfExists(copy);
        MenuTunesConfig config = TestGame.freshConfig();
        ConfigScreenTest.open();
        assertTrue(clickText("＋"));
        frames(11);
        assertTrue(clickText("📁"));

        assertTrue(until(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof FileDialog && w.isShowing())),
                "the file dialog did not open");
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        // The half-second pause gives the dialog time to take focus before any keys are sent.
        robot.delay(500);
        type(robot, song.toAbsolutePath().toString());
        robot.keyPress(KeyEvent.VK_ENTER);
        robot.keyRelease(KeyEvent.VK_ENTER);

        assertTrue(until(() -> Files.isRegularFile(copy)), "the file was not copied");
        // The copy is made off the game thread. After 300 ms the lists must still be unchanged,
        // and only the tick below applies the new track.
        Thread.sleep(300);
        assertTrue(config.customTracks.isEmpty(), "the track lists changed off the game's thread");
        tick(1);
        assertTrue(config.customTracks.stream().anyMatch(t -> t.id.equals(TRACK)), "no track was added");
        MenuTunesConfig.CustomTrack track = config.customTracks.get(0);
        assertEquals("My Tune", track.displayName);
        // filePath points at the copy in the config folder, not at the picked temp file.
        assertEquals(copy.toAbsolutePath().toString(), track.filePath);
        assertTrue(config.enabledTracks.contains(TRACK));
        assertTrue(TestGame.savedConfig().getAsJsonArray("customTracks").toString().contains(TRACK));

        config.enabledTracks = new ArrayList<>(List.of(TRACK));
        MusicPicker.skipToNext(config);
        tick(1);
        // Playback is stopped so it does not carry over into the next test.
        assertTrue(FileMusicPlayer.isPlaying());
        FileMusicPlayer.stop();
    }
}
