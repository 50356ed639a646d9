package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's Items: the music discs. */
public final class Items {

    /**
     * Only music discs exist here, unlike Minecraft's Items, which declares every item.
     */
    public static final Item MUSIC_DISC_13 = register("music_disc_13");
    public static final Item MUSIC_DISC_CHIRP = register("music_disc_chirp");
    public static final Item MUSIC_DISC_WARD = register("music_disc_ward");
    public static final Item MUSIC_DISC_WAIT = register("music_disc_wait");
    public static final Item MUSIC_DISC_PIGSTEP = register("music_disc_pigstep");
    public static final Item MUSIC_DISC_OTHERSIDE = register("music_disc_otherside");
    public static final Item MUSIC_DISC_5 = register("music_disc_5");
    public static final Item MUSIC_DISC_RELIC = register("music_disc_relic");
    public static final Item MUSIC_DISC_CREATOR = register("music_disc_creator");
    public static final Item MUSIC_DISC_CREATOR_MUSIC_BOX = register("music_disc_creator_music_box");
    public static final Item MUSIC_DISC_PRECIPICE = register("music_disc_precipice");

    private Items() {}

    /** Registers the items, as the game does at start. */
    public static void init() {
    }

    private static Item register(String name) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), new Item());
    }
}
