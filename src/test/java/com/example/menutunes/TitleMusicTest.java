/*
 * Covers how the mod picks title-screen music and hands it to the game's music loop. After
 * TestGame.freshConfig, one tick starts the picked track. MusicPicker is also driven directly:
 * clear() and pick() check shuffle and sequential order, and skipToNext checks immediate changes.
 * A LocalPlayer set on mc() stands for being in a world. The checks look at what the sound manager
 * plays, what MusicPicker reports for display, and how the gap between tracks counts in ticks.
 */
package com.example.menutunes;

import static com.example.menutunes.TestGame.mc;
import static com.example.menutunes.TestGame.playing;
import static com.example.menutunes.TestGame.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.menutunes.config.MenuTunesConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;

import org.junit.jupiter.api.Test;

/** Job 3: the mod picks the title-screen music and the game's music loop plays it. */
class TitleMusicTest {

    private static final String EBB = "menutunes:m_ebb";
    private static final String MUTATION = "menutunes:m_mutation";
    private static final String WATCHER = "menutunes:m_watcher";

    @Test
    void titleScreenPlaysPickedTrackAndKeepsItWhenTheGameAsksForMenuMusic() throws Exception {
        TestGame.freshConfig();
        // One tick on the title screen is enough for a track to be picked and started.
        tick(1);
        String track = playing();
        assertTrue(track.startsWith("menutunes:m_"), track);
        assertEquals(track, MusicPicker.getLastPicked().toString());
        assertEquals(track, MusicPicker.getDisplayPicked().toString());
        // The shown duration comes from BuiltinTracks for the played id, and a positive start time
        // shows that the start was recorded.
        assertEquals(BuiltinTracks.getTrackDurationSec(track), MusicPicker.getDisplayDurationSec());
        assertTrue(MusicPicker.getDisplayStartTime() > 0);

        SoundInstance started = mc().getSoundManager().getPlayingSounds().get(0);
        // After 200 ticks the game still names music.menu as the situation's music, yet the same
        // sound instance is the only one playing, so the picked track was never replaced.
        tick(200);
        assertEquals("minecraft:music.menu", mc().getSituationalMusic().sound().value().location().toString());
        assertEquals(List.of(started), mc().getSoundManager().getPlayingSounds());
    }

    @Test
    void singleModePlaysTheSelectedTrack() throws Exception {
        MenuTunesConfig config = TestGame.freshConfig();
        // SINGLE plays selectedTrack whatever the list holds, and skipToNext makes it start on the
        // next tick.
        config.playMode = MenuTunesConfig.PlayMode.SINGLE;
        config.selectedTrack = WATCHER;
        MusicPicker.skipToNext(config);
        tick(1);
        assertEquals(WATCHER, playing());
        assertEquals(WATCHER, MusicPicker.getDisplayPicked().toString());
    }

    @Test
    void inAWorldTheGameKeepsItsMusicAndFileMusicStops() throws Exception {
        TestGame.freshConfig();
        // The file tone is started first, so that entering a world can be seen to stop it.
        assertTrue(FileMusicPlayer.play(Path.of(getClass().getResource("/tone.ogg").toURI()), 0.5f));
        // A non-null player puts the game in a world. The finally block clears it so later tests
        // start on the title screen again.
        mc().player = new LocalPlayer();
        try {
            tick(1);
            assertFalse(FileMusicPlayer.isPlaying());
            assertNull(MusicPicker.getLastPicked());
            assertEquals("minecraft:music.game", mc().getSituationalMusic().sound().value().location().toString());
        } finally {
            mc().player = null;
        }
    }

    @Test
    void shuffleBagPlaysEachEnabledTrackOnceARound() throws Exception {
        MenuTunesConfig config = TestGame.freshConfig();
        config.enabledTracks = new ArrayList<>(List.of(EBB, MUTATION, WATCHER, "menutunes:m_ancestry"));
        for (int round = 0; round < 3; round++) {
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < 4; i++) {
                // clear() drops the current pick so pick() draws again. Four draws from four
                // tracks in each of three rounds must cover all four, so no track repeats within a
                // round.
                MusicPicker.clear();
                seen.add(MusicPicker.pick(config).toString());
            }
            assertEquals(new HashSet<>(config.enabledTracks), seen);
        }
    }

    @Test
    void sequentialModeKeepsBuiltInThenCustomOrderAndWraps() throws Exception {
        MenuTunesConfig config = TestGame.freshConfig();
        config.playMode = MenuTunesConfig.PlayMode.SEQUENTIAL;
        config.customTracks.add(new MenuTunesConfig.CustomTrack("minecraft:music.game", "Game"));
        // other:track is neither a built-in nor a custom track.
        config.enabledTracks = new ArrayList<>(List.of("other:track", "minecraft:music.game", EBB, MUTATION));
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            MusicPicker.clear();
            order.add(MusicPicker.pick(config).toString());
        }
        // The expected order is the built-ins in their own order (Mutation before Ebb, against the
        // list's order), then the custom track, then any other id, then back round to Mutation.
        assertEquals(List.of(MUTATION, EBB, "minecraft:music.game", "other:track", MUTATION), order);
    }

    @Test
    void laterTrackWaitsTheGapAndNextStartsOneAtOnce() throws Exception {
        MenuTunesConfig config = TestGame.freshConfig();
        config.playMode = MenuTunesConfig.PlayMode.SEQUENTIAL;
        // A 2 s gap is 40 ticks at 20 ticks per second.
        config.gapSec = 2;
        MusicPicker.skipToNext(config);
        tick(1);
        assertEquals(MUTATION, playing());

        // The track ends: the next one is picked at once and starts gapSec * 20 ticks later.
        mc().getMusicManager().stopPlaying();
        MusicPicker.clear();
        // Through tick 40 nothing plays, and on tick 41 the next track, Moog City 2, starts.
        tick(40);
        assertNull(playing());
        tick(1);
        assertEquals("menutunes:m_moog_city_2", playing());

        // skipToNext starts the following track on the very next tick, with no gap, and replaces
        // the current one, so only one sound plays.
        MusicPicker.skipToNext(config);
        tick(1);
        assertEquals("menutunes:m_beginning_2", playing());
        assertEquals(1, mc().getSoundManager().getPlayingSounds().size());
        assertNotEquals(MUTATION, MusicPicker.getDisplayPicked().toString());
    }
}
