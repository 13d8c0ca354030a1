// Stand-in for Minecraft's net.minecraft.client.model.geom.EntityModelSet, written from the mod's callers.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;

/** Layer definitions by location; the host fills it from RegisterLayerDefinitions. */
public class EntityModelSet {
    private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new HashMap<>();

    /**
     * Only the player layers exist at first; the game's set holds every vanilla layer, so other
     * locations throw here until registered.
     */
    public EntityModelSet() {
        layers.put(ModelLayers.PLAYER, () -> LayerDefinition.create(PlayerModel.createMesh(false), 64, 64));
        layers.put(ModelLayers.PLAYER_SLIM, () -> LayerDefinition.create(PlayerModel.createMesh(true), 64, 64));
    }

    public void register(ModelLayerLocation location, Supplier<LayerDefinition> definition) { layers.put(location, definition); }
    public boolean has(ModelLayerLocation location) { return layers.containsKey(location); }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        Supplier<LayerDefinition> definition = layers.get(location);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
        return definition.get().bakeRoot();
    }
}
