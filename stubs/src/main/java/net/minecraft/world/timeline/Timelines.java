// Stand-in for Minecraft's net.minecraft.world.timeline.Timelines, written from the mod's callers.
package net.minecraft.world.timeline;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Timelines {
    private Timelines() {}

    public static final ResourceKey<Registry<Timeline>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("timeline"));
    public static final ResourceKey<Timeline> OVERWORLD_DAY = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("overworld_day"));
    public static final ResourceKey<Timeline> MOON = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("moon"));
}
