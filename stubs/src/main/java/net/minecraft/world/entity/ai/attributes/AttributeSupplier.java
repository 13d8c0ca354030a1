// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeSupplier, written from the mod's callers.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;

/** The attributes a kind of living entity starts with, and their base values. */
public class AttributeSupplier {
    private final Map<Attribute, AttributeInstance> instances;

    AttributeSupplier(Map<Attribute, AttributeInstance> instances) { this.instances = Map.copyOf(instances); }

    public static Builder builder() { return new Builder(); }

    public boolean hasAttribute(Holder<Attribute> attribute) { return instances.containsKey(attribute.value()); }
    /**
     * A missing attribute gives its default here; Minecraft's supplier throws
     * IllegalArgumentException from getValue and getBaseValue.
     */
    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance i = instances.get(attribute.value());
        return i == null ? attribute.value().getDefaultValue() : i.getBaseValue();
    }
    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance i = instances.get(attribute.value());
        return i == null ? attribute.value().getDefaultValue() : i.getValue();
    }
    /** A fresh instance for an entity; attributes this supplier does not name still get one with the default. */
    public AttributeInstance createInstance(Consumer<AttributeInstance> onDirty, Holder<Attribute> attribute) {
        // Minecraft returns null for attributes its supplier lacks; this stub always builds one at
        // the default value.
        AttributeInstance made = new AttributeInstance(attribute, onDirty);
        AttributeInstance template = instances.get(attribute.value());
        if (template != null) made.replaceFrom(template);
        return made;
    }

    public static class Builder {
        private final Map<Attribute, AttributeInstance> builder = new HashMap<>();

        public Builder add(Holder<Attribute> attribute) { builder.put(attribute.value(), new AttributeInstance(attribute, i -> {})); return this; }
        public Builder add(Holder<Attribute> attribute, double value) {
            AttributeInstance i = new AttributeInstance(attribute, x -> {});
            i.setBaseValue(value);
            builder.put(attribute.value(), i);
            return this;
        }
        public Builder combine(Builder other) { builder.putAll(other.builder); return this; }
        public AttributeSupplier build() { return new AttributeSupplier(builder); }
        public Builder m_22268_(Holder<Attribute> attribute, double value) { return add(attribute, value); }
        public AttributeSupplier m_22265_() { return build(); }
    }
}
