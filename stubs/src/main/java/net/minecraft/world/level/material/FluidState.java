// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState, written from the mod's callers.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

public final class FluidState {
    public static final FluidState EMPTY = Fluids.EMPTY.defaultFluidState();
    private final Fluid fluid;

    FluidState(Fluid fluid) { this.fluid = fluid; }

    public Fluid getType() { return fluid; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    public boolean m_76178_() { return isEmpty(); }
    public boolean isSource() { return !isEmpty(); }
    public boolean is(Fluid f) { return fluid == f; }
    /** Fluid tags are fixed here: water holds water, lava holds lava. */
    public boolean is(TagKey<Fluid> tag) {
        return (tag.equals(FluidTags.WATER) && fluid == Fluids.WATER) || (tag.equals(FluidTags.LAVA) && fluid == Fluids.LAVA);
    }
}
