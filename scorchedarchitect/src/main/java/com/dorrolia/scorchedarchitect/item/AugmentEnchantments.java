/*
 * Reads and writes this mod's rune enchantments on its two weapon kinds and on enchanted books,
 * and keeps per-item rune settings in custom data. levels flattens an item's enchantment component
 * into a map keyed by identifier strings, and runes turns the mod-namespaced entries into catalog
 * runes; most other methods build on these two. replace rebuilds the whole component from such a
 * map through the enchantment registry and then refreshes the book model. Custom data holds the
 * selected secret form, the disabled-rune bits and a comma-separated list of disabled forms.
 * configure checks a player's request against the item's current mask before it writes all three.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.core.AugmentCatalog;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public final class AugmentEnchantments {
    /**
     * Unknown mod ids and non-mod enchantments are dropped, so the list can be shorter than
     * levels(item); fusion and applyBook compare the two sizes to reject books that carry anything
     * else.
     */
    public static List<AugmentCatalog.Rune> runes(ItemStack item) {
        var out = new ArrayList<AugmentCatalog.Rune>();
        for (var e : levels(item).entrySet()) {
            if (e.getKey().startsWith("scorchedarchitect:") && e.getValue() >= 1) {
                var r = AugmentCatalog.byId(e.getKey().substring("scorchedarchitect:".length()));
                if (r != null) out.add(r);
            }
        }
        return List.copyOf(out);
    }

    /**
     * Any other item gives null, which the rest of this class treats as not augmentable.
     */
    public static AugmentCatalog.Family family(ItemStack item) {
        return item.getItem() instanceof HorizonPiercerItem ? AugmentCatalog.Family.BOW
            : item.getItem() instanceof CinderwakeItem ? AugmentCatalog.Family.SWORD
            : null;
    }

    /**
     * Only runes of the item's own family feed the catalog mask.
     */
    public static int mask(ItemStack item) {
        AugmentCatalog.Family f = family(item);
        return AugmentCatalog.mask(runes(item).stream().filter(r -> r.family() == f).toList());
    }

    /**
     * Awakened means all ten low mask bits are set.
     */
    public static boolean awakened(ItemStack item) {
        return family(item) != null && mask(item) == 0b1111111111;
    }

    public static ItemStack book(AugmentCatalog.Rune rune, Level level) {
        ItemStack b = new ItemStack(Items.ENCHANTED_BOOK);
        replace(b, Map.of("scorchedarchitect:" + rune.id(), 1), level);
        return b;
    }

    /**
     * Both inputs must be books whose every stored enchantment is a known rune; a book holding one
     * rune plus a vanilla enchantment has levels size 2 against runes size 1 and is rejected. An
     * empty merge result also yields EMPTY, and each merged rune is stored at level 1.
     */
    public static ItemStack fusion(ItemStack a, ItemStack b, Level level) {
        var x = runes(a);
        var y = runes(b);
        if (!a.is(Items.ENCHANTED_BOOK) || !b.is(Items.ENCHANTED_BOOK) || x.isEmpty() || y.isEmpty()
            || levels(a).size() != x.size() || levels(b).size() != y.size()) {
            return ItemStack.EMPTY;
        }
        var all = new ArrayList<>(x);
        all.addAll(y);
        var merged = AugmentCatalog.merge(all);
        if (merged.isEmpty()) return ItemStack.EMPTY;
        var data = new LinkedHashMap<String, Integer>();
        for (var r : merged) data.put("scorchedarchitect:" + r.id(), 1);
        var result = new ItemStack(Items.ENCHANTED_BOOK);
        replace(result, data, level);
        return result;
    }

    /**
     * The rune with the most mask bits wins, and ties go to the alphabetically first id; for masks
     * with 3 bits and 1 bit, the 3-bit rune is chosen. Returns null when the item has no runes.
     */
    public static AugmentCatalog.Rune cover(ItemStack item) {
        return runes(item).stream()
            .sorted(Comparator.comparingInt((AugmentCatalog.Rune r) -> -Integer.bitCount(r.mask()))
                .thenComparing(AugmentCatalog.Rune::id))
            .findFirst()
            .orElse(null);
    }

    /**
     * Works on a copy, so the input item is left as it was. Existing enchantments survive because
     * the map starts from the copy's levels. The combined set must pass AugmentCatalog.valid and
     * stay within the item's family.
     */
    public static ItemStack applyBook(ItemStack item, ItemStack book, Level level) {
        var family = family(item);
        var incoming = runes(book);
        if (family == null || !book.is(Items.ENCHANTED_BOOK) || incoming.isEmpty() || incoming.size() != levels(book).size()) {
            return ItemStack.EMPTY;
        }
        var all = new ArrayList<>(runes(item));
        all.addAll(incoming);
        if (!AugmentCatalog.valid(all) || all.stream().anyMatch(r -> r.family() != family)) return ItemStack.EMPTY;
        var result = item.copy();
        var enchantments = levels(result);
        for (var r : incoming) enchantments.put("scorchedarchitect:" + r.id(), 1);
        replace(result, enchantments, level);
        return result;
    }

    /**
     * Builds one book per entry without changing the item. Non-rune enchantments keep their level,
     * and each rune is split into base runes at level 1. A base reached from two runes gives only
     * one book, because the map key repeats.
     */
    public static List<ItemStack> extractBooks(ItemStack item, Level level) {
        var result = new LinkedHashMap<String, Integer>();
        for (var e : levels(item).entrySet()) {
            AugmentCatalog.Rune r = e.getKey().startsWith("scorchedarchitect:")
                ? AugmentCatalog.byId(e.getKey().substring("scorchedarchitect:".length()))
                : null;
            if (r == null) {
                result.merge(e.getKey(), e.getValue(), Math::max);
                continue;
            }
            for (var base : AugmentCatalog.split(r)) result.put("scorchedarchitect:" + base.id(), 1);
        }
        var books = new ArrayList<ItemStack>();
        for (var e : result.entrySet()) {
            var b = new ItemStack(Items.ENCHANTED_BOOK);
            replace(b, Map.of(e.getKey(), e.getValue()), level);
            books.add(b);
        }
        return books;
    }

    /**
     * Returns 0 when the vanilla enchantment is absent.
     */
    public static int vanillaLevel(ItemStack item, String name) {
        return levels(item).getOrDefault("minecraft:" + name, 0);
    }

    private static Identifier ID(String s) { return Identifier.parse(s); }

    /**
     * Books are read from STORED_ENCHANTMENTS and other items from ENCHANTMENTS; holders without a
     * registry key are skipped.
     */
    public static Map<String, Integer> levels(ItemStack item) {
        var result = new LinkedHashMap<String, Integer>();
        var component = item.getOrDefault(
            item.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS,
            ItemEnchantments.EMPTY
        );
        for (var e : component.keySet()) e.unwrapKey().ifPresent(k -> result.put(k.identifier().toString(), component.getLevel(e)));
        return result;
    }

    /**
     * Replaces the component outright rather than merging into it; an id that is not in the
     * enchantment registry makes getOrThrow throw.
     */
    public static void replace(ItemStack item, Map<String, Integer> data, Level level) {
        var registry = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        var result = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        for (var e : data.entrySet()) {
            result.set(registry.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, ID(e.getKey()))), e.getValue());
        }
        item.set(item.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS, result.toImmutable());
        // The cover rune may have changed, so the book's model is updated after every write.
        refreshBookModel(item);
    }

    /**
     * Returns an empty string when no form has been selected.
     */
    public static String selected(ItemStack item) {
        var tag = item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.getStringOr("ArchitectAugmentForm", "");
    }

    /**
     * copyTag gives a detached copy, so the edited tag must be set back for the change to stick.
     */
    public static void select(ItemStack item, String id) {
        var tag = item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putString("ArchitectAugmentForm", id);
        item.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Secret forms are sorted by id; indexOf is -1 when the stored form is not among them, so
     * (−1+1) % n picks the first. With [a, b, c], b moves to c and c wraps to a. With fewer than
     * two forms, or on an awakened item, nothing changes and the method returns false.
     */
    public static boolean cycle(ItemStack item) {
        var forms = runes(item).stream().filter(AugmentCatalog.Rune::secret).map(AugmentCatalog.Rune::id).sorted().toList();
        if (forms.size() < 2 || awakened(item)) return false;
        int index = forms.indexOf(selected(item));
        select(item, forms.get((index + 1) % forms.size()));
        return true;
    }

    /**
     * Marks each rune id on the item as known under PlayerPersisted/ArchitectAlchemyRecipes. Both
     * compounds are put back so that the change is stored even when they did not exist before.
     */
    public static void discover(ServerPlayer player, ItemStack item) {
        refreshBookModel(item);
        var runes = runes(item);
        if (runes.isEmpty()) return;
        var data = player.getPersistentData().getCompoundOrEmpty("PlayerPersisted");
        var known = data.getCompoundOrEmpty("ArchitectAlchemyRecipes");
        for (var rune : runes) known.putBoolean(rune.id(), true);
        data.put("ArchitectAlchemyRecipes", known);
        player.getPersistentData().put("PlayerPersisted", data);
    }

    /**
     * Non-books are left alone. A book with runes gets its cover rune's model. Otherwise it is
     * reset to the vanilla book only when it has no model or still shows a mod augment model, so
     * any other custom model is kept.
     */
    public static void refreshBookModel(ItemStack item) {
        if (!item.is(Items.ENCHANTED_BOOK)) return;
        var r = cover(item);
        var existing = item.get(DataComponents.ITEM_MODEL);
        if (r != null) item.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("scorchedarchitect", "augments/" + r.id()));
        else if (existing == null || existing.toString().startsWith("scorchedarchitect:augments/")) {
            item.set(DataComponents.ITEM_MODEL, Identifier.withDefaultNamespace("enchanted_book"));
        }
    }

    /**
     * Same result as book, but it needs only a registry provider and no Level.
     */
    public static ItemStack creativeBook(AugmentCatalog.Rune rune, HolderLookup.Provider provider) {
        var registry = provider.lookupOrThrow(Registries.ENCHANTMENT);
        var enchant = registry.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, ID("scorchedarchitect:" + rune.id())));
        var data = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        data.set(enchant, 1);
        var book = new ItemStack(Items.ENCHANTED_BOOK);
        book.set(DataComponents.STORED_ENCHANTMENTS, data.toImmutable());
        refreshBookModel(book);
        return book;
    }

    /**
     * Clipped to the ten rune bits, and 0 when unset.
     */
    public static int disabled(ItemStack item) {
        return item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getIntOr("ArchitectDisabledAugments", 0) & 0b1111111111;
    }

    /**
     * Stored bits are clipped to the runes the item has: bits 0b11 on an item with mask 0b10 store
     * 0b10.
     */
    public static void disable(ItemStack item, int bits) {
        var tag = item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putInt("ArchitectDisabledAugments", bits & mask(item));
        item.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static int activeMask(ItemStack item) {
        return mask(item) & ~disabled(item);
    }

    /**
     * A rune whose mask bits are all active is kept whole. Otherwise only its base runes that have
     * at least one active bit are added; a rune with mask 0b011 under active 0b001 yields just the
     * base covering bit 0.
     */
    public static List<AugmentCatalog.Rune> activeRunes(ItemStack item) {
        int active = activeMask(item);
        var result = new ArrayList<AugmentCatalog.Rune>();
        for (var r : runes(item)) {
            if ((r.mask() & active) == r.mask()) result.add(r);
            else for (var base : AugmentCatalog.split(r)) if ((base.mask() & active) != 0) result.add(base);
        }
        return List.copyOf(result);
    }

    /**
     * Passes on the item's current disabled forms, so this overload leaves that list as it is. The
     * slot is clamped only for this lookup; the main overload still rejects slots out of range.
     */
    public static boolean configure(ServerPlayer p, int slot, int expectedMask, int bits, String form) {
        return configure(p, slot, expectedMask, bits, form,
            disabledForms(p.getInventory().getItem(Math.max(0, Math.min(35, slot)))));
    }

    /**
     * Rejects dead or spectating players, slots outside 0–35 and bits outside ten bits.
     * expectedMask must equal the item's current mask, so a stale request fails, and bits must lie
     * within it. The form must be empty or one of the item's secret runes. Each non-empty entry of
     * off must be one of the two awakened form ids or an owned secret rune. Only then are all
     * three settings written, and the inventory change is pushed to the client.
     */
    public static boolean configure(ServerPlayer p, int slot, int expectedMask, int bits, String form, String off) {
        if (!p.isAlive() || p.isSpectator() || slot < 0 || slot > 35 || bits < 0 || bits > 1023) return false;
        ItemStack item = p.getInventory().getItem(slot);
        if (family(item) == null || mask(item) != expectedMask || (bits & ~expectedMask) != 0) return false;
        if (!form.isEmpty() && runes(item).stream().noneMatch(r -> r.secret() && r.id().equals(form))) return false;
        if (off.length() > 1024) return false;
        for (var id : off.split(",")) if (!id.isEmpty() && !id.equals("eclipse_genesis") && !id.equals("crownfall")
            && runes(item).stream().noneMatch(r -> r.secret() && r.id().equals(id))) return false;
        disableForms(item, off);
        disable(item, bits);
        select(item, form);
        p.getInventory().setChanged();
        p.inventoryMenu.broadcastChanges();
        return true;
    }

    /**
     * Puts every base rune of the family on the weapon at level 1; any family other than BOW gives
     * a Cinderwake.
     */
    public static ItemStack awakenedCreative(AugmentCatalog.Family family, HolderLookup.Provider provider) {
        ItemStack item = new ItemStack(family == AugmentCatalog.Family.BOW ? (ItemLike) ItemRegistry.HORIZON_PIERCER.get() : (ItemLike) ItemRegistry.CINDERWAKE.get());
        var levels = new LinkedHashMap<String, Integer>();
        for (var r : AugmentCatalog.ALL_RUNES) if (r.family() == family && r.base()) levels.put("scorchedarchitect:" + r.id(), 1);
        var values = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        var registry = provider.lookupOrThrow(Registries.ENCHANTMENT);
        for (var id : levels.keySet()) values.set(registry.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, ID(id))), 1);
        item.set(DataComponents.ENCHANTMENTS, values.toImmutable());
        return item;
    }

    public static String disabledForms(ItemStack item) {
        return item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr("ArchitectDisabledForms", "");
    }

    /**
     * Matches whole comma-separated entries, not substrings.
     */
    public static boolean specialEnabled(ItemStack item, String form) {
        return !Arrays.asList(disabledForms(item).split(",")).contains(form);
    }

    /**
     * An awakened item offers only its family's awakened form, or "" when that form is disabled.
     * Otherwise it takes the enabled secret runes sorted by id, returns the selected one if it is
     * among them, falls back to the first, and returns "" when none remain.
     */
    public static String special(ItemStack item) {
        if (awakened(item)) {
            String id = family(item) == AugmentCatalog.Family.BOW ? "eclipse_genesis" : "crownfall";
            return specialEnabled(item, id) ? id : "";
        }
        var forms = runes(item).stream().filter(AugmentCatalog.Rune::secret).filter(r -> specialEnabled(item, r.id()))
            .sorted(Comparator.comparing(AugmentCatalog.Rune::id)).toList();
        return forms.stream().filter(r -> r.id().equals(selected(item))).findFirst().orElse(forms.isEmpty() ? null : forms.get(0)) == null
            ? "" : forms.stream().filter(r -> r.id().equals(selected(item))).findFirst().orElse(forms.get(0)).id();
    }

    /**
     * Stores the string unchecked; configure validates it first.
     */
    public static void disableForms(ItemStack item, String off) {
        var n = item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        n.putString("ArchitectDisabledForms", off);
        item.set(DataComponents.CUSTOM_DATA, CustomData.of(n));
    }

    private AugmentEnchantments() {}
}
