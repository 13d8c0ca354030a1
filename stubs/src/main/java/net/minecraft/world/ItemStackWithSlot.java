// Stand-in for Minecraft's net.minecraft.world.ItemStackWithSlot, written from the mod's callers.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;

/** An item and the slot it sits in, as saved in a container's list. */
public record ItemStackWithSlot(int slot, ItemStack stack) {
    public static final Codec<ItemStackWithSlot> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.INT.fieldOf("Slot").forGetter(ItemStackWithSlot::slot),
        ItemStack.CODEC.fieldOf("Item").forGetter(ItemStackWithSlot::stack)).apply(i, ItemStackWithSlot::new));

    public boolean isValidInContainer(int size) { return slot >= 0 && slot < size; }
}
