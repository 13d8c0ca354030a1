// Stand-in for Minecraft's net.minecraft.world.item.SwordItem, written from the mod's callers.
package net.minecraft.world.item;

/** The older sword item: a tier, a damage bonus and an attack speed. */
public class SwordItem extends Item {
    public SwordItem(Tiers tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tiered(properties, tier.material(), attackDamage, attackSpeed));
    }
    public SwordItem(ToolMaterial material, float attackDamage, float attackSpeed, Item.Properties properties) {
        super(properties.sword(material, attackDamage, attackSpeed));
    }

    /** As the older TieredItem: the tier's uses only where the properties set no durability of their own. */
    private static Item.Properties tiered(Item.Properties properties, ToolMaterial material, float attackDamage, float attackSpeed) {
        Integer uses = properties.maxDamage;
        properties.sword(material, attackDamage, attackSpeed);
        return uses == null ? properties : properties.durability(uses);
    }
}
