// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.multipart.Selector, written from the mod's callers.
package net.minecraft.client.renderer.block.model.multipart;

/** One case of a multipart block model: when it applies, and the model it adds. */
public class Selector {
    private final java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> condition;
    private final Object variant;

    public Selector(java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> condition, Object variant) {
        this.condition = condition; this.variant = variant;
    }

    public boolean test(net.minecraft.world.level.block.state.BlockState state) { return condition.test(state); }
    public Object variant() { return variant; }
}
