/*
 * Draws and drives the vault terminal: a searchable item grid with a scroll track, sort and source
 * toggles, a crafting and furnace panel, and a rename mode for linked stations. Every user action
 * becomes a HandTerminalPacket carrying an action number, a row or index, and the search text; the
 * screen changes no vault contents locally. Button labels, the item count, the scroll knob and the
 * furnace bars are redrawn from the menu's synced state, so they change only after the server
 * answers. While the boolean renaming is set, the search box holds a station name and most
 * controls are blocked.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.item.HandStorageCounts;
import com.dorrolia.scorchedarchitect.item.HandVaultMenu;
import com.dorrolia.scorchedarchitect.item.HandWorkshop;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.HandTerminalPacket;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import org.lwjgl.glfw.GLFW;

public final class HandVaultScreen extends AbstractContainerScreen<HandVaultMenu> {
    /**
     * dragging lasts from a press on the scroll track until any mouse release; renaming marks
     * rename mode.
     */
    private boolean dragging, renaming;
    /**
     * The last row sent to the server, so a drag that stays inside one row sends no repeat
     * packets.
     */
    private int requested = -1;
    /**
     * previous keeps the last search query so it can be restored after a rename and when init
     * rebuilds the widgets.
     */
    private String previous = ""; private EditBox search; private Button sourceButton, sortButton, orderButton, stations, storeButton, clearButton;

    public HandVaultScreen(HandVaultMenu menu, Inventory inv, Component title) { super(menu, inv, title, 342, 238); }

    @Override
    protected void init() {
        super.init();
        search = new EditBox(font, leftPos + 10, topPos + 24, 94, 14, Component.literal("Search Vault"));
        search.setMaxLength(64); search.setBordered(false); search.setTextColor(0xffffd6a0); search.setValue(previous);
        // Each edit sends action 0 for row 0, so a new query starts at the top of the list; the
        // responder ignores changes made while renaming.
        search.setResponder(s -> { if (!renaming) { previous = s; send(0, 0); } }); addRenderableWidget(search);
        sourceButton = addRenderableWidget(AtlasBookArt.ritualButton("All items",leftPos+110,topPos+23,75,15,()->send(9,0)));
        sortButton = addRenderableWidget(AtlasBookArt.ritualButton("Sort: Name",leftPos+201,topPos+3,80,16,()->send(menu.stationView()?6:4,0)));
        orderButton = addRenderableWidget(AtlasBookArt.ritualButton("Asc",leftPos+285,topPos+3,45,16,()->send(5,0)));
        // Clearing the search first means the toggled view opens without a filter.
        stations = addRenderableWidget(AtlasBookArt.ritualButton("Linked stations",leftPos+201,topPos+143,129,18,() -> { search.setValue(""); send(3,0); }));
        // The store and clear buttons are relabelled during a rename and then save or cancel it
        // instead of sending actions 1 and 2.
        storeButton = addRenderableWidget(AtlasBookArt.ritualButton("Store inventory",leftPos+201,topPos+166,129,18,() -> { if (renaming) finishRename(true); else send(1,menu.row()); }));
        clearButton = addRenderableWidget(AtlasBookArt.ritualButton("Clear crafting",leftPos+201,topPos+189,129,18,() -> { if (renaming) finishRename(false); else send(2,menu.row()); }));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (sourceButton != null) {
            sourceButton.visible = !renaming && !menu.stationView();
            // The label arrays are indexed directly by the menu's values, so itemSource,
            // stationFilter and sort must stay within 0 to 2.
            sourceButton.setMessage(Component.literal(new String[] { "All items", "Vault only", "Linked only" }[menu.itemSource()]));
        }
        if (sortButton != null) {
            sortButton.setMessage(Component.literal(menu.stationView()
                ? new String[] { "All", "Storage", "Workstations" }[menu.stationFilter()]
                : "Sort: " + new String[] { "Name", "Count", "Mod" }[menu.sort()]));
            // orderButton is created together with sortButton, so the sortButton null check covers
            // it too.
            orderButton.setMessage(Component.literal(menu.descending() ? "Desc" : "Asc"));
        }
        if (stations != null) stations.setMessage(Component.literal(menu.stationView() ? "Stored items" : "Linked stations"));
    }

    private void finishRename(boolean save) {
        // Action 8 sends the edited name; the station was chosen earlier by the action 7 packet
        // from renameClick.
        if (save) ArchitectNetwork.sendToServer(new HandTerminalPacket(menu.containerId, 8, 0, search.getValue()));
        // Restores the search box's normal width, length limit and query.
        renaming = false; search.setMaxLength(64); search.setWidth(94); search.setValue(previous); search.setFocused(false);
        sortButton.active = orderButton.active = stations.active = true; storeButton.setMessage(Component.literal("Store inventory")); clearButton.setMessage(Component.literal("Clear crafting"));
    }

    /**
     * Starts a rename only in station view, with nothing on the cursor, for mouse button 1 over a
     * filled grid slot (46 to 90, five rows of nine).
     */
    private boolean renameClick(double x, double y, int button) {
        if (renaming) return false;
        if (button == 1 && menu.stationView() && menu.getCarried().isEmpty()) for (int index = 46; index < 91; ++index) {
            Slot slot = menu.getSlot(index);
            if (!slot.hasItem() || x < leftPos + slot.x || x >= leftPos + slot.x + 16 || y < topPos + slot.y || y >= topPos + slot.y + 16) continue;
            // Sends the station's absolute list position, not the slot number: on row 2, slot 50
            // gives 2 * 9 + 4 = 22.
            ArchitectNetwork.sendToServer(new HandTerminalPacket(menu.containerId, 7, menu.row() * 9 + index - 46, ""));
            // Edit only the station's own name, without the " | " suffix
            final String[] name = { slot.getItem().getHoverName().getString() };
            // For example "Forge | Storage" becomes "Forge".
            int suffix = name[0].lastIndexOf(" | "); if (suffix >= 0) name[0] = name[0].substring(0, suffix);
            // renaming is set before setValue so the search responder neither stores the station
            // name in previous nor sends it as a query.
            renaming = true; search.setWidth(158); search.setMaxLength(48); search.setValue(name[0]); search.setFocused(true); setFocused(search);
            sortButton.active = orderButton.active = stations.active = false; sourceButton.visible = false; storeButton.setMessage(Component.literal("Save name")); clearButton.setMessage(Component.literal("Cancel rename"));
            return true;
        }
        return false;
    }
    /**
     * Every packet also carries the current search text, or an empty string before init has
     * created the box.
     */
    private void send(int action, int row) { requested = row; ArchitectNetwork.sendToServer(new HandTerminalPacket(menu.containerId, action, row, search == null ? "" : search.getValue())); }
    /**
     * Maps the cursor onto the 76-pixel track starting 49 pixels below the top, clamped to 0 to 1
     * and scaled to the maximum row: with maximum 10, y = topPos + 87 gives 38 / 76 = 0.5 and row
     * 5.
     */
    private void scrollTo(double y) { int maximum = menu.maximum(); int row = (int) Math.round(Math.max(0D, Math.min(1D, (y - topPos - 49D) / 76D)) * maximum); if (row != requested) send(0, row); }
    /**
     * The 9 by 90 pixel scroll track beside the grid.
     */
    private boolean bar(double x, double y) { return x >= leftPos + 176 && x < leftPos + 185 && y >= topPos + 43 && y < topPos + 133; }
    /**
     * Scrolling up (positive delta) moves one row back and scrolling down one row forward, clamped
     * to 0 to maximum; a clamped step still sends. The wheel is used up while renaming so the list
     * cannot move under the edit.
     */
    private boolean wheel(double x, double y, double delta) { if (renaming) return true; if (x < leftPos + 5 || x >= leftPos + 186 || y < topPos + 40 || y >= topPos + 134) return false; send(0, Math.max(0, Math.min(menu.maximum(), menu.row() + (delta > 0D ? -1 : 1)))); return true; }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean double_) {
        if (renameClick(event.x(), event.y(), event.button())) return true;
        if (renaming) {
            // During a rename only the search box and the save and cancel buttons get clicks;
            // every other click is used up and reaches no slot.
            if (!search.mouseClicked(event, double_) && !storeButton.mouseClicked(event, double_) && !clearButton.mouseClicked(event, double_)) return true;
            return true;
        }
        // Pressing button 0 on the track jumps there and starts a drag, which mouseReleased ends.
        if (event.button() == 0 && bar(event.x(), event.y())) { dragging = true; scrollTo(event.y()); return true; }
        return super.mouseClicked(event, double_);
    }

    @Override public boolean mouseDragged(MouseButtonEvent event, double mouseX, double mouseY) { if (dragging) { scrollTo(event.y()); return true; } return super.mouseDragged(event, mouseX, mouseY); }
    @Override public boolean mouseReleased(MouseButtonEvent event) { dragging = false; return super.mouseReleased(event); }
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double delta) { return wheel(x, y, delta) || super.mouseScrolled(x, y, horizontal, delta); }
    @Override public boolean keyPressed(KeyEvent event) {
        // While renaming all keys stay here: Escape cancels, Enter or keypad Enter save, and the
        // rest edit the name.
        if (renaming) { if (event.key() == GLFW.GLFW_KEY_ESCAPE) finishRename(false); else if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) finishRename(true); else search.keyPressed(event); return true; }
        // A focused search box takes every key but Escape, so typing does not trigger the screen's
        // own key handling.
        if (search.isFocused() && event.key() != GLFW.GLFW_KEY_ESCAPE) { search.keyPressed(event); return true; } return super.keyPressed(event);
    }

    private void text(GuiGraphicsExtractor graphics, String value, int x, int y, int color) { PortGui.text(graphics, font, value, x, y, color, false); }
    /**
     * Truncates text that is too wide to width minus 6 pixels and adds "..".
     */
    private String fit(String value, int width) { return font.width(value) <= width ? value : font.plainSubstrByWidth(value, width - 6) + ".."; }
    /**
     * Fills the border color, then the inner fill inset by one pixel, which leaves a one-pixel
     * frame.
     */
    private void panel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int border) { graphics.fill(x, y, x + width, y + height, border); graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xff111019); }
    private void background(GuiGraphicsExtractor graphics) { int x = leftPos, y = topPos; panel(graphics, x, y, 342, 238, 0xff9d653e); graphics.fill(x + 2, y + 2, x + 340, y + 20, 0xff291c20); panel(graphics, x + 7, y + 22, 164, 17, 0xff694b37); text(graphics, renaming ? "RENAME STATION" : "ARCHITECT'S VAULT", x + 9, y + 7, 0xffffd3a0); text(graphics, "CRAFTING", x + 207, y + 28, 0xffe9b67d); text(graphics, "FURNACE", x + 207, y + 101, 0xffe9b67d); text(graphics, "INVENTORY", x + 8, y + 145, 0xffbaa08a);
        // Every slot gets a frame one pixel larger than its 16-pixel icon, and slots 0 and 93 get
        // the lighter border color.
        for (int index = 0; index < menu.slots.size(); ++index) { Slot slot = menu.getSlot(index); int sx = x + slot.x, sy = y + slot.y; panel(graphics, sx - 1, sy - 1, 18, 18, index != 0 && index != 93 ? 0xff51404a : 0xffc78e54); }
        // Knob offset is 76 * row / maximum, with the divisor held at least 1 so an empty list
        // (maximum 0) does not divide by zero. For row 5 of 10 the knob sits 38 pixels down, and
        // it is drawn dimmed while there is nothing to scroll.
        panel(graphics, x + 176, y + 43, 9, 90, 0xff493342); int knob = y + 44 + (int) (76D * menu.row() / Math.max(1, menu.maximum())); graphics.fill(x + 178, knob, x + 183, knob + 12, menu.maximum() > 0 ? 0xffeda557 : 0xff62504b); graphics.fill(x + 179, knob + 2, x + 182, knob + 10, 0xffffd6a3);
        graphics.fill(x + 265, y + 65, x + 291, y + 69, 0xff634634); graphics.fill(x + 286, y + 62, x + 290, y + 72, 0xffb6824c);
        // Drawn only while slot 92 is empty: each '#' in the 16 by 16 pattern becomes a one-pixel
        // fill.
        if (!menu.getSlot(92).hasItem()) { String[] flame = { "................", "........###.....", "......##...#....", "....##......#...", "..##.........#..", "##............#.", "#..............#", "#.............#.", "#.............#.", "#..............#", ".#............##", "..#.........##..", "...#......##....", "....#...##......", ".....###........", "................" }; for (int fy = 0; fy < 16; ++fy) for (int fx = 0; fx < 16; ++fx) if (flame[fy].charAt(fx) == '#') graphics.fill(x + 226 + fx, y + 115 + fy, x + 227 + fx, y + 116 + fy, 0xffaa7c51); }
        // The progress bar is 36 * cook() pixels wide and the lower bar 14 * burn() pixels wide.
        panel(graphics, x + 251, y + 119, 38, 8, 0xff655044); graphics.fill(x + 252, y + 120, x + 252 + (int) (36F * menu.cook()), y + 126, 0xffff8d35); graphics.fill(x + 227, y + 134, x + 241, y + 136, 0xff40303a); graphics.fill(x + 227, y + 134, x + 227 + (int) (14F * menu.burn()), y + 136, 0xffffc55c);
        text(graphics, menu.types() + (menu.stationView() ? " linked stations" : " item types"), x + 8, y + 135, 0xffbca996); text(graphics, renaming ? "Changes for everyone" : menu.stationView()?"Right-click to rename":"Shift-click to store", x + 201, y + 215, 0xffc0a58d);
    }

    private void counts(GuiGraphicsExtractor graphics) {
        // Slots with no stored count are skipped; the rest get compact text.
        for (int index = 46; index < 91; ++index) { Slot slot = menu.getSlot(index); String value = HandWorkshop.storedCount(slot.getItem()); if (value.isEmpty()) continue; value = HandStorageCounts.compact(value);
            // The text is drawn at 0.65 scale, so its width is scaled by 0.65 to right-align it
            // with the slot's right edge. Push and pop keep the transform from leaking into later
            // drawing.
            graphics.pose().pushMatrix(); graphics.pose().translate(leftPos + slot.x + 16 - font.width(value) * 0.65F, topPos + slot.y + 11); graphics.pose().scale(0.65F, 0.65F); PortGui.text(graphics, font, value, 0, 0, 0xffffd9ac, true); graphics.pose().popMatrix(); }
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { background(graphics); }
    /**
     * Left empty; every label is drawn in background instead.
     */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) { }
    /**
     * The counts are drawn after the slots so they sit on top of the item icons, and the tooltip
     * is drawn last so it stays above both.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { super.extractRenderState(graphics, mouseX, mouseY, partialTick); counts(graphics); extractTooltip(graphics, mouseX, mouseY); }
}
