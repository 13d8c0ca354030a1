/*
 * Converts item stacks and whole containers to and from compound tags, using registry-aware NBT
 * ops. An empty stack and an empty tag stand for each other: save writes an empty tag for an empty
 * stack, and parseOptional turns an empty tag back into EMPTY without calling the codec.
 * Containers go through ContainerHelper, wrapped in tag value input and output, and any problem
 * reports are thrown away.
 */
package com.dorrolia.scorchedarchitect.port;

import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/** Codec adapters for saving and loading item stacks and containers as compound tags. */
public final class PortStacks {
    private PortStacks() {}

    public static CompoundTag save(ItemStack stack, HolderLookup.Provider registries) {
        if (stack.isEmpty()) return new CompoundTag();
        // getOrThrow raises an exception if encoding fails, rather than returning partial data.
        Tag tag = ItemStack.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stack)
                .getOrThrow();
        // Only a compound result can be stored. Any other tag type ends in an
        // IllegalStateException.
        if (tag instanceof CompoundTag compound) return compound;
        throw new IllegalStateException("Item codec did not produce compound data");
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag.isEmpty()) return ItemStack.EMPTY;
        // On a decode error, the warning is logged and any partial stack is kept. The method falls
        // back to EMPTY only when nothing could be decoded.
        return ItemStack.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag)
                .resultOrPartial(error -> ScorchedArchitectMod.LOGGER.warn(
                        "Unable to decode stored equipment: {}", error))
                .orElse(ItemStack.EMPTY);
    }

    public static void loadContainer(CompoundTag tag, NonNullList<ItemStack> items,
                                     HolderLookup.Provider registries) {
        // Loading fills items by slot index, so the list has to be sized to the container
        // beforehand. Load problems are discarded silently.
        ContainerHelper.loadAllItems(TagValueInput.create(
                ProblemReporter.DISCARDING, registries, tag), items);
    }

    public static void saveContainer(CompoundTag tag, NonNullList<ItemStack> items,
                                     HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        ContainerHelper.saveAllItems(output, items);
        // Merges into the caller's tag, so unrelated keys already in it survive and only the item
        // keys are overwritten.
        tag.merge(output.buildResult());
    }
}
