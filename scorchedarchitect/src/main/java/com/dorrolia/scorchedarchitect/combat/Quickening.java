/*
 * Clamps the Quickening level to 0..5 and divides durations by 1 + 0.5 × level, rounding up to at
 * least 1.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.item.ArchitectHandItem;
import com.dorrolia.scorchedarchitect.item.AugmentEnchantments;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Reads the Quickening augment level and shortens durations by it. */
public final class Quickening {
    private Quickening() {}

    public static int level(ItemStack item) {
        return Math.max(0, Math.min(5, AugmentEnchantments.levels(item).getOrDefault(
                        "scorchedarchitect:quickening", 0)));
    }

    /**
     * For 40 ticks, level 2 gives 40 / 2 = 20, and level 5 gives 40 / 3.5 ≈ 11.43, which rounds up
     * to 12.
     */
    public static int duration(ItemStack item, int ticks) {
        return ticks <= 0 ? ticks : Math.max(1, (int)
                Math.ceil(ticks / (1.0 + level(item) * 0.5)));
    }

    public static ItemStack held(Player player) {
        ItemStack main = player.getMainHandItem();
        // The offhand stack is returned whenever the main hand is not an architect hand, whatever
        // it holds.
        return main.getItem() instanceof ArchitectHandItem
                ? main : player.getOffhandItem();
    }
}
