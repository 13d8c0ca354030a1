// Stand-in for Minecraft's net.minecraft.world.entity.ItemOwner, written from the mod's callers.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Whatever holds an item that is being drawn or used: it has a level and a position. */
public interface ItemOwner {
    Level level();
    Vec3 position();
    default float getVisualRotationYInDegrees() { return 0.0F; }
}
