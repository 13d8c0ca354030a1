/*
 * Appends augment information to an item's tooltip lines. keys() swaps {use} and {sneak} for the
 * player's bindings, and wrap() splits text to pixel width when running on the client thread.
 * append() first adds lines from augment levels and starter arts, then inserts each rune's
 * description after the line carrying its name, and finally adds book hints or weapon controls.
 * Holding either Shift key expands the text.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.dorrolia.scorchedarchitect.combat.AugmentCombat;
import com.dorrolia.scorchedarchitect.combat.StarterArts;
import com.dorrolia.scorchedarchitect.core.AugmentCatalog;
import com.dorrolia.scorchedarchitect.core.AugmentDescriptions;
import com.dorrolia.scorchedarchitect.core.AugmentProfile;
import com.dorrolia.scorchedarchitect.item.AugmentEnchantments;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class AugmentTooltips {
    private static MutableComponent literal(String s) {
        return Component.literal(s);
    }

    private static String keys(String text) {
        Minecraft mc = Minecraft.getInstance();
        return text
                .replace("{use}", mc.options.keyUse.getTranslatedKeyMessage().getString())
                .replace("{sneak}", mc.options.keyShift.getTranslatedKeyMessage().getString());
    }

    private static void wrap(List<Component> out, String text, ChatFormatting color) {
        Minecraft mc = Minecraft.getInstance();
        // Font and window are only consulted on the client thread; on other threads the whole text
        // becomes one unwrapped line.
        if (!mc.isSameThread()) {
            out.add(literal(keys(text)).withStyle(color));
            return;
        }
        // Wrap width follows the scaled window width minus 36, clamped to 140..310; a scaled width
        // of 400 gives 310, and 150 gives 140.
        int width = Math.max(140, Math.min(310, mc.getWindow().getGuiScaledWidth() - 36));
        String rest = keys(text);
        while (!rest.isEmpty()) {
            String head = mc.font.plainSubstrByWidth(rest, width);
            // Stops when not even one character fits, which prevents an endless loop.
            if (head.isEmpty()) break;
            if (head.length() < rest.length()) {
                // Backs up to the last space so words aren't split; with no space after the first
                // character, the line is cut at the pixel limit.
                int space = head.lastIndexOf(' ');
                if (space > 0) head = head.substring(0, space);
            }
            out.add(literal(head).withStyle(color));
            // Drops the space left at the break so the next line doesn't start indented.
            rest = rest.substring(head.length()).stripLeading();
        }
    }

    public static void append(ItemStack item, List<Component> lines) {
        Map<String, Integer> levels = AugmentEnchantments.levels(item);
        if (levels.getOrDefault("scorchedarchitect:swift_draw", 0) > 0) {
            int n = levels.get("scorchedarchitect:swift_draw");
            // Each level adds 50%; for n = 2 this prints "Draw speed +100% (2.0x)."
            wrap(lines, "Draw speed +" + n * 50 + "% (" + (1.0 + n * 0.50) + "x).",
                    ChatFormatting.GRAY);
        }
        if (levels.getOrDefault("scorchedarchitect:quickening", 0) > 0) {
            int n = levels.get("scorchedarchitect:quickening");
            wrap(lines, "Cooldown recovery +" + n * 50 + "% (" + (1.0 + n * 0.50) + "x).",
                    ChatFormatting.GRAY);
        }
        for (String id : StarterArts.IDS) {
            if (levels.getOrDefault("scorchedarchitect:" + id, 0) <= 0) continue;
            // The default branch covers every starter-art id other than the two named ones.
            String effect = switch (id) {
                case "ember_arts" -> "Sword: fiery push. Bow: igniting shot.";
                case "gale_arts" -> "Sword: dash. Bow: back-step.";
                default -> "Sword: guard. Bow: highlight target.";
            };
            wrap(lines, effect, ChatFormatting.GRAY);
        }
        List<AugmentCatalog.Rune> runes = AugmentEnchantments.runes(item);
        if (runes.isEmpty()) return;
        // Either Shift key held
        boolean expanded = Minecraft.getInstance().isSameThread()
                && (InputConstants.isKeyDown(InputConstants.KEY_LSHIFT)
                        || InputConstants.isKeyDown(InputConstants.KEY_RSHIFT));
        boolean book = item.is(Items.ENCHANTED_BOOK);
        // Weapons with more than two runes show only a Shift hint until it is held; books always
        // get descriptions.
        if (!book && runes.size() > 2 && !expanded) {
            wrap(lines, "Hold Shift to read each augment's effect.", ChatFormatting.DARK_GRAY);
        } else for (int i = lines.size() - 1; i >= 0; i--) {
            String name = lines.get(i).getString();
            for (AugmentCatalog.Rune r : runes) {
                // A line matches when its text equals the rune's translated enchantment name or
                // its catalog name; only the first matching rune is expanded.
                if (name.equals(I18n.get("enchantment.scorchedarchitect." + r.id()))
                        || name.equals(r.name())) {
                    List<Component> description = new ArrayList<>();
                    wrap(description, I18n.get("enchantment.scorchedarchitect."
                            + r.id() + ".description"), ChatFormatting.GRAY);
                    lines.addAll(i + 1, description);
                    break;
                }
            }
        }
        if (book) {
            // The family hint is taken from the first rune found on the book.
            AugmentCatalog.Rune r = runes.get(0);
            wrap(lines, "For " + (r.family() == AugmentCatalog.Family.BOW
                    ? "Horizon Piercer" : "Cinderwake")
                    + ". Apply or fuse at the Sanctum lodestones.", ChatFormatting.GOLD);
            if (expanded) {
                for (String instruction : AugmentDescriptions.instructions(r))
                    wrap(lines, instruction, ChatFormatting.GRAY);
            } else {
                wrap(lines, AugmentDescriptions.instructions(r).get(0), ChatFormatting.GRAY);
                wrap(lines, "Hold Shift for controls and limitations.",
                        ChatFormatting.DARK_GRAY);
            }
        } else {
            wrap(lines, "Press " + AugmentControls.OPEN.getTranslatedKeyMessage().getString()
                    + " while holding this weapon to switch augments and individual effects on or off.",
                    ChatFormatting.GOLD);
            AugmentProfile profile = AugmentCombat.profile(item);
            if (profile.family() == AugmentCatalog.Family.SWORD && profile.has(6)) {
                wrap(lines,
                        "Hold {use}: classic sword block. Left-click: immediate full-strength strikes. "
                                + "Frontal blocks reduce damage by 50%; timed blocks reduce 80%.",
                        ChatFormatting.GOLD);
            }
            if (profile.awakened()) {
                wrap(lines, AugmentDescriptions.awakened(profile.family()),
                        ChatFormatting.GRAY);
                wrap(lines, profile.family() == AugmentCatalog.Family.BOW
                                ? "Hold {sneak}, fully draw with {use}, then release for Eclipse Genesis. "
                                + "Base cooldown: six seconds; Quickening shortens recovery."
                                : "Hold {sneak} and press {use} for Crownfall. "
                                + "Base cooldown: six seconds; Quickening shortens recovery.",
                        ChatFormatting.GOLD);
            } else if (!profile.signature().isEmpty()) {
                // The profile's signature id is resolved back to its rune so its name and first
                // instruction can be shown.
                AugmentCatalog.Rune r = AugmentCatalog.byId(profile.signature());
                wrap(lines, "Selected secret: " + r.name() + ". Change its form at the Sanctum.",
                        ChatFormatting.GOLD);
                wrap(lines, AugmentDescriptions.instructions(r).get(0), ChatFormatting.GRAY);
            }
            // For two or fewer runes, Shift shows every instruction of each rune, while the
            // collapsed view shows only the first; larger sets rely on the Shift hint added
            // earlier.
            if (runes.size() <= 2 && expanded) {
                for (AugmentCatalog.Rune r : runes)
                    for (String instruction : AugmentDescriptions.instructions(r))
                        wrap(lines, instruction, ChatFormatting.GRAY);
            } else if (runes.size() <= 2) {
                for (AugmentCatalog.Rune r : runes)
                    wrap(lines, AugmentDescriptions.instructions(r).get(0), ChatFormatting.GRAY);
            }
        }
    }

    private AugmentTooltips() {}
}
