// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.multipart.Selector, written from the mod's callers.
package net.minecraft.client.renderer.block.model.multipart;

import java.util.function.Function;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** One case of a multipart block model: when it applies (a condition on a block's states), and the model it adds. */
public class Selector {
    private final Function<StateDefinition<Block, BlockState>, Predicate<BlockState>> condition;
    private final ResourceLocation variant;

    public Selector(Function<StateDefinition<Block, BlockState>, Predicate<BlockState>> condition, ResourceLocation variant) {
        this.condition = condition; this.variant = variant;
    }

    /** The test of the definition's states that this case applies to, built anew on each call. */
    public Predicate<BlockState> getPredicate(StateDefinition<Block, BlockState> definition) { return condition.apply(definition); }
    public ResourceLocation getVariant() { return variant; }
}
