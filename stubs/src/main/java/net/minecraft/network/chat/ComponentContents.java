// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents, written from the mod's callers.
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();
}
