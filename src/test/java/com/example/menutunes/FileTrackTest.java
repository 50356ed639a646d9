package com.example.menutunes;

import static com.example.menutunes.TestGame.mc;
import static com.example.menutunes.TestGame.playing;
import static com.example.menutunes.TestGame.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.menutunes.config.MenuTunesConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 4: a custom track with an OGG file plays through OpenAL. */
class FileTrackTest {

    private static final String TONE = "menutunes:custom_tone";

    private static MenuTunesConfig withOnlyFileTrack(Path file) throws Exception {
        MenuTunesConfig config = TestGame.freshConfig();
        // The third argument is a file path, which makes this a file track rather than a
        // sound-event track.
        config.customTracks.add(new MenuTunesConfig.CustomTrack(TONE, "Tone", file.toString()));
        config.enabledTracks = new ArrayList<>(List.of(TONE));
        return config;
    }

    @Test
    void fileTrackPlaysAtMusicTimesConfigVolumeAndTheNextIsChosenWhenItEnds(@TempDir Path dir) throws Exception {
        Path tone = dir.resolve("tone.ogg");
        Files.copy(Path.of(getClass().getResource("/tone.ogg").toURI()), tone);
        MenuTunesConfig config = withOnlyFileTrack(tone);
        // The expected gain is 0.25 = 50% config volume × 0.5 music volume.
        config.volume = 50;
        mc().options.setSoundSourceVolume(SoundSource.MUSIC, 0.5f);
        try {
            tick(1);
            assertTrue(FileMusicPlayer.isPlaying());
            assertEquals(TONE, MusicPicker.getLastPicked().toString());
            // The gain is read after the tick that follows the start.
            tick(1);
            assertEquals(0.25f, FileMusicPlayer.getLastAppliedGain(), 1e-6);

            // The file lasts 0.3 s; the player looks at its end after its 1.5 s start-up grace.
            long pickedAt = MusicPicker.getLastPickTime();
            // The 10 s deadline stops the loop from hanging if no new pick ever comes.
            long deadline = System.currentTimeMillis() + 10_000;
            while (MusicPicker.getLastPickTime() == pickedAt && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
                tick(1);
            }
            assertTrue(MusicPicker.getLastPickTime() > pickedAt);
            // The tone is the only enabled track, so the next pick is the tone again.
            assertEquals(TONE, MusicPicker.getLastPicked().toString());
            assertTrue(FileMusicPlayer.isPlaying());
        } finally {
            // Restores the music volume so that later tests run at full volume.
            mc().options.setSoundSourceVolume(SoundSource.MUSIC, 1.0f);
            FileMusicPlayer.stop();
        }
    }

    @Test
    void nextStopsAPlayingFileAtOnceAndTheFileKeepsItsOwnLength() throws Exception {
        MenuTunesConfig config = withOnlyFileTrack(Path.of(getClass().getResource("/tone.ogg").toURI()));
        // In sequential order built-ins come before custom tracks, so the picks go ebb, tone, then
        // ebb again.
        config.playMode = MenuTunesConfig.PlayMode.SEQUENTIAL;
        config.enabledTracks.add("menutunes:m_ebb");
        try {
            MusicPicker.skipToNext(config);
            tick(1);
            assertEquals("menutunes:m_ebb", playing());
            MusicPicker.skipToNext(config);
            tick(1);
            assertTrue(FileMusicPlayer.isPlaying());
            // The shown duration comes from the file itself (0.3 s shows as 1), not from a
            // built-in length.
            assertEquals(1, MusicPicker.getDisplayDurationSec());

            MusicPicker.skipToNext(config);
            tick(1);
            assertFalse(FileMusicPlayer.isPlaying());
            assertEquals("menutunes:m_ebb", playing());
        } finally {
            FileMusicPlayer.stop();
        }
    }

    @Test
    void missingFilePlaysNothingAndBreaksNothing(@TempDir Path dir) throws Exception {
        // The file does not exist; 100 ticks give the player many chances to try it.
        withOnlyFileTrack(dir.resolve("gone.ogg"));
        tick(100);
        assertFalse(FileMusicPlayer.isPlaying());
        assertFalse(FileMusicPlayer.hasActiveTrack());
    }
}
