/*
 * Builds only the items atlas, one sprite per registered item, and asking for any other atlas
 * throws.
 */
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;

/** Stand-in for Minecraft's atlas manager: the items atlas, a sprite {@code item/<name>} for each item. */
public class AtlasManager {

    public static final Identifier ITEMS = Identifier.withDefaultNamespace("items");

    private final TextureAtlas items;

    public AtlasManager() {
        Items.init();
        Map<Identifier, TextureAtlasSprite> sprites = new LinkedHashMap<>();
        for (Identifier key : BuiltInRegistries.ITEM.keySet()) {
            Identifier name = Identifier.fromNamespaceAndPath(key.getNamespace(), "item/" + key.getPath());
            sprites.put(name, new TextureAtlasSprite(name));
        }
        items = new TextureAtlas(sprites);
    }

    public TextureAtlas getAtlasOrThrow(Identifier atlas) {
        if (!ITEMS.equals(atlas)) {
            throw new IllegalArgumentException("No atlas " + atlas);
        }
        return items;
    }
}
