package com.example.menutunes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.menutunes.config.MenuTunesConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 2: the host starts the mod; its config and its rules. */
class StartTest {

    @Test
    void firstStartWritesDefaultConfigAndRegistersSounds(@TempDir Path gameDir) throws Exception {
        // The sounds are already registered in the test game before any test body runs.
        assertTrue(BuiltInRegistries.SOUND_EVENT.get(Identifier.tryParse("menutunes:silence")).isPresent());
        for (BuiltinTracks.TrackInfo track : BuiltinTracks.ALL_TRACKS) {
            assertTrue(BuiltInRegistries.SOUND_EVENT.get(Identifier.tryParse(track.id)).isPresent(), track.id);
        }

        // The README's start, in an empty game dir: the host calls both entrypoints, then quits.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.launch.Launcher", gameDir.toString())
                .redirectErrorStream(true).start();
        // The host reads commands from standard input; closing it ends the input after "quit".
        game.getOutputStream().write("status\nquit\n".getBytes(StandardCharsets.UTF_8));
        game.getOutputStream().close();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // All output is read before waiting. Otherwise a full pipe could block the child and
        // waitFor would time out.
        game.getInputStream().transferTo(output);
        assertTrue(game.waitFor(60, TimeUnit.SECONDS));
        String said = output.toString(StandardCharsets.UTF_8);
        assertTrue(said.contains("main entrypoint ran: com.example.menutunes.MenuTunesMod"), said);
        assertTrue(said.contains("client entrypoint ran: com.example.menutunes.MenuTunesClientMod"), said);
        // Shows that a built-in track was started in the child game.
        assertTrue(said.contains("[sound] start menutunes:m_"), said);

        JsonObject config = JsonParser.parseString(Files.readString(gameDir.resolve("config/menutunes.json"))).getAsJsonObject();
        assertTrue(config.get("enabled").getAsBoolean());
        assertEquals("RANDOM", config.get("playMode").getAsString());
        assertEquals(80, config.get("volume").getAsInt());
        assertEquals(10, config.get("gapSec").getAsInt());
        assertTrue(config.get("defaultTracksMigrated").getAsBoolean());
        assertEquals(BuiltinTracks.getDefaultEnabled().size(), config.getAsJsonArray("enabledTracks").size());
        // An empty game dir has no resource packs, so there are no pack tracks.
        assertEquals(0, config.getAsJsonArray("resourcePackTracks").size());
    }

    @Test
    void outOfRangeValuesAndNullListsAreClampedAndWrittenBack() throws Exception {
        // Each value is out of range or null. defaultTracksMigrated is true so that the null list
        // is not replaced by the defaults.
        Files.writeString(TestGame.configFile(), "{\"volume\": 150, \"gapSec\": 0, \"currentIndex\": -4, \"playMode\": null,"
                + " \"selectedTrack\": null, \"enabledTracks\": null, \"customTracks\": null, \"defaultTracksMigrated\": true}");
        MenuTunesConfig.load();
        MenuTunesConfig config = MenuTunesConfig.getInstance();
        assertEquals(100, config.volume);
        assertEquals(1, config.gapSec);
        assertEquals(0, config.currentIndex);
        assertEquals(MenuTunesConfig.PlayMode.RANDOM, config.playMode);
        assertEquals("", config.selectedTrack);
        // The ranges are volume 0..100 and gapSec 1..600; a negative index becomes 0.
        assertEquals(List.of(), config.enabledTracks);
        JsonObject saved = TestGame.savedConfig();
        assertEquals(100, saved.get("volume").getAsInt());
        assertEquals(1, saved.get("gapSec").getAsInt());
        assertEquals(0, saved.getAsJsonArray("customTracks").size());

        // The opposite bounds: -5 goes up to 0, and 601 comes down to 600.
        Files.writeString(TestGame.configFile(), "{\"volume\": -5, \"gapSec\": 601, \"defaultTracksMigrated\": true}");
        MenuTunesConfig.load();
        assertEquals(0, MenuTunesConfig.getInstance().volume);
        assertEquals(600, MenuTunesConfig.getInstance().gapSec);
    }

    @Test
    void brokenOrEmptyFileFallsBackToDefaultsAndABrokenOneIsKept() throws Exception {
        for (String broken : new String[] {"{\"volume\": [", ""}) {
            Files.writeString(TestGame.configFile(), broken);
            MenuTunesConfig.load();
            // Only unreadable JSON is kept in menutunes.json.bak; the empty file is not checked
            // for a backup.
            if (!broken.isEmpty()) assertEquals(broken, Files.readString(TestGame.configFile().resolveSibling("menutunes.json.bak")));
            MenuTunesConfig config = MenuTunesConfig.getInstance();
            assertEquals(80, config.volume);
            assertEquals(BuiltinTracks.getDefaultEnabled(), config.enabledTracks);
            // The defaults are written back over the bad file.
            assertEquals(80, TestGame.savedConfig().get("volume").getAsInt());
        }
    }

    @Test
    void migratedFileKeepsItsOwnTracksAndAnOldOneGetsTheDefaultsBesideThem() throws Exception {
        Files.writeString(TestGame.configFile(), "{\"enabledTracks\": [\"menutunes:m_ebb\"], \"defaultTracksMigrated\": true}");
        MenuTunesConfig.load();
        assertEquals(List.of("menutunes:m_ebb"), MenuTunesConfig.getInstance().enabledTracks);

        // Without the flag, the default tracks come first and the non-default id follows them; the
        // flag is then saved as true.
        Files.writeString(TestGame.configFile(), "{\"enabledTracks\": [\"menutunes:m_ebb\", \"minecraft:music.game\"]}");
        MenuTunesConfig.load();
        List<String> expected = new ArrayList<>(BuiltinTracks.getDefaultEnabled());
        expected.add("minecraft:music.game");
        assertEquals(expected, MenuTunesConfig.getInstance().enabledTracks);
        assertTrue(TestGame.savedConfig().get("defaultTracksMigrated").getAsBoolean());
    }
}
