// Stand-in for Minecraft's net.minecraft.client.InputType, written from the mod's callers.
package net.minecraft.client;

public enum InputType {
    NONE, MOUSE, KEYBOARD_ARROW, KEYBOARD_TAB;

    public boolean isMouse() { return this == MOUSE; }
    public boolean isKeyboard() { return this == KEYBOARD_ARROW || this == KEYBOARD_TAB; }
}
