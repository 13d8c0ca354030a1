// Stand-in for Minecraft's net.minecraft.util.StringRepresentable, written from the mod's callers.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
