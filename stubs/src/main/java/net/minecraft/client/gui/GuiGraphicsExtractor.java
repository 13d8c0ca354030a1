// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor, written from the mod's callers.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.joml.Matrix3x2fStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Collects what a frame's GUI draws instead of drawing it: text with its place and colour, items,
 * images, fills and the tooltip, so the host can print what the player would see.
 */
public class GuiGraphicsExtractor {
    public record Text(String text, int x, int y, int color) {}

    private static final List<Text> LEGACY_TEXT = new ArrayList<>();

    private final int width, height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Text> texts = new ArrayList<>();
    private final List<ItemStack> items = new ArrayList<>();
    private final List<Identifier> images = new ArrayList<>();
    private int fills;
    private List<FormattedCharSequence> tooltip = List.of();
    private final List<int[]> scissors = new ArrayList<>();

    public GuiGraphicsExtractor() { this(0, 0); }
    public GuiGraphicsExtractor(int width, int height) { this.width = width; this.height = height; }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public Matrix3x2fStack pose() { return pose; }

    public List<Text> texts() { return Collections.unmodifiableList(texts); }
    public List<ItemStack> items() { return Collections.unmodifiableList(items); }
    public List<Identifier> images() { return Collections.unmodifiableList(images); }
    public int fills() { return fills; }
    public List<String> tooltip() {
        List<String> out = new ArrayList<>();
        for (FormattedCharSequence line : tooltip) out.add(FormattedCharSequence.plain(line));
        return out;
    }

    /** Text drawn through the older PoseStack calls, kept until the host takes it. */
    static void recordLegacyText(String text, int x, int y, int color) {
        LEGACY_TEXT.add(new Text(text, x, y, color));
        // Keeps the newest 256 entries, dropping the oldest first, until drainLegacyText empties
        // the list.
        if (LEGACY_TEXT.size() > 256) LEGACY_TEXT.remove(0);
    }
    public static List<Text> drainLegacyText() {
        List<Text> out = new ArrayList<>(LEGACY_TEXT);
        LEGACY_TEXT.clear();
        return out;
    }

    private void record(String text, int x, int y, int color) {
        if (text == null || text.isEmpty()) return;
        org.joml.Vector2f at = pose.transformPosition(x, y, new org.joml.Vector2f());
        texts.add(new Text(text, Math.round(at.x), Math.round(at.y), color));
    }

    public void text(Font font, String text, int x, int y, int color) { text(font, text, x, y, color, true); }
    /**
     * The shadow flag is ignored; text is recorded at its pose-transformed, rounded position, and
     * empty text is dropped.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) { record(text, x, y, color); }
    public void text(Font font, Component text, int x, int y, int color) { text(font, text, x, y, color, true); }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { record(text.getString(), x, y, color); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { text(font, text, x, y, color, true); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        record(FormattedCharSequence.plain(text), x, y, color);
    }

    public void centeredText(Font font, String text, int x, int y, int color) { text(font, text, x - font.width(text) / 2, y, color); }
    public void centeredText(Font font, Component text, int x, int y, int color) { centeredText(font, text.getString(), x, y, color); }
    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        centeredText(font, FormattedCharSequence.plain(text), x, y, color);
    }

    public void textWithWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) { text(font, line, x, y, color, false); y += font.lineHeight; }
    }

    /**
     * Fills are only counted and their bounds and colour are dropped, while the game draws them.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) { fills++; }
    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) { fills++; }
    public void hLine(int x0, int x1, int y, int color) { fills++; }
    public void vLine(int x, int y0, int y1, int color) { fills++; }
    public void outline(int x, int y, int width, int height, int color) { fills++; }

    /**
     * Only the texture id is kept; the position and UVs are ignored.
     */
    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) { images.add(texture); }

    /**
     * The position is ignored, and the seed in the overload below as well.
     */
    public void item(ItemStack stack, int x, int y) { if (stack != null && !stack.isEmpty()) items.add(stack); }
    public void item(ItemStack stack, int x, int y, int seed) { item(stack, x, y); }

    /**
     * Scissor rectangles are stacked but never clip what is recorded.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) { scissors.add(new int[] {x0, y0, x1, y1}); }
    public void disableScissor() { if (!scissors.isEmpty()) scissors.remove(scissors.size() - 1); }

    /** The frame's tooltip: the first one set stays (as the game defers it); each Component is one line, unwrapped. */
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) { setComponentTooltipForNextFrame(font, List.of(text), x, y); }
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) { setTooltipForNextFrame(lines, x, y); }
    public void setTooltipForNextFrame(List<FormattedCharSequence> lines, int x, int y) { if (tooltip.isEmpty()) tooltip = List.copyOf(lines); }
    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        setTooltipForNextFrame(lines.stream().map(line -> FormattedCharSequence.forward(line.getString(), net.minecraft.network.chat.Style.EMPTY)).toList(), x, y);
    }
}
