/*
 * Checks how resource packs that replace the menu music become the mod's tracks. Each test writes
 * a pack folder under resourcepacks/, enables it by rewriting options.txt, reloads resources and
 * makes ResourcePackTrackSync sync. Pack tracks get ids under menutunes:rp/minecraft_music_menu
 * and names prefixed with the pack, and they start turned off. After each test, syncing with no
 * packs takes them away again.
 */
package com.example.menutunes;

import static com.example.menutunes.TestGame.mc;
import static com.example.menutunes.TestGame.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.menutunes.config.MenuTunesConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 5: a resource pack that replaces the menu music shows up as the mod's tracks. */
class ResourcePackTest {

    private static final String MENU_TRACK = "menutunes:rp/minecraft_music_menu";
    private static final Path GAME_DIR = FabricLoader.getInstance().getGameDir();

    /** Enables these packs of resourcepacks/ in options.txt, has the game read them, and syncs past its 2 s throttle. */
    private static void usePacksAndSync(String... packs) throws Exception {
        // options.txt is replaced by a single line. With no packs it reads
        // resourcePacks:["vanilla"], and with Lofi_2024 it becomes
        // resourcePacks:["vanilla","file/Lofi_2024"].
        StringBuilder line = new StringBuilder("resourcePacks:[\"vanilla\"");
        for (String pack : packs) line.append(",\"file/").append(pack).append('"');
        Files.writeString(GAME_DIR.resolve("options.txt"), line + "]\n");
        mc().reloadResources();
        // Waiting 2.1 s gets past the throttle, so ensureSynced actually reads the packs instead
        // of returning early.
        Thread.sleep(2_100);
        ResourcePackTrackSync.ensureSynced();
    }

    private static Path pack(String name, String file, String content) throws Exception {
        Path path = GAME_DIR.resolve("resourcepacks").resolve(name).resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
        return path;
    }

    @AfterEach
    void removePacks() throws Exception {
        usePacksAndSync();
    }

    @Test
    void menuMusicPackBecomesOneTrackPerSongThatThePlayerTurnsOn() throws Exception {
        // Both pool entries become tracks: the plain string and the object with a name. Each id
        // ends in the file name with dashes turned into underscores, plus its index, so night-walk
        // at index 1 gives night_walk_1.
        pack("Lofi_2024", "assets/minecraft/sounds.json",
                "{\"music.menu\": {\"sounds\": [\"lofi/rainy_day\", {\"name\": \"lofi/night-walk\", \"stream\": true}]}}");
        MenuTunesConfig config = TestGame.freshConfig();
        usePacksAndSync("Lofi_2024");
        List<String> ids = ResourcePackTrackSync.getDynamicTrackIds(config);
        assertEquals(List.of(MENU_TRACK + "/rainy_day_0", MENU_TRACK + "/night_walk_1"), ids);
        // The list name shows the pack as Lofi, while the now-playing name below uses the full
        // Lofi_2024.
        assertEquals("[Lofi] Rainy Day", ResourcePackTrackSync.getDisplayName(config, ids.get(0)));
        assertEquals("[Lofi] Night Walk", ResourcePackTrackSync.getDisplayName(config, ids.get(1)));
        assertFalse(config.enabledTracks.contains(ids.get(0)));

        config.enabledTracks = new ArrayList<>(ids);
        config.save();
        // Saving and then syncing again shows that the player's choice of pack tracks survives a
        // reload.
        usePacksAndSync("Lofi_2024");
        assertEquals(ids, MenuTunesConfig.getInstance().enabledTracks);

        // Only pack tracks on: the game plays its menu event, and the now-playing name is the song it chose.
        MusicPicker.skipToNext(config);
        tick(1);
        // The game picks one of the pool's songs itself, so the expected name follows whichever
        // sound it actually started.
        String song = mc().getSoundManager().getPlayingSounds().get(0).getSound().getLocation().toString();
        String expected = song.equals("minecraft:lofi/rainy_day") ? "Rainy Day" : "Night Walk";
        String shown = ResourcePackTrackSync.getActiveDisplayName(config, MusicPicker.getDisplayPicked().toString());
        assertTrue(shown.startsWith("[Lofi_2024] " + expected), shown);

        // A single missed detection keeps the songs and the player's choice; only a pack gone for good loses them.
        usePacksAndSync();
        // One sync without the pack counts as a single miss and changes nothing.
        assertEquals(ids, config.enabledTracks);
        // With three more syncs, that makes four in a row without the pack; after that, both its
        // tracks and their enabled entries are gone.
        for (int miss = 2; miss <= 4; miss++) usePacksAndSync();
        assertEquals(List.of(), ResourcePackTrackSync.getDynamicTrackIds(config));
        assertEquals(List.of(), config.enabledTracks);
    }

    @Test
    void packWhosePoolCannotBeReadGivesOneMenuTrack() throws Exception {
        // With only an .ogg under sounds/music/menu and no sounds.json, the test expects one track
        // with the bare menu id, named Menu Music.
        pack("OldMenu", "assets/minecraft/sounds/music/menu/menu1.ogg", "not read");
        MenuTunesConfig config = TestGame.freshConfig();
        usePacksAndSync("OldMenu");
        assertEquals(List.of(MENU_TRACK), ResourcePackTrackSync.getDynamicTrackIds(config));
        assertEquals("[OldMenu] Menu Music", ResourcePackTrackSync.getDisplayName(config, MENU_TRACK));
        assertFalse(config.enabledTracks.contains(MENU_TRACK));
    }
}
