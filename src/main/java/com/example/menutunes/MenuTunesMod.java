/*
 * At mod start, registers a silence sound event and one sound event for each built-in track, then
 * loads the config.
 */
package com.example.menutunes;

import com.example.menutunes.config.MenuTunesConfig;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class MenuTunesMod implements ModInitializer {
    public static final String MOD_ID = "menutunes";

    @Override
    public void onInitialize() {
        // 注册 silence 音效
        Registry.register(BuiltInRegistries.SOUND_EVENT,
                Identifier.tryParse(MOD_ID + ":silence"),
                SoundEvent.createVariableRangeEvent(Identifier.tryParse(MOD_ID + ":silence")));

        // Each event is registered under the same identifier as the track id. An id that fails to
        // parse is skipped instead of stopping registration.
        for (var track : BuiltinTracks.ALL_TRACKS) {
            var trackId = Identifier.tryParse(track.id);
            if (trackId != null) {
                Registry.register(BuiltInRegistries.SOUND_EVENT,
                        trackId,
                        SoundEvent.createVariableRangeEvent(trackId));
            }
        }

        // Loads the config after all sound events are registered.
        MenuTunesConfig.load();
    }
}
