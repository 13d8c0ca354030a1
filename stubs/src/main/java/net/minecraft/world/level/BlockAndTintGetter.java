// Stand-in for Minecraft's net.minecraft.world.level.BlockAndTintGetter, written from the mod's callers.
package net.minecraft.world.level;

/** A block view that can also be asked for light and tint (the client level is one). */
public interface BlockAndTintGetter extends BlockGetter {
}
