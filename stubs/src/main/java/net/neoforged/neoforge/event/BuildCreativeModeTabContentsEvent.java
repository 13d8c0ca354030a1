// Stand-in for NeoForge's net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent, written from the mod's callers.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus once per creative tab being filled; accepted items are appended to it. */
public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    public void accept(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Cannot add an empty stack to a creative tab");
        entries.add(stack);
    }

    public void accept(ItemLike item) {
        accept(new ItemStack(item));
    }

    public List<ItemStack> getEntries() {
        return Collections.unmodifiableList(entries);
    }
}
