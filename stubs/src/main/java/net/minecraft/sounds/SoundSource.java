package net.minecraft.sounds;

/** Stand-in for Minecraft's SoundSource: the volume categories (those the options file names). */
public enum SoundSource {
    MASTER("master"),
    MUSIC("music");

    private final String name;

    SoundSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
