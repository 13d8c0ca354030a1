// Stand-in for Minecraft's net.minecraft.server.level.TicketType, written from the mod's callers.
package net.minecraft.server.level;

/** A kind of chunk ticket: how long it lasts (0 = until removed) and what it keeps loaded. */
public record TicketType(long timeout, int flags) {
    public static final int FLAG_LOADING = 2;
    public static final int FLAG_SIMULATION = 4;
}
