// Stand-in for Minecraft's net.minecraft.client.renderer.block.dispatch.BlockStateModel, written from the mod's callers.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.util.RandomSource;

public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> output);

    default List<BlockStateModelPart> collectParts(RandomSource random) {
        List<BlockStateModelPart> out = new java.util.ArrayList<>();
        collectParts(random, out);
        return out;
    }
}
