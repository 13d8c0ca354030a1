// Stand-in for Minecraft's net.minecraft.world.item.component.ItemLore, written from the mod's callers.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());
    /** The lines as JSON text, as the name is kept. */
    public static final com.mojang.serialization.Codec<ItemLore> CODEC = com.mojang.serialization.Codec.STRING
        .<Component>xmap(Component.Serializer::fromJson, Component.Serializer::toJson).listOf().xmap(ItemLore::new, ItemLore::lines);
}
