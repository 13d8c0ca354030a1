// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootParams, written from the mod's callers.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextKeySet;

public class LootParams {
    private final ServerLevel level;
    private final Map<ContextKey<?>, Object> params;

    LootParams(ServerLevel level, Map<ContextKey<?>, Object> params) {
        this.level = level;
        this.params = params;
    }

    public ServerLevel getLevel() { return level; }
    @SuppressWarnings("unchecked")
    public <T> T getParameter(ContextKey<T> key) { return (T) params.get(key); }
    public boolean hasParameter(ContextKey<?> key) { return params.containsKey(key); }

    public static class Builder {
        private final ServerLevel level;
        private final Map<ContextKey<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) { this.level = level; }
        public ServerLevel getLevel() { return level; }

        public <T> Builder withParameter(ContextKey<T> key, T value) { params.put(key, value); return this; }
        public <T> Builder m_287286_(ContextKey<T> key, T value) { return withParameter(key, value); }
        public LootParams create(ContextKeySet set) {
            // Checks only required keys; Minecraft also rejects keys outside the set's allowed
            // ones.
            for (ContextKey<?> k : set.required())
                if (!params.containsKey(k)) throw new IllegalArgumentException("Missing required parameter " + k);
            return new LootParams(level, Map.copyOf(params));
        }
        public LootParams m_287235_(ContextKeySet set) { return create(set); }
    }
}
