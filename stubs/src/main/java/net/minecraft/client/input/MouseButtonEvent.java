// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent, written from the mod's callers.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() { return buttonInfo.button(); }
    public int modifiers() { return buttonInfo.modifiers(); }
    public boolean hasShiftDown() { return buttonInfo.hasShiftDown(); }
}
