// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentEffectComponents, written from the mod's callers.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.util.Unit;

/** Effects an enchantment can have. */
public final class EnchantmentEffectComponents {
    private EnchantmentEffectComponents() {}
    public static final DataComponentType<Unit> PREVENT_EQUIPMENT_DROP = DataComponentType.<Unit>builder().name("prevent_equipment_drop").build();
    public static final DataComponentType<Unit> PREVENT_ARMOR_CHANGE = DataComponentType.<Unit>builder().name("prevent_armor_change").build();
}
