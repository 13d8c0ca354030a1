// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen, written from the mod's callers.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX, titleLabelY;
    protected int inventoryLabelX, inventoryLabelY;
    protected int leftPos, topPos;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) { this(menu, inventory, title, 176, 166); }
    public AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override public T getMenu() { return menu; }

    @Override protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.pose().pushMatrix();
        graphics.pose().translate(leftPos, topPos);
        // Only the labels are drawn, with no background image, slot highlights or item stacks,
        // unlike the game's container screens.
        extractLabels(graphics, mouseX, mouseY);
        graphics.pose().popMatrix();
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    /** The tooltip of the stack in the slot under the mouse, while the cursor carries nothing. */
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!menu.getCarried().isEmpty()) return;
        for (Slot slot : menu.slots) {
            if (slot.isActive() && slot.hasItem() && isHovering(slot, mouseX, mouseY)) {
                graphics.setComponentTooltipForNextFrame(font, getTooltipFromItem(minecraft, slot.getItem()), mouseX, mouseY);
                return;
            }
        }
    }

    @Override public void tick() {
        super.tick();
        if (minecraft.player != null && minecraft.player.isAlive() && !minecraft.player.isRemoved()) containerTick();
        else if (minecraft.player != null) minecraft.player.closeContainer();
    }
    protected void containerTick() {}

    @Override public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) return true;
        // The game also swaps hovered slots with hotbar number keys and drops the hovered stack
        // with the drop key; neither happens here.
        if (minecraft.options.keyInventory.matches(event)) { onClose(); return true; }
        return false;
    }

    /** NeoForge's getGuiLeft/getGuiTop: where the image (and its slots) start on the screen. */
    public int getGuiLeft() { return leftPos; }
    public int getGuiTop() { return topPos; }

    /** Whether the mouse is over the 16x16 slot drawn at slot.x, slot.y of the image. */
    protected boolean isHovering(Slot slot, double mouseX, double mouseY) {
        double x = mouseX - leftPos, y = mouseY - topPos;
        return x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17;
    }

    /**
     * A click that no widget takes goes to the slot under the mouse: a left click (GLFW numbers it
     * 0) picks up or places, a right click (1) half; with shift held it quick-moves.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        for (Slot slot : menu.slots) {
            if (!slot.isActive() || !isHovering(slot, event.x(), event.y())) continue;
            slotClicked(slot, slot.index, event.button(), event.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
            return true;
        }
        // A click outside every slot returns false, whereas the game drops the carried stack
        // there; drag-splitting and double-click collecting are missing too.
        return false;
    }

    /** Sends the click to the server's menu. */
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
        minecraft.gameMode.handleContainerInput(menu.containerId, slotId, button, input, minecraft.player);
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override public void removed() {
        if (minecraft.player != null) menu.removed(minecraft.player);
    }

    @Override public void onClose() {
        if (minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }
}
