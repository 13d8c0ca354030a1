// Stand-in for Minecraft's net.minecraft.world.item.component.ItemLore, written from the mod's callers.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());
}
