package net.minecraft.client.renderer.texture;

import java.util.Map;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's TextureAtlas: its sprites by name, the missing sprite for the rest. */
public class TextureAtlas {

    public static final Identifier MISSING = Identifier.withDefaultNamespace("missingno");

    private final Map<Identifier, TextureAtlasSprite> sprites;

    public TextureAtlas(Map<Identifier, TextureAtlasSprite> sprites) {
        this.sprites = sprites;
    }

    public TextureAtlasSprite getSprite(Identifier name) {
        return sprites.getOrDefault(name, new TextureAtlasSprite(MISSING));
    }
}
