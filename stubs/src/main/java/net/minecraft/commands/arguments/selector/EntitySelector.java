// Stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelector, written from the mod's callers.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class EntitySelector {
    private final String token;
    private final boolean playersOnly;
    private final boolean single;

    private final Identifier type;

    public EntitySelector(String token, boolean playersOnly, boolean single) {
        int bracket = token.indexOf('[');
        String options = bracket > 0 && token.endsWith("]") ? token.substring(bracket + 1, token.length() - 1) : "";
        Identifier type = null;
        // Only type= is read, as a plain id without Minecraft's ! or # forms, and every other
        // option, such as limit or distance, is ignored.
        for (String option : options.split(",")) {
            if (option.startsWith("type=")) type = Identifier.parse(option.substring(5));
        }
        this.token = bracket > 0 ? token.substring(0, bracket) : token;
        this.type = type;
        this.playersOnly = playersOnly;
        this.single = single;
    }

    public String token() { return token; }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> found = new ArrayList<>();
        switch (token) {
            case "@s" -> {
                if (source.getEntity() != null) found.add(source.getEntity());
            }
            case "@a" -> found.addAll(source.getServer().getPlayerList().getPlayers());
            case "@p" -> source.getServer().getPlayerList().getPlayers().stream()
                    .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition())))
                    .ifPresent(found::add);
            // Minecraft keeps only living entities for @e, but this stub adds every entity in
            // every level.
            case "@e" -> {
                for (ServerLevel level : source.getServer().getAllLevels()) for (Entity entity : level.getAllEntities()) found.add(entity);
            }
            default -> {
                ServerPlayer named = source.getServer().getPlayerList().getPlayerByName(token);
                if (named != null) {
                    found.add(named);
                } else {
                    try {
                        UUID id = UUID.fromString(token);
                        for (ServerLevel level : source.getServer().getAllLevels()) {
                            Entity entity = level.getEntity(id);
                            if (entity != null) found.add(entity);
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }
        if (type != null) found.removeIf(e -> !type.equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())));
        if (playersOnly) found.removeIf(e -> !(e instanceof ServerPlayer));
        // The single-target check runs on the entities actually found, so @a with one player
        // online passes here.
        if (single && found.size() > 1) throw new CommandSyntaxException(Component.literal("Only one entity is allowed, but the provided selector allows more than one"));
        return found;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : findEntities(source)) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw new CommandSyntaxException(Component.literal("No player was found"));
        return players.get(0);
    }
}
