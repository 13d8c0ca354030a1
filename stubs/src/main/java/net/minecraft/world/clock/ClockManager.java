// Stand-in for Minecraft's net.minecraft.world.clock.ClockManager, written from the mod's callers.
package net.minecraft.world.clock;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface ClockManager {
    ClockInstance getInstance(Holder<WorldClock> definition);
}
