// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget, written from the mod's callers.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener, Renderable {
    private int x, y;
    protected int width, height;
    private Component message;
    public boolean active = true;
    public boolean visible = true;
    protected boolean isHovered;
    private boolean focused;
    private Tooltip tooltip;
    /** height, x and y under their older names (read only). */
    protected int f_93619_, f_93620_, f_93621_;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.width = width; this.height = height; this.message = message;
        setX(x); setY(y); f_93619_ = height;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public void setX(int x) { this.x = x; f_93620_ = x; }
    public void setY(int y) { this.y = y; f_93621_ = y; }
    public void setPosition(int x, int y) { setX(x); setY(y); }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setWidth(int width) { this.width = width; }
    public void setHeight(int height) { this.height = height; f_93619_ = height; }
    public int getRight() { return x + width; }
    public int getBottom() { return y + height; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    public Tooltip getTooltip() { return tooltip; }
    public boolean isActive() { return visible && active; }
    public boolean isHovered() { return isHovered; }
    public boolean isHoveredOrFocused() { return isHovered || focused; }
    @Override public boolean isFocused() { return focused; }
    @Override public void setFocused(boolean focused) { this.focused = focused; }

    /** isHoveredOrFocused */
    public boolean m_198029_() { return isHoveredOrFocused(); }
    /** isFocused */
    public boolean m_93696_() { return isFocused(); }
    /** renderButton(PoseStack, ...) */
    public void m_6303_(PoseStack pose, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        // Hovered is where the mouse is, active or not; a hovered widget's tooltip (wrapped at 170) shows this frame.
        isHovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
        // Only hovering shows the tooltip here; the game's widgets also show it for a
        // keyboard-focused widget.
        if (isHovered && tooltip != null) graphics.setTooltipForNextFrame(Minecraft.getInstance().font.split(tooltip.message(), 170), mouseX, mouseY);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    @Override public boolean isMouseOver(double mx, double my) {
        return isActive() && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Any mouse button triggers the click here, whereas the game's widgets by default accept
        // only the left button (0).
        if (!isActive() || !isMouseOver(event.x(), event.y())) return false;
        playDownSound(Minecraft.getInstance().getSoundManager());
        onClick(event, doubleClick);
        return true;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {}

    public void playDownSound(SoundManager sounds) {
        sounds.play(new net.minecraft.client.resources.sounds.SimpleSoundInstance(
            net.minecraft.resources.Identifier.withDefaultNamespace("ui.button.click"), net.minecraft.sounds.SoundSource.UI,
            0.25F, 1.0F, net.minecraft.client.resources.sounds.SoundInstance.createUnseededRandom(), false, 0,
            net.minecraft.client.resources.sounds.SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true));
    }
}
