// Stand-in for Minecraft's net.minecraft.commands.Commands, written from the mod's callers.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;

import java.util.ArrayList;
import java.util.List;

public class Commands {

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final List<ServerPlayer> commandTreesSent = new ArrayList<>();

    /**
     * Registers only a bare locate structure node with no action; Minecraft registers every
     * vanilla command here.
     */
    public Commands() {
        dispatcher.register(literal("locate").requires(s -> s.hasPermission(2))
                .then(literal("structure")));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public CommandDispatcher<CommandSourceStack> m_82094_() { return getDispatcher(); }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String text = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(text, source), text);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        CommandEvent event = new CommandEvent(parse);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            if (event.getException() != null) source.sendFailure(Component.literal(String.valueOf(event.getException().getMessage())));
            return;
        }
        try {
            dispatcher.execute(event.getParseResults());
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.translatableWithFallback("command.failed", "An unexpected error occurred trying to execute that command")
                    .append(": " + e));
        }
    }

    /**
     * Only records the player; Minecraft sends the player a packet with the command tree they may
     * use.
     */
    public void sendCommands(ServerPlayer player) { commandTreesSent.add(player); }

    public List<ServerPlayer> commandTreesSent() { return commandTreesSent; }
}
