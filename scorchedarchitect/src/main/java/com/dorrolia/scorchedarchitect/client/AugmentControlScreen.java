/*
 * Screen for switching individual augment effects and the special form on the weapon in one
 * inventory slot. It snapshots the stack when opened and keeps three pieces of local state: a
 * disabled bitmask, the selected secret form id, and a comma list of forms switched off. Every
 * change calls save(), which sends the whole state to the server, and then rebuild(), which
 * recreates all widgets and their hover entries from that state. tick() closes the screen once the
 * slot no longer matches the snapshot, and rendering draws the background, then the widgets, then
 * a tooltip on top.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.AugmentCatalog;
import com.dorrolia.scorchedarchitect.core.AugmentDescriptions;
import com.dorrolia.scorchedarchitect.item.AugmentEnchantments;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.AugmentSettingsPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class AugmentControlScreen extends Screen {
    /**
     * Pairs each rune button with its bounds so hover() can hit-test the mouse and also map the
     * focused widget back to its rune.
     */
    private record Hover(AbstractWidget widget, int x, int y, int w, int h,
                         AugmentCatalog.Rune rune) {}
    private final int slot;
    /**
     * Snapshot taken in the constructor; rune lists, family and installed mask are all read from
     * this copy rather than the live slot.
     */
    private final ItemStack original;
    /**
     * Bitmask of switched-off effects; each rune's mask() selects the bits it owns.
     */
    private int disabled;
    private String selected;
    /**
     * Comma-separated ids of special forms switched off; an empty string means none.
     */
    private String formsOff;
    private final List<Hover> descriptions = new ArrayList<>();
    private int left, top, w, h, rowStep;

    public AugmentControlScreen(int slot) {
        super(Component.literal("Weapon augments"));
        this.slot = slot;
        original = Minecraft.getInstance().player.getInventory().getItem(slot).copy();
        disabled = AugmentEnchantments.disabled(original);
        selected = AugmentEnchantments.selected(original);
        formsOff = AugmentEnchantments.disabledForms(original);
    }

    @Override protected void init() {
        w = Math.min(488, width - 16);
        h = Math.min(304, height - 10);
        // Spreads ten rows over the panel height minus its header and footer, clamped to 11..20; h
        // = 304 gives 200 / 10 = 20, while h = 200 gives 9, raised to 11. Button height is one
        // less than the step, at most 18.
        rowStep = Math.max(11, Math.min(20, (h - 104) / 10));
        left = (width - w) / 2;
        top = (height - h) / 2;
        rebuild();
    }

    private String state(int bits) {
        int off = disabled & bits;
        // Reports how many of the given bits are off; for bits 0b110 and disabled 0b010 the
        // overlap is 0b010, neither zero nor all bits, so the label is MIX.
        return off == 0 ? "ON" : off == bits ? "OFF" : "MIX";
    }

    private void toggle(int bits) {
        // Turns every bit off only when all are on; a MIX or OFF state clears all of them, so a
        // mixed rune toggles to ON.
        disabled = (disabled & bits) == 0 ? disabled | bits : disabled & ~bits;
        save();
        rebuild();
    }

    private void save() {
        // Sends the snapshot's installed mask with the current settings, so each packet carries
        // the complete state rather than a single change.
        ArchitectNetwork.sendToServer(
                new AugmentSettingsPacket(slot, AugmentEnchantments.mask(original), disabled,
                        selected, formsOff));
    }

    private void rebuild() {
        // Widgets and hover entries are cleared together so the descriptions list always matches
        // the buttons that exist.
        clearWidgets();
        descriptions.clear();
        // Two columns of width (w - 30) / 2: the left one starts at left + 10 and the right at
        // left + 20 + col, leaving a 10-pixel gap.
        int col = (w - 30) / 2;
        int row = 0;
        // Left column lists the installed runes in catalog order, independent of the order the
        // item stores them.
        for (AugmentCatalog.Rune r : AugmentEnchantments.runes(original).stream()
                .sorted(Comparator.comparingInt(AugmentCatalog.ALL_RUNES::indexOf))
                .toList()) {
            AugmentCatalog.Rune rune = r;
            addRuneButton("[" + state(r.mask()) + "] " + r.name(),
                    left + 10, top + 51 + row++ * rowStep, col, Math.min(18, rowStep - 1),
                    rune, () -> toggle(rune.mask()));
        }
        row = 0;
        for (AugmentCatalog.Rune r : AugmentCatalog.ALL_RUNES) {
            // Right column shows only base runes of this weapon's family whose bits overlap the
            // installed mask.
            if (!r.base()
                    || r.family() != AugmentEnchantments.family(original)
                    || (r.mask() & AugmentEnchantments.mask(original)) == 0) continue;
            AugmentCatalog.Rune rune = r;
            addRuneButton("[" + state(r.mask()) + "] " + r.name(),
                    left + 20 + col, top + 51 + row++ * rowStep, col, Math.min(18, rowStep - 1),
                    rune, () -> toggle(rune.mask()));
        }
        List<AugmentCatalog.Rune> forms = AugmentEnchantments.runes(original).stream()
                .filter(AugmentCatalog.Rune::secret).toList();
        // Awakened weapons show a fixed name chosen by family; otherwise the label is the selected
        // form, the first form when the selection isn't installed, or a placeholder when there are
        // none.
        String name = AugmentEnchantments.awakened(original)
                ? AugmentEnchantments.family(original) == AugmentCatalog.Family.BOW
                        ? "Eclipse Genesis" : "Crownfall"
                : forms.isEmpty() ? "No active secret" : forms.stream()
                        .filter(r -> r.id().equals(selected)).findFirst().orElse(forms.get(0)).name();
        Button form = addRenderableWidget(AtlasBookArt.ritualButton("Special: " + name,
                left + 10, top + h - 49, w - 100, 19, () -> {
                    // Finds the selected form's index (-1 if absent) and advances with wraparound,
                    // so an unmatched selection moves to the first form. The button is made
                    // inactive below unless at least two forms exist, which keeps the modulo from
                    // running on an empty list.
                    int index = -1;
                    for (int i = 0; i < forms.size(); i++)
                        if (forms.get(i).id().equals(selected)) index = i;
                    selected = forms.get((index + 1) % forms.size()).id();
                    save();
                    rebuild();
                }));
        form.active = forms.size() > 1 && !AugmentEnchantments.awakened(original);
        addRenderableWidget(AtlasBookArt.ritualButton("Done",
                left + w - 80, top + h - 49, 70, 19, this::onClose));
        addRenderableWidget(AtlasBookArt.ritualButton(
                "Special " + (specialOn() ? "ON" : "OFF"),
                left + 192, top + h - 24, Math.max(30, Math.min(110, w - 204)), 18,
                this::specialToggle));
        addRenderableWidget(AtlasBookArt.ritualButton("Enable all",
                left + 10, top + h - 24, 85, 18, () -> {
                    // Clears every disabled bit and every switched-off form but keeps the selected
                    // form.
                    disabled = 0;
                    formsOff = "";
                    save();
                    rebuild();
                }));
        addRenderableWidget(AtlasBookArt.ritualButton("Base effects OFF",
                left + 101, top + h - 24, 85, 18, () -> {
                    // Disables every bit of the installed mask; forms switched off are left as
                    // they were.
                    disabled = AugmentEnchantments.mask(original);
                    save();
                    rebuild();
                }));
    }

    private void addRuneButton(String label, int x, int y, int width, int height,
                               AugmentCatalog.Rune rune, Runnable action) {
        Button button = addRenderableWidget(AtlasBookArt.ritualButton(label, x, y, width, height, action));
        descriptions.add(new Hover(button, x, y, width, height, rune));
    }

    /**
     * Awakened weapons map to a fixed id by family; otherwise this is the selected form's id, the
     * first form's id when the selection isn't installed, or an empty string when there are no
     * forms.
     */
    private String specialId() {
        if (AugmentEnchantments.awakened(original)) {
            return AugmentEnchantments.family(original) == AugmentCatalog.Family.BOW ? "eclipse_genesis" : "crownfall";
        }
        List<AugmentCatalog.Rune> forms = AugmentEnchantments.runes(original).stream()
                .filter(AugmentCatalog.Rune::secret).toList();
        return forms.stream().filter(r -> r.id().equals(selected)).findFirst()
                .orElse(forms.isEmpty() ? null : forms.get(0)) == null ? "" : forms.stream()
                .filter(r -> r.id().equals(selected)).findFirst().orElse(forms.get(0)).id();
    }

    private boolean specialOn() {
        // An empty formsOff splits to a single empty entry, so with no special at all (id "") this
        // reports OFF.
        return !Arrays.asList(formsOff.split(",")).contains(specialId());
    }

    private void specialToggle() {
        String id = specialId();
        if (id.isEmpty()) return;
        // The empty entry left by splitting an empty string is removed; add() returning false
        // means the id was already off, so it is removed instead. TreeSet keeps the joined list
        // sorted and free of duplicates.
        TreeSet<String> off = new TreeSet<>(Arrays.asList(formsOff.split(",")));
        off.remove("");
        if (!off.add(id)) off.remove(id);
        formsOff = String.join(",", off);
        save();
        rebuild();
    }

    private ItemStack preview() {
        ItemStack copy = original.copy();
        AugmentEnchantments.disable(copy, disabled);
        return copy;
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override public void tick() {
        // Closes when the player is gone or the slot's family or installed mask differs from the
        // snapshot, since the snapshot would no longer describe that item.
        if (minecraft.player == null
                || AugmentEnchantments.family(minecraft.player.getInventory().getItem(slot))
                != AugmentEnchantments.family(original)
                || AugmentEnchantments.mask(minecraft.player.getInventory().getItem(slot))
                != AugmentEnchantments.mask(original)) onClose();
    }

    private void text(GuiGraphicsExtractor g, String value, int x, int y, int color) {
        PortGui.text(g, font, value, x, y, color, false);
    }

    private void paint(GuiGraphicsExtractor g) {
        // Two fills, the second inset by 2 pixels, draw a framed panel; the column headers use the
        // same x positions as the buttons in rebuild().
        g.fill(left, top, left + w, top + h, 0xFF98603B);
        g.fill(left + 2, top + 2, left + w - 2, top + h - 2, 0xFF151019);
        text(g, "WEAPON AUGMENTS", left + 10, top + 10, 0xFFFFD29C);
        text(g, "Toggle effects; installed augments are kept.", left + 10, top + 24, 0xFFCEBBA7);
        text(g, "Installed / fused", left + 10, top + 39, 0xFFFFB76B);
        text(g, "Base effects", left + 20 + (w - 30) / 2, top + 39, 0xFFFFB76B);
    }

    private void hover(GuiGraphicsExtractor g, int mx, int my) {
        // The button under the mouse wins; with no mouse hit, the keyboard-focused button supplies
        // the tooltip.
        Hover chosen = null;
        for (Hover row : descriptions)
            if (mx >= row.x && mx < row.x + row.w && my >= row.y && my < row.y + row.h) { chosen = row; break; }
        if (chosen == null)
            for (Hover row : descriptions)
                if (getFocused() == row.widget) { chosen = row; break; }
        if (chosen == null) return;
        AugmentCatalog.Rune r = chosen.rune;
        ArrayList<String> content = new ArrayList<>();
        content.add(r.name());
        content.add(r.description());
        content.addAll(AugmentDescriptions.instructions(r));
        int tw = Math.min(290, width - 24);
        ArrayList<String> lines = new ArrayList<>();
        for (String paragraph : content) {
            // Placeholders are replaced by the player's current key bindings before wrapping, so
            // widths are measured on the final text.
            paragraph = paragraph
                    .replace("{use}", minecraft.options.keyUse.getTranslatedKeyMessage().getString())
                    .replace("{sneak}", minecraft.options.keyShift.getTranslatedKeyMessage().getString());
            String line = "";
            // Greedy word wrap at tw pixels; a single word wider than tw stays uncut on its own
            // line.
            for (String word : paragraph.split(" ")) {
                if (!line.isEmpty() && font.width(line + " " + word) > tw) {
                    lines.add(line);
                    line = word;
                } else line += (line.isEmpty() ? "" : " ") + word;
            }
            if (!line.isEmpty()) lines.add(line);
        }
        // Ten pixels per line plus 12 of padding.
        int th = lines.size() * 10 + 12;
        // Offsets the tooltip 12 right and 13 down from the cursor, then clamps it inside the
        // screen with at least a 6-pixel margin.
        int x = Math.max(6, Math.min(width - tw - 16, mx + 12));
        int y = Math.max(6, Math.min(height - th - 6, my + 13));
        g.fill(x - 6, y - 6, x + tw + 6, y + th - 4, 0xFFCC803B);
        g.fill(x - 5, y - 5, x + tw + 5, y + th - 5, 0xFC100D16);
        for (int i = 0; i < lines.size(); i++)
            text(g, lines.get(i), x, y + i * 10, i == 0 ? 0xFFFFCE88 : 0xFFF1E5D5);
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        // Background first, widgets next, tooltip last, so the tooltip draws over the buttons.
        paint(g);
        super.extractRenderState(g, mx, my, partial);
        hover(g, mx, my);
    }
}
