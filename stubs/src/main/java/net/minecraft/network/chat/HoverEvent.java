// Stand-in for Minecraft's net.minecraft.network.chat.HoverEvent, written from the mod's callers.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
