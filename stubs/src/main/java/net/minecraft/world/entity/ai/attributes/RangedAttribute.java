// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.RangedAttribute, written from the mod's callers.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    public RangedAttribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        super(descriptionId, defaultValue, minValue, maxValue);
    }
}
