// Stand-in for Forge's net.minecraftforge.event.TickEvent, written from the mod's callers.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/** Forge's per-tick events, each posted at the START and END of the tick it names. */
public final class TickEvent {
    private TickEvent() {
    }

    public enum Phase { START, END }

    /** A player's tick; as a NeoForge event it is a PlayerTickEvent.Post. */
    public static class PlayerTickEvent extends net.neoforged.neoforge.event.tick.PlayerTickEvent.Post {
        public final Phase phase;
        public final Player player;

        public PlayerTickEvent(Phase phase, Player player) {
            super(player);
            this.phase = phase;
            this.player = player;
        }
    }

    /** The server's tick. */
    public static class ServerTickEvent extends net.neoforged.neoforge.event.tick.ServerTickEvent {
        public final Phase phase;

        public ServerTickEvent(Phase phase, MinecraftServer server) {
            super(() -> true, server);
            this.phase = phase;
        }
    }
}
