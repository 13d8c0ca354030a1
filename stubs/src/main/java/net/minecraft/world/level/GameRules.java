// Stand-in for Minecraft's net.minecraft.world.level.GameRules, written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.gamerules.GameRule;

/** The older game-rule API (keys with typed values): a view of the level's game rules. */
public class GameRules {
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = new Key<>(net.minecraft.world.level.gamerules.GameRules.KEEP_INVENTORY);
    public static final Key<BooleanValue> f_46133_ = RULE_KEEPINVENTORY;

    private final net.minecraft.world.level.gamerules.GameRules rules;

    public GameRules(net.minecraft.world.level.gamerules.GameRules rules) { this.rules = rules; }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        // Each call builds a new BooleanValue for any key and casts it to T; Minecraft's getRule
        // returns the stored value object of the key's own type.
        return (T) new BooleanValue(rules, key.rule);
    }
    public <T extends Value<T>> T m_46170_(Key<T> key) { return getRule(key); }
    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }
    public boolean m_46207_(Key<BooleanValue> key) { return getBoolean(key); }

    public static final class Key<T extends Value<T>> {
        private final GameRule<Boolean> rule;

        Key(GameRule<Boolean> rule) {
            this.rule = rule;
        }

        public String getId() { return rule.id(); }
        @Override public String toString() { return getId(); }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private final net.minecraft.world.level.gamerules.GameRules rules;
        private final GameRule<Boolean> rule;

        BooleanValue(net.minecraft.world.level.gamerules.GameRules rules, GameRule<Boolean> rule) {
            this.rules = rules;
            this.rule = rule;
        }

        public boolean get() { return rules.get(rule); }
        /**
         * The server argument is ignored; in Minecraft, setting a boolean rule also runs the
         * rule's change callback with that server.
         */
        public void set(boolean v, MinecraftServer server) { rules.set(rule, v); }
        public void m_46246_(boolean v, MinecraftServer server) { set(v, server); }
    }
}
