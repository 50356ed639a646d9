package net.minecraft.world.item;

/** Stand-in for Minecraft's Item: a registered item, known by its registry key. */
public class Item {
}
