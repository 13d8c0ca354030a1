// Stand-in for Minecraft's net.minecraft.world.item.ArmorMaterials, written from the mod's callers.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAssets;

/** The game's armor materials the game's own armor items are made of. */
final class ArmorMaterials {
    private ArmorMaterials() {}
    /**
     * Diamond here plays the netherite equip sound and lacks a body defense, unlike the game's
     * diamond material.
     */
    static final ArmorMaterial DIAMOND = new ArmorMaterial(33, Map.of(ArmorType.BOOTS, 3, ArmorType.LEGGINGS, 6, ArmorType.CHESTPLATE, 8, ArmorType.HELMET, 3),
        10, SoundEvents.ARMOR_EQUIP_NETHERITE, 2.0F, 0.0F, TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("repairs_diamond_armor")), EquipmentAssets.DIAMOND);
    static final ArmorMaterial NETHERITE = new ArmorMaterial(37, Map.of(ArmorType.BOOTS, 3, ArmorType.LEGGINGS, 6, ArmorType.CHESTPLATE, 8, ArmorType.HELMET, 3),
        15, SoundEvents.ARMOR_EQUIP_NETHERITE, 3.0F, 0.1F, TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("repairs_netherite_armor")), EquipmentAssets.NETHERITE);
}
