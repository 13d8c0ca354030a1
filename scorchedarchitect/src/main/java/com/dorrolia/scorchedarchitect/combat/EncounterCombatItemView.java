package com.dorrolia.scorchedarchitect.combat;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Supplies a vanilla combat view of an Avaritia item while an encounter is
 * active, with its own pooled durability per player.
 */
public final class EncounterCombatItemView {
    private EncounterCombatItemView() {
    }

    /**
     * State for one wrapped action; virtualAmmo is a one-element array so projectile can raise a
     * flag inside the otherwise immutable record.
     */
    private record View(Player player, ItemStack stack, Item original, Item replacement, ItemStack combat,
            boolean[] virtualAmmo) {
    }

    /**
     * Per-player map from "namespace:path:enchantmentHash" to the pooled combat stack, so each
     * enchantment variant of an item wears separately.
     */
    private static final PlayerSideCache<Map<String, ItemStack>> DURABILITY = new PlayerSideCache<>();
    /**
     * Set only while runCombat runs an action; nested calls save and restore the outer View.
     */
    private static final ThreadLocal<View> CURRENT = new ThreadLocal<>();

    /**
     * Undoes the replacement: the wrapped stack reports its real item, every other stack keeps the
     * reported one.
     */
    public static Item original(ItemStack stack, Item reported) {
        View view = CURRENT.get();
        return view != null && view.stack == stack ? view.original : reported;
    }

    public static Item item(ItemStack stack, Item reported) {
        View view = CURRENT.get();
        if (view == null) {
            return reported;
        }
        if (stack == view.stack) {
            return view.replacement;
        }
        // Other stacks touched during the action keep their item, except Avaritia arrows, which
        // vanilla logic sees as plain arrows.
        Identifier id = BuiltInRegistries.ITEM.getKey(reported);
        return reported instanceof ArrowItem && id != null && avaritiaNamespace(id.getNamespace())
                ? Items.ARROW : reported;
    }

    /**
     * Returns null when the stack is not the wrapped one; otherwise a detached copy of the combat
     * view tagged with the original item's id.
     */
    public static ItemStack copyView(ItemStack stack) {
        View view = CURRENT.get();
        return view != null && stack == view.stack
                ? BossDamageItems.markCopy(combatView(view).copy(), EndgameGear.itemId(stack))
                : null;
    }

    public static ItemStack projectile(Player player, ItemStack weapon, ItemStack reported) {
        View view = CURRENT.get();
        if (view != null
                && view.player == player
                && view.stack == weapon
                && view.replacement == Items.BOW
                && reported.isEmpty()) {
            view.virtualAmmo[0] = true;
            return new ItemStack(Items.ARROW);
        }
        return reported;
    }

    private static ItemStack combatView(View view) {
        // After virtual ammo was used, reports Infinity level 1 on a copy, leaving the pooled
        // stack itself unenchanted.
        if (view.virtualAmmo[0] && !view.combat.isEmpty()) {
            ItemStack copy = view.combat.copy();
            copy.enchant(
                    view.player.registryAccess()
                            .lookupOrThrow(Registries.ENCHANTMENT)
                            .getOrThrow(Enchantments.INFINITY),
                    1);
            return copy;
        }
        return view.combat;
    }

    public static ItemStack shieldView(ItemStack stack) {
        View view = CURRENT.get();
        return view != null && stack == view.stack && view.replacement == Items.SHIELD ? view.combat : null;
    }

    /**
     * Inside the matching action, answers from the live pooled stack.
     */
    public static boolean exhausted(Player player, ItemStack stack) {
        View current = CURRENT.get();
        if (current != null && current.player == player && current.stack == stack) {
            return current.combat.isEmpty();
        }
        Map<String, ItemStack> pool = DURABILITY.get(player);
        if (pool == null) {
            return false;
        }
        // Outside an action, any pooled variant of this item counts: for "avaritia:x" every key
        // starting "avaritia:x:" is checked, and one broken entry makes the whole item exhausted.
        Identifier id = BuiltInRegistries.ITEM.getKey(original(stack, stack.getItem()));
        return id != null && pool.entrySet().stream().anyMatch(entry ->
                entry.getKey().startsWith(id + ":") && entry.getValue().isEmpty());
    }

    public static void clear(Player player) {
        DURABILITY.remove(player);
    }

    private record Action(Player player, String id, boolean attack) {
    }

    private static final ThreadLocal<Action> ACTION = new ThreadLocal<>();

    /**
     * Returns "" when no action is tracked or it belongs to another player; attacks report the
     * main-hand item id at call time, other actions the origin captured when tracking began.
     */
    public static String actionItem(Player player) {
        Action current = ACTION.get();
        return current != null && current.player == player
                ? current.attack ? EndgameGear.itemId(player.getMainHandItem()) : current.id
                : "";
    }

    public static <T> T run(Player player, ItemStack stack, Supplier<T> action) {
        return track(player, stack, action, false);
    }

    public static <T> T runAttack(Player player, ItemStack stack, Supplier<T> action) {
        return track(player, stack, action, true);
    }

    /**
     * Records the acting item before entering runCombat and restores any outer Action afterwards,
     * so nested tracking unwinds correctly.
     */
    private static <T> T track(Player player, ItemStack stack, Supplier<T> action, boolean attack) {
        Action previous = ACTION.get();
        ACTION.set(new Action(player, BossDamageItems.origin(stack), attack));
        try {
            return runCombat(player, stack, action);
        } finally {
            if (previous == null) {
                ACTION.remove();
            } else {
                ACTION.set(previous);
            }
        }
    }

    private static <T> T runCombat(Player player, ItemStack stack, Supplier<T> action) {
        // Empty stacks, inactive encounters and non-Avaritia items run the action untouched, with
        // no View set.
        if (stack.isEmpty() || !EncounterGearRules.active(player)) {
            return action.get();
        }
        Item original = original(stack, stack.getItem());
        Identifier id = BuiltInRegistries.ITEM.getKey(original);
        if (id == null || !avaritiaNamespace(id.getNamespace())) {
            return action.get();
        }
        String name = id.getPath();
        // Order matters: "crossbow" contains "bow" and "pickaxe" contains "axe", so the more
        // specific names are tested first. Anything unmatched becomes a stick.
        Item replacement = original instanceof CrossbowItem || name.contains("crossbow")
                ? Items.CROSSBOW : original instanceof BowItem || name.contains("bow")
                ? Items.BOW : original instanceof TridentItem ? Items.TRIDENT
                : name.contains("shield") ? Items.SHIELD
                : name.contains("pickaxe") || name.contains("world_breaker") ? Items.NETHERITE_PICKAXE
                : name.contains("shovel") || name.contains("planet_eater") ? Items.NETHERITE_SHOVEL
                : name.contains("axe") || name.contains("natures_ruin") ? Items.NETHERITE_AXE
                : name.contains("hoe") ? Items.NETHERITE_HOE
                : name.contains("sword") || name.contains("cosmos") ? Items.NETHERITE_SWORD : Items.STICK;
        ItemStack combat = new ItemStack(replacement);
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        for (Object2IntMap.Entry<Holder<Enchantment>> entry
                : stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).entrySet()) {
            // Enchantments from the Avaritia namespaces and non-positive levels are dropped; the
            // rest are capped at their maximum, so a level 10 enchantment with maximum 5 becomes
            // 5.
            boolean nativeAvaritia = entry.getKey().unwrapKey()
                    .map(key -> avaritiaNamespace(key.identifier().getNamespace()))
                    .orElse(false);
            if (nativeAvaritia || entry.getIntValue() <= 0) {
                continue;
            }
            enchantments.set(entry.getKey(),
                    Math.min(entry.getIntValue(), entry.getKey().value().getMaxLevel()));
        }
        combat.set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
        // The key hashes the filtered enchantments, so the same item enchanted differently gets
        // its own durability entry.
        String durabilityKey = id + ":" + combat.getEnchantments().hashCode();
        Map<String, ItemStack> pool = DURABILITY.computeIfAbsent(player, owner -> new HashMap<>());
        // The first stack stored for a key wins; later actions reuse it, carrying earlier wear
        // forward.
        ItemStack existing = pool.putIfAbsent(durabilityKey, combat);
        if (existing != null) {
            combat = existing;
        }
        // Once broken, the pooled combat view stays empty, so later observers
        // see the same worn-out state instead of a fresh durability model for
        // the same logical Avaritia item.
        if (combat.isEmpty()) {
            replacement = Items.STICK;
        }
        View previous = CURRENT.get();
        // A fresh flag array per action keeps virtual ammo from leaking into later actions.
        CURRENT.set(new View(player, stack, original, replacement, combat, new boolean[1]));
        try {
            return action.get();
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    private static boolean avaritiaNamespace(String namespace) {
        return namespace.equals("avaritia") || namespace.equals("avaritia_reborn");
    }

    /**
     * Null unless the stack is the wrapped one; includes the Infinity copy after virtual ammo.
     */
    public static ItemStack enchantmentView(ItemStack stack) {
        View view = CURRENT.get();
        return view != null && stack == view.stack ? combatView(view) : null;
    }

    /**
     * Applies vanilla wear to the pooled combat copy of the current Avaritia
     * item. A broken copy stays broken instead of resetting to full.
     */
    public static boolean wear(ItemStack stack, int amount) {
        View view = CURRENT.get();
        if (view == null || stack != view.stack && stack != view.combat) {
            return false;
        }
        ItemStack combat = view.combat;
        if (combat.isEmpty() || combat.getMaxDamage() <= 0) {
            return true;
        }
        int unbreaking = combat.getEnchantments().entrySet().stream()
                .filter(entry -> entry.getKey().is(Enchantments.UNBREAKING))
                .mapToInt(entry -> entry.getIntValue())
                .findFirst()
                .orElse(0);
        // Each point of wear lands with chance 1/(unbreaking+1): Unbreaking III gives each point a
        // 1 in 4 chance.
        int worn = 0;
        for (int i = 0; i < amount; i++) {
            if (view.player.getRandom().nextInt(unbreaking + 1) == 0) {
                worn++;
            }
        }
        combat.setDamageValue(combat.getDamageValue() + worn);
        // Reaching max damage empties the pooled stack, which later actions see as broken, and
        // cancels any ongoing use.
        if (combat.getDamageValue() >= combat.getMaxDamage()) {
            combat.setCount(0);
            view.player.stopUsingItem();
            view.player.sendOverlayMessage(Component.literal("Your encounter weapon is worn out. Switch equipment."));
        }
        return true;
    }
}
