// Stand-in for Minecraft's net.minecraft.world.timeline.Timeline, written from the mod's callers.
package net.minecraft.world.timeline;

/** A keyframed track of environment values, played against a clock. */
public record Timeline(String name) {
}
