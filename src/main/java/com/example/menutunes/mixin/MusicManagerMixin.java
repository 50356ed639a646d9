/*
 * Hooks the client MusicManager so menu music plays the MenuTunes-picked track instead of the
 * vanilla menu sound event. At the head of startPlaying it swaps the menu Music for the picked
 * track's sound event, priming a track or using a silence event when none is locked yet. At the
 * tail of startPlaying it maps the sound that actually started back to a track ID and records it.
 * On tick it forwards to FileMusicPlayer and redirects canReplace so vanilla keeps a sound that
 * already matches the picked track. The stop hooks clear only the active menu sound, or cancel
 * targeted stops while the picked track is still within its duration. State shared between these
 * hooks lives in MusicPicker and ResourcePackTrackSync.
 */
package com.example.menutunes.mixin;

import com.example.menutunes.FileMusicPlayer;
import com.example.menutunes.MenuTunesLog;
import com.example.menutunes.MusicPicker;
import com.example.menutunes.ResourcePackTrackSync;
import com.example.menutunes.config.MenuTunesConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MusicManager.class)
public class MusicManagerMixin {

    /** Global throttle timestamp for canReplace logging (only log once every 2 seconds). */
    private static long lastCanReplaceBlockedLogAt = 0;

    @Shadow @Final private Minecraft minecraft;
    /**
     * Shadow stub; Mixin links it to the real private canReplace, so the body never runs.
     */
    @Shadow private static boolean canReplace(Music music, SoundInstance currentMusic) {
        throw new AssertionError();
    }

    /**
     * Overrides the vanilla menu-music SoundEvent for each vanilla startPlaying request.
     * Uses the locked track (lastPicked); falls back to picking an initial track if none is locked yet.
     */
    @ModifyVariable(method = "startPlaying", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private Music rewriteStartPlayingMusic(Music original) {
        if (original == null || original.sound() == null) return original;
        Identifier originalId = original.sound().value().location();
        // Only the vanilla menu event is rewritten; all other music passes through untouched.
        if (!"minecraft:music.menu".equals(originalId.toString())) return original;

        MenuTunesConfig cfg = MenuTunesConfig.getInstance();
        Identifier picked = MusicPicker.getLastPicked();

        // A missing or disabled config leaves vanilla music alone even when a track is locked.
        if (cfg == null || !cfg.enabled) {
            return original;
        }

        if (picked == null) {
            // No track locked yet: try to pick an initial one.
            picked = primeInitialMenuTrack();
            if (picked == null) {
                // Nothing to pick yet: play silence instead of vanilla menu music until MenuTunes is ready.
                Holder.Reference<SoundEvent> silence =
                    BuiltInRegistries.SOUND_EVENT
                        .get(Identifier.tryParse("menutunes:silence"))
                        .orElse(null);
                if (silence != null) {
                    if (MenuTunesLog.isDebugEnabled()) {
                        MenuTunesLog.debug(
                            "MusicManager.startPlaying suppressed initial vanilla menu music until MenuTunes is ready: originalSoundId={}",
                            originalId
                        );
                    }
                    // Keeps the original min and max delay so vanilla scheduling is unchanged.
                    return new Music(silence, original.minDelay(), original.maxDelay(), false);
                }
                return original;
            }
        }

        // resolveSoundEventId turns the track ID into a sound event ID string; tryParse yields
        // null if it is not a valid identifier.
        Identifier mappedSoundId = Identifier.tryParse(ResourcePackTrackSync.resolveSoundEventId(cfg, picked.toString()));
        Holder.Reference<SoundEvent> holder = mappedSoundId == null ? null :
            BuiltInRegistries.SOUND_EVENT.get(mappedSoundId).orElse(null);
        // Falls back to the original when the event is not registered, or when the mapping points
        // back at the original event anyway.
        if (holder == null || mappedSoundId == null || mappedSoundId.equals(originalId)) return original;
        return new Music(holder, original.minDelay(), original.maxDelay(), false);
    }

    /**
     * Picks an initial MenuTunes track while in the menu (no player) and no track is locked yet.
     * Only tracks that resolve directly to a registered sound event are considered.
     */
    private Identifier primeInitialMenuTrack() {
        // Priming happens only in the menu, meaning no player exists yet.
        if (minecraft == null || minecraft.player != null) return null;
        MenuTunesConfig cfg = MenuTunesConfig.getInstance();
        if (cfg == null || !cfg.enabled || cfg.enabledTracks == null || cfg.enabledTracks.isEmpty()) {
            return null;
        }
        // Synced before filtering, since the checks below read the resource-pack mappings.
        ResourcePackTrackSync.ensureSynced();

        // A throwaway config that carries only the mode, the selection and the filtered track
        // list, so MusicPicker.pick can return only tracks that map directly to a registered sound
        // event; the remaining fields keep their defaults.
        MenuTunesConfig sanitizedConfig = new MenuTunesConfig();
        sanitizedConfig.enabled = cfg.enabled;
        sanitizedConfig.playMode = cfg.playMode;
        sanitizedConfig.selectedTrack = cfg.selectedTrack;
        sanitizedConfig.enabledTracks = new ArrayList<>();
        for (String trackId : cfg.enabledTracks) {
            if (isDirectBootstrapTrack(cfg, trackId)) {
                sanitizedConfig.enabledTracks.add(trackId);
            }
        }
        if (sanitizedConfig.enabledTracks.isEmpty()) {
            return null;
        }

        Identifier picked = MusicPicker.pick(sanitizedConfig);
        if (picked == null) return null;
        int sec = MusicPicker.getTrackDurationSec(picked.toString());
        // Starts the display timer now with the track's duration, so the shown track matches what
        // is about to play.
        MusicPicker.scheduleDisplay(picked, System.currentTimeMillis());
        MusicPicker.setDisplayDurationSec(sec);
        if (MenuTunesLog.isDebugEnabled()) {
            MenuTunesLog.debug(
                "MusicManager.startPlaying primed initial menu track: picked={}, selectedTrack={}, enabledCount={}",
                picked, cfg.selectedTrack, cfg.enabledTracks.size()
            );
        }
        return picked;
    }

    /**
     * Rejects exact-sound tracks, file-backed custom tracks (FileMusicPlayer plays those) and any
     * track that resolves back to the vanilla menu event, which would only reproduce the original
     * music.
     */
    private static boolean isDirectBootstrapTrack(MenuTunesConfig cfg, String trackId) {
        if (trackId == null || trackId.isEmpty()) {
            return false;
        }
        if (ResourcePackTrackSync.isExactSoundTrack(cfg, trackId)) {
            return false;
        }
        for (MenuTunesConfig.CustomTrack custom : cfg.customTracks) {
            if (custom != null && trackId.equals(custom.id) && custom.filePath != null && !custom.filePath.isEmpty()) {
                return false;
            }
        }
        Identifier sound = Identifier.tryParse(ResourcePackTrackSync.resolveSoundEventId(cfg, trackId));
        return sound != null && !"minecraft:music.menu".equals(sound.toString());
    }

    /** Forwards MusicManager ticks to FileMusicPlayer for file-backed playback ticks. */
    @Inject(method = "tick", at = @At("HEAD"))
    private void onTick(CallbackInfo ci) {
        // Runs at the head of every vanilla tick, before vanilla decides whether to change the
        // music.
        FileMusicPlayer.tick(minecraft);
    }

    /**
     * Blocks vanilla from replacing the current music with menu music when the current sound
     * already is the track MenuTunes picked (or no track is picked yet).
     */
    @Redirect(method = "tick", at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/client/sounds/MusicManager;canReplace(Lnet/minecraft/sounds/Music;Lnet/minecraft/client/resources/sounds/SoundInstance;)Z"
    ))
    private boolean menutunes$guardCanReplace(Music incomingMusic, SoundInstance currentMusic) {
        // Returning false makes vanilla treat the current music as not replaceable, so it keeps
        // playing.
        if (shouldKeepCurrentTrack(incomingMusic, currentMusic)) {
            if (MenuTunesLog.isDebugEnabled()) {
                long now = System.currentTimeMillis();
                // Logs at most once per 2000 ms: a block at t=0 is logged, blocks at 500 and 1900
                // are not, and the next log comes at 2000 or later.
                if (now - lastCanReplaceBlockedLogAt >= 2000L) {
                    lastCanReplaceBlockedLogAt = now;
                    MenuTunesLog.debug(
                        "MusicManager.canReplace blocked: incomingSoundId={}, currentSoundId={}, lastPicked={}",
                        incomingMusic != null && incomingMusic.sound() != null ? incomingMusic.sound().value().location() : null,
                        currentMusic != null ? currentMusic.getIdentifier() : null,
                        MusicPicker.getLastPicked()
                    );
                }
            }
            return false;
        }
        // Otherwise vanilla's own rule decides.
        return canReplace(incomingMusic, currentMusic);
    }

    /**
     * Maps the sound that actually started back to a MenuTunes track ID and records it
     * as lastPicked and the active menu sound.
     */
    @Inject(method = "startPlaying", at = @At("TAIL"))
    private void onStartPlaying(Music music, CallbackInfo ci) {
        if (music == null || music.sound() == null) return;
        Identifier soundId = music.sound().value().location();
        MenuTunesConfig cfg = MenuTunesConfig.getInstance();

        // The silence placeholder is not recorded, so lastPicked stays null and the next
        // startPlaying tries priming again.
        if (soundId.toString().equals("menutunes:silence")) return;

        // Read at the tail of startPlaying, so it is the location of the sound that just started.
        String currentMenuSound = currentSoundLocation();
        Identifier previousLastPicked = MusicPicker.getLastPicked();
        Identifier pickedId = null;

        // A sound event in the menutunes namespace is used directly as the track ID.
        if (soundId.toString().startsWith("menutunes:")) {
            // Own sound event: it is the track ID itself.
            pickedId = soundId;
        } else if (cfg != null) {
            // Other sound event: resolve the track from the playing sound location first,
            // then from the sound event, then from custom tracks.
            String targetId = ResourcePackTrackSync.resolveTrackIdForPlayingSound(cfg, currentMenuSound, previousLastPicked != null ? previousLastPicked.toString() : null);
            // Each resolver gets the previous lastPicked as a hint; the first non-null, parseable
            // result wins.
            if (targetId != null) {
                pickedId = Identifier.tryParse(targetId);
            }
            if (pickedId == null) {
                targetId = ResourcePackTrackSync.resolveTrackIdForSoundEvent(cfg, soundId.toString(), previousLastPicked != null ? previousLastPicked.toString() : null);
                if (targetId != null) {
                    pickedId = Identifier.tryParse(targetId);
                }
            }
            if (pickedId == null) {
                targetId = ResourcePackTrackSync.resolveCustomTrackIdForSoundEvent(cfg, soundId.toString(), previousLastPicked != null ? previousLastPicked.toString() : null);
                if (targetId != null) {
                    pickedId = Identifier.tryParse(targetId);
                }
            }
        }

        // The vanilla menu event with no readable playing sound cannot be mapped, so recording
        // nothing keeps the existing lastPicked.
        if (pickedId == null && previousLastPicked != null && currentMenuSound == null
            && "minecraft:music.menu".equals(soundId.toString())) {
            // Vanilla menu event with no playing sound to resolve: keep the previous state.
            if (MenuTunesLog.isDebugEnabled()) {
                MenuTunesLog.debug(
                    "MusicManager.startPlaying ambiguous menu event: soundId={}, previousLastPicked={}, keeping previous state",
                    soundId, previousLastPicked
                );
            }
            return;
        }

        if (MenuTunesLog.isDebugEnabled()) {
            MenuTunesLog.debug(
                "MusicManager.startPlaying observed: soundId={}, actualSoundLocation={}, mappedTrackId={}, previousLastPicked={}, displayPicked={}, filePlayerActiveTrack={}",
                soundId,
                currentMenuSound,
                pickedId,
                previousLastPicked,
                MusicPicker.getDisplayPicked(),
                FileMusicPlayer.getActiveTrackId()
            );
        }

        if (pickedId != null) {
            // Record the track that actually started playing.
            MusicPicker.setLastPicked(pickedId);
            // Prefers the real sound location and falls back to the event ID when the location is
            // unavailable.
            ResourcePackTrackSync.updateActiveMenuSound(pickedId.toString(), currentMenuSound != null ? currentMenuSound : soundId.toString());
            // In SINGLE mode the selection follows the started track, but only when
            // containsTrackId reports false for it.
            if (cfg != null && cfg.playMode == MenuTunesConfig.PlayMode.SINGLE
                && !ResourcePackTrackSync.containsTrackId(cfg, pickedId.toString())) {
                cfg.selectedTrack = pickedId.toString();
            }
        }
    }

    @Inject(method = "stopPlaying", at = @At("TAIL"))
    private void onStopPlaying(CallbackInfo ci) {
        // While FileMusicPlayer is active, vanilla stops are left alone.
        if (FileMusicPlayer.hasActiveTrack()) {
            if (MenuTunesLog.isDebugEnabled()) {
                MenuTunesLog.debug(
                    "MusicManager.stopPlaying ignored because FileMusicPlayer is active: activeTrack={}, lastPicked={}, displayPicked={}",
                    FileMusicPlayer.getActiveTrackId(),
                    MusicPicker.getLastPicked(),
                    MusicPicker.getDisplayPicked()
                );
            }
            return;
        }
        // Only clear the active menu sound; lastPicked is kept.
        if (MenuTunesLog.isDebugEnabled()) {
            MenuTunesLog.debug(
                "MusicManager.stopPlaying clearing active display only: lastPicked={}, displayPicked={}, lastPickTime={}",
                MusicPicker.getLastPicked(),
                MusicPicker.getDisplayPicked(),
                MusicPicker.getLastPickTime()
            );
        }
        // lastPicked survives, so the next menu startPlaying rewrites to the same track again.
        ResourcePackTrackSync.clearActiveMenuSound();
    }

    /**
     * Injected at the head and cancellable, so cancelling prevents the stop from running at all.
     */
    @Inject(method = "stopPlaying(Lnet/minecraft/sounds/Music;)V", at = @At("HEAD"), cancellable = true)
    private void onStopPlayingTargeted(Music music, CallbackInfo ci) {
        // Cancel targeted stops while the picked track is still playing in the menu.
        if (!shouldProtectCurrentPlayback(music)) {
            return;
        }
        if (MenuTunesLog.isDebugEnabled()) {
            MenuTunesLog.debug(
                "MusicManager.stopPlaying(music) cancelled: music={}, lastPicked={}, currentSoundLocation={}, elapsedMs={}",
                music != null && music.sound() != null ? music.sound().value().location() : null,
                MusicPicker.getLastPicked(),
                currentSoundLocation(),
                System.currentTimeMillis() - MusicPicker.getLastPickTime()
            );
        }
        ci.cancel();
    }

    private static boolean shouldKeepCurrentTrack(Music incomingMusic, SoundInstance currentMusic) {
        // Without both an incoming and a current sound, the decision stays with vanilla.
        if (incomingMusic == null || incomingMusic.sound() == null || currentMusic == null) return false;

        Identifier incomingId = incomingMusic.sound().value().location();
        if (incomingId == null) return false;
        if (!"minecraft:music.menu".equals(incomingId.toString())) return false;

        Identifier lastPicked = MusicPicker.getLastPicked();
        // Nothing locked yet: keep whatever is playing rather than restarting vanilla menu music.
        if (lastPicked == null) return true;

        MenuTunesConfig cfg = MenuTunesConfig.getInstance();
        Identifier lastPickedSound = Identifier.tryParse(ResourcePackTrackSync.resolveSoundEventId(cfg, lastPicked.toString()));
        Identifier currentId = currentMusic.getIdentifier();
        Identifier currentSound = currentSoundLocation(currentMusic);
        // Keep the current music if it matches the picked track by event ID or sound location.
        if (lastPickedSound == null) return true;
        // Four comparisons, because the stored track ID may itself be an event ID or a sound
        // location, and the current sound can be identified either way.
        return lastPickedSound.equals(currentId)
            || lastPickedSound.equals(currentSound)
            || lastPicked.equals(currentId)
            || lastPicked.equals(currentSound);
    }

    /**
     * Any exception from getSound is swallowed and reported as null.
     */
    private static Identifier currentSoundLocation(SoundInstance currentMusic) {
        if (currentMusic == null) return null;
        try {
            Sound sound = currentMusic.getSound();
            return sound == null ? null : sound.getLocation();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * True while in the menu (no player) the current sound is the picked track and that track
     * has not yet run past its duration plus 3 seconds.
     */
    private boolean shouldProtectCurrentPlayback(Music music) {
        if (music == null || music.sound() == null) return false;
        if (minecraft == null || minecraft.player != null) return false;

        Identifier lastPicked = MusicPicker.getLastPicked();
        if (lastPicked == null) return false;

        String currentSoundLocation = currentSoundLocation();
        Identifier lastPickedSound = Identifier.tryParse(
            ResourcePackTrackSync.resolveSoundEventId(MenuTunesConfig.getInstance(), lastPicked.toString())
        );
        // Compared as strings, because the location is read reflectively as a string.
        boolean currentMatches = currentSoundLocation != null && (
            (lastPickedSound != null && lastPickedSound.toString().equals(currentSoundLocation)) ||
                lastPicked.toString().equals(currentSoundLocation)
        );
        if (!currentMatches) return false;

        long elapsed = System.currentTimeMillis() - MusicPicker.getLastPickTime();
        int sec = MusicPicker.getTrackDurationSec(lastPicked.toString());
        // Protection ends 3 seconds after the track's duration; for a 180-second track, stops are
        // allowed again once 183000 ms have passed since the last pick.
        if (elapsed >= (sec + 3L) * 1000L) return false;

        Identifier requestedId = music.sound().value().location();
        return requestedId != null;
    }

    private String currentSoundLocation() {
        try {
            // Looks the field up by name on each call; any reflection failure, such as the field
            // not existing under that name, is caught below and returns null.
            Field field = MusicManager.class.getDeclaredField("currentMusic");
            field.setAccessible(true);
            Object current = field.get(this);
            // The pattern check also covers a null field value.
            if (!(current instanceof SoundInstance soundInstance)) {
                return null;
            }
            Sound sound = soundInstance.getSound();
            if (sound == null || sound.getLocation() == null) {
                return null;
            }
            return sound.getLocation().toString();
        } catch (Exception ignored) {
            return null;
        }
    }
}
