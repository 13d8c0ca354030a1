// Stand-in for Minecraft's net.minecraft.client.MouseHandler, written from the mod's callers.
package net.minecraft.client;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos, ypos;
    private boolean mouseGrabbed;
    private double accumulatedDX, accumulatedDY;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    /** A wheel turn: the open screen scrolls. */
    public void onScroll(long window, double horizontal, double vertical) {
        var screen = minecraft.gui.screen();
        if (screen != null) screen.mouseScrolled(xpos, ypos, horizontal, vertical);
    }
    /** A move of the pointer. */
    public void onMove(long window, double x, double y, double dx, double dy) { setPosition(x, y); }

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }
    public void setPosition(double x, double y) { accumulatedDX += x - xpos; accumulatedDY += y - ypos; xpos = x; ypos = y; }
    public boolean isMouseGrabbed() { return mouseGrabbed; }
    public void grabMouse() { mouseGrabbed = true; }
    public void releaseMouse() { mouseGrabbed = false; }
    public void handleAccumulatedMovement() { turnPlayer(0.0); }
    public void turnPlayer(double movementTime) {
        if (minecraft.player != null && mouseGrabbed) {
            // Turns by a fixed 0.15 degrees per unit of movement, ignoring movementTime and the
            // sensitivity and invert options that the game's turnPlayer applies.
            minecraft.player.setYRot(minecraft.player.getYRot() + (float) (accumulatedDX * 0.15));
            minecraft.player.setXRot(Math.max(-90F, Math.min(90F, minecraft.player.getXRot() + (float) (accumulatedDY * 0.15))));
        }
        accumulatedDX = 0; accumulatedDY = 0;
    }
}
