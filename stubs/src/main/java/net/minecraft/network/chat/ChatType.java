// Stand-in for Minecraft's net.minecraft.network.chat.ChatType, written from the mod's callers.
package net.minecraft.network.chat;

public enum ChatType {
    CHAT, SYSTEM, GAME_INFO
}
