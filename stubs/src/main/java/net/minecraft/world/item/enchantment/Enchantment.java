// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment, written from the mod's callers.
package net.minecraft.world.item.enchantment;

import java.util.Set;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** An enchantment: its name, highest level, the items it goes on (by id; none listed means any) and its effects. */
public record Enchantment(Component description, int maxLevel, Set<Identifier> supportedItems, DataComponentMap effects) {
    public static final Codec<Enchantment> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.STRING.fieldOf("description").forGetter(e -> e.description().getString()),
        Codec.INT.optionalFieldOf("max_level", 1).forGetter(Enchantment::maxLevel)
    ).apply(i, (d, m) -> new Enchantment(Component.translatable(d), m, Set.of(), DataComponentMap.EMPTY)));

    public Enchantment(Component description, int maxLevel) { this(description, maxLevel, Set.of(), DataComponentMap.EMPTY); }

    public boolean canEnchant(ItemStack stack) {
        if (supportedItems.isEmpty()) return true;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && supportedItems.contains(id);
    }
    public boolean isSupportedItem(ItemStack stack) { return canEnchant(stack); }
    /** Whether an enchanting table offers it for the item: no primary items are listed, so the supported ones. */
    public boolean isPrimaryItem(ItemStack stack) { return isSupportedItem(stack); }
    public int getMaxLevel() { return maxLevel; }
    public boolean has(DataComponentType<?> effect) { return effects.has(effect); }

    private static final String[] LEVELS = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    /** Its name as a tooltip writes it, in gray, with the level in roman numerals unless it has only the one level. */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        MutableComponent name = enchantment.value().description().copy().withStyle(ChatFormatting.GRAY);
        if (level != 1 || enchantment.value().getMaxLevel() != 1)
            name.append(" ").append(Component.translatableWithFallback("enchantment.level." + level, level >= 1 && level <= 10 ? LEVELS[level - 1] : null));
        return name;
    }
}
