// Stand-in for Minecraft's net.minecraft.util.ColorRGBA, written from the mod's callers.
package net.minecraft.util;

public record ColorRGBA(int rgba) {
}
