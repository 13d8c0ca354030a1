// Stand-in for Minecraft's net.minecraft.world.item.component.TooltipDisplay, written from the mod's callers.
package net.minecraft.world.item.component;

import java.util.SequencedSet;

import net.minecraft.core.component.DataComponentType;

/** Whether a tooltip is hidden, and which components it leaves out. */
public record TooltipDisplay(boolean hideTooltip, SequencedSet<DataComponentType<?>> hiddenComponents) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false, new java.util.LinkedHashSet<>());
    public boolean shows(DataComponentType<?> type) { return !hideTooltip && !hiddenComponents.contains(type); }
}
