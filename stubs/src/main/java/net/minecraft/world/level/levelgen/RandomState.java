// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState, written from the mod's callers.
package net.minecraft.world.level.levelgen;

/** The seeded noise state a generator samples; the mod's generators compute everything from coordinates. */
public final class RandomState {
    private final long seed;

    public RandomState(long seed) { this.seed = seed; }

    public long seed() { return seed; }
}
