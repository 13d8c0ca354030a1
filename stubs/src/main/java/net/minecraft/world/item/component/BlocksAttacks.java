// Stand-in for Minecraft's net.minecraft.world.item.component.BlocksAttacks, written from the mod's callers.
package net.minecraft.world.item.component;

/** An item that blocks hits while used (a shield): the delay before it works and how much it stops. */
public record BlocksAttacks(float blockDelaySeconds, float disableCooldownScale) {
    public static final BlocksAttacks SHIELD = new BlocksAttacks(0.25F, 1.0F);
    public int blockDelayTicks() { return Math.round(blockDelaySeconds * 20.0F); }
}
