package net.minecraft.client.player;

/** Stand-in for Minecraft's LocalPlayer: there is one while a world is open. */
public class LocalPlayer {
}
