package com.dorrolia.scorchedarchitect.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * Braziers waiting to be lit, one per encounter, kept in the order they were added.
 * An entry becomes ready once its encounter's body is gone.
 */
public final class DeferredBraziers {
    private final LinkedHashMap<UUID, Entry> pending = new LinkedHashMap<>();

    /** A pending brazier: its encounter, its index, and whether it may light. */
    public record Entry(UUID encounter, int index, boolean ready) { }

    /** Records a brazier, unless one is already pending for the encounter or the index is out of range. */
    public void add(UUID encounter, int index, boolean bodyGone) {
        // Indexes outside 0 to 15 are dropped silently, including during load.
        if (index < 0 || index >= 16) return;
        // The first entry for an encounter wins. A later add never updates it, even with bodyGone
        // true.
        pending.putIfAbsent(encounter, new Entry(encounter, index, bodyGone));
    }

    /** Marks the encounter's body as gone; returns whether a waiting entry became ready. */
    public boolean bodyGone(UUID encounter) {
        Entry e = pending.get(encounter);
        if (e == null || e.ready()) return false;
        // Replacing an existing key keeps its place in the LinkedHashMap, so ready order stays the
        // add order.
        pending.put(encounter, new Entry(encounter, e.index(), true));
        return true;
    }

    /** Entries ready to light, in the order they were added. */
    public List<Entry> ready() {
        return pending.values().stream().filter(Entry::ready).toList();
    }

    public int size() { return pending.size(); }

    public boolean isEmpty() { return pending.isEmpty(); }

    public void complete(UUID encounter) { pending.remove(encounter); }

    public void clear() { pending.clear(); }

    public String save() {
        StringBuilder out = new StringBuilder();
        // Each entry is written as "uuid,index,1;", with 1 for ready and 0 for waiting.
        for (Entry e : pending.values()) out.append(e.encounter()).append(',').append(e.index()).append(',').append(e.ready() ? 1 : 0).append(';');
        return out.toString();
    }

    public void load(String saved) {
        pending.clear();
        for (String row : saved.split(";")) {
            if (row.isEmpty()) continue;
            String[] v = row.split(",");
            // A bad row throws, but rows before it stay loaded.
            if (v.length != 3) throw new IllegalArgumentException("Invalid pending brazier");
            // Any ready field other than "1" loads as waiting.
            add(UUID.fromString(v[0]), Integer.parseInt(v[1]), v[2].equals("1"));
        }
    }
}
