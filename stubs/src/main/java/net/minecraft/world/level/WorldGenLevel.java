// Stand-in for Minecraft's net.minecraft.world.level.WorldGenLevel, written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface WorldGenLevel extends LevelAccessor {
    ServerLevel getLevel();
    long getSeed();
}
