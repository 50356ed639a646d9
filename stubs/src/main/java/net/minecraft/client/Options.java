package net.minecraft.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

/** Stand-in for Minecraft's Options: the sound volumes, read from options.txt ({@code soundCategory_music:0.5}). */
public class Options {

    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

    /**
     * Reads only the sound volumes and never writes the file back, unlike Minecraft's Options,
     * which loads and saves every setting in options.txt.
     */
    public Options(Path gameDir) {
        try {
            for (String line : Files.readAllLines(gameDir.resolve("options.txt"))) {
                for (SoundSource source : SoundSource.values()) {
                    String key = "soundCategory_" + source.getName() + ":";
                    if (line.startsWith(key)) {
                        setSoundSourceVolume(source, Float.parseFloat(line.substring(key.length()).trim()));
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    public float getSoundSourceVolume(SoundSource source) {
        return volumes.getOrDefault(source, 1.0f);
    }

    public void setSoundSourceVolume(SoundSource source, float volume) {
        volumes.put(source, Math.max(0.0f, Math.min(1.0f, volume)));
    }

    /** The category's volume times the master volume. */
    public float getFinalSoundSourceVolume(SoundSource source) {
        float master = getSoundSourceVolume(SoundSource.MASTER);
        return source == SoundSource.MASTER ? master : master * getSoundSourceVolume(source);
    }
}
