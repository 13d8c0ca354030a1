// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap, written from the mod's callers.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

/** The attributes one living entity has: those its supplier gives, made on first use. */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute.value(), a -> supplier.createInstance(i -> {}, attribute));
    }
    public boolean hasAttribute(Holder<Attribute> attribute) { return attributes.containsKey(attribute.value()) || supplier.hasAttribute(attribute); }
    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance i = getInstance(attribute);
        return i != null ? i.getValue() : attribute.value().getDefaultValue();
    }
    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance i = getInstance(attribute);
        return i != null ? i.getBaseValue() : attribute.value().getDefaultValue();
    }
    public Collection<AttributeInstance> getAttributes() { return attributes.values(); }
    /** addTransientAttributeModifiers: puts each modifier on its attribute, for as long as it is not removed. */
    public void m_22178_(net.minecraft.world.item.component.ItemAttributeModifiers modifiers) {
        for (var entry : modifiers.modifiers()) {
            AttributeInstance instance = getInstance(entry.attribute());
            if (instance != null) instance.addOrUpdateTransientModifier(entry.modifier());
        }
    }
}
