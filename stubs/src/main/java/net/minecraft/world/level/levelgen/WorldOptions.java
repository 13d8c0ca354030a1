// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldOptions, written from the mod's callers.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
    private final long seed;

    public WorldOptions(long seed) { this.seed = seed; }

    public long seed() { return seed; }
}
