// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects, written from the mod's callers.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** The game's effects, registered under their names. */
public final class MobEffects {
    private MobEffects() {}

    /**
     * Only the effects below are registered in this stub. The game's others, such as poison,
     * wither, instant damage or jump boost, have no holder here, and the registry order differs
     * from the game's.
     */
    public static final Holder<MobEffect> SPEED = register("speed", new MobEffect(MobEffectCategory.BENEFICIAL, 0x33EBFF)
        .addAttributeModifier(Attributes.MOVEMENT_SPEED, Identifier.withDefaultNamespace("effect.speed"), 0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> SLOWNESS = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0)
        .addAttributeModifier(Attributes.MOVEMENT_SPEED, Identifier.withDefaultNamespace("effect.slowness"), -0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    /**
     * Unlike the game's haste, which adds an attack-speed modifier, this one changes no attribute.
     */
    public static final Holder<MobEffect> HASTE = register("haste", new MobEffect(MobEffectCategory.BENEFICIAL, 0xD9C043));
    public static final Holder<MobEffect> STRENGTH = register("strength", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFC700)
        .addAttributeModifier(Attributes.ATTACK_DAMAGE, Identifier.withDefaultNamespace("effect.strength"), 3.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> INSTANT_HEALTH = register("instant_health", new HealOrHarmMobEffect(MobEffectCategory.BENEFICIAL, 0xF82423, false));
    public static final Holder<MobEffect> REGENERATION = register("regeneration", new MobEffect(MobEffectCategory.BENEFICIAL, 0xCD5CAB) {
        @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int interval = 50 >> amplifier;
            return interval <= 0 || duration % interval == 0;
        }
        @Override public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
            if (entity.getHealth() < entity.getMaxHealth()) entity.heal(1.0F);
            return true;
        }
    });
    public static final Holder<MobEffect> RESISTANCE = register("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0x9146F0));
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFF9900));
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing", new MobEffect(MobEffectCategory.BENEFICIAL, 0x98DAC0));
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF6F6F6));
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", new MobEffect(MobEffectCategory.BENEFICIAL, 0xC2FF66));
    public static final Holder<MobEffect> HEALTH_BOOST = register("health_boost", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF87D23)
        .addAttributeModifier(Attributes.MAX_HEALTH, Identifier.withDefaultNamespace("effect.health_boost"), 4.0, AttributeModifier.Operation.ADD_VALUE));
    /**
     * The game's absorption also ends early once the absorption amount is used up. This one has no
     * tick check, so it lasts its full duration.
     */
    public static final Holder<MobEffect> ABSORPTION = register("absorption", new MobEffect(MobEffectCategory.BENEFICIAL, 0x2552A5) {
        @Override public void onEffectStarted(LivingEntity entity, int amplifier) {
            entity.setAbsorptionAmount(Math.max(entity.getAbsorptionAmount(), 4 * (1 + amplifier)));
        }
    }.addAttributeModifier(Attributes.MAX_ABSORPTION, Identifier.withDefaultNamespace("effect.absorption"), 4.0, AttributeModifier.Operation.ADD_VALUE));
    /**
     * The game's saturation restores food to players while it is active. This one has no tick and
     * does nothing.
     */
    public static final Holder<MobEffect> SATURATION = register("saturation", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF82423));
    public static final Holder<MobEffect> GLOWING = register("glowing", new MobEffect(MobEffectCategory.NEUTRAL, 0x94A061));
    public static final Holder<MobEffect> LEVITATION = register("levitation", new MobEffect(MobEffectCategory.HARMFUL, 0xCEFFFF));
    public static final Holder<MobEffect> LUCK = register("luck", new MobEffect(MobEffectCategory.BENEFICIAL, 0x59C106)
        .addAttributeModifier(Attributes.LUCK, Identifier.withDefaultNamespace("effect.luck"), 1.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF3CFB9));
    public static final Holder<MobEffect> CONDUIT_POWER = register("conduit_power", new MobEffect(MobEffectCategory.BENEFICIAL, 0x1DC2D1));
    public static final Holder<MobEffect> DOLPHINS_GRACE = register("dolphins_grace", new MobEffect(MobEffectCategory.BENEFICIAL, 0x88A3BE));
    public static final Holder<MobEffect> HERO_OF_THE_VILLAGE = register("hero_of_the_village", new MobEffect(MobEffectCategory.BENEFICIAL, 0x44FF44));
    public static final Holder<MobEffect> DARKNESS = register("darkness", new MobEffect(MobEffectCategory.HARMFUL, 0x292721));

    // SRG names used by older callers (the effect itself is its holder).
    public static final MobEffect f_19597_ = SLOWNESS.value();
    public static final MobEffect f_19600_ = STRENGTH.value();
    public static final MobEffect f_19601_ = INSTANT_HEALTH.value();
    public static final MobEffect f_19609_ = INVISIBILITY.value();
    public static final MobEffect f_19611_ = NIGHT_VISION.value();

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceKey.create(Registries.MOB_EFFECT, Identifier.withDefaultNamespace(name)), effect);
    }
}
