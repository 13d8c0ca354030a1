// Stand-in for Minecraft's net.minecraft.world.item.component.BlocksAttacks, written from the mod's callers.
package net.minecraft.world.item.component;

/** An item that blocks hits while used (a shield): the delay before it works and how much it stops. */
public record BlocksAttacks(float blockDelaySeconds, float disableCooldownScale, ItemDamageFunction itemDamage) {
    public static final BlocksAttacks SHIELD = new BlocksAttacks(0.25F, 1.0F, ItemDamageFunction.DEFAULT);

    /** How much wear a block puts on the item: nothing below the threshold, then base plus factor times the damage. */
    public record ItemDamageFunction(float threshold, float base, float factor) {
        public static final ItemDamageFunction DEFAULT = new ItemDamageFunction(3.0F, 1.0F, 1.0F);
        public int apply(float damage) { return damage < threshold ? 0 : (int) Math.floor(base + factor * damage); }
    }
    public int blockDelayTicks() { return Math.round(blockDelaySeconds * 20.0F); }
}
