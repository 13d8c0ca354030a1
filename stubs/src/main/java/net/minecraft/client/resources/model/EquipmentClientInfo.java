// Stand-in for Minecraft's net.minecraft.client.resources.model.EquipmentClientInfo, written from the mod's callers.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

public record EquipmentClientInfo(Map<LayerType, List<Layer>> layers) {
    public record Layer(Identifier textureId) {}

    public enum LayerType {
        HUMANOID, HUMANOID_LEGGINGS, WINGS, WOLF_BODY, HORSE_BODY, LLAMA_BODY, PIG_SADDLE
    }
}
