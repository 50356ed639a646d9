/*
 * Keeps the config's list of resource-pack menu tracks in line with whichever enabled pack
 * overrides the vanilla menu music event, and answers track lookups for the player and picker.
 * ensureSynced is the throttled entry point. It detects the overriding pack through reflection on
 * the resource manager, falling back to options.txt and the pack folders or zips on disk. It then
 * refreshes a static catalog that maps sound locations to display names, and compares that catalog
 * with the config through isSynced. On a mismatch, syncConfig rebuilds the tracks and the enabled
 * and selected state, saves, and may skip the playing track. The volatile catalog and label fields
 * are shared with getActiveDisplayName and updateActiveMenuSound, while the lookup methods scan
 * config.resourcePackTracks in list order.
 */
package com.example.menutunes;

import com.example.menutunes.config.MenuTunesConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class ResourcePackTrackSync {

    /**
     * Id of the single fallback track and the prefix of every per-sound track id, which is why
     * menu checks use startsWith; per-sound ids take the form MENU_TRACK_ID + "/calm_theme_0".
     */
    private static final String MENU_TRACK_ID = "menutunes:rp/minecraft_music_menu";
    /**
     * Every track built by syncConfig carries this event, and isSynced rejects any track with a
     * different one.
     */
    private static final String MENU_SOUND_EVENT_ID = "minecraft:music.menu";

    /**
     * Time in milliseconds of the last pass that got past the throttle; it starts at zero, so the
     * first ensureSynced call always proceeds.
     */
    private static long lastSyncAt;
    private static boolean lastMenuOverridden;
    /**
     * Consecutive passes that found no override while the config still held menu tracks; up to
     * three are tolerated, and a pass that detects an override and reaches the normal path resets
     * it to zero.
     */
    private static int missCount;
    /**
     * Label of the override sound currently playing, set by updateActiveMenuSound; volatile so a
     * write is visible to threads reading labels.
     */
    private static volatile String activeMenuSoundDisplayName;
    private static volatile String activeMenuSourcePackName;
    /**
     * Size of the current catalog, used for the "(+n)" suffix and the pool label.
     */
    private static volatile int activeMenuSoundCount;
    /**
     * Maps namespaced sound location to a pretty name, in sounds.json order; it is replaced as a
     * whole rather than mutated, so readers see either the old map or the new one.
     */
    private static volatile Map<String, String> menuSoundDisplayNames = Map.of();
    /**
     * Source pack used by the last syncConfig call, compared afterwards to tell whether the pack
     * changed.
     */
    private static volatile String lastSyncedSourcePackName;

    private ResourcePackTrackSync() {}

    // Keep the resource-pack menu track in sync with the currently available menu music override.
    public static void ensureSynced() {
        MenuTunesConfig config = MenuTunesConfig.getInstance();
        Minecraft mc = Minecraft.getInstance();
        // Returning before the throttle stamp is written lets the next call retry at once.
        if (config == null || mc == null) return;

        long now = System.currentTimeMillis();
        // Allows at most one detection pass per 2000 ms: with the last pass at 10_000, a call at
        // 11_500 returns while one at 12_000 proceeds.
        if (now - lastSyncAt < 2_000) return;

        // Null means no enabled pack overrides the menu music.
        String sourcePackName = findMenuMusicSourcePack(mc);
        boolean menuOverridden = sourcePackName != null;

        // Read before syncConfig overwrites it, so the trigger can compare the old pack with the
        // new one.
        String previousSourcePackName = lastSyncedSourcePackName;
        // Runs before every branch, so the catalog and label fields follow the detected pack even
        // on passes that return early.
        refreshMenuSoundCatalog(mc, sourcePackName);

        // Catches a config holding only the single fallback track for this pack while the catalog
        // now lists two or more sounds, and expands it into per-sound tracks right away.
        if (menuOverridden && shouldForceExpandedResync(config, sourcePackName)) {
            lastMenuOverridden = menuOverridden;
            lastSyncAt = now;
            syncConfig(config, sourcePackName);
            lastSyncedSourcePackName = sourcePackName;
            triggerTrackAdvanceAfterSync(config, previousSourcePackName, sourcePackName);
            return;
        }

        // Tolerates transient misses: while menu tracks exist, three consecutive passes with no
        // detected pack keep them, each consuming a throttle window. The fourth miss falls
        // through, isSynced fails because tracks remain, and syncConfig clears them.
        if (!menuOverridden && hasTrackedMenuPack(config) && missCount < 3) {
            missCount++;
            lastSyncAt = now;
            return;
        }
        if (menuOverridden) {
            missCount = 0;
        }

        // Already consistent: only the bookkeeping is updated, with no save and no skip.
        if (isSynced(config, sourcePackName)) {
            lastMenuOverridden = menuOverridden;
            lastSyncAt = now;
            return;
        }

        // Mismatch path: rebuild and save, remember the pack, then possibly advance playback.
        lastMenuOverridden = menuOverridden;
        lastSyncAt = now;
        syncConfig(config, sourcePackName);
        lastSyncedSourcePackName = sourcePackName;
        triggerTrackAdvanceAfterSync(config, previousSourcePackName, sourcePackName);
    }

    // After a sync, skip to the next track if a resource-pack track is currently active.
    private static void triggerTrackAdvanceAfterSync(
            MenuTunesConfig config,
            String previousSourcePackName,
            String sourcePackName
    ) {
        if (config == null) return;
        // Whatever the pack comparison gives, playback only moves on when a resource-pack track is
        // active; a pack change alone does nothing.
        boolean sourcePackChanged = !Objects.equals(previousSourcePackName, sourcePackName);
        boolean resourcePackTrackActive = isResourcePackTrackActive(config);
        if (!sourcePackChanged && !resourcePackTrackActive) return;

        if (!resourcePackTrackActive) {
            return;
        }

        // Stops the file player before picking, so the track from the list that was just rebuilt
        // does not keep playing alongside the next pick.
        FileMusicPlayer.stop();
        MusicPicker.skipToNext(config);
    }

    /**
     * Runs after syncConfig, so it tests against the rebuilt list. The file player's active id is
     * checked first, then the picker's last pick, and either one matching a current resource-pack
     * track counts.
     */
    private static boolean isResourcePackTrackActive(MenuTunesConfig config) {
        if (config == null) return false;

        String activeFileTrack = FileMusicPlayer.getActiveTrackId();
        if (activeFileTrack != null && containsTrackId(config, activeFileTrack)) {
            return true;
        }

        Identifier lastPicked = MusicPicker.getLastPicked();
        return lastPicked != null && containsTrackId(config, lastPicked.toString());
    }

    // Collects the ids of the discovered resource-pack tracks, without duplicates.
    public static List<String> getDynamicTrackIds(MenuTunesConfig config) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();

        if (config.resourcePackTracks != null) {
            for (MenuTunesConfig.ResourcePackTrack track : config.resourcePackTracks) {
                if (track == null || track.id == null || track.id.isEmpty()) continue;
                ids.add(track.id);
            }
        }

        return new ArrayList<>(ids);
    }

    // Check whether a config id is one of the currently discovered resource-pack tracks.
    public static boolean containsTrackId(MenuTunesConfig config, String id) {
        // Any missing input simply yields false rather than throwing.
        if (config == null || config.resourcePackTracks == null || id == null || id.isEmpty()) return false;

        for (MenuTunesConfig.ResourcePackTrack track : config.resourcePackTracks) {
            if (track == null) continue;
            if (id.equals(track.id)) return true;
        }

        return false;
    }

    // Returns the stored label of a resource-pack track.
    public static String getTrackDisplayName(MenuTunesConfig config, String id) {
        if (config.resourcePackTracks != null) {
            for (MenuTunesConfig.ResourcePackTrack track : config.resourcePackTracks) {
                if (track == null) continue;
                if (id.equals(track.id)) return track.displayName;
            }
        }

        return null;
    }

    public static String getDisplayName(MenuTunesConfig config, String id) {
        return getTrackDisplayName(config, id);
    }

    // Active display names combine source pack + current menu sound.
    public static String getActiveDisplayName(MenuTunesConfig config, String id) {
        if (id != null && id.startsWith(MENU_TRACK_ID)) {
            // Uses the full detected pack name here, while stored labels use the shortened name
            // from shortenSourcePackName.
            String sourceName = activeMenuSourcePackName != null ? activeMenuSourcePackName : "Resource Pack";
            if (activeMenuSoundDisplayName != null && !activeMenuSoundDisplayName.isEmpty()) {
                // Clamped so a count of zero never yields a negative suffix.
                int extraCount = Math.max(0, activeMenuSoundCount - 1);
                return extraCount > 0
                        ? "[" + sourceName + "] " + activeMenuSoundDisplayName + " (+" + extraCount + ")"
                        : "[" + sourceName + "] " + activeMenuSoundDisplayName;
            }
            if (activeMenuSoundCount > 1) {
                return "[" + sourceName + "] Menu Music Pool (" + activeMenuSoundCount + ")";
            }
        }

        return getTrackDisplayName(config, id);
    }

    // Records the exact menu sound chosen from a multi-song override so the label can reflect it.
    public static void updateActiveMenuSound(String trackId, String soundLocationId) {
        if (trackId == null || !trackId.startsWith(MENU_TRACK_ID)) {
            activeMenuSoundDisplayName = null;
            return;
        }

        if (soundLocationId == null || soundLocationId.isEmpty()) {
            activeMenuSoundDisplayName = null;
            return;
        }

        activeMenuSoundDisplayName = menuSoundDisplayNames.get(soundLocationId);
        if (activeMenuSoundDisplayName == null) {
            activeMenuSoundDisplayName = prettifySoundName(soundLocationId);
        }
    }

    public static void clearActiveMenuSound() {
        activeMenuSoundDisplayName = null;
    }

    /**
     * Maps a track id to the sound event it plays. Ids without a stored event, including ids that
     * are not resource-pack tracks, come back unchanged, so the id itself is treated as the event;
     * config and id must be non-null.
     */
    public static String resolveSoundEventId(MenuTunesConfig config, String id) {
        if (config.resourcePackTracks != null) {
            for (MenuTunesConfig.ResourcePackTrack track : config.resourcePackTracks) {
                if (track == null) continue;
                if (id.equals(track.id) && track.soundEventId != null && !track.soundEventId.isEmpty()) {
                    return track.soundEventId;
                }
            }
        }

        return id;
    }

    /**
     * Only per-sound tracks store a location; the fallback track stores null, so for it this
     * returns null.
     */
    public static String getSoundLocationId(MenuTunesConfig config, String id) {
        if (config == null || config.resourcePackTracks == null || id == null) return null;

        for (MenuTunesConfig.ResourcePackTrack track : config.resourcePackTracks) {
            if (track == null) continue;
            if (id.equals(track.id) && track.soundLocationId != null && !track.soundLocationId.isEmpty()) {
                return track.soundLocationId;
            }
        }

        return null;
    }

    /**
     * True for tracks pinned to one sound file; the fallback track plays through the whole event
     * instead.
     */
    public static boolean isExactSoundTrack(MenuTunesConfig config, String id) {
        return getSoundLocationId(config, id) != null;
    }

    /**
     * A preferred id wins when its track plays this event. Otherwise the answer must be unique:
     * since syncConfig gives every track the menu event, two or more per-sound tracks make a bare
     * lookup return null.
     */
    public static String resolveTrackIdForSoundEvent(MenuTunesConfig config, String soundEventId, String preferredTrackId) {
        if (soundEventId == null || soundEventId.isEmpty() || config == null || config.resourcePackTracks == null) return null;

        if (preferredTrackId != null && !preferredTrackId.isEmpty()) {
            for (MenuTunesConfig.ResourcePackTrack track : config.resourcePackTracks) {
                if (track == null) continue;
                if (preferredTrackId.equals(track.id) && soundEventId.equals(track.soundEventId)) {
                    return track.id;
                }
            }
        }

        String match = null;
        for (MenuTunesConfig.ResourcePackTrack track : config.resourcePackTracks) {
            if (track == null) continue;
            if (!soundEventId.equals(track.soundEventId)) continue;
            // A second match makes the result ambiguous, so null is returned instead of picking
            // one.
            if (match != null) return null;
            match = track.id;
        }

        return match;
    }

    /**
     * Only custom tracks without a file path qualify, and their id must equal the event id itself.
     * The preferred id is checked first; otherwise the first match in list order wins, even when
     * several tracks match.
     */
    public static String resolveCustomTrackIdForSoundEvent(MenuTunesConfig config, String soundEventId, String preferredTrackId) {
        if (soundEventId == null || soundEventId.isEmpty() || config == null || config.customTracks == null) return null;

        if (preferredTrackId != null && !preferredTrackId.isEmpty()) {
            for (MenuTunesConfig.CustomTrack track : config.customTracks) {
                if (track == null) continue;
                if (preferredTrackId.equals(track.id)
                        && (track.filePath == null || track.filePath.isEmpty())
                        && soundEventId.equals(track.id)) {
                    return track.id;
                }
            }
        }

        for (MenuTunesConfig.CustomTrack track : config.customTracks) {
            if (track == null) continue;
            if (track.filePath != null && !track.filePath.isEmpty()) continue;
            if (soundEventId.equals(track.id)) {
                return track.id;
            }
        }

        return null;
    }

    /**
     * Matches on the exact sound location. A preferred id that plays this location wins; otherwise
     * the first track in list order with that location wins.
     */
    public static String resolveTrackIdForPlayingSound(MenuTunesConfig config, String soundLocationId, String preferredTrackId) {
        if (soundLocationId == null || soundLocationId.isEmpty() || config == null || config.resourcePackTracks == null) return null;

        if (preferredTrackId != null && !preferredTrackId.isEmpty()) {
            for (MenuTunesConfig.ResourcePackTrack track : config.resourcePackTracks) {
                if (track == null) continue;
                if (preferredTrackId.equals(track.id) && soundLocationId.equals(track.soundLocationId)) {
                    return track.id;
                }
            }
        }

        for (MenuTunesConfig.ResourcePackTrack track : config.resourcePackTracks) {
            if (track == null) continue;
            if (soundLocationId.equals(track.soundLocationId)) {
                return track.id;
            }
        }

        return null;
    }

    // The discovered list must match both the set of menu songs and the exact source pack names.
    private static boolean isSynced(MenuTunesConfig config, String sourcePackName) {
        if (sourcePackName == null) {
            // With no pack detected, sync means an empty track list and the fallback id neither
            // selected nor enabled; only the fallback id is checked in the selection and enabled
            // list.
            return (config.resourcePackTracks == null || config.resourcePackTracks.isEmpty())
                    && (config.selectedTrack == null || !MENU_TRACK_ID.equals(config.selectedTrack))
                    && (config.enabledTracks == null || !config.enabledTracks.contains(MENU_TRACK_ID));
        }

        Map<String, String> expectedNames = currentMenuSoundCatalog(sourcePackName);
        // An empty catalog expects one fallback track, and a catalog of three sounds expects
        // exactly three tracks; any other size fails at once.
        int expectedCount = expectedNames.isEmpty() ? 1 : expectedNames.size();
        if (config.resourcePackTracks == null || config.resourcePackTracks.size() != expectedCount) return false;

        if (config.enabledTracks == null) return false;

        // The lone track must be the fallback for this pack on the menu event, and it must be
        // enabled exactly when it is listed in extraResourceTrackIds.
        if (expectedNames.isEmpty()) {
            MenuTunesConfig.ResourcePackTrack track = config.resourcePackTracks.get(0);
            return track != null
                    && MENU_TRACK_ID.equals(track.id)
                    && MENU_SOUND_EVENT_ID.equals(track.soundEventId)
                    && Objects.equals(sourcePackName, track.sourcePackId)
                    && (config.extraResourceTrackIds.contains(MENU_TRACK_ID) == config.enabledTracks.contains(MENU_TRACK_ID));
        }

        // Each track removes its own location from this copy, so an unknown or repeated location
        // fails the remove: with expected {a, b} and tracks a, a, the second remove returns false.
        // Leftover entries mean a sound has no track.
        Set<String> expectedLocations = new LinkedHashSet<>(expectedNames.keySet());
        for (MenuTunesConfig.ResourcePackTrack track : config.resourcePackTracks) {
            if (track == null) return false;
            if (!MENU_SOUND_EVENT_ID.equals(track.soundEventId)) return false;
            if (!Objects.equals(sourcePackName, track.sourcePackId)) return false;
            if (track.soundLocationId == null || !expectedLocations.remove(track.soundLocationId)) return false;
            // A track is enabled exactly when it appears in extraResourceTrackIds, the same rule
            // syncConfig enforces.
            if (config.enabledTracks.contains(track.id) != config.extraResourceTrackIds.contains(track.id)) return false;
        }

        return expectedLocations.isEmpty();
    }

    /**
     * The prefix match counts both the fallback track and the per-sound tracks.
     */
    private static boolean hasTrackedMenuPack(MenuTunesConfig config) {
        if (config == null || config.resourcePackTracks == null) return false;

        for (MenuTunesConfig.ResourcePackTrack track : config.resourcePackTracks) {
            if (track == null) continue;
            if (track.id != null && track.id.startsWith(MENU_TRACK_ID)) return true;
        }

        return false;
    }

    // Rebuild the config's dynamic resource-pack track list from the newly selected source pack and menu sound catalog.
    private static void syncConfig(MenuTunesConfig config, String sourcePackName) {
        Map<String, MenuTunesConfig.ResourcePackTrack> discovered = new LinkedHashMap<>();

        if (sourcePackName != null) {
            // Shortened for labels only; the full name is still stored as the track's source pack.
            String shortName = shortenSourcePackName(sourcePackName);
            Map<String, String> names = currentMenuSoundCatalog(sourcePackName);
            // No readable catalog: a single fallback track plays the whole menu event.
            if (names.isEmpty()) {
                discovered.put(
                        MENU_TRACK_ID,
                        new MenuTunesConfig.ResourcePackTrack(
                                MENU_TRACK_ID,
                                "[" + shortName + "] Menu Music",
                                MENU_SOUND_EVENT_ID,
                                null,
                                sourcePackName,
                                true
                        )
                );
            } else {
                int index = 0;
                for (Map.Entry<String, String> entry : names.entrySet()) {
                    String displayName = entry.getValue();
                    // The running index keeps ids unique when two sounds prettify to the same
                    // name: "Menu 1" twice gives ".../menu_1_0" and ".../menu_1_1". Ids therefore
                    // depend on position in sounds.json.
                    String trackId = MENU_TRACK_ID + "/" + slugify(displayName) + "_" + (index++);
                    discovered.put(
                            trackId,
                            new MenuTunesConfig.ResourcePackTrack(
                                    trackId,
                                    "[" + shortName + "] " + displayName,
                                    MENU_SOUND_EVENT_ID,
                                    entry.getKey(),
                                    sourcePackName,
                                    true
                            )
                    );
                }
            }
        }

        // The old ids and the explicit ids are captured before the list is replaced, because the
        // cleanup below needs both.
        Set<String> oldIds = new LinkedHashSet<>();
        Set<String> previouslyExplicitIds = new LinkedHashSet<>(config.extraResourceTrackIds);
        if (config.resourcePackTracks != null) {
            for (MenuTunesConfig.ResourcePackTrack track : config.resourcePackTracks) {
                if (track == null || track.id == null) continue;
                oldIds.add(track.id);
            }
        }

        Set<String> newIds = discovered.keySet();
        config.resourcePackTracks = new ArrayList<>(discovered.values());

        // An explicit choice survives only if a track with the same id exists after the rebuild.
        config.extraResourceTrackIds.removeIf(id -> !newIds.contains(id));
        // Surviving explicit tracks are made sure to be enabled.
        for (String id : newIds) {
            if (previouslyExplicitIds.contains(id) && !config.enabledTracks.contains(id)) {
                config.enabledTracks.add(id);
            }
        }

        // New tracks not explicitly chosen are removed from enabled, so tracks are only enabled by
        // opting in.
        config.enabledTracks.removeIf(id -> newIds.contains(id) && !config.extraResourceTrackIds.contains(id));
        // Ids of tracks that vanished are dropped; enabled ids that were never resource-pack
        // tracks are left alone.
        config.enabledTracks.removeIf(id -> oldIds.contains(id) && !newIds.contains(id));

        // An empty string means no selection, and selectedTrack must be non-null here. The
        // selection is cleared if it pointed at a track that vanished.
        if (!config.selectedTrack.isEmpty()
                && oldIds.contains(config.selectedTrack)
                && !newIds.contains(config.selectedTrack)) {
            config.selectedTrack = "";
        }
        // The selection is also cleared if it names a rebuilt track that is not explicitly chosen.
        if (!config.selectedTrack.isEmpty()
                && newIds.contains(config.selectedTrack)
                && !config.extraResourceTrackIds.contains(config.selectedTrack)) {
            config.selectedTrack = "";
        }

        config.save();
    }

    // Find which enabled resource pack currently overrides minecraft:music.menu, using two different detection paths.
    private static String findMenuMusicSourcePack(Minecraft mc) {
        try {
            Object resourceManager = mc.getResourceManager();
            Method getResource = resourceManager.getClass().getMethod("getResource", Identifier.class);

            String soundsJsonPack = findMenuEventPack(getResource, resourceManager, Identifier.tryParse("minecraft:sounds.json"));
            if (soundsJsonPack != null) return soundsJsonPack;

            String[] menuIds = {
                    "minecraft:sounds/music/menu/menu1.ogg",
                    "minecraft:sounds/music/menu/menu2.ogg",
                    "minecraft:sounds/music/menu/menu3.ogg",
                    "minecraft:sounds/music/menu/menu4.ogg"
            };

            for (String id : menuIds) {
                Identifier rl = Identifier.tryParse(id);
                if (rl == null) continue;

                Object result = getResource.invoke(resourceManager, rl);
                if (result == null) continue;

                // Unwraps an Optional result; an empty Optional becomes null and is skipped.
                Object resource = result instanceof Optional<?> optional ? optional.orElse(null) : result;
                if (resource == null) continue;

                String pack = extractPackName(resource);
                if (pack != null) return pack;
            }
        } catch (Exception e) {
            // ignore
        }

        // Fall back to inspecting the packs listed in options.txt on disk.
        return findMenuMusicSourcePackFromOptions();
    }

    /**
     * Tries three accessor names in order. The first one that yields a usable normalized name
     * wins, and any failure moves on to the next name.
     */
    private static String extractPackName(Object resource) {
        String[] methodNames = {"getPackId", "getResourcePackName", "getPackName"};
        for (String methodName : methodNames) {
            try {
                Method method = resource.getClass().getMethod(methodName);
                Object value = method.invoke(resource);
                String pack = normalizePackName(value);
                if (pack == null) continue;
                return pack;
            } catch (NoSuchMethodException ignored) {
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * "file/My Pack.zip" keeps the part after the last slash, "My Pack.zip", then drops ".zip" to
     * give "My Pack".
     */
    private static String normalizePackName(Object value) {
        if (value == null) return null;

        String raw = value.toString();
        if (raw == null) return null;

        String normalized = raw.trim();
        // These names denote the built-in pack, which counts as no override.
        if (normalized.isEmpty() || normalized.equals("vanilla") || normalized.equals("Default")) {
            return null;
        }

        // Backslashes are handled too, so Windows-style paths also reduce to their last segment.
        int slash = Math.max(normalized.lastIndexOf('/'), normalized.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < normalized.length()) {
            normalized = normalized.substring(slash + 1);
        }

        if (normalized.endsWith(".zip")) {
            normalized = normalized.substring(0, normalized.length() - 4);
        }

        if (normalized.startsWith("file/")) {
            normalized = normalized.substring(5);
        }

        return normalized.isEmpty() ? null : normalized;
    }

    // Parse minecraft:sounds.json from whichever pack currently wins resource resolution and look for an explicit `music.menu` entry.
    private static String findMenuEventPack(Method getResource, Object resourceManager, Identifier soundsJsonId) {
        try {
            if (soundsJsonId == null) return null;

            Object result = getResource.invoke(resourceManager, soundsJsonId);
            if (result == null) return null;

            Object resource = result instanceof Optional<?> optional ? optional.orElse(null) : result;
            if (resource == null) return null;

            Method getInputStream = resource.getClass().getMethod("getInputStream");
            try (InputStream stream = (InputStream) getInputStream.invoke(resource);
                 InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                if (!hasMenuMusicOverride(reader)) {
                    return null;
                }

                String pack = extractPackName(resource);
                return pack != null ? pack : "Resource Pack Menu Music";
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Walks the enabled list from its end backward and returns the first pack whose own
     * sounds.json overrides the menu event. Entries normalizing to null are skipped, and any
     * failure yields null.
     */
    private static String findMenuMusicSourcePackFromOptions() {
        try {
            Path gameDir = FabricLoader.getInstance().getGameDir();
            List<String> packIds = readEnabledResourcePackIds(gameDir.resolve("options.txt"));

            for (int index = packIds.size() - 1; index >= 0; index--) {
                String packId = packIds.get(index);
                String normalized = normalizePackName(packId);
                if (normalized == null) continue;

                Path packPath = resolvePackPath(gameDir, packId, normalized);
                if (packPath == null) continue;
                if (packOverridesMenuMusic(packPath)) {
                    return normalized;
                }
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Only the first line starting with "resourcePacks:" is read, and the rest is parsed as a JSON
     * array of strings: resourcePacks:["vanilla","file/Pack.zip"] gives [vanilla, file/Pack.zip].
     * A missing file, a missing line or bad JSON all give an empty list.
     */
    private static List<String> readEnabledResourcePackIds(Path optionsPath) {
        try {
            for (String line : Files.readAllLines(optionsPath, StandardCharsets.UTF_8)) {
                if (!line.startsWith("resourcePacks:")) continue;

                String raw = line.substring("resourcePacks:".length()).trim();
                JsonElement parsed = JsonParser.parseString(raw);
                if (!parsed.isJsonArray()) return List.of();

                JsonArray array = parsed.getAsJsonArray();
                List<String> values = new ArrayList<>();
                for (JsonElement element : array) {
                    if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                        continue;
                    }
                    values.add(element.getAsString());
                }
                return values;
            }
        } catch (Exception ignored) {
        }

        return List.of();
    }

    /**
     * A "file/" id maps straight to resourcepacks/<rest> without an existence check, which callers
     * do themselves. Other ids try a folder with the normalized name first, then the same name
     * plus ".zip".
     */
    private static Path resolvePackPath(Path gameDir, String rawPackId, String normalizedPackId) {
        if (rawPackId == null || rawPackId.isEmpty()) return null;

        if (rawPackId.startsWith("file/")) {
            return gameDir.resolve("resourcepacks").resolve(rawPackId.substring(5));
        }

        Path direct = gameDir.resolve("resourcepacks").resolve(normalizedPackId);
        if (Files.exists(direct)) return direct;

        Path zip = gameDir.resolve("resourcepacks").resolve(normalizedPackId + ".zip");
        if (Files.exists(zip)) return zip;

        return null;
    }

    /**
     * Folders are read directly; any other path is opened as a zip. A missing sounds.json or any
     * read or parse error gives false.
     */
    private static boolean packOverridesMenuMusic(Path packPath) {
        if (packPath == null || !Files.exists(packPath)) return false;

        try {
            if (Files.isDirectory(packPath)) {
                Path soundsPath = packPath.resolve("assets").resolve("minecraft").resolve("sounds.json");
                if (!Files.exists(soundsPath)) return false;

                try (Reader reader = Files.newBufferedReader(soundsPath, StandardCharsets.UTF_8)) {
                    return hasMenuMusicOverride(reader);
                }
            }

            try (ZipFile zip = new ZipFile(packPath.toFile())) {
                ZipEntry entry = zip.getEntry("assets/minecraft/sounds.json");
                if (entry == null) return false;

                try (Reader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
                    return hasMenuMusicOverride(reader);
                }
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * True only when a top-level "music.menu" object holds a non-empty "sounds" array. Parse
     * errors propagate, and callers catch them.
     */
    private static boolean hasMenuMusicOverride(Reader reader) {
        JsonElement root = JsonParser.parseReader(reader);
        if (!root.isJsonObject()) return false;

        JsonObject object = root.getAsJsonObject();
        if (!object.has("music.menu")) return false;

        JsonElement menu = object.get("music.menu");
        if (!menu.isJsonObject()) return false;

        JsonObject menuObject = menu.getAsJsonObject();
        return menuObject.has("sounds")
                && menuObject.get("sounds").isJsonArray()
                && !menuObject.getAsJsonArray("sounds").isEmpty();
    }

    private static void refreshMenuSoundCatalog(Minecraft mc, String sourcePackName) {
        // With no pack detected, all catalog and label state is reset together.
        if (sourcePackName == null) {
            activeMenuSourcePackName = null;
            activeMenuSoundCount = 0;
            menuSoundDisplayNames = Map.of();
            activeMenuSoundDisplayName = null;
            return;
        }

        // The winning sounds.json is read through the resource manager first; the pack file on
        // disk is used only when that yields nothing.
        Map<String, String> names = loadMenuSoundCatalogFromResourceManager(mc);
        if (names.isEmpty()) {
            names = loadMenuSoundCatalogFromOptions(sourcePackName);
        }

        activeMenuSourcePackName = sourcePackName;
        // Counts distinct normalized locations, so repeated entries in sounds.json count once.
        activeMenuSoundCount = names.size();
        menuSoundDisplayNames = names;
    }

    /**
     * Prefers the cached catalog and reads the pack from disk only when the cache is empty.
     */
    private static Map<String, String> currentMenuSoundCatalog(String sourcePackName) {
        if (sourcePackName == null) return Map.of();
        if (!menuSoundDisplayNames.isEmpty()) return menuSoundDisplayNames;
        return loadMenuSoundCatalogFromOptions(sourcePackName);
    }

    /**
     * Same reflective lookup as findMenuEventPack, but returns the catalog; any failure gives an
     * empty map.
     */
    private static Map<String, String> loadMenuSoundCatalogFromResourceManager(Minecraft mc) {
        if (mc == null) return Map.of();

        try {
            Object resourceManager = mc.getResourceManager();
            Method getResource = resourceManager.getClass().getMethod("getResource", Identifier.class);
            Object result = getResource.invoke(resourceManager, Identifier.tryParse("minecraft:sounds.json"));
            if (result == null) return Map.of();

            Object resource = result instanceof Optional<?> optional ? optional.orElse(null) : result;
            if (resource == null) return Map.of();

            Method getInputStream = resource.getClass().getMethod("getInputStream");
            try (InputStream stream = (InputStream) getInputStream.invoke(resource);
                 InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return extractMenuSoundDisplayNames(reader);
            }
        } catch (Exception ignored) {
            return Map.of();
        }
    }

    /**
     * Scans the enabled list from its end for the entry whose normalized name equals the detected
     * pack, and reads the catalog from the first one that exists on disk.
     */
    private static Map<String, String> loadMenuSoundCatalogFromOptions(String sourcePackName) {
        try {
            Path gameDir = FabricLoader.getInstance().getGameDir();
            List<String> packIds = readEnabledResourcePackIds(gameDir.resolve("options.txt"));

            for (int index = packIds.size() - 1; index >= 0; index--) {
                String packId = packIds.get(index);
                String normalized = normalizePackName(packId);
                if (!sourcePackName.equals(normalized)) continue;

                Path packPath = resolvePackPath(gameDir, packId, normalized);
                if (packPath == null || !Files.exists(packPath)) continue;
                return loadMenuSoundCatalogFromPack(packPath);
            }
        } catch (Exception ignored) {
        }

        return Map.of();
    }

    /**
     * Uses the same folder-or-zip handling as packOverridesMenuMusic, returning the catalog
     * instead of a flag.
     */
    private static Map<String, String> loadMenuSoundCatalogFromPack(Path packPath) {
        try {
            if (Files.isDirectory(packPath)) {
                Path soundsPath = packPath.resolve("assets").resolve("minecraft").resolve("sounds.json");
                if (!Files.exists(soundsPath)) return Map.of();

                try (Reader reader = Files.newBufferedReader(soundsPath, StandardCharsets.UTF_8)) {
                    return extractMenuSoundDisplayNames(reader);
                }
            }

            try (ZipFile zip = new ZipFile(packPath.toFile())) {
                ZipEntry entry = zip.getEntry("assets/minecraft/sounds.json");
                if (entry == null) return Map.of();

                try (Reader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
                    return extractMenuSoundDisplayNames(reader);
                }
            }
        } catch (Exception ignored) {
            return Map.of();
        }
    }

    /**
     * Entries can be plain strings or objects with a "name" field. "music/menu/calm_theme" becomes
     * the key "minecraft:music/menu/calm_theme" with the value "Calm Theme". A repeated key
     * overwrites the value but keeps its first position.
     */
    private static Map<String, String> extractMenuSoundDisplayNames(Reader reader) {
        JsonElement root = JsonParser.parseReader(reader);
        if (!root.isJsonObject()) return Map.of();

        JsonObject object = root.getAsJsonObject();
        JsonElement menu = object.get("music.menu");
        if (menu == null || !menu.isJsonObject()) return Map.of();

        // A "sounds" value that is not an array throws here, and each caller's catch turns that
        // into an empty map.
        JsonArray sounds = menu.getAsJsonObject().getAsJsonArray("sounds");
        if (sounds == null || sounds.isEmpty()) return Map.of();

        Map<String, String> result = new LinkedHashMap<>();
        for (JsonElement soundElement : sounds) {
            if (soundElement == null) continue;

            String name = null;
            if (soundElement.isJsonPrimitive() && soundElement.getAsJsonPrimitive().isString()) {
                name = soundElement.getAsString();
            } else if (soundElement.isJsonObject()) {
                JsonObject soundObject = soundElement.getAsJsonObject();
                if (soundObject.has("name") && soundObject.get("name").isJsonPrimitive()) {
                    name = soundObject.get("name").getAsString();
                }
            }

            if (name == null || name.isEmpty()) continue;
            result.put(normalizeSoundReference(name), prettifySoundName(name));
        }

        return result;
    }

    /**
     * Adds the default namespace, so every key has the namespace:path form.
     */
    private static String normalizeSoundReference(String name) {
        if (name == null || name.isEmpty()) return "";
        return name.contains(":") ? name : "minecraft:" + name;
    }

    /**
     * Lowercases, keeps a-z and 0-9, and turns each run of other characters into one underscore,
     * then trims trailing underscores: "Calm Theme (Remix)" becomes "calm_theme_remix". A result
     * with no letters or digits falls back to "menu_track".
     */
    private static String slugify(String value) {
        if (value == null || value.isEmpty()) return "menu_track";

        StringBuilder out = new StringBuilder();
        for (char c : value.toLowerCase().toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                out.append(c);
            } else if (out.length() == 0 || out.charAt(out.length() - 1) != '_') {
                out.append('_');
            }
        }

        while (out.length() > 0 && out.charAt(out.length() - 1) == '_') {
            out.setLength(out.length() - 1);
        }

        return out.length() > 0 ? out.toString() : "menu_track";
    }

    /**
     * Drops the namespace and folders, then capitalizes each part split on underscores or hyphens:
     * "minecraft:music/menu/calm-theme" becomes "Calm Theme". Only first letters change, and an
     * empty result gives "Menu Music".
     */
    private static String prettifySoundName(String soundName) {
        if (soundName == null || soundName.isEmpty()) return "Menu Music";

        String normalized = soundName;
        int colon = normalized.indexOf(':');
        if (colon >= 0 && colon + 1 < normalized.length()) {
            normalized = normalized.substring(colon + 1);
        }

        int slash = normalized.lastIndexOf('/');
        if (slash >= 0 && slash + 1 < normalized.length()) {
            normalized = normalized.substring(slash + 1);
        }

        normalized = normalized.replace('-', '_');
        String[] parts = normalized.split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }

        return out.length() > 0 ? out.toString() : "Menu Music";
    }

    /**
     * Cuts at the first underscore followed by a digit, so "CoolPack_1.2" becomes "CoolPack". If
     * that leaves nothing, as with "_1x", the full name is kept.
     */
    private static String shortenSourcePackName(String sourcePackName) {
        if (sourcePackName == null || sourcePackName.isEmpty()) return "RP";

        int cut = sourcePackName.length();
        for (int i = 0; i < sourcePackName.length() - 1; i++) {
            if (sourcePackName.charAt(i) == '_' && Character.isDigit(sourcePackName.charAt(i + 1))) {
                cut = i;
                break;
            }
        }

        String shortened = sourcePackName.substring(0, cut).trim();
        return shortened.isEmpty() ? sourcePackName : shortened;
    }

    /**
     * True only when the catalog has at least two sounds while the config holds exactly one track,
     * the fallback for this same pack. A four-sound catalog with config [fallback for this pack]
     * gives true.
     */
    private static boolean shouldForceExpandedResync(MenuTunesConfig config, String sourcePackName) {
        if (config == null || sourcePackName == null || config.resourcePackTracks == null || config.resourcePackTracks.isEmpty()) {
            return false;
        }

        int expectedCount = currentMenuSoundCatalog(sourcePackName).size();
        if (expectedCount <= 1) {
            return false;
        }

        return config.resourcePackTracks.size() == 1
                && config.resourcePackTracks.get(0) != null
                && MENU_TRACK_ID.equals(config.resourcePackTracks.get(0).id)
                && Objects.equals(sourcePackName, config.resourcePackTracks.get(0).sourcePackId);
    }
}
