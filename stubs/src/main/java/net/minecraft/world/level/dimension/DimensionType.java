// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType, written from the mod's callers.
package net.minecraft.world.level.dimension;

import net.minecraft.resources.Identifier;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height, Identifier effectsLocation) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false, -64, 384, Identifier.withDefaultNamespace("overworld"));

    public Identifier m_63969_() { return effectsLocation; }
    /**
     * This stub returns height; Minecraft stores logical height as its own field.
     */
    public int logicalHeight() { return height; }
}
