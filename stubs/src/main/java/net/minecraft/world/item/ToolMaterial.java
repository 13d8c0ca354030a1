// Stand-in for Minecraft's net.minecraft.world.item.ToolMaterial, written from the mod's callers.
package net.minecraft.world.item;

/** What tools are made of: durability, speed, damage bonus and enchantability. */
public record ToolMaterial(int durability, float speed, float attackDamageBonus, int enchantmentValue) {
    public static final ToolMaterial WOOD = new ToolMaterial(59, 2.0F, 0.0F, 15);
    public static final ToolMaterial STONE = new ToolMaterial(131, 4.0F, 1.0F, 5);
    public static final ToolMaterial IRON = new ToolMaterial(250, 6.0F, 2.0F, 14);
    public static final ToolMaterial DIAMOND = new ToolMaterial(1561, 8.0F, 3.0F, 10);
    public static final ToolMaterial GOLD = new ToolMaterial(32, 12.0F, 0.0F, 22);
    public static final ToolMaterial NETHERITE = new ToolMaterial(2031, 9.0F, 4.0F, 15);
}
