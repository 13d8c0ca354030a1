// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window, written from the mod's callers.
package com.mojang.blaze3d.platform;

public class Window {
    private int width, height;
    private double guiScale = 2.0;

    public Window(int width, int height) { this.width = width; this.height = height; }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
    public double getGuiScale() { return guiScale; }
    public void setGuiScale(double scale) { this.guiScale = scale; }
    /**
     * Always 0, as no GLFW window exists; the game returns the native window handle.
     */
    public long handle() { return 0L; }

    /** getHeight */
    public int m_85442_() { return getHeight(); }
    /** getGuiScaledWidth */
    public int m_85445_() { return getGuiScaledWidth(); }
    /** getGuiScale */
    public double m_85449_() { return getGuiScale(); }
    /** getGuiScaledHeight */
    public int m_85446_() { return getGuiScaledHeight(); }
    /** getWidth */
    public int m_85441_() { return getWidth(); }
}
