// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource, written from the mod's callers.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A single-biome source (the only kind the mod's dimensions use). */
public class BiomeSource {
    /** Reads {"biome": "ns:id"}; the holder is bound to its key and filled from the biome registry. */
    public static final Codec<BiomeSource> CODEC = Identifier.CODEC.fieldOf("biome").codec().xmap(
        id -> new BiomeSource(new Holder.Reference<>(null, ResourceKey.create(Registries.BIOME, id), new Biome(false, 0.5F))),
        source -> source.biome.unwrapKey().map(ResourceKey::identifier).orElse(Identifier.withDefaultNamespace("plains")));

    private final Holder<Biome> biome;

    public BiomeSource(Holder<Biome> biome) { this.biome = biome; }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return biome; }
    public Set<Holder<Biome>> possibleBiomes() { return Set.of(biome); }
}
