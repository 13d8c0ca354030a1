// Stand-in for Minecraft's net.minecraft.world.item.equipment.EquipmentAsset, written from the mod's callers.
package net.minecraft.world.item.equipment;

/** The look of a worn piece of equipment. */
public interface EquipmentAsset {
}
