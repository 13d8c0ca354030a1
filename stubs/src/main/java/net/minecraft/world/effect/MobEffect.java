// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect, written from the mod's callers.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** A status effect; it is its own holder, so it can be passed wherever a Holder&lt;MobEffect&gt; is wanted. */
public class MobEffect implements Holder<MobEffect> {
    private record Template(Holder<Attribute> attribute, Identifier id, double amount, AttributeModifier.Operation operation) {}

    private final MobEffectCategory category;
    private final int color;
    private final List<Template> modifiers = new ArrayList<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /**
     * In the game MobEffect is not itself a Holder, and its holders come from registration; this
     * stub instead looks up the key and tags in the built-in registry on every call.
     */
    @Override public MobEffect value() { return this; }
    @Override public Optional<ResourceKey<MobEffect>> unwrapKey() { return BuiltInRegistries.MOB_EFFECT.getResourceKey(this); }
    @Override public Stream<TagKey<MobEffect>> tags() {
        return unwrapKey().map(k -> BuiltInRegistries.MOB_EFFECT.tagsOf(k).stream()).orElse(Stream.empty());
    }

    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }
    public boolean isInstantenous() { return false; }
    public String getDescriptionId() {
        return unwrapKey().map(k -> "effect." + k.identifier().getNamespace() + "." + k.identifier().getPath()).orElse("effect.unregistered");
    }

    /** Runs each tick the effect applies; false ends the effect. */
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) { return true; }
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }
    public void onEffectStarted(LivingEntity entity, int amplifier) {}

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, Identifier id, double amount, AttributeModifier.Operation operation) {
        // The game keeps one modifier per attribute, so a second call for the same attribute
        // replaces the first, but this list keeps both.
        modifiers.add(new Template(attribute, id, amount, operation));
        return this;
    }
    /** Puts this effect's modifiers on the entity, scaled by level (amplifier + 1). */
    public void addAttributeModifiers(AttributeMap attributes, int amplifier) {
        for (Template t : modifiers) {
            AttributeInstance i = attributes.getInstance(t.attribute);
            if (i == null) continue;
            i.removeModifier(t.id);
            i.addTransientModifier(new AttributeModifier(t.id, t.amount * (amplifier + 1), t.operation));
        }
    }
    public void removeAttributeModifiers(AttributeMap attributes) {
        for (Template t : modifiers) {
            AttributeInstance i = attributes.getInstance(t.attribute);
            if (i != null) i.removeModifier(t.id);
        }
    }

    @Override public String toString() { return getDescriptionId(); }

    /** The older form: an attribute, a modifier UUID as text, the amount and the operation. */
    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation operation) {
        return addAttributeModifier(Holder.direct(attribute), Identifier.withDefaultNamespace(UUID.fromString(uuid).toString()), amount, operation);
    }
    /** An instant effect applied at once (a splash or a drink); by default one tick of the effect. */
    public void applyInstantaneousEffect(ServerLevel level, net.minecraft.world.entity.Entity source, net.minecraft.world.entity.Entity indirect, LivingEntity target, int amplifier, double health) {
        applyEffectTick(level, target, amplifier);
    }
    public void m_19461_(net.minecraft.world.entity.Entity source, net.minecraft.world.entity.Entity indirect, LivingEntity target, int amplifier, double health) {
        if (target.level() instanceof ServerLevel level) applyInstantaneousEffect(level, source, indirect, target, amplifier, health);
    }
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (entity.level() instanceof ServerLevel level) applyEffectTick(level, entity, amplifier);
    }
}
