// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen, written from the mod's callers.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A screen with its widgets; input goes to the widget under the mouse or the focused one. */
public abstract class Screen implements Renderable {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private GuiEventListener initialFocus;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }
    public List<GuiEventListener> children() { return children; }
    public List<Renderable> renderables() { return renderables; }
    /** The widgets in the order they were added: buttons, boxes and the rest. */
    public List<AbstractWidget> widgets() {
        List<AbstractWidget> out = new ArrayList<>();
        for (GuiEventListener child : children) if (child instanceof AbstractWidget widget) out.add(widget);
        return out;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
        if (initialFocus != null) setFocused(initialFocus);
    }
    public void resize(int width, int height) { this.width = width; this.height = height; rebuildWidgets(); }
    protected void init() {}
    protected void rebuildWidgets() { clearWidgets(); init(); }
    protected void clearWidgets() { children.clear(); renderables.clear(); focused = null; }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }
    protected <T extends Renderable> T addRenderableOnly(T renderable) { renderables.add(renderable); return renderable; }
    protected <T extends GuiEventListener> T addWidget(T widget) { children.add(widget); return widget; }
    protected void removeWidget(GuiEventListener widget) { children.remove(widget); renderables.remove(widget); }

    public GuiEventListener getFocused() { return focused; }
    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }
    protected void setInitialFocus(GuiEventListener listener) { initialFocus = listener; setFocused(listener); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : List.copyOf(renderables)) renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape() && shouldCloseOnEsc()) { onClose(); return true; }
        // The game's screens also move focus with Tab and the arrow keys, which this stub does not
        // do.
        return focused != null && focused.keyPressed(event);
    }
    public boolean charTyped(CharacterEvent event) { return focused != null && focused.charTyped(event); }
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children)) {
            // No dragging state is set; the game marks a left click as a drag, and only then sends
            // mouseDragged to the focused child.
            if (child.mouseClicked(event, doubleClick)) { setFocused(child); return true; }
        }
        return false;
    }
    public boolean mouseReleased(MouseButtonEvent event) { return focused != null && focused.mouseReleased(event); }
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drags reach the focused child whether or not a drag was started by a click on it.
        return focused != null && focused.mouseDragged(event, dragX, dragY);
    }
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Each child under the mouse is tried in turn until one takes the scroll, whereas the game
        // asks only the first child under the mouse.
        for (GuiEventListener child : List.copyOf(children)) if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, horizontal, vertical)) return true;
        return false;
    }

    public void tick() {}
    public void removed() {}
    public void added() {}
    public boolean isPauseScreen() { return true; }
    public boolean shouldCloseOnEsc() { return true; }
    public void onClose() { minecraft.gui.setScreen(null); }

    /** renderTooltip(PoseStack, lines, x, y, font): the older tooltip call, kept as text. */
    public void renderTooltip(PoseStack pose, List<? extends FormattedCharSequence> lines, int x, int y, Font font) {
        for (FormattedCharSequence line : lines) font.m_92744_(pose, line, x, y, 0xFFFFFFFF);
    }
    /** renderTooltip(PoseStack, lines, x, y) */
    public void m_96617_(PoseStack pose, List<? extends FormattedCharSequence> lines, int x, int y) {
        renderTooltip(pose, lines, x, y, font != null ? font : Minecraft.getInstance().font);
    }

    /** An item's tooltip lines, as the screens show them for a stack under the mouse. */
    public static List<Component> getTooltipFromItem(Minecraft minecraft, net.minecraft.world.item.ItemStack stack) {
        return stack.getTooltipLines(net.minecraft.world.item.Item.TooltipContext.of(minecraft.level), minecraft.player, net.minecraft.world.item.TooltipFlag.NORMAL);
    }

    public static boolean hasShiftDown() {
        return com.mojang.blaze3d.platform.InputConstants.isKeyDown(340) || com.mojang.blaze3d.platform.InputConstants.isKeyDown(344);
    }
}
