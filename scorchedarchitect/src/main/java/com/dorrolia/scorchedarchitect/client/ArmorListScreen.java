/*
 * Lets a player edit one list-style config option as comma-separated text on a full screen, then
 * hands the result back to the caller through a callback. Every edit flows through the box's
 * responder into value and then validate. validate parses the text with the option and, for the
 * attunement-recipe option only, runs the recipe draft check and builds a preview. The confirm
 * button is enabled only while validate finds no error, and confirming passes value to accept
 * before returning to the parent screen. Help and example text depend on the option key, and a
 * hotbar button can fill a recipe draft from the player's first nine inventory slots.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.config.ConfigOptions;
import com.dorrolia.scorchedarchitect.ritual.AttunementRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Full-size dedicated draft editor for list and attunement-recipe settings. */
final class ArmorListScreen extends Screen {
    private final Screen parent;
    private final ConfigOptions.Option option;
    private final Consumer<String> accept;
    /**
     * Current draft text; it outlives init, so a rebuilt screen, for example after a resize,
     * refills the box from it.
     */
    private String value;
    private String error = "";
    private String preview = "";
    private EditBox input;
    private Button done;

    ArmorListScreen(Screen parent, ConfigOptions.Option option, String value, Consumer<String> accept) {
        super(Component.literal(option.title()));
        this.parent = parent;
        this.option = option;
        this.value = value;
        this.accept = accept;
    }

    @Override
    protected void init() {
        input = new EditBox(font, 20, 90, width - 40, 24, title);
        // Caps the draft at 4096 characters.
        input.setMaxLength(4096);
        input.setValue(value);
        // Keeps value in step with every edit and revalidates, so the confirm button's state
        // reflects the latest text.
        input.setResponder(s -> {
            value = s;
            validate();
        });
        addRenderableWidget(input);
        // Confirming is the only path that calls accept; Cancel and onClose return to the parent
        // without it.
        done = addRenderableWidget(Button.builder(Component.literal("Use this list"), b -> {
            accept.accept(value);
            minecraft.gui.setScreen(parent);
        }).bounds(width / 2 - 105, height - 40, 100, 20).build());
        // The hotbar button is added only when recipe() is true.
        if (recipe()) addRenderableWidget(Button.builder(Component.literal("Use my hotbar items"), b -> hotbar())
                .bounds(width / 2 - 105, height - 64, 210, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(width / 2 + 5, height - 40, 100, 20).build());
        validate();
    }

    /**
     * Exact key match, so every other option gets the list help and example text instead.
     */
    private boolean recipe() {
        return option.key().equals("attunementRitual.ingredients");
    }

    /**
     * Three cases by key: the recipe option, any key starting with bossDamageItems., and every
     * other list option.
     */
    private String help() {
        return recipe() ? "Each entry is one offering slot on every pedestal, separated by commas. "
                + "Put an amount after an item, like minecraft:end_stone x4; no amount means one. Any vanilla or modded item "
                + "works (F3+H shows item IDs in tooltips). Or lay the offerings out in your hotbar and use the hotbar button. "
                + "Save this draft on the settings screen."
                : option.key().startsWith("bossDamageItems.") ? "Enter item IDs, namespace:* or #item tags, separated by commas. "
                + "An empty whitelist allows every weapon; an empty blacklist blocks nothing. The blacklist takes priority. "
                + "Save this draft on the settings screen."
                : "Enter allowed item IDs or #item-tag IDs, separated by commas. An empty list uses this edition's default "
                + "armor. This changes a draft; save it on the settings screen.";
    }

    private String example() {
        return recipe() ? "Example: minecraft:netherite_ingot, minecraft:end_stone x4, minecraft:nether_star"
                : option.key().startsWith("bossDamageItems.") ? "Example whitelist: avaritia:*, avaritia_reborn:*"
                : "Example: minecraft:netherite_chestplate, minecraft:elytra";
    }

    /**
     * Reads inventory slots 0 to 8, turns them into recipe text, and on success replaces the draft
     * and revalidates. With no player, or when describe returns empty text, it leaves the draft
     * unchanged and only sets an error.
     */
    private void hotbar() {
        if (minecraft == null || minecraft.player == null) {
            preview = "";
            error = "Join a world to read your hotbar.";
            return;
        }
        ArrayList<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < 9; i++) stacks.add(minecraft.player.getInventory().getItem(i));
        String text = AttunementRecipe.describe(stacks);
        if (text.isEmpty()) {
            preview = "";
            error = "Your hotbar is empty. Put the offerings in your hotbar, in the amounts each pedestal should "
                    + "need, then press the button again.";
            return;
        }
        value = text;
        input.setValue(text);
        validate();
    }

    private void validate() {
        // Clears the preview first, so an old preview is not kept once the new text fails.
        preview = "";
        try {
            // Parse failures surface as IllegalArgumentException and land in the catch below with
            // their message.
            Object parsed = option.parse(value);
            error = "";
            if (recipe() && parsed instanceof List<?> list) {
                String problem = AttunementRecipe.draftProblem(list);
                // Rethrowing a draft problem sends it down the same path as a parse error: the
                // message is shown and confirm is disabled.
                if (problem != null) throw new IllegalArgumentException(problem);
                preview = AttunementRecipe.preview(list);
            }
            // The null guard keeps validate from failing if it runs before done has been assigned.
            if (done != null) done.active = true;
        } catch (IllegalArgumentException e) {
            error = e.getMessage();
            if (done != null) done.active = false;
        }
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int x, int y, float partial) {
        PortGui.centered(g, font, title, width / 2, 22, 0xffe6d3ab);
        PortGui.wrap(g, font, Component.literal(help()), 20, 44, width - 40, 0xffc5d0db);
        PortGui.wrap(g, font, Component.literal(example()), 20, 125, width - 40, 0xff9cb8d0);
        PortGui.wrap(g, font, Component.literal(error), 20, 155, width - 40, 0xffff8d85);
        PortGui.wrap(g, font, Component.literal(preview), 20, 155, width - 40, 0xffb9e3b4);
        // Widgets are drawn after the text, so they sit on top of it.
        super.extractRenderState(g, x, y, partial);
    }

    @Override public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override public boolean isPauseScreen() {
        return true;
    }
}
