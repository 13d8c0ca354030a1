/*
 * Client screen for the alchemy container menu. Two buttons send inventory-button ids 1 and 2 to
 * the server. Their enabled state is recomputed on init and on every container tick from the
 * menu's busy flag and slot contents. The background is drawn pixel by pixel with line and ring
 * helpers, and while busy one ring sweeps with the menu's progress. The label pass turns the
 * menu's status code into a centred message.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.ritual.SovereignAlchemyMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** Alchemy screen: draws the ritual circle, slot frames and status line around the container slots. */
public final class SovereignAlchemyScreen extends AbstractContainerScreen<SovereignAlchemyMenu> {
    private Button fuse;
    private Button extract;

    public SovereignAlchemyScreen(SovereignAlchemyMenu menu, Inventory inventory, Component title) {
        // The image size of 240 by 260 sets leftPos and topPos, while the drawn panel is 238 tall.
        super(menu, inventory, title, 240, 260);
        inventoryLabelX = 40;
        inventoryLabelY = 143;
        titleLabelX = 14;
        titleLabelY = 10;
    }

    @Override
    protected void init() {
        super.init();
        fuse = (Button) addRenderableWidget(AtlasBookArt.ritualButton(
                "Transmute", leftPos + 22, topPos + 121, 92, 18, () -> send(1)));
        extract = (Button) addRenderableWidget(AtlasBookArt.ritualButton(
                "Extract books", leftPos + 126, topPos + 121, 92, 18, () -> send(2)));
        update();
    }

    /**
     * Routes the click through the game mode so the server-side menu receives the button id. With
     * no game mode, the click is dropped.
     */
    private void send(int button) {
        if (minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
        }
    }

    private void update() {
        // Guards against calls made before init has created the buttons.
        if (fuse == null) return;
        // Transmute needs an idle menu and an empty result slot 3. Extraction also needs an item
        // in slot 0.
        fuse.active = !menu.busy() && !menu.getSlot(3).hasItem();
        extract.active = fuse.active && menu.getSlot(0).hasItem();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        update();
    }

    private static void line(GuiGraphicsExtractor g, double ax, double ay, double bx, double by, int color) {
        // Draws one pixel per unit along the longer axis, with at least one step. From (0,0) to
        // (3,1) there are 3 steps, so pixels land at x 0, 1, 2, 3 with y rounded to 0, 0, 1, 1.
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(bx - ax), Math.abs(by - ay))));
        for (int i = 0; i <= steps; i++) {
            int x = (int) Math.round(ax + (bx - ax) * i / steps);
            int y = (int) Math.round(ay + (by - ay) * i / steps);
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    private static void ring(GuiGraphicsExtractor g, double x, double y, double radius,
            double phase, double progress, int color) {
        // A full circle is 80 chords of pi/40. Progress is clamped to 0..1 and scales the chord
        // count, so 0.5 draws 40 chords, half a circle starting at phase.
        int steps = (int) Math.ceil(80.0 * Math.max(0.0, Math.min(1.0, progress)));
        for (int i = 0; i < steps; i++) {
            double a = phase + i * Math.PI / 40.0;
            double b = a + Math.PI / 40.0;
            line(g, x + Math.cos(a) * radius, y + Math.sin(a) * radius,
                    x + Math.cos(b) * radius, y + Math.sin(b) * radius, color);
        }
    }

    private static void icon(GuiGraphicsExtractor g, int slot, int x, int y) {
        int color = 0xFFE8B47A;
        // Only the two book slots get a placeholder; any other slot index draws nothing.
        if (slot == 1 || slot == 2) {
            // Book outline for the two augment book slots.
            for (double[] p : new double[][]{
                    {0.91, 13.06, 3.58, 0.51}, {3.58, 0.51, 4.58, 0.22}, {4.58, 0.22, 4.83, 0.15},
                    {4.83, 0.15, 5.69, 0.38}, {5.69, 0.38, 15.09, 2.94},
                    {15.09, 2.94, 12.42, 15.49},
                    {12.42, 15.49, 11.42, 15.78},
                    {11.42, 15.78, 11.17, 15.85},
                    {11.17, 15.85, 0.91, 13.06},
                    {1.9, 12.66, 4.3, 1.37},
                    {2.18, 12.58, 11.16, 15.02},
                    {11.16, 15.02, 13.56, 3.74}}) {
                line(g, x + p[0], y + p[1], x + p[2], y + p[3], color);
            }
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = leftPos, y = topPos;
        // Three nested fills: a dark border, a copper frame, then a dark interior.
        g.fill(x, y, x + 240, y + 238, 0xFF0B0A11);
        g.fill(x + 1, y + 1, x + 239, y + 237, 0xFF80543B);
        g.fill(x + 3, y + 3, x + 237, y + 235, 0xFF18131F);
        // The animation angle advances 0.025 radians per tick and stays 0 when no level is loaded.
        double t = (minecraft.level == null ? 0.0 : (double) minecraft.level.getGameTime() + partialTick) * 0.025;
        double p = menu.busy() ? menu.progress() / (double) menu.duration() : 0.0;
        // The inner ring turns opposite to the outer one. While busy, the outer ring shows
        // progress as a partial arc in a brighter colour; otherwise it is a full circle.
        ring(g, x + 120, y + 64, 36, -t, 1, 0xFF664637);
        ring(g, x + 120, y + 64, 40, t, menu.busy() ? p : 1, menu.busy() ? 0xFFFFB85C : 0xFF82583F);
        // Twenty spokes, pi/10 apart, between radii 32 and 36, drifting at 0.3 times the ring
        // speed.
        for (int i = 0; i < 20; i++) {
            double a = i * Math.PI / 10.0 + t * 0.3;
            line(g, x + 120 + Math.cos(a) * 32, y + 64 + Math.sin(a) * 32,
                    x + 120 + Math.cos(a) * 36, y + 64 + Math.sin(a) * 36, 0xFFAD764B);
        }
        // Connects the centre of each book slot to a point just above the ring centre.
        for (int i : new int[]{1, 2}) {
            int[] a = SovereignAlchemyMenu.POS[i];
            line(g, x + a[0] + 8, y + a[1] + 8, x + 120, y + 56, 0xFF78523A);
        }
        line(g, x + 120, y + 65, x + 120, y + 97, 0xFFAD764B);
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot slot = menu.getSlot(i);
            int sx = x + slot.x, sy = y + slot.y;
            // The result slot gets a brighter frame.
            g.fill(sx - 1, sy - 1, sx + 17, sy + 17, i == 3 ? 0xFFE5AF69 : 0xFF765746);
            g.fill(sx, sy, sx + 16, sy + 16, 0xFF0E0B14);
            if (i < 4 && !slot.hasItem()) {
                icon(g, i, sx, sy);
                if (i == 4) PortGui.text(g, font, "4", sx + 11, sy + 9, 0xFFB29A82, false);
            }
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        PortGui.text(g, font, "SANCTUM ALCHEMY", 72, 10, 0xFFFFD7A6, false);
        String message;
        // While busy, mode 2 reads as fusing and any other mode as inscribing. When idle, the
        // menu's message code picks the text, with a default for unlisted codes.
        if (menu.busy()) {
            message = menu.mode() == 2 ? "Fusing sigils" : "Inscribing the item";
        } else switch (menu.message()) {
            case 3 -> message = "These sigils do not combine";
            case 4 -> message = "No enchantments to extract";
            case 5 -> message = "Free inventory slots for the books";
            case 6 -> message = "Enchantment books returned";
            case 7 -> message = "Reaction interrupted; items kept";
            case 8 -> message = "A new result awaits";
            case 9 -> message = "Secret technique selected";
            default -> message = "Combine, discover, awaken";
        }
        g.fill(6, 25, 234, 37, 0xFF18131F);
        // Centred in the 240-wide panel; label coordinates are relative to the panel origin.
        PortGui.text(g, font, message, (240 - font.width(message)) / 2, 27, 0xFFCBB49B, false);
        PortGui.text(g, font, playerInventoryTitle, 40, 143, 0xFFE5CDB6, false);
    }

    private void emptyTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Help appears only while the cursor carries nothing.
        if (!menu.getCarried().isEmpty()) return;
        String[] help = {"Weapon or Architect's Hand, or an item to strip. Two augments already on a weapon can also be fused.",
                "First weapon or Hand augment book. Leave the center empty to pre-merge books.",
                "Second weapon or Hand augment book. Pre-merged books can also be combined.",
                "Result. Extraction also returns individual books to your inventory."};
        for (int i = 0; i < 4; i++) {
            Slot slot = menu.getSlot(i);
            // Hit-tests the slot's 16 by 16 area, and only for empty slots among the first four.
            if (!slot.hasItem() && mouseX >= leftPos + slot.x && mouseX < leftPos + slot.x + 16
                    && mouseY >= topPos + slot.y && mouseY < topPos + slot.y + 16) {
                g.setTooltipForNextFrame(font, Component.literal(help[i]), mouseX, mouseY);
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // Tooltips for slot items come first, then help for a hovered empty slot.
        extractTooltip(g, mouseX, mouseY);
        emptyTooltip(g, mouseX, mouseY);
    }
}
