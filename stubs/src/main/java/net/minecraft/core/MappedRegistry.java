// Stand-in for Minecraft's net.minecraft.core.MappedRegistry, written from the mod's callers.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A registry that maps ids to objects in registration order. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private final Map<TagKey<T>, List<ResourceKey<T>>> tags = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public synchronized Holder.Reference<T> register(ResourceKey<T> k, T value) {
        Holder.Reference<T> existing = byKey.get(k);
        // Minecraft rejects any second registration of a key or of a value, but this stub accepts
        // the same key with the same value again. It also accepts one value under a second key,
        // which repoints that value's reverse lookup and gives it no new numeric id.
        if (existing != null && existing.isBound() && existing.value() != value)
            throw new IllegalStateException("Duplicate registration " + k);
        Holder.Reference<T> ref = existing != null ? existing : new Holder.Reference<>(this, k, value);
        ref.bindValue(value);
        byKey.put(k, ref);
        if (byValue.put(value, ref) == null) byId.add(value);
        return ref;
    }

    private final Map<Identifier, Identifier> aliases = new HashMap<>();

    @Override public synchronized void addAlias(Identifier from, Identifier to) { if (!from.equals(to)) aliases.put(from, to); }
    private Identifier resolve(Identifier id) {
        Identifier seen = id;
        for (int i = 0; i < 16 && !byKey.containsKey(ResourceKey.create(key, seen)) && aliases.containsKey(seen); i++) seen = aliases.get(seen);
        return seen;
    }
    @Override public synchronized T getValue(Identifier id) { return getValue(ResourceKey.create(key, resolve(id))); }
    @Override public synchronized T getValue(ResourceKey<T> k) {
        Holder.Reference<T> r = byKey.get(k);
        return r == null || !r.isBound() ? null : r.value();
    }
    @Override public synchronized Identifier getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r == null ? null : r.key().identifier();
    }
    @Override public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }
    @Override public synchronized boolean containsKey(Identifier id) { return byKey.containsKey(ResourceKey.create(key, resolve(id))); }
    @Override public synchronized Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return Optional.ofNullable(byKey.get(k)); }
    @Override public synchronized Stream<Holder.Reference<T>> listElements() { return new ArrayList<>(byKey.values()).stream(); }
    @Override public synchronized Optional<HolderSet<T>> get(TagKey<T> tag) {
        List<ResourceKey<T>> members = tags.get(tag);
        if (members == null) return Optional.empty();
        List<Holder<T>> holders = new ArrayList<>();
        for (ResourceKey<T> m : members) {
            Holder.Reference<T> r = byKey.get(m);
            if (r != null) holders.add(r);
        }
        return Optional.of(HolderSet.direct(holders));
    }
    @Override public synchronized Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r : Holder.direct(value);
    }
    @Override public synchronized Set<Identifier> keySet() {
        return byKey.keySet().stream().map(ResourceKey::identifier).collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }
    @Override public synchronized Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> out = new LinkedHashMap<>();
        byKey.forEach((k, r) -> { if (r.isBound()) out.put(k, r.value()); });
        return out.entrySet();
    }
    @Override public synchronized Set<TagKey<T>> tagsOf(ResourceKey<T> k) {
        Set<TagKey<T>> out = new HashSet<>();
        tags.forEach((t, m) -> { if (m.contains(k)) out.add(t); });
        return out;
    }
    @Override public synchronized void bindTag(TagKey<T> tag, List<ResourceKey<T>> members) {
        // Members are added to the end of any earlier list for the tag, but Minecraft replaces tag
        // contents when it binds tags, so binding one tag twice here lists its members twice.
        tags.computeIfAbsent(tag, t -> new ArrayList<>()).addAll(members);
    }
    public synchronized int getId(T value) { return byId.indexOf(value); }
    public synchronized T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }
    @Override public synchronized Iterator<T> iterator() { return Collections.unmodifiableList(new ArrayList<>(byId)).iterator(); }
    @Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}
