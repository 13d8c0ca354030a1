// Stand-in for Minecraft's net.minecraft.world.clock.ClockInstance, written from the mod's callers.
package net.minecraft.world.clock;

public interface ClockInstance {
    long totalTicks();
    float partialTick();
    float rate();
    boolean isPaused();
}
