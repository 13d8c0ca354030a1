// Stand-in for Minecraft's net.minecraft.client.renderer.block.dispatch.BlockStateModelSet, written from the mod's callers.
package net.minecraft.client.renderer.block.dispatch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;

/** Block state models; a state with none gets a model with no quads. */
public class BlockStateModelSet {
    public static final BlockStateModel EMPTY = (random, output) -> {};
    private final Map<BlockState, BlockStateModel> models = new HashMap<>();

    public void put(BlockState state, BlockStateModel model) { models.put(state, model); }
    public BlockStateModel get(BlockState state) { return models.getOrDefault(state, EMPTY); }
}
