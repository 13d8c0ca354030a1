// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent, written from the mod's callers.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

public record GameEvent(String name, int notificationRadius) {
    public static final Holder<GameEvent> ELYTRA_GLIDE = Holder.direct(new GameEvent("elytra_glide", 16));
}
