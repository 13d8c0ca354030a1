// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants, written from the mod's callers.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Keys are plain values; which keys are held is kept here so the host can press them. */
public final class InputConstants {
    private InputConstants() {}

    public static final int KEY_ESCAPE = 256;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_RSHIFT = 344;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private static final Set<Integer> DOWN = new HashSet<>();
    /** Keys the host holds down for as long as it says (the left shift key while its player sneaks). */
    private static final Map<Integer, java.util.function.BooleanSupplier> HELD = new HashMap<>();
    private static boolean mouseGrabbed;

    public static boolean isKeyDown(int key) { return DOWN.contains(key) || HELD.containsKey(key) && HELD.get(key).getAsBoolean(); }
    public static boolean isKeyDown(Window window, int key) { return isKeyDown(key); }
    public static void setKeyDown(int key, boolean down) { if (down) DOWN.add(key); else DOWN.remove(key); }
    public static void holdKey(int key, java.util.function.BooleanSupplier held) { HELD.put(key, held); }

    public static Key getKey(net.minecraft.client.input.KeyEvent event) { return Type.KEYSYM.getOrCreate(event.key()); }
    public static Key getKey(int key, int scanCode) { return Type.KEYSYM.getOrCreate(key); }
    /** A key by its name, by its GLFW code as the game numbers it (the arrows and Enter); UNKNOWN else. */
    public static Key getKey(String name) { Integer key = NAMED.get(name); return key == null ? UNKNOWN : Type.KEYSYM.getOrCreate(key); }
    private static final Map<String, Integer> NAMED = Map.of("key.keyboard.right", 262, "key.keyboard.left", 263,
            "key.keyboard.down", 264, "key.keyboard.up", 265, "key.keyboard.enter", 257);

    public static void grabMouse(Window window, double x, double y) { mouseGrabbed = true; }
    public static void releaseMouse(Window window, double x, double y) { mouseGrabbed = false; }
    public static boolean isMouseGrabbed() { return mouseGrabbed; }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;
        /** Older name of KEYSYM. */
        public static final Type KEYBOARD = KEYSYM;
        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) { return keys.computeIfAbsent(value, v -> new Key(this, v)); }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) { this.type = type; this.value = value; }

        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return "key." + type.name().toLowerCase(java.util.Locale.ROOT) + "." + value; }
        @Override public String toString() { return getName(); }
    }
}
