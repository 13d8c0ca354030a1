// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument, written from the mod's callers.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.Collection;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() { return new EntityArgument(true, false); }
    public static EntityArgument entities() { return new EntityArgument(false, false); }
    public static EntityArgument player() { return new EntityArgument(true, true); }
    public static EntityArgument players() { return new EntityArgument(false, true); }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Collection<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) throw new CommandSyntaxException(Component.literal("No player was found"));
        return players;
    }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Collection<? extends Entity> entities = getEntities(context, name);
        if (entities.size() != 1) throw new CommandSyntaxException(Component.literal("No entity was found"));
        return entities.iterator().next();
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Collection<? extends Entity> entities = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
        if (entities.isEmpty()) throw new CommandSyntaxException(Component.literal("No entity was found"));
        return entities;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String token = reader.getString().substring(start, reader.getCursor());
        if (token.isEmpty()) throw CommandSyntaxException.at(reader, "Invalid name or UUID");
        // Minecraft also accepts @r, but this stub treats it, like any letter other than s, p, a
        // and e, as an unknown selector type.
        boolean options = token.length() > 2 && token.charAt(2) == '[' && token.endsWith("]");
        if (token.startsWith("@") && (token.length() != 2 && !options || "spae".indexOf(token.charAt(1)) < 0)) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Unknown selector type '" + token + "'");
        }
        if (playersOnly && token.startsWith("@e")) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Only players may be affected by this command, but the provided selector includes entities");
        }
        // Minecraft rejects at parse time a selector that may match more than one target when the
        // argument allows a single target. This stub defers that check until EntitySelector
        // actually finds more than one.
        return new EntitySelector(token, playersOnly, single);
    }
}
