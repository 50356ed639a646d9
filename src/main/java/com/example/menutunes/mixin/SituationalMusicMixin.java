/*
 * Takes over the menu music choice by running at the head of Minecraft's getSituationalMusic.
 * While no player exists, MusicPicker chooses a track. A custom file is played through
 * FileMusicPlayer, and a silent placeholder Music keeps the vanilla music manager idle. A vanilla
 * track is returned as a Music, delayed by the configured gap unless it must start at once. Any
 * path that returns without setting a return value leaves the vanilla choice in place.
 */
package com.example.menutunes.mixin;

import com.example.menutunes.FileMusicPlayer;
import com.example.menutunes.MenuTunesLog;
import com.example.menutunes.MusicPicker;
import com.example.menutunes.ResourcePackTrackSync;
import com.example.menutunes.config.MenuTunesConfig;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public class SituationalMusicMixin {

    @Inject(method = "getSituationalMusic", at = @At("HEAD"), cancellable = true)
    private void overrideMusic(CallbackInfoReturnable<Music> cir) {
        try {
            Minecraft self = (Minecraft) (Object) this;

            // Not on menu — stop any custom music and let Minecraft handle gameplay music
            if (self.player != null) {
                FileMusicPlayer.stop();
                MusicPicker.clear();
                return;
            }

            var config = MenuTunesConfig.getInstance();
            // A missing or disabled config leaves vanilla music untouched, with no custom playback
            // started.
            if (config == null || !config.enabled) return;

            // Sync vanilla tracks from resource pack if not done yet
            ResourcePackTrackSync.ensureSynced();

            if (config.enabledTracks == null || config.enabledTracks.isEmpty()) return;

            // If custom music is currently playing, return a silent placeholder Music
            // with a long delay so the music manager starts nothing else
            if (FileMusicPlayer.isPlaying() && !MusicPicker.hasForceImmediate() && !MusicPicker.hasImmediateNext()) {
                Holder.Reference<SoundEvent> silenceRef = BuiltInRegistries.SOUND_EVENT
                    .get(Identifier.tryParse("menutunes:silence")).orElse(null);
                if (silenceRef != null) {
                    cir.setReturnValue(new Music(silenceRef, 12000, 12000, false));
                    return;
                }
                // fallback: proceed when the silence event is not registered
            }

            Identifier picked = MusicPicker.pick(config);
            if (picked == null) return;

            // Only set returnValue on actual new picks
            if (!MusicPicker.consumeJustPicked()) return;

            // Seconds become ticks at 20 per second, with a floor of one second: gapSec 0 gives 0,
            // raised to 20; gapSec 3 gives 60.
            int gapTicks = config.gapSec * 20;
            if (gapTicks < 20) gapTicks = 20;

            // Check if this is an immediate-start track
            boolean immediate = MusicPicker.consumeForceImmediate() || MusicPicker.consumeImmediateNext() || MusicPicker.consumeBagRefilled() || MusicPicker.consumeInitial();

            // Check if this is a custom file track
            var ct = findCustomTrack(config, picked.toString());
            if (ct != null && ct.filePath != null && !ct.filePath.isEmpty()) {
                // Halts vanilla playback so it cannot overlap the file track.
                self.getMusicManager().stopPlaying();

                if (immediate) {
                    // An immediate pick cuts off the file now playing. Otherwise a file still
                    // playing is left running, and lastPicked is not updated.
                    FileMusicPlayer.stop();
                }

                if (!FileMusicPlayer.isPlaying()) {
                    Path oggPath = Path.of(ct.filePath);
                    float vol = config.volume / 100f;
                    if (FileMusicPlayer.play(oggPath, vol)) {
                        // Records the track only when playback actually started.
                        MusicPicker.setLastPicked(picked);
                    }
                }

                Holder.Reference<SoundEvent> silenceRef = BuiltInRegistries.SOUND_EVENT
                    .get(Identifier.tryParse("menutunes:silence")).orElse(null);
                if (silenceRef != null) {
                    // Without the silence event, no value is set and vanilla picks its own music
                    // alongside the file.
                    cir.setReturnValue(new Music(silenceRef, 12000, 12000, false));
                }
                return;
            }

            // Vanilla track
            if (immediate) {
                // A vanilla track that starts at once must not overlap a custom file still
                // playing.
                FileMusicPlayer.stop();
            }

            // An id that fails to parse or is not registered leaves holder null, so vanilla's
            // choice stands.
            Identifier soundId = Identifier.tryParse(ResourcePackTrackSync.resolveSoundEventId(config, picked.toString()));
            Holder.Reference<SoundEvent> holder = soundId != null
                ? BuiltInRegistries.SOUND_EVENT.get(soundId).orElse(null)
                : null;
            if (holder == null) return;

            int delay = immediate ? 0 : gapTicks;

            // Schedule display for non-immediate tracks
            if (!immediate) {
                // At 50 ms per tick, a 60-tick gap shows the track name 3000 ms from now.
                MusicPicker.scheduleDisplay(picked, System.currentTimeMillis() + delay * 50L);
            }

            // Min and max delay are equal, and an immediate track replaces whatever is playing.
            cir.setReturnValue(new Music(holder, delay, delay, immediate));
        } catch (Exception e) {
            // On failure nothing has been returned, so vanilla music proceeds.
            MenuTunesLog.error("Situational music override failed", e);
        }
    }

    /**
     * Returns the first entry whose id matches, or null if there is no list or no match.
     */
    private static MenuTunesConfig.CustomTrack findCustomTrack(MenuTunesConfig config, String id) {
        if (config.customTracks == null) return null;
        for (MenuTunesConfig.CustomTrack ct : config.customTracks) {
            if (ct.id.equals(id)) return ct;
        }
        return null;
    }

    private static boolean isMenuScreenActive(Minecraft minecraft) {
        // Uses the same menu test as the player check in overrideMusic, and is also false when
        // minecraft is null.
        return minecraft != null && minecraft.player == null;
    }
}
