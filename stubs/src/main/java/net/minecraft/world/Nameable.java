// Stand-in for Minecraft's net.minecraft.world.Nameable, written from the mod's callers.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public interface Nameable {
    Component getName();
    default boolean hasCustomName() { return getCustomName() != null; }
    default Component getDisplayName() { return getName(); }
    default Component getCustomName() { return null; }
}
