// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent, written from the mod's callers.
package net.minecraft.network.chat;

public interface ClickEvent {
    record SuggestCommand(String command) implements ClickEvent {
    }

    record RunCommand(String command) implements ClickEvent {
    }
}
