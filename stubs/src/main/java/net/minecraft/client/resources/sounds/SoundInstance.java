package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's SoundInstance: one playing of a sound event. */
public class SoundInstance {

    private final Identifier identifier;
    private Sound sound;

    public SoundInstance(Identifier identifier) {
        this.identifier = identifier;
    }

    /** The sound event. */
    public Identifier getIdentifier() {
        return identifier;
    }

    /** The entry of the event's pool chosen when it started; null before. */
    public Sound getSound() {
        return sound;
    }

    public void setSound(Sound sound) {
        this.sound = sound;
    }
}
