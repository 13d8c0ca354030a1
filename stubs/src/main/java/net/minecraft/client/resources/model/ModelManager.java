// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager, written from the mod's callers.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import net.minecraft.server.packs.resources.ResourceManager;
import org.joml.Matrix4f;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelSet;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Baked models: item models by id (an unknown id gets the empty model), baked from the item
 * definitions (assets/&lt;ns&gt;/items/&lt;item&gt;.json) whose model type is registered, and the block state models.
 */
public class ModelManager {
    public static final ItemModel MISSING_ITEM_MODEL = new ItemModel() {
        @Override public void update(ItemStackRenderState output, ItemStack stack, ItemModelResolver resolver, ItemDisplayContext context,
                                     ClientLevel level, ItemOwner owner, int seed) {}
    };
    private final Map<Identifier, ItemModel> itemModels = new HashMap<>();
    private final BlockStateModelSet blockStateModels = new BlockStateModelSet();

    private final Map<Identifier, MapCodec<? extends ItemModel.Unbaked>> itemModelTypes = new HashMap<>();

    public void registerItemModel(Identifier id, ItemModel model) { itemModels.put(id, model); }
    public void registerItemModelType(Identifier id, MapCodec<? extends ItemModel.Unbaked> codec) { itemModelTypes.put(id, codec); }

    /**
     * Reads each item definition and bakes its model with the registered type it names (other
     * types keep the empty model). No model files are loaded here, so every base model resolves
     * to one without textures or display transforms.
     */
    public void reload(ResourceManager resources) {
        ItemModel.BakingContext context = new ItemModel.BakingContext(id -> () -> TextureSlots.EMPTY);
        for (var file : resources.listResources("items", id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = file.getKey().getPath();
            Identifier item = Identifier.fromNamespaceAndPath(file.getKey().getNamespace(), path.substring("items/".length(), path.length() - ".json".length()));
            JsonObject model;
            try (var reader = file.getValue().openAsReader()) {
                model = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("model");
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            MapCodec<? extends ItemModel.Unbaked> type = itemModelTypes.get(Identifier.parse(model.get("type").getAsString()));
            if (type == null) continue;
            ItemModel.Unbaked unbaked = type.decode(JsonOps.INSTANCE, JsonOps.INSTANCE.getMap(model).getOrThrow()).getOrThrow();
            itemModels.put(item, unbaked.bake(context, new Matrix4f()));
        }
    }
    public ItemModel getItemModel(Identifier id) { return itemModels.getOrDefault(id, MISSING_ITEM_MODEL); }
    public BlockStateModelSet getBlockStateModelSet() { return blockStateModels; }
}
