// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState, written from the mod's callers.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) { this.fluid = fluid; }

    public Fluid getType() { return fluid; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    /** The block that holds this fluid (air for none). */
    public net.minecraft.world.level.block.state.BlockState createLegacyBlock() {
        if (fluid == Fluids.WATER) return net.minecraft.world.level.block.Blocks.WATER.defaultBlockState();
        if (fluid == Fluids.LAVA) return net.minecraft.world.level.block.Blocks.LAVA.defaultBlockState();
        return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }
    public boolean m_76178_() { return isEmpty(); }
    public boolean isSource() { return !isEmpty(); }
    public boolean is(Fluid f) { return fluid == f; }
    /** Fluid tags are fixed here: water holds water, lava holds lava. */
    public boolean is(TagKey<Fluid> tag) {
        return (tag.equals(FluidTags.WATER) && fluid == Fluids.WATER) || (tag.equals(FluidTags.LAVA) && fluid == Fluids.LAVA);
    }
}
