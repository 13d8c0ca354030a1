// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConfirmScreen, written from the mod's callers.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    protected final BooleanConsumer callback;
    private final Component message;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.yes"), b -> callback.accept(true))
            .bounds(width / 2 - 155, height / 6 + 96, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.no"), b -> callback.accept(false))
            .bounds(width / 2 + 5, height / 6 + 96, 150, 20).build());
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 70, 0xFFFFFFFF);
        graphics.textWithWordWrap(font, message, width / 2 - 150, 90, 300, 0xFFFFFFFF);
    }

    /**
     * Escape falls through to the focused widget and never reaches the callback, whereas the
     * game's confirm screen answers Escape with callback.accept(false).
     */
    @Override public boolean shouldCloseOnEsc() { return false; }
}
