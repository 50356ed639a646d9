/*
 * Holds the MenuTunes settings as one shared instance, read from and written to a pretty-printed
 * JSON file in the Fabric config directory. load() must run before getInstance() returns anything
 * but null. It reads the file or falls back to defaults, merges the default-enabled tracks once,
 * then validates and saves. save() also validates before writing, so every write clamps the
 * numbers, drops null or empty entries and rebuilds extraResourceTrackIds from resourcePackTracks
 * and enabledTracks.
 */
package com.example.menutunes.config;

import com.example.menutunes.BuiltinTracks;
import com.example.menutunes.MenuTunesLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public class MenuTunesConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved lazily, so FabricLoader is first asked for the config directory when a load or save
     * first needs the path.
     */
    private static Path CONFIG_PATH;

    private static Path getConfigPath() {
        if (CONFIG_PATH == null) {
            CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("menutunes.json");
        }
        return CONFIG_PATH;
    }

    public enum PlayMode { RANDOM, SEQUENTIAL, SINGLE }

    // ── Persisted fields ────────────────────────────────────────
    public boolean enabled = true;
    public PlayMode playMode = PlayMode.RANDOM;
    public int volume = 80;
    public int gapSec = 10;
    /**
     * Only clamped from below by validate; no upper bound is enforced here.
     */
    public int currentIndex = 0;
    /** Selected track ID (SINGLE mode) */
    public String selectedTrack = "";

    /** All track IDs enabled for playback (includes built-in, custom, and resource-pack tracks). */
    public List<String> enabledTracks = new ArrayList<>();
    /**
     * Entries with a null or empty id are dropped on every validate.
     */
    public List<CustomTrack> customTracks = new ArrayList<>();
    /** Resource-pack soundEvent tracks. */
    public List<ResourcePackTrack> resourcePackTracks = new ArrayList<>();
    /**
     * Whatever the file holds here is discarded, because validate rebuilds this list from the
     * enabled resource-pack tracks.
     */
    public List<String> extraResourceTrackIds = new ArrayList<>();
    /** Marks whether default-enabled tracks have been applied. Old files get a one-time migration. */
    public boolean defaultTracksMigrated = false;

    public static class CustomTrack {
        public String id;
        public String displayName;
        /** Path of the backing audio file; null or empty for tracks without one. */
        public String filePath;

        public CustomTrack() {}
        public CustomTrack(String id, String displayName) {
            this.id = id; this.displayName = displayName;
        }
        public CustomTrack(String id, String displayName, String filePath) {
            this.id = id; this.displayName = displayName; this.filePath = filePath;
        }
    }

    public static class ResourcePackTrack {
        public String id;
        public String displayName;
        public String soundEventId;
        public String soundLocationId;
        /** Originating resource pack. */
        public String sourcePackId;
        /** True when the entry was discovered automatically. */
        public boolean autoDiscovered;

        public ResourcePackTrack() {}

        public ResourcePackTrack(String id, String displayName, String soundEventId, String sourcePackId, boolean autoDiscovered) {
            this(id, displayName, soundEventId, null, sourcePackId, autoDiscovered);
        }

        public ResourcePackTrack(String id, String displayName, String soundEventId, String soundLocationId,
                String sourcePackId, boolean autoDiscovered) {
            this.id = id;
            this.displayName = displayName;
            this.soundEventId = soundEventId;
            this.soundLocationId = soundLocationId;
            this.sourcePackId = sourcePackId;
            this.autoDiscovered = autoDiscovered;
        }
    }

    /**
     * Null until load() has run; getInstance() hands out this same object, so callers mutate
     * shared state.
     */
    private static MenuTunesConfig INSTANCE;

    // ── API ──────────────────────────────────────────────────
    public static MenuTunesConfig getInstance() { return INSTANCE; }

    public static void load() {
        Path path = getConfigPath();
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                // The class has a no-arg constructor, so Gson starts from it and fields missing
                // from the JSON keep their initial values. Fields explicitly set to null in the
                // file come through as null and are repaired by validate.
                INSTANCE = GSON.fromJson(reader, MenuTunesConfig.class);
            } catch (Exception e) {
                MenuTunesLog.error("Failed to load config, creating default", e);
                INSTANCE = new MenuTunesConfig();
                // Keep the unreadable file (e.g. a hand edit gone wrong) beside the default written below
                try {
                    // A failed copy is ignored so loading still finishes with defaults; an older
                    // backup is overwritten.
                    Files.copy(path, path.resolveSibling("menutunes.json.bak"), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ignored) {}
            }
            // An empty file parses to null
            if (INSTANCE == null) {
                INSTANCE = new MenuTunesConfig();
            }
        } else {
            INSTANCE = new MenuTunesConfig();
        }
        // Migrate: fill enabledTracks with default-enabled tracks once, keeping the tracks already enabled
        if (!INSTANCE.defaultTracksMigrated) {
            // Defaults come first, then previously enabled IDs not already present, so defaults
            // [a, b] with stored [b, c] become [a, b, c].
            List<String> enabled = new ArrayList<>(BuiltinTracks.getDefaultEnabled());
            if (INSTANCE.enabledTracks != null) for (String id : INSTANCE.enabledTracks) if (!enabled.contains(id)) enabled.add(id);
            INSTANCE.enabledTracks = enabled;
            INSTANCE.defaultTracksMigrated = true;
        }
        INSTANCE.validate();
        // Saving also persists defaultTracksMigrated = true, so the merge above runs only once per
        // file.
        INSTANCE.save(); // Write back the validated config
    }

    public void save() {
        validate();
        Path path = getConfigPath();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                // Write failures are only logged; the in-memory settings stay as they are.
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            MenuTunesLog.error("Failed to save config", e);
        }
    }

    public void validate() {
        if (enabledTracks == null) enabledTracks = new ArrayList<>();
        if (customTracks == null) customTracks = new ArrayList<>();
        if (resourcePackTracks == null) resourcePackTracks = new ArrayList<>();
        if (extraResourceTrackIds == null) extraResourceTrackIds = new ArrayList<>();
        if (playMode == null) playMode = PlayMode.RANDOM;
        // Volume is held to 0..100 and the gap to 1..600 seconds; for example a gapSec of 0
        // becomes 1 and 900 becomes 600.
        if (volume < 0) volume = 0;
        if (volume > 100) volume = 100;
        if (gapSec < 1) gapSec = 1;
        if (gapSec > 600) gapSec = 600;
        if (currentIndex < 0) currentIndex = 0;
        if (selectedTrack == null) selectedTrack = "";
        // Clean up null or empty entries.
        enabledTracks.removeIf(id -> id == null || id.isEmpty());
        customTracks.removeIf(ct -> ct == null || ct.id == null || ct.id.isEmpty());
        // Resource-pack tracks additionally need a non-empty soundEventId to survive.
        resourcePackTracks.removeIf(ct -> ct == null || ct.id == null || ct.id.isEmpty() || ct.soundEventId == null || ct.soundEventId.isEmpty());
        extraResourceTrackIds.removeIf(id -> id == null || id.isEmpty());
        // Resource-pack tracks stay on only while listed here: keep the list equal to the enabled ones.
        extraResourceTrackIds.clear();
        for (ResourcePackTrack rp : resourcePackTracks) if (enabledTracks.contains(rp.id)) extraResourceTrackIds.add(rp.id);
    }
}
