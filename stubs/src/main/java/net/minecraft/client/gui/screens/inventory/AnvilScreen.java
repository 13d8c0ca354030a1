// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AnvilScreen, written from the mod's callers.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AnvilMenu;

/** The anvil's screen: its slots, and the level cost while there is a result to take. */
public class AnvilScreen extends AbstractContainerScreen<AnvilMenu> {
    private final net.minecraft.world.entity.player.Player player;

    public AnvilScreen(AnvilMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.player = inventory.player;
    }

    @Override protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractLabels(graphics, mouseX, mouseY);
        int cost = menu.getCost();
        if (cost <= 0 || !menu.getSlot(2).hasItem()) return;
        // This text is always green here; the game draws it red when the cost is too expensive or
        // the result can't be taken.
        Component text = cost >= 40 && !player.hasInfiniteMaterials() ? Component.translatable("container.repair.expensive")
                : Component.translatable("container.repair.cost", cost);
        graphics.text(font, text, imageWidth - 8 - font.width(text) - 2, 69, 0xFF80FF20, true);
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        extractTooltip(graphics, mouseX, mouseY);
    }
}
