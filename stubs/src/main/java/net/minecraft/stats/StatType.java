// Stand-in for Minecraft's net.minecraft.stats.StatType, written from the mod's callers.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** A kind of statistic (blocks mined, items used...), with one stat per counted thing. */
public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new HashMap<>();

    public StatType(String name) { this.name = name; }

    public Stat<T> get(T value) { return stats.computeIfAbsent(value, v -> new Stat<>(this, v)); }
    public String name() { return name; }
    public Stat<T> m_12902_(T value) { return get(value); }
}
