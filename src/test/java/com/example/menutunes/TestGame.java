package com.example.menutunes;

import com.example.menutunes.config.MenuTunesConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

/** The game that the test run started, and a clean state of the mod for each test. */
final class TestGame {

    private TestGame() {}

    static Minecraft mc() {
        return Minecraft.getInstance();
    }

    static Path configFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("menutunes.json");
    }

    /** A first-start config, on the title screen, with nothing playing. */
    static MenuTunesConfig freshConfig() throws IOException {
        // With no file, load acts as a first start.
        Files.deleteIfExists(configFile());
        MenuTunesConfig.load();
        // A null player means no world, so the title-screen rules apply.
        mc().player = null;
        mc().getMusicManager().stopPlaying();
        FileMusicPlayer.stop();
        // Every pick state and one-shot flag is cleared so that one test's picks or pending skips
        // cannot change the next test.
        MusicPicker.clear();
        MusicPicker.resetShuffleBag();
        MusicPicker.resetSequential();
        MusicPicker.consumeForceImmediate();
        MusicPicker.consumeImmediateNext();
        MusicPicker.consumeInitial();
        MusicPicker.consumeJustPicked();
        return MenuTunesConfig.getInstance();
    }

    static void tick(int times) {
        for (int i = 0; i < times; i++) {
            mc().tick();
        }
    }

    /** The sound event that the game's sound manager started last, or null. */
    static String playing() {
        List<SoundInstance> sounds = mc().getSoundManager().getPlayingSounds();
        // The last sound in the list is the one started most recently.
        return sounds.isEmpty() ? null : sounds.get(sounds.size() - 1).getIdentifier().toString();
    }

    static JsonObject savedConfig() throws IOException {
        return JsonParser.parseString(Files.readString(configFile())).getAsJsonObject();
    }
}
