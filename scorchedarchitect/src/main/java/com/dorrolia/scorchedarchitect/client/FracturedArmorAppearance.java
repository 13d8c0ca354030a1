package com.dorrolia.scorchedarchitect.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.item.ItemStack;

/**
 * The worn stack is returned as it is; it is never replaced, cloned, or changed.
 */
public final class FracturedArmorAppearance {
    /**
     * Weak keys let cached stacks be collected once nothing else holds them.
     */
    private static final Map<ItemStack, ItemStack> CACHE = new WeakHashMap<>();

    private FracturedArmorAppearance() {}

    public static ItemStack appearance(ItemStack worn) {
        return worn;
    }
}
