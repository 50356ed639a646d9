package net.minecraft.sounds;

import net.minecraft.core.Holder;

/** Stand-in for Minecraft's Music: a sound event and the delay in ticks before it starts. */
public record Music(Holder<SoundEvent> sound, int minDelay, int maxDelay, boolean replaceCurrentMusic) {}
