// Stand-in for Minecraft's net.minecraft.client.gui.Hud, written from the mod's callers.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** The in-game overlay's text: the action-bar message and the title. */
public class Hud {
    private Component overlayMessage;
    private boolean animateOverlayMessageColor;
    private int overlayMessageTime;
    private Component title, subtitle;
    private boolean hidden;

    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessage = message;
        this.animateOverlayMessageColor = animateColor;
        this.overlayMessageTime = 60;
    }
    public Component overlayMessage() { return overlayMessageTime > 0 ? overlayMessage : null; }
    public void setTitle(Component title) { this.title = title; }
    public void setSubtitle(Component subtitle) { this.subtitle = subtitle; }
    public Component title() { return title; }
    public Component subtitle() { return subtitle; }
    public void clearTitles() { title = null; subtitle = null; }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public void tick() { if (overlayMessageTime > 0) overlayMessageTime--; }
}
