package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's GUI draw list: it keeps what a frame draws (texts, sprites, filled
 * rectangles) instead of drawing it; what falls outside the scissor is dropped, fills are cut to it.
 */
public class GuiGraphicsExtractor {

    public record Text(int x, int y, int color, String text) {}

    public record Sprite(int x, int y, int width, int height, String name) {}

    public record Fill(int x1, int y1, int x2, int y2, int color) {}

    private final List<Text> texts = new ArrayList<>();
    private final List<Sprite> sprites = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public void text(Font font, Component text, int x, int y, int color) {
        String string = text.getString();
        // A text that only partly overlaps the scissor is kept whole, where Minecraft would draw
        // just its visible pixels; only a text wholly outside the scissor is dropped.
        if (clip(x, y, x + font.width(string), y + font.lineHeight) != null) {
            texts.add(new Text(x, y, color, string));
        }
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        int[] box = clip(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
        if (box != null) {
            fills.add(new Fill(box[0], box[1], box[2], box[3], color));
        }
    }

    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height) {
        // Like texts, a sprite partly inside the scissor is kept with its full size rather than
        // cut to the visible part.
        if (clip(x, y, x + width, y + height) != null) {
            sprites.add(new Sprite(x, y, width, height, sprite.name().toString()));
        }
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] box = clip(x1, y1, x2, y2);
        scissors.push(box != null ? box : new int[] {x1, y1, x1, y1});
    }

    public void disableScissor() {
        scissors.pop();
    }

    /** The part of the box inside the scissor, or null when none is. */
    private int[] clip(int x1, int y1, int x2, int y2) {
        int[] scissor = scissors.peek();
        if (scissor != null) {
            x1 = Math.max(x1, scissor[0]);
            y1 = Math.max(y1, scissor[1]);
            x2 = Math.min(x2, scissor[2]);
            y2 = Math.min(y2, scissor[3]);
        }
        return x1 < x2 && y1 < y2 ? new int[] {x1, y1, x2, y2} : null;
    }

    public List<Text> texts() {
        return texts;
    }

    public List<Sprite> sprites() {
        return sprites;
    }

    public List<Fill> fills() {
        return fills;
    }

    /** The first text drawn that contains this, or null. */
    public Text findText(String part) {
        return texts.stream().filter(text -> text.text().contains(part)).findFirst().orElse(null);
    }

    /** What the frame drew, a line each. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        texts.forEach(t -> lines.add(String.format("text %d,%d #%08X %s", t.x(), t.y(), t.color(), t.text())));
        sprites.forEach(s -> lines.add(String.format("sprite %d,%d %dx%d %s", s.x(), s.y(), s.width(), s.height(), s.name())));
        fills.forEach(f -> lines.add(String.format("fill %d,%d-%d,%d #%08X", f.x1(), f.y1(), f.x2(), f.y2(), f.color())));
        return lines;
    }
}
