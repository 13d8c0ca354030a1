// Stand-in for Minecraft's net.minecraft.world.clock.WorldClock, written from the mod's callers.
package net.minecraft.world.clock;

/** A named clock definition; each level keeps one running instance per definition. */
public record WorldClock(String name) {
}
