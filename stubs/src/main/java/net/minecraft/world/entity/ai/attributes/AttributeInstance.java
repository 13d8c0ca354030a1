// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance, written from the mod's callers.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/** One attribute of one entity: a base value and the modifiers on it. */
public class AttributeInstance {
    /**
     * Keeps one entity's base value and its modifiers by id, some also marked permanent, and calls
     * onDirty after each change so the owner can react.
     */
    private final Holder<Attribute> attribute;
    private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Map<Identifier, AttributeModifier> permanent = new LinkedHashMap<>();
    private double baseValue;
    private final Consumer<AttributeInstance> onDirty;

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }
    public void setBaseValue(double value) { if (value != baseValue) { baseValue = value; onDirty.accept(this); } }
    public Set<AttributeModifier> getModifiers() { return Set.copyOf(modifiers.values()); }
    public AttributeModifier getModifier(Identifier id) { return modifiers.get(id); }
    public boolean hasModifier(Identifier id) { return modifiers.containsKey(id); }
    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        onDirty.accept(this);
    }
    public void addOrUpdateTransientModifier(AttributeModifier modifier) { modifiers.put(modifier.id(), modifier); onDirty.accept(this); }
    public void addPermanentModifier(AttributeModifier modifier) { addTransientModifier(modifier); permanent.put(modifier.id(), modifier); }
    public void addOrReplacePermanentModifier(AttributeModifier modifier) { addOrUpdateTransientModifier(modifier); permanent.put(modifier.id(), modifier); }
    public boolean removeModifier(Identifier id) {
        permanent.remove(id);
        boolean removed = modifiers.remove(id) != null;
        if (removed) onDirty.accept(this);
        return removed;
    }
    public void removeModifier(AttributeModifier modifier) { removeModifier(modifier.id()); }
    public void removeModifiers() { modifiers.clear(); permanent.clear(); onDirty.accept(this); }
    public Collection<AttributeModifier> getPermanentModifiers() { return permanent.values(); }

    /** Base plus additions, times (1 + base multipliers), times each total multiplier, within the attribute's bounds. */
    public double getValue() {
        // Recomputes the value on every call, unlike Minecraft, which caches it until a change
        // marks it dirty; the result is the same.
        double base = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_VALUE) base += m.amount();
        double value = base;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) value += base * m.amount();
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) value *= 1.0 + m.amount();
        return attribute.value().sanitizeValue(value);
    }

    public void replaceFrom(AttributeInstance other) {
        baseValue = other.baseValue;
        modifiers.clear(); modifiers.putAll(other.modifiers);
        permanent.clear(); permanent.putAll(other.permanent);
        onDirty.accept(this);
    }

    // SRG names used by older callers.
    public void m_22118_(AttributeModifier modifier) { addTransientModifier(modifier); }
    public void m_22130_(AttributeModifier modifier) { removeModifier(modifier); }
    public double m_22135_() { return getValue(); }
    public double m_22115_() { return getBaseValue(); }
    public void m_22100_(double value) { setBaseValue(value); }
}
