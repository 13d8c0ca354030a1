// Stand-in for Minecraft's net.minecraft.world.level.GameRules, written from the mod's callers.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

/** The older game-rule API (keys with typed values), kept per level. */
public class GameRules {
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = new Key<>("keepInventory", false);
    public static final Key<BooleanValue> f_46133_ = RULE_KEEPINVENTORY;

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> new BooleanValue(((Key<?>) k).defaultBoolean));
    }
    public <T extends Value<T>> T m_46170_(Key<T> key) { return getRule(key); }
    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }
    public boolean m_46207_(Key<BooleanValue> key) { return getBoolean(key); }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final boolean defaultBoolean;

        Key(String id, boolean defaultBoolean) {
            this.id = id;
            this.defaultBoolean = defaultBoolean;
        }

        public String getId() { return id; }
        @Override public String toString() { return id; }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }
        public void set(boolean v, MinecraftServer server) { value = v; }
        public void m_46246_(boolean v, MinecraftServer server) { set(v, server); }
    }
}
