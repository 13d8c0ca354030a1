// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen, written from the launcher's inventory key.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;

/**
 * The creative inventory: a button per tab, then the chosen tab's items; pressing an item puts it
 * in the selected hotbar slot (the creative slot packet).
 */
public class CreativeModeInventoryScreen extends Screen {
    /** The game keeps the last chosen tab for the next opening. */
    private static ResourceKey<CreativeModeTab> selectedTab;
    private final LocalPlayer player;
    /** The chosen tab's item buttons and the stacks they give. */
    private final java.util.Map<Button, ItemStack> items = new java.util.HashMap<>();

    public CreativeModeInventoryScreen(LocalPlayer player) {
        super(Component.literal("Item Selection"));
        this.player = player;
    }

    @Override protected void init() {
        items.clear();
        var tabs = CreativeModeTabs.contents();
        if (selectedTab == null || tabs.getOrDefault(selectedTab, List.of()).isEmpty()) {
            selectedTab = tabs.entrySet().stream().filter(e -> !e.getValue().isEmpty()).map(java.util.Map.Entry::getKey).findFirst().orElse(null);
        }
        int y = 0;
        for (var tab : tabs.entrySet()) {
            if (tab.getValue().isEmpty()) continue;
            ResourceKey<CreativeModeTab> key = tab.getKey();
            String name = (key == selectedTab ? "> " : "") + title(key).getString();
            addWidget(Button.builder(Component.literal(name), b -> { selectedTab = key; rebuildWidgets(); }).bounds(0, y, 120, 20).build());
            y += 20;
        }
        if (selectedTab == null) return;
        int x = 0;
        for (ItemStack stack : tabs.get(selectedTab)) {
            items.put(addWidget(Button.builder(name(stack),
                    b -> minecraft.gameMode.handleCreativeModeItemAdd(stack.copy(), player.getInventory().getSelectedSlot())).bounds(130 + x % 6 * 20, y + x / 6 * 20, 20, 20).build()), stack);
            x++;
        }
    }

    /** The item's name; an enchanted book's with what it holds, as its tooltip tells them apart. */
    private static Component name(ItemStack stack) {
        var stored = stack.get(net.minecraft.core.component.DataComponents.STORED_ENCHANTMENTS);
        if (stored == null || stored.isEmpty()) return stack.getHoverName();
        var name = Component.empty().append(stack.getHoverName()).append(":");
        for (var enchantment : stored.keySet()) name.append(" ").append(enchantment.value().description());
        return name;
    }

    private static Component title(ResourceKey<CreativeModeTab> key) {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(key);
        return tab != null ? tab.getDisplayName() : Component.translatable("itemGroup." + key.identifier().getPath());
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int slot = player.getInventory().getSelectedSlot();
        ItemStack held = player.getInventory().getItem(slot);
        graphics.text(font, Component.literal("Hotbar slot " + slot + ": " + (held.isEmpty() ? "empty" : held.getHoverName().getString())), 0, height - 10, 0xFFFFFFFF, false);
        // The item under the mouse shows its tooltip, as a slot of the creative inventory does.
        items.forEach((button, stack) -> {
            if (button.isMouseOver(mouseX, mouseY)) graphics.setComponentTooltipForNextFrame(font, getTooltipFromItem(minecraft, stack), mouseX, mouseY);
        });
    }

    @Override public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        if (super.keyPressed(event)) return true;
        if (minecraft.options.keyInventory.matches(event)) { onClose(); return true; }
        return false;
    }

    @Override public boolean isPauseScreen() { return false; }
}
