package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's title screen: only its name. */
public class TitleScreen extends Screen {

    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Plain text stands in for Minecraft's logo image here.
        graphics.text(font, title, (width - font.width(title)) / 2, height / 4, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
