// Stand-in for Minecraft's net.minecraft.world.item.SwordItem, written from the mod's callers.
package net.minecraft.world.item;

/** The older sword item: a tier, a damage bonus and an attack speed. */
public class SwordItem extends Item {
    public SwordItem(Tiers tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(properties.sword(tier.material(), attackDamage, attackSpeed));
    }
    public SwordItem(ToolMaterial material, float attackDamage, float attackSpeed, Item.Properties properties) {
        super(properties.sword(material, attackDamage, attackSpeed));
    }
}
