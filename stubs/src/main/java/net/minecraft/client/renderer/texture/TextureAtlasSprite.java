package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's TextureAtlasSprite: a named picture of an atlas. */
public record TextureAtlasSprite(Identifier name) {}
