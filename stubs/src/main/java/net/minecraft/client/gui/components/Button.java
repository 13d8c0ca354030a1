// Stand-in for Minecraft's net.minecraft.client.gui.components.Button, written from the mod's callers.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractButton {
    public static final CreateNarration DEFAULT_NARRATION = Supplier::get;
    protected final OnPress onPress;
    protected final CreateNarration createNarration;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        // The narration is stored but never read, since this stub produces no narration.
        this.createNarration = narration;
    }
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        this(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    @Override public void onPress() { onPress.onPress(this); }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    /** Draws the label centred on the button. */
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        net.minecraft.client.gui.Font font = net.minecraft.client.Minecraft.getInstance().font;
        graphics.fill(getX(), getY(), getRight(), getBottom(), active ? 0xFF555555 : 0xFF333333);
        // Draws a flat grey rectangle with centred text, whereas the game's buttons draw their
        // sprite textures and scroll a label that is too wide for the button.
        graphics.centeredText(font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    @FunctionalInterface
    public interface OnPress { void onPress(Button button); }

    @FunctionalInterface
    public interface CreateNarration { MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultMessage); }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x, y, width = 150, height = 20;
        private CreateNarration narration = DEFAULT_NARRATION;

        public Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }

        public Builder pos(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder width(int width) { this.width = width; return this; }
        public Builder size(int width, int height) { this.width = width; this.height = height; return this; }
        public Builder bounds(int x, int y, int width, int height) { return pos(x, y).size(width, height); }
        public Builder tooltip(Tooltip tooltip) { this.tooltip = tooltip; return this; }
        public Builder createNarration(CreateNarration narration) { this.narration = narration; return this; }
        public Button build() {
            Button button = new Button(x, y, width, height, message, onPress, narration);
            button.setTooltip(tooltip);
            return button;
        }
    }
}
