/*
 * Draws the ritual pedestal container. The layout is a framed panel, optional side columns of
 * diamond glyphs, a slowly rotating rune ring, and spokes from the centre to the active ritual
 * slots. Slots 0 through menu.active() are ritual slots, with slot 0 holding the item to attune.
 * Each empty ritual slot is engraved with a hint for its expected ingredient. The Begin button
 * sends inventory button 1 to the server. It is enabled only when the menu reports four prepared
 * pedestals and no lock, and this is checked again on every container tick. The custom tooltips
 * are drawn after the standard one.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.AttunementRecipeRules;
import com.dorrolia.scorchedarchitect.ritual.AttunementRecipe;
import com.dorrolia.scorchedarchitect.ritual.SovereignPedestalMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class SovereignPedestalScreen extends AbstractContainerScreen<SovereignPedestalMenu> {
    private Button begin;

    public SovereignPedestalScreen(SovereignPedestalMenu menu, Inventory inventory, Component title) {
        // The image size is 240×258, but the background fill covers only 238 pixels of height.
        super(menu, inventory, title, 240, 258);
        inventoryLabelX = 40;
        inventoryLabelY = 143;
        titleLabelX = 14;
        titleLabelY = 10;
    }

    @Override protected void init() {
        super.init();
        begin = (Button) addRenderableWidget(AtlasBookArt.button("Begin ritual", leftPos + 76, topPos + 121, 88, 18,
            () -> { if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1); }));
        // Set here as well as in containerTick, so the first frame already shows the right state.
        begin.active = menu.prepared() == 4 && !menu.locked();
    }

    @Override protected void containerTick() {
        super.containerTick();
        // Guards against a tick arriving before init has created the button.
        if (begin != null) begin.active = menu.prepared() == 4 && !menu.locked();
    }

    private static void line(GuiGraphicsExtractor g, double ax, double ay, double bx, double by, int color) {
        // The step count is the larger axis span rounded up, with a minimum of 1, so zero-length
        // lines avoid division by zero. From (0,0) to (3,1), n = 3 and the plotted pixels are
        // (0,0), (1,0), (2,1), (3,1).
        int n = Math.max(1, (int) Math.ceil(Math.max(Math.abs(bx - ax), Math.abs(by - ay))));
        for (int i = 0; i <= n; i++) {
            int x = (int) Math.round(ax + (bx - ax) * i / n);
            int y = (int) Math.round(ay + (by - ay) * i / n);
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    private static void circle(GuiGraphicsExtractor g, double x, double y, double radius, double angle, int color) {
        // 80 chords of π/40 each close the full circle.
        for (int i = 0; i < 80; i++) {
            double a = angle + i * Math.PI / 40.0D, b = a + Math.PI / 40.0D;
            line(g, x + Math.cos(a) * radius, y + Math.sin(a) * radius, x + Math.cos(b) * radius, y + Math.sin(b) * radius, color);
        }
    }

    // Engraved glyphs: 1 = ingot outline, 6 = star, anything else = cube; 0 draws nothing.
    private static void icon(GuiGraphicsExtractor g, int slot, int x, int y) {
        int c = 0xFF876B59;
        if (slot == 0) return;
        if (slot == 6) {
            // Vertices lie inside a 16×16 box, and the last repeats the first to close the shape.
            int[][] p = {{8, 0}, {10, 5}, {15, 8}, {10, 10}, {8, 15}, {5, 10}, {0, 8}, {5, 5}, {8, 0}};
            for (int i = 0; i < p.length - 1; i++) {
                line(g, x + p[i][0], y + p[i][1], x + p[i + 1][0], y + p[i + 1][1], c);
            }
        } else if (slot == 1) {
            String[] outline = {"................", "................", "..........##....", ".......###..#...",
                "....###......#..", ".###..........#.", "#..............#", "#..............#", "#..............#",
                "#..............#", "#............##.", ".#........###...", "..#....###......", "...####.........", "................", "................"};
            // Each '#' cell becomes a single pixel at its column and row.
            for (int row = 0; row < 16; row++) for (int col = 0; col < 16; col++) {
                if (outline[row].charAt(col) == '#') g.fill(x + col, y + row, x + col + 1, y + row + 1, c);
            }
        } else {
            // A hexagon outline, followed by three inner edges that meet at (8,9).
            int[][] p = {{8, 1}, {15, 5}, {15, 11}, {8, 15}, {1, 11}, {1, 5}, {8, 1}};
            for (int i = 0; i < p.length - 1; i++) line(g, x + p[i][0], y + p[i][1], x + p[i + 1][0], y + p[i + 1][1], c);
            line(g, x + 1, y + 5, x + 8, y + 9, c);
            line(g, x + 15, y + 5, x + 8, y + 9, c);
            line(g, x + 8, y + 9, x + 8, y + 15, c);
        }
    }

    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {
        int x = leftPos, y = topPos;
        // Three nested fills give a dark edge, a brown rim and a dark interior.
        g.fill(x, y, x + 240, y + 238, 0xFF0A080F);
        g.fill(x + 1, y + 1, x + 239, y + 237, 0xFF6C4836);
        g.fill(x + 3, y + 3, x + 237, y + 235, 0xFF17121E);
        // The side glyph columns are drawn only while at most 8 ritual slots are active.
        for (int side = 0; side < 2 && menu.active() <= 8; side++) {
            int cx = x + (side == 0 ? 20 : 220);
            line(g, cx, y + 34, cx, y + 112, 0xFF5B3E36);
            for (int j = 0; j < 5; j++) {
                int cy = y + 40 + j * 15;
                line(g, cx - 4, cy, cx, cy - 4, 0xFF97643E);
                line(g, cx, cy - 4, cx + 4, cy, 0xFF97643E);
                line(g, cx + 4, cy, cx, cy + 4, 0xFF97643E);
                line(g, cx, cy + 4, cx - 4, cy, 0xFF97643E);
            }
        }
        // The ring turns 0.002 radians per tick, smoothed by partial, and stays still when there
        // is no level.
        double drift = (minecraft.level == null ? 0.0D : (double) minecraft.level.getGameTime() + partial) * 0.002D;
        for (int r : new int[]{36, 40, 43}) circle(g, x + 120, y + 68, r, 0.0D, 0xFF674336);
        // 28 ticks spaced π/14 apart span the gap between radius 36 and radius 40.
        for (int j = 0; j < 28; j++) {
            double a = drift + j * Math.PI / 14.0D;
            line(g, x + 120 + Math.cos(a) * 36, y + 68 + Math.sin(a) * 36, x + 120 + Math.cos(a) * 40, y + 68 + Math.sin(a) * 40, 0xFFAD7044);
        }
        // Starts at 1, so the attune slot gets no spoke.
        for (int j = 1; j <= menu.active(); j++) {
            Slot p = menu.getSlot(j);
            line(g, x + 120, y + 68, x + p.x + 8, y + p.y + 8, 0xFF6D4534);
        }
        for (int i = 0; i <= menu.active(); i++) {
            int sx = x + menu.getSlot(i).x, sy = y + menu.getSlot(i).y;
            // The ring around slot 0 is always bright; other rings brighten once their slot holds
            // enough items.
            circle(g, sx + 8, sy + 8, 14.0D, 0.0D, i == 0 || ready(i) ? 0xFFD69650 : 0xFF95613E);
            g.fill(sx - 1, sy - 1, sx + 17, sy + 17, 0xFF0E0B14);
            line(g, sx - 1, sy - 1, sx + 16, sy - 1, 0xFF614734);
            line(g, sx - 1, sy + 16, sx + 16, sy + 16, 0xFF614734);
            if (!menu.getSlot(i).hasItem()) outline(g, i, sx, sy);
        }
        g.fill(x + 12, y + 141, x + 228, y + 142, 0xFF68442B);
        // Slots from index 13 on, below the separator, get plain frames and no ring.
        for (int i = 13; i < menu.slots.size(); i++) {
            Slot slot = menu.slots.get(i);
            g.fill(x + slot.x - 1, y + slot.y - 1, x + slot.x + 17, y + slot.y + 17, 0xFF695146);
            g.fill(x + slot.x, y + slot.y, x + slot.x + 16, y + slot.y + 16, 0xFF100E16);
        }
    }

    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        PortGui.text(g, font, "Sovereign Offerings", 66, 9, 0xFFFFD7A6, false);
        PortGui.text(g, font, playerInventoryTitle, 40, 143, 0xFFE5CDB6, false);
        PortGui.text(g, font, menu.prepared() + " / 4 ready", 154, 143, 0xFFE5CDB6, false);
    }

    private boolean ready(int i) {
        ItemStack held = menu.getSlot(i).getItem();
        // A slot is ready when its stack is non-empty and holds at least the amount the pedestal
        // asks for.
        return !held.isEmpty() && held.getCount() >= menu.offering(i).amount();
    }

    private void outline(GuiGraphicsExtractor g, int i, int sx, int sy) {
        if (i == 0) return;
        AttunementRecipeRules.Ingredient want = menu.offering(i);
        // Three ids map to glyph codes; end stone maps to 2, the cube, and every other id maps to
        // 0.
        int engraved = want.id().equals("minecraft:netherite_ingot") ? 1 : want.id().equals("minecraft:nether_star") ? 6
            : want.id().equals("minecraft:end_stone") ? 2 : 0;
        // Other ingredients show a ghosted sample item under a translucent dark overlay; if no
        // sample exists, the cube glyph is used instead.
        var sample = engraved == 0 ? AttunementRecipe.sample(want) : ItemStack.EMPTY;
        if (engraved == 0 && !sample.isEmpty()) {
            g.item(sample, sx, sy);
            g.fill(sx, sy, sx + 16, sy + 16, 0xB80E0B14);
        } else icon(g, engraved == 0 ? 2 : engraved, sx, sy);
        // Amounts above 1 are printed right-aligned against the slot's right edge.
        if (want.amount() > 1) {
            String n = String.valueOf(want.amount());
            PortGui.text(g, font, n, sx + 17 - font.width(n), sy + 9, 0xFFC79A6B, false);
        }
    }

    private void emptyTooltip(GuiGraphicsExtractor g, int mx, int my) {
        // All custom tooltips are suppressed while the cursor carries a stack.
        if (!menu.getCarried().isEmpty()) return;
        // The hit box is the Begin button's rectangle from init (76,121 with size 88×18).
        if (mx >= leftPos + 76 && mx < leftPos + 164 && my >= topPos + 121 && my < topPos + 139 && !begin.active) {
            g.setTooltipForNextFrame(font, Component.literal("Prepare all four pedestals to begin."), mx, my);
        }
        for (int i = 0; i <= menu.active(); i++) {
            Slot s = menu.getSlot(i);
            if (!s.hasItem() && mx >= leftPos + s.x && mx < leftPos + s.x + 16 && my >= topPos + s.y && my < topPos + s.y + 16) {
                g.setTooltipForNextFrame(font, Component.literal(i == 0 ? "Item to attune (any item)"
                    : AttunementRecipe.label(menu.offering(i))), mx, my);
            }
        }
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        // The custom tooltips are requested after the standard item tooltip.
        super.extractRenderState(g, mx, my, partial);
        extractTooltip(g, mx, my);
        emptyTooltip(g, mx, my);
    }
}
