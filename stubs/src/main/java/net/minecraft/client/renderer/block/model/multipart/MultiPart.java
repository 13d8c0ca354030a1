// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.multipart.MultiPart, written from the mod's callers.
package net.minecraft.client.renderer.block.model.multipart;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** A multipart block model: its selectors, over the states of one block. */
public class MultiPart implements UnbakedModel {
    private final StateDefinition<Block, BlockState> definition;
    private final List<Selector> selectors;

    public MultiPart(StateDefinition<Block, BlockState> definition, List<Selector> selectors) {
        this.definition = definition;
        this.selectors = selectors;
    }

    public List<Selector> selectors() { return selectors; }

    /** The textures of every selector's model. */
    @Override public Collection<Material> getMaterials(Function<ResourceLocation, UnbakedModel> lookup, Set<Pair<String, String>> missing) {
        Set<Material> materials = new LinkedHashSet<>();
        for (Selector selector : selectors) materials.addAll(lookup.apply(selector.getVariant()).getMaterials(lookup, missing));
        return materials;
    }

    /** Each selector's model baked; a state shows the quads of those whose condition it meets. */
    @Override public BakedModel bake(ModelBakery bakery, Function<Material, TextureAtlasSprite> sprites, ModelState state, ResourceLocation id) {
        List<Map.Entry<Predicate<BlockState>, BakedModel>> parts = new ArrayList<>();
        for (Selector selector : selectors) {
            UnbakedModel model = bakery.getModel(selector.getVariant());
            if (model != null) parts.add(Map.entry(selector.getPredicate(definition), model.bake(bakery, sprites, state, selector.getVariant())));
        }
        return (blockState, side, random) -> {
            List<BakedQuad> quads = new ArrayList<>();
            // With a null block state this stub returns the quads of every selector, while
            // Minecraft's multipart model returns no quads for a null state.
            for (var part : parts) if (blockState == null || part.getKey().test(blockState)) quads.addAll(part.getValue().getQuads(blockState, side, random));
            return quads;
        };
    }
}
