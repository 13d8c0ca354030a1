// Stand-in for Minecraft's net.minecraft.client.resources.model.BakedModel, written from the mod's callers.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface BakedModel {
    List<BakedQuad> getQuads(BlockState state, Direction direction, RandomSource random);
}
