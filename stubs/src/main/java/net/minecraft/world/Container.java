// Stand-in for Minecraft's net.minecraft.world.Container, written from the mod's callers.
package net.minecraft.world;

import java.util.function.Predicate;

import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Numbered item slots. */
public interface Container extends Iterable<ItemStack> {
    int DEFAULT_DISTANCE_BUFFER = 4;

    int getContainerSize();
    boolean isEmpty();
    ItemStack getItem(int slot);
    ItemStack removeItem(int slot, int amount);
    ItemStack removeItemNoUpdate(int slot);
    void setItem(int slot, ItemStack stack);
    void setChanged();
    boolean stillValid(Player player);
    void clearContent();

    default int getMaxStackSize() { return 99; }
    default int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }
    default void startOpen(ContainerUser user) {}
    default void stopOpen(ContainerUser user) {}
    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }
    default boolean canTakeItem(Container target, int slot, ItemStack stack) { return true; }
    default int countItem(net.minecraft.world.item.Item item) {
        int n = 0;
        for (ItemStack s : this) if (s.getItem() == item) n += s.getCount();
        return n;
    }
    default boolean hasAnyMatching(Predicate<ItemStack> predicate) {
        for (ItemStack s : this) if (predicate.test(s)) return true;
        return false;
    }
    @Override default java.util.Iterator<ItemStack> iterator() {
        return new java.util.Iterator<>() {
            int i;
            @Override public boolean hasNext() { return i < getContainerSize(); }
            @Override public ItemStack next() { return getItem(i++); }
        };
    }
    /**
     * Checks only removal and an 8-block distance from the block centre; Minecraft also requires
     * the level to still hold this block entity at its position, and uses the player's interaction
     * range plus DEFAULT_DISTANCE_BUFFER.
     */
    static boolean stillValidBlockEntity(net.minecraft.world.level.block.entity.BlockEntity be, Player player) {
        return !be.isRemoved() && player.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(be.getBlockPos())) <= 64.0;
    }

    default ItemStack m_8020_(int slot) { return getItem(slot); }
    default void m_6836_(int slot, ItemStack stack) { setItem(slot, stack); }
    default int m_6643_() { return getContainerSize(); }
    default void m_6211_() { clearContent(); }
    default boolean m_7983_() { return isEmpty(); }
    default int m_18947_(net.minecraft.world.item.Item item) { return countItem(item); }
}
