package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's Sound: the entry of a sound event's pool that is played. */
public class Sound {

    private final Identifier location;
    private final int lengthTicks;

    /** @param lengthTicks the length of the sound's file, or -1 when no pack holds it */
    public Sound(Identifier location, int lengthTicks) {
        this.location = location;
        this.lengthTicks = lengthTicks;
    }

    public Identifier getLocation() {
        return location;
    }

    public int getLengthTicks() {
        return lengthTicks;
    }
}
