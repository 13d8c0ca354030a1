/*
 * Listens at the lowest priority for each parsed command and puts a wrapper around the command on
 * every context in the chain, starting at the root and following getChild. The wrapper publishes
 * the caller's Origin in a thread-local while it runs. Before delegating to the original command,
 * it also checks for kill commands aimed at the boss. Other code reads the value through
 * current(), which gives null outside a wrapped command.
 */
package com.dorrolia.scorchedarchitect.event;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.CommandEvent;

/** Tracks whether the running command came from a player or from the system, and blocks kill commands on the boss. */
public final class CommandOrigin {
    private CommandOrigin() {}
    /**
     * player is null exactly when system is true; the caller is decided from the source entity at
     * parse time, so the console, command blocks and non-player entities all count as system.
     */
    public record Origin(UUID player, boolean system) {}

        public static Origin current() { return CURRENT.get(); }
    private static final ThreadLocal<Origin> CURRENT = new ThreadLocal<>();

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void command(CommandEvent event) {
        ParseResults<CommandSourceStack> parse = event.getParseResults();
        CommandSourceStack source = parse.getContext().getSource();
        Origin caller = source.getEntity() instanceof ServerPlayer player
                ? new Origin(player.getUUID(), false)
                : new Origin(null, true);
        for (CommandContextBuilder<CommandSourceStack> node = parse.getContext(); node != null;
             node = node.getChild()) {
            Command<CommandSourceStack> original = node.getCommand();
            if (original == null) continue;
            node.withCommand(context -> {
                Origin outer = CURRENT.get();
                // Only the outermost wrapped run sets the origin, so a wrapped command started
                // while another is running keeps the first caller's Origin; the finally block
                // clears it only at that outermost level.
                if (outer == null) CURRENT.set(caller);
                try {
                    boolean kill = context.getNodes().stream().anyMatch(n ->
                            n.getNode().getName().equals("kill") || n.getNode().getName().equals("minecraft:kill"));
                    if (kill) {
                        // A kill with explicit targets checks those entities, while a bare kill
                        // uses the source's own entity and throws if the source has none.
                        Collection<? extends Entity> targets = context.getNodes().stream()
                                .anyMatch(n -> n.getNode().getName().equals("targets"))
                                ? EntityArgument.getEntities(context, "targets")
                                : List.of(context.getSource().getEntityOrException());
                        List<ScorchedArchitectEntity> bosses = targets.stream()
                                .filter(e -> e instanceof ScorchedArchitectEntity)
                                .map(e -> (ScorchedArchitectEntity) e).toList();
                        // With protection enabled, each targeted boss is told of the rejected
                        // attempt and the command returns 0 without killing anything, including
                        // non-boss targets picked by the same selector.
                        if (!bosses.isEmpty() && ArchitectConfig.PROTECT_KILL.get()) {
                            for (ScorchedArchitectEntity boss : bosses) boss.rejectCommandKill(CURRENT.get());
                            return 0;
                        }
                    }
                    return original.run(context);
                } finally {
                    if (outer == null) CURRENT.remove();
                }
            });
        }
    }
}
