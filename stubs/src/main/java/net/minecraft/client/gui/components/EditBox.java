/*
 * Single-line text field that takes focus when clicked inside and loses it when clicked outside.
 */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's EditBox: a click focuses it, typed text goes to its end and its responder hears it. */
public class EditBox extends AbstractWidget {

    private final Font font;
    private String value = "";
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean charTyped(String text) {
        if (!isFocused()) return false;
        // Text goes to the end with no limit, whereas Minecraft inserts it at the cursor, up to a
        // maximum length.
        setValue(value + text);
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        boolean over = isMouseOver(event.x(), event.y());
        setFocused(over);
        return over;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        if (value.isEmpty() && hint != null) {
            graphics.text(font, hint, x + 4, y + (height - 8) / 2, 0xFF707070);
        } else {
            graphics.text(font, Component.literal(value + (isFocused() ? "_" : "")), x + 4, y + (height - 8) / 2, 0xFFE0E0E0);
        }
    }
}
