/*
 * Drives the mod's config screen the way a player would. Each test resets the mod with
 * TestGame.freshConfig and opens the screen through the Mod Menu entrypoint. It then looks up
 * where a label is drawn in a freshly rendered frame and clicks or types at that spot. The checks
 * read both the live MenuTunesConfig and the JSON file written to disk, and tick the game to see
 * what the sound manager started. After anything that rebuilds the screen, a test draws eleven
 * frames before its next row click.
 */
package com.example.menutunes;

import static com.example.menutunes.TestGame.mc;
import static com.example.menutunes.TestGame.playing;
import static com.example.menutunes.TestGame.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.menutunes.config.MenuTunesConfig;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;

import org.junit.jupiter.api.Test;

/** Jobs 6 and 7: the config screen that Mod Menu opens, worked with clicks where it draws. */
class ConfigScreenTest {

    private static final String MUTATION = "menutunes:m_mutation";
    private static final String MOOG_CITY = "menutunes:m_moog_city_2";

    /** Opens the screen through the "modmenu" entrypoint over the title screen, as Mod Menu does. */
    static Screen open() {
        // Passing null leaves the title screen showing, so mc().screen on the next line is the
        // parent that the Done button later returns to.
        mc().setScreenAndShow(null);
        // get(0) throws IndexOutOfBoundsException if no mod declares a modmenu entrypoint.
        ModMenuApi api = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).get(0);
        Screen screen = api.getModConfigScreenFactory().create(mc().screen);
        mc().setScreenAndShow(screen);
        return screen;
    }

    /** Draws frames (the screen ignores row clicks for ten frames after it rebuilds) and returns the last. */
    static GuiGraphicsExtractor frames(int count) {
        // The loop runs count - 1 times and the last call returns its frame, so frames(1) draws
        // exactly one frame and frames(11) draws eleven.
        for (int i = 1; i < count; i++) mc().renderFrame();
        return mc().renderFrame();
    }

    static GuiGraphicsExtractor.Text text(String part) {
        // Each lookup renders a new frame, so the position reflects the current scroll and layout
        // rather than a stale one.
        GuiGraphicsExtractor.Text text = mc().renderFrame().findText(part);
        assertNotNull(text, part + " is not drawn");
        return text;
    }

    static boolean click(int x, int y) {
        // Button 0 with the double-click flag false is a plain single left click at GUI
        // coordinates.
        return mc().screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
    }

    static boolean clickText(String part) {
        GuiGraphicsExtractor.Text text = text(part);
        // Offsetting by 2 and 4 lands inside the label's first glyph instead of on its top-left
        // edge.
        return click(text.x() + 2, text.y() + 4);
    }

    @Test
    void screenShowsTheTracksAndARowClickTurnsOneOffAndOnAndSaves() throws Exception {
        MenuTunesConfig config = TestGame.freshConfig();
        open();
        // Parts of a row are matched by sharing Mutation's y, so the second text and the disc
        // sprite must be drawn on the same row.
        GuiGraphicsExtractor.Text mutation = text("Mutation");
        GuiGraphicsExtractor frame = frames(1);
        assertTrue(frame.texts().stream().anyMatch(t -> t.y() == mutation.y() && t.text().equals("C418 / MC 1.0")));
        assertTrue(frame.sprites().stream().anyMatch(s -> s.y() == mutation.y() && s.name().equals("minecraft:item/music_disc_chirp")));
        assertNotNull(frame.findText("Tracks (42)"));

        // x = 100 hits the row body, away from the play button near x = 25 and the remove button
        // near x = 390. The first click turns Mutation off and saves at once, and the second turns
        // it back on.
        assertTrue(click(100, mutation.y() + 4));
        assertFalse(config.enabledTracks.contains(MUTATION));
        assertFalse(TestGame.savedConfig().getAsJsonArray("enabledTracks").toString().contains(MUTATION));
        assertTrue(click(100, mutation.y() + 4));
        assertTrue(TestGame.savedConfig().getAsJsonArray("enabledTracks").toString().contains(MUTATION));

        // A double-click plays the row now.
        assertTrue(mc().screen.mouseClicked(new MouseButtonEvent(100, text("Alpha").y() + 4, 0), true));
        assertEquals("menutunes:m_alpha", config.selectedTrack);
        // One tick lets the game's music loop start the track the double-click selected.
        tick(1);
        assertEquals("menutunes:m_alpha", playing());
    }

    @Test
    void playButtonNextAndModeCycleChangeWhatPlays() throws Exception {
        MenuTunesConfig config = TestGame.freshConfig();
        open();
        // Turning Moog City 2 off first shows that its play button also turns the track back on.
        config.enabledTracks.remove(MOOG_CITY);
        assertTrue(click(25, text("Moog City 2").y() + 4));
        assertEquals(MOOG_CITY, config.selectedTrack);
        assertTrue(config.enabledTracks.contains(MOOG_CITY));
        tick(1);
        assertEquals(MOOG_CITY, playing());
        // The playing row's name is drawn in 0xFFFFD700, an opaque ARGB colour.
        assertTrue(text("Moog City 2").color() == 0xFFFFD700);

        assertTrue(clickText("NEXT"));
        tick(1);
        assertNotEquals(MOOG_CITY, playing());
        // Only one sound is playing, so NEXT replaced the track instead of layering a second one.
        assertEquals(1, mc().getSoundManager().getPlayingSounds().size());

        // Random is the starting mode. One click switches to Sequential, saves, and stops the
        // music (playing() is null), so one tick later the first track of the sequence, Mutation,
        // starts.
        assertTrue(clickText("Mode: Random"));
        assertEquals(MenuTunesConfig.PlayMode.SEQUENTIAL, config.playMode);
        assertEquals("SEQUENTIAL", TestGame.savedConfig().get("playMode").getAsString());
        assertNull(playing());
        tick(1);
        assertEquals(MUTATION, playing());
        assertNotNull(text("Mode: Sequential"));
    }

    @Test
    void gapFieldKeepsOnlyGapsFromOneTo600AndAllNoneResetSetTheTracks() throws Exception {
        MenuTunesConfig config = TestGame.freshConfig();
        open();
        // Clicking the label that reads 10 focuses the gap field, and typing appends: 10 followed
        // by 5 gives 105, which is saved at once.
        assertTrue(clickText("10"));
        assertTrue(mc().screen.charTyped("5"));
        assertEquals(105, TestGame.savedConfig().get("gapSec").getAsInt());
        // Another 0 would make 1050, above 600, so the value stays 105 both in memory and on disk.
        assertTrue(mc().screen.charTyped("0"));
        assertEquals(105, config.gapSec);
        assertEquals(105, TestGame.savedConfig().get("gapSec").getAsInt());

        // A custom track put straight into the list shows that All also covers custom tracks: all
        // the built-ins plus one.
        config.customTracks.add(new MenuTunesConfig.CustomTrack("minecraft:music.game", "Game Theme"));
        assertTrue(clickText("None"));
        assertEquals(0, TestGame.savedConfig().getAsJsonArray("enabledTracks").size());
        assertTrue(clickText("All"));
        assertEquals(BuiltinTracks.ALL_TRACKS.size() + 1, config.enabledTracks.size());
        assertTrue(config.enabledTracks.contains("minecraft:music.game"));
        // Narrowing the list by hand first proves that Reset restores the default set, and the gap
        // goes back to 30 along with it.
        config.enabledTracks = new ArrayList<>(List.of(MUTATION));
        assertTrue(clickText("Reset"));
        assertEquals(BuiltinTracks.getDefaultEnabled(), config.enabledTracks);
        assertEquals(30, TestGame.savedConfig().get("gapSec").getAsInt());
    }

    @Test
    void wheelAndScrollbarScrollTheRowsAndDoneGoesBack() throws Exception {
        TestGame.freshConfig();
        Screen screen = open();
        int top = text("Mutation").y();
        // A wheel step of -1 scrolls down, so Mutation leaves the top and Floating Trees takes
        // over its y.
        assertTrue(screen.mouseScrolled(100, 100, 0, -1));
        assertNull(frames(1).findText("Mutation"));
        assertEquals(top, text("Floating Trees").y());

        // x = 405 is on the scrollbar. A 64-pixel drag down scrolls further, and the rows keep
        // their order (Crescent Dunes above Featherfall).
        assertTrue(click(405, 100));
        assertTrue(screen.mouseDragged(new MouseButtonEvent(405, 164, 0), 0, 64));
        screen.mouseReleased(new MouseButtonEvent(405, 164, 0));
        assertTrue(text("Crescent Dunes").y() < text("Featherfall").y());
        assertNull(frames(1).findText("Floating Trees"));

        // Done returns to the parent passed at open, the title screen, and not to a new copy of
        // the config screen.
        assertTrue(clickText("Done"));
        assertInstanceOf(TitleScreen.class, mc().screen);
        assertNotEquals(screen, mc().screen);
    }

    @Test
    void customSoundEventTrackIsAddedEnabledPlayedAndRemoved() throws Exception {
        MenuTunesConfig config = TestGame.freshConfig();
        Screen screen = open();
        // The full-width plus opens the add-track form, which rebuilds the screen, hence the
        // eleven frames before the next click.
        assertTrue(clickText("＋"));
        frames(11);
        // The fields are found by their placeholder text. A click focuses a field and charTyped
        // sends the whole string to it.
        assertTrue(clickText("namespace:sound"));
        screen.charTyped("minecraft:music.game");
        assertTrue(clickText("Name"));
        screen.charTyped("Game Theme");
        assertTrue(clickText("Add"));
        assertEquals(1, config.customTracks.size());
        assertEquals("Game Theme", config.customTracks.get(0).displayName);
        assertTrue(config.enabledTracks.contains("minecraft:music.game"));
        assertEquals(1, TestGame.savedConfig().getAsJsonArray("customTracks").size());

        // An empty name, or an id that is not one, adds nothing.
        frames(11);
        // First failed attempt: an id is typed but the name is still empty, so Add does nothing.
        assertTrue(clickText("namespace:sound"));
        screen.charTyped("minecraft:music.menu");
        assertTrue(clickText("Add"));
        assertTrue(clickText("Name"));
        screen.charTyped("Menu");
        // The id field now shows the typed id, so it is found by that text. Appending " Bad Id"
        // makes the value no longer a valid id.
        assertTrue(clickText("minecraft:music.menu"));
        screen.charTyped(" Bad Id");
        assertTrue(clickText("Add"));
        assertEquals(1, config.customTracks.size());

        // With only the custom track enabled, skipToNext must pick it, and the game then plays
        // that sound event.
        config.enabledTracks = new ArrayList<>(List.of("minecraft:music.game"));
        MusicPicker.skipToNext(config);
        tick(1);
        assertEquals("minecraft:music.game", playing());

        frames(11);
        // Scrolling by -100 reaches the end of the list, where the custom row sits; x = 390 is
        // that row's remove button.
        screen.mouseScrolled(100, 100, 0, -100);
        assertTrue(click(390, text("Game Theme").y() + 4));
        assertEquals(0, config.customTracks.size());
        assertFalse(config.enabledTracks.contains("minecraft:music.game"));
        // Removing a row leaves the config screen open.
        assertSame(screen, mc().screen);
    }
}
