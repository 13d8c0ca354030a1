// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements, written from the mod's callers.
package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.server.level.ServerPlayer;

/** The criteria each advancement has had met for one player. */
public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<AdvancementHolder, Set<String>> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }

    /** Marks a criterion met; true when it was not met before. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        boolean added = progress.computeIfAbsent(advancement, a -> new HashSet<>()).add(criterion);
        // As the game does: a done advancement with a display is announced to every player, its title in brackets.
        if (added && isDone(advancement) && advancement.value() != null && advancement.value().title() != null) {
            player.getServer().getPlayerList().broadcastSystemMessage(net.minecraft.network.chat.Component.translatableWithFallback(
                    "chat.type.advancement.task", "%s has made the advancement %s", player.getDisplayName(),
                    net.minecraft.network.chat.ComponentUtils.wrapInSquareBrackets(advancement.value().title())), false);
        }
        return added;
    }
    public boolean revoke(AdvancementHolder advancement, String criterion) {
        Set<String> done = progress.get(advancement);
        return done != null && done.remove(criterion);
    }
    public boolean isDone(AdvancementHolder advancement) {
        Set<String> done = progress.getOrDefault(advancement, Set.of());
        return advancement.value() == null || advancement.value().criteria().isEmpty() ? !done.isEmpty() : done.containsAll(advancement.value().criteria());
    }
}
