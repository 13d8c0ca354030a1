// Stand-in for Minecraft's net.minecraft.commands.CommandSource, written from the mod's callers.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    CommandSource NULL = message -> {
    };

    void sendSystemMessage(Component message);

    default boolean acceptsSuccess() { return true; }

    default boolean acceptsFailure() { return true; }

    default boolean shouldInformAdmins() { return false; }
}
