package net.minecraft.client.sounds;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.Music;

/**
 * Stand-in for Minecraft's music manager: each tick it asks the game which music fits, lets it
 * replace the playing music when it may, and once nothing plays counts a delay between the music's
 * minimum and maximum down before it starts it.
 */
public class MusicManager {

    private final Random random = new Random();
    private final Minecraft minecraft;
    private SoundInstance currentMusic;
    private int nextSongDelay = 100;

    public MusicManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void tick() {
        Music music = minecraft.getSituationalMusic();
        SoundManager sounds = minecraft.getSoundManager();
        if (currentMusic != null && canReplace(music, currentMusic)) {
            sounds.stop(currentMusic);
        }
        if (currentMusic != null && !sounds.isActive(currentMusic)) {
            currentMusic = null;
        }
        if (currentMusic == null) {
            if (nextSongDelay == Integer.MAX_VALUE) {
                nextSongDelay = music.minDelay() + random.nextInt(Math.max(1, music.maxDelay() - music.minDelay() + 1));
            }
            nextSongDelay = Math.min(nextSongDelay, music.maxDelay());
            if (nextSongDelay-- <= 0) {
                startPlaying(music);
            }
        }
    }

    public void startPlaying(Music music) {
        // Builds a plain SoundInstance from the event's location and plays it directly, where
        // Minecraft creates a music sound instance in the music volume category.
        currentMusic = new SoundInstance(music.sound().value().location());
        minecraft.getSoundManager().play(currentMusic);
        nextSongDelay = Integer.MAX_VALUE;
    }

    /**
     * Unlike Minecraft, which also adds 100 ticks to nextSongDelay when it stops the music, this
     * stub leaves the delay unchanged.
     */
    public void stopPlaying() {
        if (currentMusic != null) {
            minecraft.getSoundManager().stop(currentMusic);
            currentMusic = null;
        }
    }

    public void stopPlaying(Music music) {
        if (isPlayingMusic(music)) {
            stopPlaying();
        }
    }

    public boolean isPlayingMusic(Music music) {
        return currentMusic != null && music.sound().value().location().equals(currentMusic.getIdentifier());
    }

    private static boolean canReplace(Music music, SoundInstance currentMusic) {
        return music.replaceCurrentMusic() && !music.sound().value().location().equals(currentMusic.getIdentifier());
    }
}
