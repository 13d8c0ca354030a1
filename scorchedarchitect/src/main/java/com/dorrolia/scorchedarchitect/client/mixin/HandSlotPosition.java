/*
 * Adds setters for Slot's final x and y fields; @Mutable removes the final modifier so that a slot
 * can be moved after it is built.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Slot.class)
public interface HandSlotPosition {
    @Mutable
    @Accessor("x")
    void architect$x(int value);

    @Mutable
    @Accessor("y")
    void architect$y(int value);
}
