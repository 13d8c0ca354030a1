package com.dorrolia.scorchedarchitect.ritual;

import com.dorrolia.scorchedarchitect.combat.BossDamageItems;
import com.dorrolia.scorchedarchitect.combat.EndgameGear;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.AttunementRecipeRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The Attunement recipe, resolved from configuration.
 *
 * <p>The world chooses the offerings; this class turns that choice into the set of pedestal
 * cells that the guide text, the pedestal layout and the ritual checks all read.
 */
public final class AttunementRecipe {
    private AttunementRecipe() {}

    /** The recipe as configured, resolved into pedestal cells. */
    private record Resolved(List<String> source, List<AttunementRecipeRules.Ingredient> slots, String problem) {}

    private static volatile Resolved cache;

    /**
     * problem is null for a playable recipe. slots never has more than twelve cells, even when
     * problem reports more: 14 cells give 12 slots and "the offerings need 14 slots…".
     */
    private static Resolved resolve(List<String> source, List<AttunementRecipeRules.Ingredient> entries) {
        // An unknown item is reported ahead of an oversized layout.
        String invalid = null;
        for (AttunementRecipeRules.Ingredient entry : entries) {
            if (!entry.tag() && BossDamageItems.item(entry.id()) == null) {
                invalid = "\"" + entry.id() + "\" is not an item in this game";
                break;
            }
        }

        List<AttunementRecipeRules.Ingredient> cells = AttunementRecipeRules.slots(
                entries, AttunementRecipe::stackSize);

        String failure = invalid;
        // A pedestal shows at most twelve offering cells.
        if (failure == null && cells.size() > 12) {
            failure = "the offerings need " + cells.size() + " slots and a pedestal can show 12";
        }
        // The cells are truncated but still returned, so pedestals and previews can show something
        // while the problem is reported.
        return new Resolved(source, List.copyOf(cells.subList(0, Math.min(cells.size(), 12))), failure);
    }

    private static Resolved current() {
        // The layout follows the live config value and is resolved again whenever it changes.
        List<? extends String> configured;
        try {
            configured = ArchitectConfig.ATTUNEMENT_INGREDIENTS.get();
        } catch (RuntimeException unloaded) {
            // Before the config is loaded, the default recipe stands in.
            configured = AttunementRecipeRules.DEFAULT;
        }

        // Reads the volatile field once, so this call works on one consistent Resolved.
        Resolved now = cache;
        if (now == null || !now.source().equals(configured)) {
            // Stores a copy, so a later change to the config list still fails the equality check
            // and forces a new resolve.
            now = resolve(new ArrayList<>(configured), AttunementRecipeRules.entries(configured));
            cache = now;
        }
        return now;
    }

    /** The offerings each pedestal shows; also the consumption plan for a live ritual. */
    public static List<AttunementRecipeRules.Ingredient> slots() {
        return current().slots();
    }

    public static String id(ItemStack stack) {
        return stack.isEmpty() ? "" : EndgameGear.itemId(stack);
    }

    public static boolean matches(AttunementRecipeRules.Ingredient slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        String id = id(stack);
        // A tag id has its first character dropped before the tag lookup. A plain id must match
        // exactly.
        return slot.tag() ? BossDamageItems.tag(id, slot.id().substring(1)) : slot.id().equals(id);
    }

    /** The stack a pedestal shows for a cell. Empty for a tag: a tag is not an item. */
    public static ItemStack sample(AttunementRecipeRules.Ingredient slot) {
        if (slot.tag()) return ItemStack.EMPTY;
        Item item = BossDamageItems.item(slot.id());
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    /** How large a stack this cell may hold; 64 when there is no sample item. */
    private static int stackSize(AttunementRecipeRules.Ingredient cell) {
        ItemStack defaults = sample(cell);
        return defaults.isEmpty() ? 64 : defaults.getMaxStackSize();
    }

    /** Whether a dropped stack may be accepted by that cell. */
    public static boolean accepts(int slot, ItemStack stack) {
        List<AttunementRecipeRules.Ingredient> cells = slots();
        return slot >= 0 && slot < cells.size() && matches(cells.get(slot), stack);
    }

    /**
     * held may be shorter than the cells; missing entries count as empty. Entries beyond the cells
     * are ignored.
     */
    public static boolean satisfied(ItemStack[] held) {
        Resolved now = current();
        // A misconfigured recipe is never satisfied, even if the shown cells are filled.
        if (now.problem() != null) return false;
        List<AttunementRecipeRules.Ingredient> cells = now.slots();
        int[] present = new int[cells.size()];
        boolean[] matching = new boolean[cells.size()];
        for (int i = 0; i < cells.size(); i++) {
            ItemStack stack = i < held.length ? held[i] : ItemStack.EMPTY;
            present[i] = stack.isEmpty() ? 0 : stack.getCount();
            matching[i] = matches(cells.get(i), stack);
        }
        return AttunementRecipeRules.satisfied(AttunementRecipeRules.lack(cells, present, matching));
    }

    /**
     * Null when not satisfied. The array has held's length, and slots past the last cell take 0.
     */
    public static int[] consumption(ItemStack[] held) {
        if (!satisfied(held)) return null;
        List<AttunementRecipeRules.Ingredient> cells = slots();
        // Each cell takes exactly its asked amount. A surplus stays in the slot.
        int[] take = new int[held.length];
        for (int i = 0; i < cells.size() && i < held.length; i++) take[i] = cells.get(i).amount();
        return take;
    }

    /** How many of a stack its cell keeps: at most the amount the cell asks for, none on a mismatch. */
    public static int keeps(int slot, ItemStack stack) {
        List<AttunementRecipeRules.Ingredient> cells = slots();
        return slot >= 0 && slot < cells.size() && matches(cells.get(slot), stack)
                ? Math.min(stack.getCount(), cells.get(slot).amount()) : 0;
    }

    /** The human name of a cell: the item's name when it is one, a plain description for a tag. */
    private static String name(AttunementRecipeRules.Ingredient cell) {
        if (cell.tag()) return "any " + cell.id() + " item";
        ItemStack stack = sample(cell);
        return stack.isEmpty() ? cell.id() : stack.getHoverName().getString();
    }

    /** A cell spelled out with its count, or why its item is unknown. */
    public static String label(AttunementRecipeRules.Ingredient cell) {
        if (cell.tag()) return cell.amount() + " of any " + cell.id() + " item";
        ItemStack stack = sample(cell);
        return stack.isEmpty() ? "\"" + cell.id() + "\" is not an item in this game"
                : cell.amount() + " " + name(cell);
    }

    /**
     * Items as a list: "1 Netherite Pickaxe, 2 Iron Ingots and 8 Oak Logs".
     *
     * <p>{@code totalled} sums an item held in several slots and joins the last entry with "and".
     */
    private static String listed(List<AttunementRecipeRules.Ingredient> cells, boolean totalled) {
        List<AttunementRecipeRules.Ingredient> shown = totalled ? AttunementRecipeRules.totals(cells) : cells;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < shown.size(); i++) {
            // The final " and " applies only to the totalled form.
            if (i > 0) text.append(i == shown.size() - 1 && totalled ? " and " : ", ");
            text.append(shown.get(i).amount()).append(' ').append(name(shown.get(i)));
        }
        return text.toString();
    }

    /** The reason the ritual cannot begin yet, in plain gameplay words. */
    public static String startHint() {
        Resolved now = current();
        if (now.problem() != null) {
            return "The ritual offerings are misconfigured: " + now.problem()
                    + ". Ask the world owner to fix attunementRitual.ingredients.";
        }
        return now.slots().isEmpty()
                ? "Prepare all four pedestals with an unattuned item."
                : "Prepare all four pedestals with an unattuned item and "
                + listed(now.slots(), true) + ".";
    }

    public static String guide() {
        Resolved now = current();
        String offerings;
        if (now.problem() != null) {
            offerings = "The offerings for this world are misconfigured: " + now.problem() + ".";
        } else { offerings = now.slots().isEmpty()
                ? "This world asks for no further offerings."
                : "Each pedestal shows one slot for every offering, outlined with its item."
                + " Fill them all: " + listed(now.slots(), true) + ".";
        }
        return offerings + "\n\nOnce all four are ready, choose Begin ritual. "
                + "Collect and equip the finished armor.";
    }

    /** The stacks a pedestal lays out, one per cell, sized to its cell. */
    public static ItemStack[] layout() {
        List<AttunementRecipeRules.Ingredient> cells = slots();
        ItemStack[] shown = new ItemStack[cells.size()];
        for (int i = 0; i < shown.length; i++) {
            ItemStack stack = sample(cells.get(i));
            if (!stack.isEmpty()) stack.setCount(cells.get(i).amount());
            shown[i] = stack;
        }
        return shown;
    }

    /**
     * Why a typed list of offerings is not accepted, or null when it is.
     *
     * <p>The grammar is checked by {@link AttunementRecipeRules#problem}; this adds the rules
     * that need the game, such as the item having to exist.
     */
    public static String draftProblem(List<?> tiers) {
        String form = AttunementRecipeRules.problem(tiers);
        if (form != null) return form;

        // Resolving with an empty source leaves the live cache untouched.
        String playable = resolve(List.of(), AttunementRecipeRules.entries(tiers)).problem();
        if (playable == null) return null;

        // Capitalises the first letter, because resolve's messages start in lower case for use
        // mid-sentence.
        return Character.toUpperCase(playable.charAt(0)) + playable.substring(1)
                + ". Check the spelling, or put the item in your hotbar and use the hotbar button.";
    }

    /** What the listed offerings become on a pedestal, name by name. */
    public static String preview(List<?> tiers) {
        List<AttunementRecipeRules.Ingredient> cells = resolve(
                List.of(), AttunementRecipeRules.entries(tiers)).slots();

        return cells.isEmpty() ? "Each pedestal will show no offering slots; only the item to attune."
                : "Each pedestal will show " + cells.size()
                + (cells.size() == 1 ? " offering slot: " : " offering slots: ") + listed(cells, false) + ".";
    }

    /** A list of stacks turned back into the typed grammar, in the order offered. */
    public static String describe(Iterable<ItemStack> stacks) {
        ArrayList<String> tiers = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) continue;
            String id = id(stack);
            if (!id.isEmpty()) tiers.add(new AttunementRecipeRules.Ingredient(id, stack.getCount()).text());
        }
        return String.join(", ", tiers);
    }
}
