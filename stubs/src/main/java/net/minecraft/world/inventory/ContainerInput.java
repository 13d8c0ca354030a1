// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerInput, written from the mod's callers.
package net.minecraft.world.inventory;

/** How a slot was clicked. */
public enum ContainerInput {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}
