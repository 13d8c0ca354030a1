// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerEvent, written from the mod's callers.
package net.minecraftforge.event.entity.player;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Forge's names for NeoForge's player lifecycle events. */
public abstract class PlayerEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
    protected PlayerEvent(Player player) {
        super(player);
    }

    /**
     * In Forge these nested events extend PlayerEvent, but here they extend the NeoForge classes,
     * so none of them is an instance of this PlayerEvent.
     */
    public static class Clone extends net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone {
        public Clone(Player newPlayer, Player oldPlayer, boolean wasDeath) {
            super(newPlayer, oldPlayer, wasDeath);
        }
    }

    public static class PlayerLoggedInEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerLoggedOutEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent {
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerRespawnEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent {
        public PlayerRespawnEvent(Player player, boolean endConquered) {
            super(player, endConquered);
        }
    }

    public static class PlayerChangedDimensionEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent {
        public PlayerChangedDimensionEvent(Player player, ResourceKey<Level> from, ResourceKey<Level> to) {
            super(player, from, to);
        }
    }
}
