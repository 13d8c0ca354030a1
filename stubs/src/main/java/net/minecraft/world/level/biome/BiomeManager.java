// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeManager, written from the mod's callers.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class BiomeManager {
    private final BiomeSource source;

    public BiomeManager(BiomeSource source) { this.source = source; }

    public Holder<Biome> getBiome(BlockPos pos) { return source.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2); }
}
