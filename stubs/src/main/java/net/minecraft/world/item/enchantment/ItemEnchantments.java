// Stand-in for Minecraft's net.minecraft.world.item.enchantment.ItemEnchantments, written from the mod's callers.
package net.minecraft.world.item.enchantment;

import java.util.Set;
import java.util.function.Predicate;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.core.Holder;

/** The enchantments on an item and their levels. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntOpenHashMap<>());

    private final Object2IntOpenHashMap<Holder<Enchantment>> enchantments;

    ItemEnchantments(Object2IntOpenHashMap<Holder<Enchantment>> enchantments) { this.enchantments = enchantments; }

    /**
     * Enchantment id to level. The ids are looked up in the running server's enchantment registry
     * (a data-driven registry); one it doesn't know is dropped.
     */
    public static final com.mojang.serialization.Codec<ItemEnchantments> CODEC = com.mojang.serialization.Codec
        .unboundedMap(net.minecraft.resources.Identifier.CODEC, com.mojang.serialization.Codec.intRange(1, 255))
        .xmap(ItemEnchantments::fromIds, ItemEnchantments::toIds);

    private static ItemEnchantments fromIds(java.util.Map<net.minecraft.resources.Identifier, Integer> ids) {
        Object2IntOpenHashMap<Holder<Enchantment>> map = new Object2IntOpenHashMap<>();
        var server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        // With no running server every entry is dropped and the result is empty, whereas the game
        // decodes these ids against the registries handed to its codec.
        if (server == null) return new ItemEnchantments(map);
        var registry = server.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT);
        ids.forEach((id, level) -> registry.get(id).ifPresent(holder -> map.put(holder, (int) level)));
        return new ItemEnchantments(map);
    }

    /**
     * Holders without a registry key, such as those made by Holder.direct, are left out when
     * encoding.
     */
    private java.util.Map<net.minecraft.resources.Identifier, Integer> toIds() {
        java.util.Map<net.minecraft.resources.Identifier, Integer> ids = new java.util.LinkedHashMap<>();
        for (Object2IntMap.Entry<Holder<Enchantment>> e : enchantments.object2IntEntrySet())
            e.getKey().unwrapKey().ifPresent(key -> ids.put(key.identifier(), e.getIntValue()));
        return ids;
    }

    /**
     * Matches a holder by identity or by an equal enchantment value, rather than only by holder
     * equality as the game's map lookup does; with no match the level is 0.
     */
    public int getLevel(Holder<Enchantment> enchantment) {
        for (Object2IntMap.Entry<Holder<Enchantment>> e : enchantments.object2IntEntrySet())
            if (e.getKey() == enchantment || e.getKey().value().equals(enchantment.value())) return e.getIntValue();
        return 0;
    }
    public Set<Holder<Enchantment>> keySet() { return java.util.Collections.unmodifiableSet(enchantments.keySet()); }
    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() { return java.util.Collections.unmodifiableSet(enchantments.object2IntEntrySet()); }
    public int size() { return enchantments.size(); }
    public boolean isEmpty() { return enchantments.isEmpty(); }

    @Override public boolean equals(Object o) { return o == this || o instanceof ItemEnchantments e && e.enchantments.equals(enchantments); }
    @Override public int hashCode() { return enchantments.hashCode(); }
    @Override public String toString() { return "ItemEnchantments" + enchantments; }

    public static class Mutable {
        private final Object2IntOpenHashMap<Holder<Enchantment>> enchantments = new Object2IntOpenHashMap<>();

        public Mutable(ItemEnchantments from) { enchantments.putAll(from.enchantments); }

        /** Sets the level; zero or less removes it. */
        public void set(Holder<Enchantment> enchantment, int level) {
            Holder<Enchantment> key = find(enchantment);
            if (level <= 0) enchantments.removeInt(key); else enchantments.put(key, Math.min(level, 255));
        }
        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) enchantments.merge(find(enchantment), Math.min(level, 255), Integer::max);
        }
        public void removeIf(Predicate<Holder<Enchantment>> predicate) { enchantments.keySet().removeIf(predicate); }
        public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getInt(find(enchantment)); }
        public Set<Holder<Enchantment>> keySet() { return enchantments.keySet(); }
        public ItemEnchantments toImmutable() { return new ItemEnchantments(new Object2IntOpenHashMap<>(enchantments)); }

        private Holder<Enchantment> find(Holder<Enchantment> enchantment) {
            for (Holder<Enchantment> h : enchantments.keySet()) if (h == enchantment || h.value().equals(enchantment.value())) return h;
            return enchantment;
        }
    }
}
