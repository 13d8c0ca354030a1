// Stand-in for Minecraft's net.minecraft.tags.FluidTags, written from the mod's callers.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    private FluidTags() {}

    private static final ResourceKey<Registry<Fluid>> FLUID = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("fluid"));
    public static final TagKey<Fluid> WATER = TagKey.create(FLUID, Identifier.withDefaultNamespace("water"));
    public static final TagKey<Fluid> LAVA = TagKey.create(FLUID, Identifier.withDefaultNamespace("lava"));
}
