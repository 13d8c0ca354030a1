// Stand-in for Minecraft's net.minecraft.world.item.ArmorItem, written from the mod's callers.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

/** The older armor item, with its piece type. */
public class ArmorItem extends Item {
    private final Type type;

    public ArmorItem(Type type, Item.Properties properties) { super(properties); this.type = type; }

    public Type m_266204_() { return type; }
    public EquipmentSlot m_40402_() { return type.getSlot(); }

    public enum Type {
        HELMET(EquipmentSlot.HEAD), CHESTPLATE(EquipmentSlot.CHEST), LEGGINGS(EquipmentSlot.LEGS), BOOTS(EquipmentSlot.FEET);
        private final EquipmentSlot slot;
        Type(EquipmentSlot slot) { this.slot = slot; }
        public EquipmentSlot getSlot() { return slot; }
        public EquipmentSlot m_266308_() { return slot; }
    }
}
