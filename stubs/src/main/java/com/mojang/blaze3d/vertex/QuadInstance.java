// Stand-in for Minecraft's com.mojang.blaze3d.vertex.QuadInstance, written from the mod's callers.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
    private int color = 0xFFFFFFFF;
    private int lightCoords;
    private int overlayCoords;

    public QuadInstance() {}

    public void setColor(int argb) { this.color = argb; }
    public void setLightCoords(int light) { this.lightCoords = light; }
    public void setOverlayCoords(int overlay) { this.overlayCoords = overlay; }
    public int color() { return color; }
    public int lightCoords() { return lightCoords; }
    public int overlayCoords() { return overlayCoords; }
}
