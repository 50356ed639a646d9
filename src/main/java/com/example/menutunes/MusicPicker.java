/*
 * Chooses the next menu track from the config's enabled list and tracks what is shown as now
 * playing. pick first applies a time lock equal to the last track's length plus three seconds. It
 * then chooses by force flag or play mode: the selected track, the next track in a stable
 * sequential order, or a draw from a shuffle bag. Display state has a current slot and a pending
 * slot: scheduleDisplay fills the pending slot for a future start, and the getters promote it once
 * that time arrives. One-shot flags set here are read and reset by the consume methods, and clear
 * wipes pick and display state so the next pick is not suppressed.
 */
package com.example.menutunes;

import com.example.menutunes.config.MenuTunesConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.resources.Identifier;

public class MusicPicker {

    private static final Random RANDOM = new Random();

    /** 最后挑中的曲目 */
    private static volatile Identifier lastPicked = null;
    /**
     * Track shown as now playing, together with its length and start time. It can differ from
     * lastPicked while a pending display is waiting.
     */
    private static volatile Identifier displayPicked = null;
    private static volatile int displayDurationSec = 0;
    private static volatile long displayStartTime = 0;
    /**
     * Queued display values that replace the current ones once the clock reaches
     * pendingDisplayStartTime.
     */
    private static volatile Identifier pendingDisplayPicked = null;
    private static volatile int pendingDisplayDurationSec = 0;
    private static volatile long pendingDisplayStartTime = 0;

    /** 上次挑中的时间戳 (System.currentTimeMillis)，用于在曲目时长内抑制重复 pick */
    private static volatile long lastPickTime = 0;

    /**
     * 强制立即播放标志：设为 true 时，
     * pick() 返回用户当前选择的曲目。
     */
    private static volatile boolean forceImmediatePlay = false;

    /**
     * 立即播放下一首标志：由 skipToNext() 在非 SINGLE 模式下设置。
     */
    private static volatile boolean immediateNext = false;

    /**
     * Shuffle bag：随机播放模式的曲目包。
     * - pick() 从包中逐个取出曲目
     * - 包空时自动重新洗牌填满（完全随机，无重复）
     * - 曲目列表变化时自动重置
     */
    private static final List<String> shuffleBag = new ArrayList<>();
    /**
     * List hashCode of the enabled tracks the bag was built from. Any change in the list's content
     * or order produces a different hash and forces a reshuffle.
     */
    private static int shuffleBagHash = 0;

    /** 是否已经成功 pick 过曲目 */
    private static boolean hasEverPlayed;

    /** Shuffle bag refill 标志：bag 刚被填满（新一轮开始），消费后清零 */
    private static volatile boolean bagJustRefilled = false;

    /** 顺序播放游标：上次挑中的曲目 ID，用于决定下一首 */
    private static volatile String lastSequentialId = null;

    /**
     * Pick 刚发生标志：pick() 成功返回时设为 true。
     */
    private static volatile boolean justPicked = false;

    /**
     * 初始 pick 标志：第一次 pick 返回非 null 时设为 true。
     */
    private static volatile boolean initialPick = false;

    /**
     * Marks id as picked now and shows it at once; a null id clears everything instead. A built-in
     * id takes its table length. Any other id first promotes a pending display that is due and
     * reuses the current display length, or 300 when none is set.
     */
    public static void setLastPicked(Identifier id) {
        if (id == null) {
            clear();
            return;
        }
        lastPicked = id;
        lastPickTime = System.currentTimeMillis();
        int durationSec = BuiltinTracks.findById(id.toString()) != null ? getTrackDurationSec(id.toString()) : 0;
        if (durationSec <= 0) {
            promotePendingDisplay();
            durationSec = displayDurationSec > 0 ? displayDurationSec : 300;
        }
        setDisplayNow(id, durationSec, lastPickTime);
    }

    /** 清除挑选与展示状态，使 pick() 下次调用时立即返回新曲目 */
    public static void clear() {
        lastPicked = null;
        displayPicked = null;
        displayDurationSec = 0;
        displayStartTime = 0;
        pendingDisplayPicked = null;
        pendingDisplayDurationSec = 0;
        pendingDisplayStartTime = 0;
        // Setting lastPickTime to 0 turns off the duration lock in pick. The mode flags,
        // sequential cursor and shuffle bag are left untouched.
        lastPickTime = 0;
    }

    /** 仅当指定 ID 与当前挑选或展示的曲目匹配时才清除状态。 */
    public static void clearIfMatches(Identifier id) {
        if (id == null) return;
        // Checks the picked, displayed and pending slots, so a removed track cannot linger in any
        // of them.
        if (id.equals(lastPicked) || id.equals(displayPicked) || id.equals(pendingDisplayPicked)) {
            clear();
        }
    }

    /** 重置顺序播放游标 */
    public static void resetSequential() {
        lastSequentialId = null;
    }

    public static Identifier getLastPicked() {
        return lastPicked;
    }

    public static Identifier getDisplayPicked() {
        // Each getter promotes a due pending display first, so reading after its start time
        // switches the shown track.
        promotePendingDisplay();
        return displayPicked;
    }

    public static int getDisplayDurationSec() {
        promotePendingDisplay();
        // Never reports zero: an unset length reads as 300.
        return displayDurationSec > 0 ? displayDurationSec : 300;
    }

    public static long getDisplayStartTime() {
        promotePendingDisplay();
        return displayStartTime;
    }

    /**
     * 当实测时长可用时，覆写当前（或待展示）曲目的时长。
     */
    public static void setDisplayDurationSec(int durationSec) {
        // Ignores non-positive lengths. After promoting a due pending entry, it writes the length
        // to the current display if one exists, otherwise to the pending one. If neither exists it
        // writes to the current slot, where setLastPicked can reuse it for a track with no table
        // length.
        if (durationSec <= 0) return;
        promotePendingDisplay();
        if (displayPicked != null) {
            displayDurationSec = durationSec;
        } else if (pendingDisplayPicked != null) {
            pendingDisplayDurationSec = durationSec;
        } else {
            displayDurationSec = durationSec;
        }
    }

    public static long getLastPickTime() {
        return lastPickTime;
    }

    /** 安排在指定时间切换展示曲目；时间已到则立即切换。 */
    public static void scheduleDisplay(Identifier id, long startTimeMs) {
        if (id == null) return;
        int durationSec = getTrackDurationSec(id.toString());
        // A start time at or before now is shown at once, keeping the given start so elapsed time
        // counts from it. A later start waits in the pending slot and replaces any earlier pending
        // entry.
        if (startTimeMs <= System.currentTimeMillis()) {
            setDisplayNow(id, durationSec, startTimeMs);
            return;
        }
        pendingDisplayPicked = id;
        pendingDisplayDurationSec = durationSec;
        pendingDisplayStartTime = startTimeMs;
    }

    /** 请求立即播放 */
    public static void requestImmediatePlay() {
        forceImmediatePlay = true;
        // 清除 lastPickTime 使 pick() 下次调用不被 duration 拦截
        clear();
    }

    /** 消费 forceImmediatePlay 标志，返回标志状态并自动重置 */
    public static boolean consumeForceImmediate() {
        // Returns the flag and resets it, so a second call without a new request returns false.
        boolean val = forceImmediatePlay;
        forceImmediatePlay = false;
        return val;
    }

    /** 消费 immediateNext 标志，返回标志状态并自动重置 */
    public static boolean consumeImmediateNext() {
        boolean val = immediateNext;
        immediateNext = false;
        return val;
    }

    /** 检查 forceImmediatePlay 是否已激活（不消费） */
    public static boolean hasForceImmediate() {
        return forceImmediatePlay;
    }

    /** 检查 immediateNext 是否已激活（不消费） */
    public static boolean hasImmediateNext() {
        return immediateNext;
    }

    /** 消费 bagJustRefilled 标志，true 表示刚填满新一轮 bag */
    public static boolean consumeBagRefilled() {
        boolean val = bagJustRefilled;
        bagJustRefilled = false;
        return val;
    }

    /** 消费 justPicked 标志，true 表示 pick() 刚成功返回曲目 */
    public static boolean consumeJustPicked() {
        boolean val = justPicked;
        justPicked = false;
        return val;
    }

    /** 消费 initialPick 标志，true 表示这是首次 pick 返回 */
    public static boolean consumeInitial() {
        boolean val = initialPick;
        initialPick = false;
        return val;
    }

    /** 获取曲目时长（秒），未知曲目返回安全默认值 */
    public static int getTrackDurationSec(String id) {
        // BuiltinTracks already substitutes 300 for unknown ids. This check also covers a table
        // entry whose length is not positive.
        int duration = BuiltinTracks.getTrackDurationSec(id);
        return duration > 0 ? duration : 300;
    }

    /** 清空 shuffle bag */
    public static void resetShuffleBag() {
        // Zeroing the hash together with emptying the list makes the next RANDOM pick refill the
        // bag. It also drops a refill notice that has not been consumed.
        shuffleBag.clear();
        shuffleBagHash = 0;
        bagJustRefilled = false;
    }

    /** 获取 shuffle bag 剩余曲目数 */
    public static int getShuffleBagRemaining() {
        return shuffleBag.size();
    }

    /**
     * 跳到下一首：清除等待状态。
     * SINGLE 模式设置 forceImmediatePlay（重播 selectedTrack），
     * 其他模式设置 immediateNext。
     */
    public static void skipToNext(MenuTunesConfig config) {
        // Clearing first removes the duration lock, so the following pick runs at once.
        clear();
        if (config != null && config.playMode == MenuTunesConfig.PlayMode.SINGLE) {
            forceImmediatePlay = true;
        } else {
            immediateNext = true;
        }
    }

    /**
     * 核心选曲：依据 PlayMode 从 enabledTracks 中挑一首。
     *
     * 上一首曲目的时长（+3s）尚未过去时返回 null。
     */
    public static Identifier pick(MenuTunesConfig config) {
        // Returns null when disabled, when no tracks are enabled, or while the duration lock is
        // active.
        if (config == null || !config.enabled) {
            return null;
        }

        List<String> tracks = config.enabledTracks;
        if (tracks == null || tracks.isEmpty()) {
            return null;
        }

        // Duration 防重复：上一首的时长 + 3s 内不重复触发
        if (lastPicked != null && lastPickTime > 0) {
            if (!tracks.contains(lastPicked.toString())) {
                // 当前锁定曲目已不在启用列表中，清空陈旧锁定。
                if (MenuTunesLog.isDebugEnabled()) {
                    MenuTunesLog.debug("MusicPicker.pick clearing stale lastPicked={} because it is no longer enabled", lastPicked);
                }
                clear();
            } else {
            // The lock uses the table length plus 3 s, not the measured length. For example,
            // m_endless at 402 s blocks picks until 405000 ms have passed, and an id outside the
            // table uses 300 + 3 s.
            long elapsed = System.currentTimeMillis() - lastPickTime;
            // 使用曲目实际时长 + 3s 缓冲（而非固定时长）
            // 避免长曲目（如 m_endless 402s）在播完前被重复触发
            int durSec = getTrackDurationSec(lastPicked.toString());
            if (elapsed < (durSec + 3) * 1000L) {
                if (MenuTunesLog.isDebugEnabled()) {
                    MenuTunesLog.debug("MusicPicker.pick suppressed: lastPicked={}, elapsedMs={}, durationSec={}", lastPicked, elapsed, durSec);
                }
                return null;
            }
            if (MenuTunesLog.isDebugEnabled()) {
                MenuTunesLog.debug("MusicPicker.pick duration elapsed for lastPicked={}, clearing for next selection", lastPicked);
            }
            // Once the lock expires, clearing also empties the display state before a new track is
            // chosen.
            clear();
            }
        }

        // Captured before selection, so initialPick is raised only by the first successful pick
        // since the class was loaded.
        boolean isFirst = !hasEverPlayed;

        String id;

        if (forceImmediatePlay) {
            // 强制播放 → 返回 selectedTrack（如有），
            // 从 shuffle bag 移除以保持循环完整性。
            id = config.selectedTrack;
            // Falls back to the first enabled track when the selection is unset or not enabled.
            if (id == null || id.isEmpty() || !tracks.contains(id)) {
                id = tracks.get(0);
            }
            // Removing the forced track from the bag stops it from coming up again in the current
            // shuffle round. remove(Object) drops one occurrence and does nothing if the track is
            // absent.
            shuffleBag.remove(id);
        } else {
            switch (config.playMode) {
                case SINGLE -> {
                    id = config.selectedTrack;
                    if (id == null || id.isEmpty() || !tracks.contains(id)) {
                        id = tracks.get(0);
                    }
                }
                // The order is built-in tracks in catalogue order, then custom tracks in config
                // order, then any other enabled ids.
                case SEQUENTIAL -> {
                    // 构建稳定的曲目顺序：内建曲目（按 ALL_TRACKS 顺序） + 自定义曲目
                    // 保证每首歌曲都被按序播放，不跳歌
                    List<String> ordered = new ArrayList<>();
                    for (BuiltinTracks.TrackInfo t : BuiltinTracks.ALL_TRACKS) {
                        if (tracks.contains(t.id)) ordered.add(t.id);
                    }
                    for (MenuTunesConfig.CustomTrack ct : config.customTracks) {
                        if (tracks.contains(ct.id)) ordered.add(ct.id);
                    }
                    // 兜底：启用列表中但不在内建/自定义列表中的曲目也加入
                    for (String t : tracks) {
                        if (!ordered.contains(t)) ordered.add(t);
                    }
                    if (ordered.isEmpty()) {
                        id = tracks.get(0);
                        lastSequentialId = id;
                        break;
                    }
                    // Wraps around. With ordered [a, b, c] and the cursor on c, idx 2 gives (2 +
                    // 1) % 3 = 0, so a plays next. A cursor that is no longer in the list restarts
                    // at the first entry.
                    int nextIdx = 0;
                    if (lastSequentialId != null) {
                        int idx = ordered.indexOf(lastSequentialId);
                        if (idx >= 0) {
                            nextIdx = (idx + 1) % ordered.size();
                        }
                    }
                    id = ordered.get(nextIdx);
                    lastSequentialId = id;
                }
                case RANDOM -> {
                    // Shuffle bag：没重复地遍历所有歌曲，用完自动重洗
                    int currentHash = tracks.hashCode();
                    if (shuffleBag.isEmpty() || currentHash != shuffleBagHash) {
                        shuffleBag.clear();
                        shuffleBag.addAll(tracks);
                        Collections.shuffle(shuffleBag, RANDOM);
                        shuffleBagHash = currentHash;
                        // Tells callers that a new round has started. It stays set until
                        // consumeBagRefilled or resetShuffleBag clears it.
                        bagJustRefilled = true;
                    }
                    // 取走末尾元素（O(1)，无索引错位）
                    id = shuffleBag.remove(shuffleBag.size() - 1);
                }
                default -> throw new MatchException(null, null);
            }
        }

        // An id that does not parse gives null and leaves the lock and flags unchanged, although
        // any bag entry has already been removed.
        Identifier result = id != null ? Identifier.tryParse(id) : null;
        if (result != null) {
            lastPicked = result;
            lastPickTime = System.currentTimeMillis();
            justPicked = true;
            // Forced or skip-driven picks update the display at once. Normal picks leave the
            // display to other calls such as scheduleDisplay or setLastPicked.
            if (forceImmediatePlay || immediateNext) {
                setDisplayNow(result, getTrackDurationSec(result.toString()), lastPickTime);
            }
            if (isFirst) initialPick = true;
            hasEverPlayed = true;
            if (MenuTunesLog.isDebugEnabled()) {
                MenuTunesLog.debug("MusicPicker.pick selected: result={}, mode={}, forceImmediate={}, immediateNext={}, bagRefilled={}, initial={}, selectedTrack={}, enabledCount={}",
                    result, config.playMode, forceImmediatePlay, immediateNext, bagJustRefilled, initialPick, config.selectedTrack, tracks.size());
            }
        }
        return result;
    }

    /**
     * Sets the current display and empties the pending slot; a non-positive length becomes 300.
     */
    private static void setDisplayNow(Identifier id, int durationSec, long startTimeMs) {
        displayPicked = id;
        displayDurationSec = durationSec > 0 ? durationSec : 300;
        displayStartTime = startTimeMs;
        pendingDisplayPicked = null;
        pendingDisplayDurationSec = 0;
        pendingDisplayStartTime = 0;
    }

    /**
     * Moves the pending entry into the current slot once its start time has passed, keeping that
     * start time rather than the current time.
     */
    private static void promotePendingDisplay() {
        if (pendingDisplayPicked == null) return;
        if (System.currentTimeMillis() < pendingDisplayStartTime) return;
        setDisplayNow(pendingDisplayPicked, pendingDisplayDurationSec, pendingDisplayStartTime);
    }
}
