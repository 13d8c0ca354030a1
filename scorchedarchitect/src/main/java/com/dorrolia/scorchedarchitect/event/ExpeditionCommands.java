/*
 * Builds /expedition, where each branch is a direct call into RealmExpeditions with no logic of
 * its own. The bare command, travel and new are open to everyone, but travel and new need a player
 * as the source. List, open and assign are gated by CustomRuinPort.operator.
 */
package com.dorrolia.scorchedarchitect.event;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.dorrolia.scorchedarchitect.world.CustomRuinPort;
import com.dorrolia.scorchedarchitect.world.RealmExpeditions;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;

/**
 * {@code /expedition}: players can travel to or request an expedition; operators can list, open
 * and assign them.
 */
public final class ExpeditionCommands {
    private ExpeditionCommands() {
    }

    /**
     * assign passes its target as one int: home is 0, new is -1, and an explicit expedition number
     * must be at least 1 through IntegerArgumentType.integer(1), so the three cases never collide.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("expedition")
                .executes(c -> RealmExpeditions.info(c.getSource()))
                .then(Commands.literal("travel")
                        .executes(c -> RealmExpeditions.travel(c.getSource().getPlayerOrException())))
                .then(Commands.literal("new")
                        .executes(c -> RealmExpeditions.request(c.getSource().getPlayerOrException())))
                .then(Commands.literal("list").requires(CustomRuinPort::operator)
                        .executes(c -> RealmExpeditions.list(c.getSource())))
                .then(Commands.literal("open").requires(CustomRuinPort::operator)
                        .executes(c -> RealmExpeditions.openCommand(c.getSource())))
                .then(Commands.literal("assign").requires(CustomRuinPort::operator)
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.literal("home")
                                        .executes(c -> RealmExpeditions.assignCommand(
                                                c.getSource(), EntityArgument.getPlayer(c, "player"), 0)))
                                .then(Commands.literal("new")
                                        .executes(c -> RealmExpeditions.assignCommand(
                                                c.getSource(), EntityArgument.getPlayer(c, "player"), -1)))
                                .then(Commands.argument("expedition", IntegerArgumentType.integer(1))
                                        .executes(c -> RealmExpeditions.assignCommand(
                                                c.getSource(), EntityArgument.getPlayer(c, "player"),
                                                IntegerArgumentType.getInteger(c, "expedition"))))));
    }
}
