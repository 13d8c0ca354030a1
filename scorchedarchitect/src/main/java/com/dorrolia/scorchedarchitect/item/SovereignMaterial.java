/*
 * Defines two armor materials: the full Sovereign plate, and a fractured plate with no defense and
 * a one-point durability base. It also gives a per-piece durability table. Both materials use the
 * netherite equip sound and their own equipment asset ids.
 */
package com.dorrolia.scorchedarchitect.item;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAssets;

/** Armor materials for the Sovereign plate and the fractured plate, with per-piece durability. */
public final class SovereignMaterial {
    private SovereignMaterial() {}

    /**
     * Arguments in order are durability base 90, defense per piece, enchantability 22, toughness 5
     * and knockback resistance 0.12. Repairs use the vanilla netherite-armor repair tag.
     */
    public static final ArmorMaterial INSTANCE = new ArmorMaterial(90,
        Map.of(ArmorType.HELMET, 6, ArmorType.CHESTPLATE, 12,
               ArmorType.LEGGINGS, 10, ArmorType.BOOTS, 6),
        22, SoundEvents.ARMOR_EQUIP_NETHERITE, 5.0F, 0.12F,
        TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("repairs_netherite_armor")),
        ResourceKey.create(EquipmentAssets.ROOT_ID,
            Identifier.fromNamespaceAndPath("scorchedarchitect", "sovereign")));

    /**
     * Empty defense map, zero enchantability, toughness and knockback resistance, and a repair tag
     * in this mod's namespace.
     */
    public static final ArmorMaterial FRACTURED = new ArmorMaterial(1, Map.of(), 0,
        SoundEvents.ARMOR_EQUIP_NETHERITE, 0, 0,
        TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("scorchedarchitect", "fractured_never_repair")),
        ResourceKey.create(EquipmentAssets.ROOT_ID,
            Identifier.fromNamespaceAndPath("scorchedarchitect", "fractured")));

    /**
     * Each value is 90 times the vanilla per-piece base: helmet 11 gives 990, chestplate 16 gives
     * 1440, leggings 15 gives 1350, boots 13 gives 1170. Any other armor type, such as body armor,
     * throws.
     */
    public static int durability(ArmorType type) {
        return switch (type) {
            case HELMET -> 990;
            case CHESTPLATE -> 1440;
            case LEGGINGS -> 1350;
            case BOOTS -> 1170;
            default -> throw new IllegalArgumentException("Not humanoid armor");
        };
    }
}
