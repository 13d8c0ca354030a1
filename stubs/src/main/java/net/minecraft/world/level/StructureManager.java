// Stand-in for Minecraft's net.minecraft.world.level.StructureManager, written from the mod's callers.
package net.minecraft.world.level;

/** Structure lookups during generation; the stand-in host places no vanilla structures. */
public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) { this.level = level; }

    public LevelAccessor level() { return level; }
}
