// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine, written from the mod's callers.
package net.minecraft.world.level.lighting;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;

/** Light is computed on demand by the level; this keeps the positions queued for a recheck. */
public class LevelLightEngine {
    private final List<BlockPos> pending = new ArrayList<>();

    public void checkBlock(BlockPos pos) { pending.add(pos.immutable()); }
}
