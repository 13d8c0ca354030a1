package com.dorrolia.scorchedarchitect.port;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/** Lets an item replace the attribute modifiers of a given stack. */
public interface PortConfiguredAttributes {
    /**
     * Implementations return the modifiers the stack should use in place of the given ones.
     */
    ItemAttributeModifiers configureAttributes(ItemStack stack, ItemAttributeModifiers attributes);
}
