/*
 * Holds a fixed catalogue of bundled music tracks. Static blocks fill it when the class is
 * initialised, each calling addTrack in turn, so ALL_TRACKS ends up in the textual order of those
 * calls. Each entry pairs a namespaced id with a display name, an author label, a Source group and
 * a length in seconds. Lookups scan that shared list linearly: findById returns the first entry
 * whose id matches, and getTrackDurationSec falls back to 300 seconds for ids it cannot find.
 * getDefaultEnabled copies the ids in the same order, so every built-in track starts out enabled.
 */
package com.example.menutunes;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static, so the class works as a registry. The static blocks below fill it on
 * first initialisation, and addTrack can still be called later from the same package.
 */
public class BuiltinTracks {

    /**
     * 曲目来源
     */
    public enum Source {
        /**
         * Groups tracks by composer. The value is stored on each TrackInfo, but no lookup in this
         * class uses it.
         */
        C418,
        LENA_RAINE,
        KUMI_TANIOKA,
        CHEROF,
        AMOS_RODDY,
        FINGERSPIT
    }

    /**
     * 曲目信息
     */
    public static class TrackInfo {
        /**
         * Namespace-and-path id that must match exactly, case included. Other code parses it as a
         * resource identifier and also compares it as a plain string.
         */
        public String id;
        public String displayName;
        public String author;
        public Source source;
        /**
         * Track length in whole seconds, used as the expected playing time when no measured length
         * exists. For example, m_endless is listed as 402.
         */
        public int durationSec;

        /**
         * Stores the arguments as given, without validation. A null id would make findById throw
         * when the scan reaches that entry.
         */
        public TrackInfo(String id, String displayName, String author, Source source, int durationSec) {
            this.id = id;
            this.displayName = displayName;
            this.author = author;
            this.source = source;
            this.durationSec = durationSec;
        }
    }

    /**
     * Shared by every lookup here and iterated by other classes. Its order is the order in which
     * the static blocks add entries, and sequential play builds its cycle from that order.
     */
    public static final List<TrackInfo> ALL_TRACKS = new ArrayList<>();

    // =========================================================================
    // 原版音乐，按 Minecraft 版本排序
    // =========================================================================

    // --- C418 - Minecraft (1.0) ---
    static {
        // Static blocks run in source order, so this group becomes the first five entries of
        // ALL_TRACKS and each later group is appended after it.
        addTrack("menutunes:m_mutation", "Mutation", "C418 / MC 1.0", Source.C418, 184);
        addTrack("menutunes:m_moog_city_2", "Moog City 2", "C418 / MC 1.0", Source.C418, 179);
        addTrack("menutunes:m_beginning_2", "Beginning 2", "C418 / MC 1.0", Source.C418, 175);
        addTrack("menutunes:m_floating_trees", "Floating Trees", "C418 / MC 1.0", Source.C418, 244);
        addTrack("menutunes:m_alpha", "Alpha", "C418 / MC 1.0", Source.C418, 602);
    }

    // --- C418 - Minecraft (1.13) ---
    static {
        addTrack("menutunes:m_axolotl", "Axolotl", "C418 / MC 1.13", Source.C418, 303);
        addTrack("menutunes:m_dragon_fish", "Dragon Fish", "C418 / MC 1.13", Source.C418, 373);
        addTrack("menutunes:m_shuniji", "Shuniji", "C418 / MC 1.13", Source.C418, 244);
    }

    // --- Lena Raine - Minecraft (1.16) ---
    static {
        addTrack("menutunes:m_chrysopoeia", "Chrysopoeia", "Lena Raine / MC 1.16", Source.LENA_RAINE, 243);
        addTrack("menutunes:m_rubedo", "Rubedo", "Lena Raine / MC 1.16", Source.LENA_RAINE, 312);
        addTrack("menutunes:m_so_below", "So Below", "Lena Raine / MC 1.16", Source.LENA_RAINE, 319);
    }

    // --- Lena Raine - Minecraft (1.18) ---
    static {
        addTrack("menutunes:m_stand_tall", "Stand Tall", "Lena Raine / MC 1.18", Source.LENA_RAINE, 308);
        addTrack("menutunes:m_left_to_bloom", "Left to Bloom", "Lena Raine / MC 1.18", Source.LENA_RAINE, 342);
        addTrack("menutunes:m_wending", "Wending", "Lena Raine / MC 1.18", Source.LENA_RAINE, 314);
        addTrack("menutunes:m_infinite_amethyst", "Infinite Amethyst", "Lena Raine / MC 1.18", Source.LENA_RAINE, 271);
    }

    // --- Lena Raine - Minecraft (1.19) ---
    static {
        addTrack("menutunes:m_aerie", "Aerie", "Lena Raine / MC 1.19", Source.LENA_RAINE, 296);
        addTrack("menutunes:m_firebugs", "Firebugs", "Lena Raine / MC 1.19", Source.LENA_RAINE, 312);
        addTrack("menutunes:m_labyrinthine", "Labyrinthine", "Lena Raine / MC 1.19", Source.LENA_RAINE, 324);
        addTrack("menutunes:m_ancestry", "Ancestry", "Lena Raine / MC 1.19", Source.LENA_RAINE, 343);
    }

    // --- Aaron Cherof - Minecraft (1.20) ---
    static {
        addTrack("menutunes:m_echo_in_the_wind", "Echo in the Wind", "Aaron Cherof / MC 1.20", Source.CHEROF, 296);
        addTrack("menutunes:m_a_familiar_room", "A Familiar Room", "Aaron Cherof / MC 1.20", Source.CHEROF, 241);
        addTrack("menutunes:m_bromeliad", "Bromeliad", "Aaron Cherof / MC 1.20", Source.CHEROF, 312);
        addTrack("menutunes:m_crescent_dunes", "Crescent Dunes", "Aaron Cherof / MC 1.20", Source.CHEROF, 248);
    }

    // --- Aaron Cherof - Minecraft (1.21) ---
    static {
        addTrack("menutunes:m_featherfall", "Featherfall", "Aaron Cherof / MC 1.21", Source.CHEROF, 345);
        addTrack("menutunes:m_watcher", "Watcher", "Aaron Cherof / MC 1.21", Source.CHEROF, 332);
        addTrack("menutunes:m_puzzlebox", "Puzzlebox", "Aaron Cherof / MC 1.21", Source.CHEROF, 299);
    }

    // --- Lena Raine - Minecraft (1.21) ---
    static {
        addTrack("menutunes:m_deeper", "Deeper", "Lena Raine / MC 1.21", Source.LENA_RAINE, 303);
        addTrack("menutunes:m_eld_unknown", "Eld Unknown", "Lena Raine / MC 1.21", Source.LENA_RAINE, 296);
        addTrack("menutunes:m_endless", "Endless", "Lena Raine / MC 1.21", Source.LENA_RAINE, 402);
    }

    // =========================================================================
    // Kumi Tanioka — Minecraft (1.21)
    // =========================================================================
    static {
        // Follows the same namespace and m_ prefix pattern as the groups above. If an id were
        // duplicated, findById would only ever return the first entry carrying it.
        addTrack("menutunes:m_komorebi", "Komorebi", "Kumi Tanioka / MC 1.21", Source.KUMI_TANIOKA, 288);
        addTrack("menutunes:m_pokopoko", "Pokopoko", "Kumi Tanioka / MC 1.21", Source.KUMI_TANIOKA, 304);
        addTrack("menutunes:m_yakusoku", "Yakusoku", "Kumi Tanioka / MC 1.21", Source.KUMI_TANIOKA, 271);
    }

    // =========================================================================
    // Amos Roddy — Minecraft (1.21.6)
    // =========================================================================
    static {
        addTrack("menutunes:m_lilypad", "Lilypad", "Amos Roddy / MC 1.21.6", Source.AMOS_RODDY, 235);
        addTrack("menutunes:m_below_and_above", "Below and Above", "Amos Roddy / MC 1.21.6", Source.AMOS_RODDY, 212);
        addTrack("menutunes:m_os_piano", "O's Piano", "Amos Roddy / MC 1.21.6", Source.AMOS_RODDY, 275);
        addTrack("menutunes:m_broken_clocks", "Broken Clocks", "Amos Roddy / MC 1.21.6", Source.AMOS_RODDY, 213);
        addTrack("menutunes:m_fireflies", "Fireflies", "Amos Roddy / MC 1.21.6", Source.AMOS_RODDY, 155);
    }

    // =========================================================================
    // fingerspit — Minecraft (26.2)
    // =========================================================================
    static {
        // This is the last group, so these five tracks close the catalogue and come last in
        // sequential order among built-in tracks.
        addTrack("menutunes:m_memories", "Memories", "fingerspit / MC 26.2", Source.FINGERSPIT, 245);
        addTrack("menutunes:m_ebb", "Ebb", "fingerspit / MC 26.2", Source.FINGERSPIT, 306);
        addTrack("menutunes:m_home", "Home", "fingerspit / MC 26.2", Source.FINGERSPIT, 380);
        addTrack("menutunes:m_shores", "Shores", "fingerspit / MC 26.2", Source.FINGERSPIT, 320);
        addTrack("menutunes:m_nightly", "Nightly", "fingerspit / MC 26.2", Source.FINGERSPIT, 302);
    }

    /**
     * Wraps the arguments in a TrackInfo and appends it, so call order decides list order. It does
     * not check for a duplicate id.
     */
    static void addTrack(String id, String displayName, String author, Source source, int durationSec) {
        ALL_TRACKS.add(new TrackInfo(id, displayName, author, source, durationSec));
    }

    /**
     * Builds a new list on every call, so callers can modify it without touching ALL_TRACKS. With
     * the current table it holds every built-in id in catalogue order.
     */
    public static List<String> getDefaultEnabled() {
        List<String> ids = new ArrayList<>();
        for (TrackInfo t : ALL_TRACKS) {
            ids.add(t.id);
        }
        return ids;
    }

    /**
     * Scans linearly with String.equals on the stored id, so matching is exact and case-sensitive.
     * Both a null argument and an unknown id return null, which callers must check.
     */
    public static TrackInfo findById(String id) {
        for (TrackInfo t : ALL_TRACKS) {
            if (t.id.equals(id)) return t;
        }
        return null;
    }

    /**
     * Unknown or null ids fall back to 300 seconds instead of failing. For example, m_alpha gives
     * 602, while an id missing from the table gives 300, so with this table the result is always
     * positive.
     */
    public static int getTrackDurationSec(String id) {
        TrackInfo t = findById(id);
        return t != null ? t.durationSec : 300;
    }
}
