// Stand-in for Minecraft's net.minecraft.world.item.Tiers, written from the mod's callers.
package net.minecraft.world.item;

/** The older name of tool materials. */
public enum Tiers {
    WOOD(ToolMaterial.WOOD), STONE(ToolMaterial.STONE), IRON(ToolMaterial.IRON), DIAMOND(ToolMaterial.DIAMOND), GOLD(ToolMaterial.GOLD), NETHERITE(ToolMaterial.NETHERITE);
    private final ToolMaterial material;
    Tiers(ToolMaterial material) { this.material = material; }
    public ToolMaterial material() { return material; }
}
