// Stand-in for Minecraft's net.minecraft.world.level.block.entity.FurnaceBlockEntity, written from the mod's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A three-slot furnace: input, fuel, result. */
public class FurnaceBlockEntity extends BaseContainerBlockEntity {
    protected NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    protected final SimpleContainerData dataAccess = new SimpleContainerData(4);

    public FurnaceBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    @Override public int getContainerSize() { return 3; }
    @Override protected Component getDefaultName() { return Component.translatable("container.furnace"); }
    @Override protected NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> items) { this.items = items; }
    @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) { return new FurnaceMenu(id, inventory, this, dataAccess); }

    /** Burn time in ticks of a fuel stack (vanilla values for the common fuels). */
    protected int getBurnDuration(Level level, ItemStack fuel) {
        if (fuel.isEmpty()) return 0;
        Identifier id = BuiltInRegistries.ITEM.getKey(fuel.getItem());
        // Minecraft reads burn times from the level's fuel values; here any item outside the
        // minecraft namespace gives 0.
        if (id == null || !id.getNamespace().equals("minecraft")) return 0;
        return switch (id.getPath()) {
            case "lava_bucket" -> 20000;
            case "coal_block" -> 16000;
            case "blaze_rod" -> 2400;
            case "coal", "charcoal" -> 1600;
            case "stick" -> 100;
            // Other fuels, such as wooden tools or _wood blocks, give 0 here.
            default -> id.getPath().endsWith("_planks") || id.getPath().endsWith("_log") ? 300 : 0;
        };
    }
}
