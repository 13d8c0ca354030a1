// Stand-in for Minecraft's net.minecraft.client.resources.model.UnbakedModel, written from the mod's callers.
package net.minecraft.client.resources.model;

import com.mojang.datafixers.util.Pair;
import java.util.Collection;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/** A model as read from its file: the textures it uses, and its baking with sprites and a rotation. */
public interface UnbakedModel {
    /** The textures it uses; a texture reference it can't resolve goes into missing (model, name). */
    Collection<Material> getMaterials(Function<ResourceLocation, UnbakedModel> lookup, Set<Pair<String, String>> missing);

    BakedModel bake(ModelBakery bakery, Function<Material, TextureAtlasSprite> sprites, ModelState state, ResourceLocation id);
}
