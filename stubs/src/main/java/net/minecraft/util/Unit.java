// Stand-in for Minecraft's net.minecraft.util.Unit, written from the mod's callers.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
