package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;

/** Stand-in for Minecraft's built-in registries: sound events (with the game's music) and items. */
public final class BuiltInRegistries {

    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(Identifier.withDefaultNamespace("sound_event"));
    public static final Registry<Item> ITEM = new Registry<>(Identifier.withDefaultNamespace("item"));

    static {
        // Registers only two music events, unlike Minecraft, which registers every built-in sound.
        for (String music : new String[] {"music.menu", "music.game"}) {
            Identifier id = Identifier.withDefaultNamespace(music);
            Registry.register(SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        }
    }

    private BuiltInRegistries() {}
}
