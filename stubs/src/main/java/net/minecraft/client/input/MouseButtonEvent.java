package net.minecraft.client.input;

/** Stand-in for Minecraft's MouseButtonEvent: where the mouse was when a button changed. */
public record MouseButtonEvent(double x, double y, int button) {}
