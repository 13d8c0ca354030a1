// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute, written from the mod's callers.
package net.minecraft.world.entity.ai.attributes;

/** A number a living entity has (health, armor, speed...), with its default and bounds. */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue, minValue, maxValue;
    private boolean syncable;

    public Attribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public double getDefaultValue() { return defaultValue; }
    public String getDescriptionId() { return descriptionId; }
    public double sanitizeValue(double value) { return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value)); }
    public Attribute setSyncable(boolean syncable) { this.syncable = syncable; return this; }
    public boolean isClientSyncable() { return syncable; }
    @Override public String toString() { return descriptionId; }
}
