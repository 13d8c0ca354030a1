/*
 * Defines a single-stack, fire-resistant epic item that has no glint, takes its display name from
 * QuietStars.NAMES by its chapter, and shows two fixed tooltip lines.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.core.QuietStars;
import com.dorrolia.scorchedarchitect.port.PortItems;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** One of five chapter pieces; all five shape the Forgotten Galaxy. */
public final class DimmedStarItem extends Item {
    private final int chapter;

    /**
     * The chapter is zero-based: chapter 0 registers as dimmed_star_1, while getName indexes NAMES
     * with the chapter directly, so it must be a valid index there.
     */
    public DimmedStarItem(int chapter) {
        super(PortItems.properties("dimmed_star_" + (chapter + 1)).stacksTo(1).fireResistant()
            .rarity(Rarity.EPIC));
        this.chapter = chapter;
    }

    public int chapter() { return chapter; }

    @Override public Component getName(ItemStack stack) {
        return Component.literal("Dimmed Star \u2014 " + QuietStars.NAMES[chapter]);
    }

    @Override public boolean isFoil(ItemStack stack) { return false; }

    @Override public void appendHoverText(ItemStack stack, TooltipContext level,
            TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {
        lines.accept(Component.literal("A little light that was allowed to leave.")
            .withStyle(ChatFormatting.GRAY));
        lines.accept(Component.literal("Craft all five different stars into The Forgotten Galaxy.")
            .withStyle(ChatFormatting.AQUA));
    }
}
