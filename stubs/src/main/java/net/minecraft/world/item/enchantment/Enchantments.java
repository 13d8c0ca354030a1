// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantments, written from the mod's callers.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The keys of the game's enchantments (their values live in the level's enchantment registry). */
public final class Enchantments {
    private Enchantments() {}
    public static final ResourceKey<Enchantment> PROTECTION = key("protection");
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    public static final ResourceKey<Enchantment> INFINITY = key("infinity");
    public static final ResourceKey<Enchantment> BINDING_CURSE = key("binding_curse");

    // The older API named the enchantments themselves.
    public static final Enchantment f_44965_ = new Enchantment(Component.translatable("enchantment.minecraft.protection"), 4);
    public static final Enchantment f_44975_ = new Enchantment(Component.translatable("enchantment.minecraft.binding_curse"), 1, java.util.Set.of(),
        net.minecraft.core.component.DataComponentMap.builder().set(EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE, net.minecraft.util.Unit.INSTANCE).build());
    public static final Enchantment f_44977_ = new Enchantment(Component.translatable("enchantment.minecraft.sharpness"), 5);

    /** Puts the game's enchantments the mod names into a level's enchantment registry (what the game's data would hold). */
    public static void bootstrap(net.minecraft.core.Registry<Enchantment> registry) {
        // Only the binding curse gets an effect here; every other enchantment is registered with
        // an empty effect map, unlike the game's data, where for example protection carries
        // damage-protection effects and unbreaking carries item-damage effects.
        register(registry, PROTECTION, 4, net.minecraft.core.component.DataComponentMap.EMPTY);
        register(registry, SHARPNESS, 5, net.minecraft.core.component.DataComponentMap.EMPTY);
        register(registry, UNBREAKING, 3, net.minecraft.core.component.DataComponentMap.EMPTY);
        register(registry, INFINITY, 1, net.minecraft.core.component.DataComponentMap.EMPTY);
        // The bow's enchantments a fired Horizon arrow carries.
        register(registry, key("power"), 5, net.minecraft.core.component.DataComponentMap.EMPTY);
        register(registry, key("punch"), 2, net.minecraft.core.component.DataComponentMap.EMPTY);
        register(registry, key("flame"), 1, net.minecraft.core.component.DataComponentMap.EMPTY);
        register(registry, BINDING_CURSE, 1, net.minecraft.core.component.DataComponentMap.builder()
            .set(EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE, net.minecraft.util.Unit.INSTANCE).build());
    }
    private static void register(net.minecraft.core.Registry<Enchantment> registry, ResourceKey<Enchantment> key, int maxLevel,
            net.minecraft.core.component.DataComponentMap effects) {
        // A key already in the registry is left unchanged, so running bootstrap twice on one
        // registry adds nothing.
        if (registry.containsKey(key)) return;
        registry.register(key, new Enchantment(Component.translatable("enchantment.minecraft." + key.identifier().getPath()), maxLevel, java.util.Set.of(), effects));
    }

    private static ResourceKey<Enchantment> key(String name) { return ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name)); }
}
