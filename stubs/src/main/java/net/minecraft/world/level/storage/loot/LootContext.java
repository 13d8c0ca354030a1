// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootContext, written from the mod's callers.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;

public class LootContext {
    private final LootParams params;
    private final RandomSource random;
    private final Identifier queriedLootTableId;

    public LootContext(LootParams params, RandomSource random, Identifier queriedLootTableId) {
        this.params = params;
        this.random = random;
        this.queriedLootTableId = queriedLootTableId;
    }

    public ServerLevel getLevel() { return params.getLevel(); }
    public RandomSource getRandom() { return random; }
    public Identifier getQueriedLootTableId() { return queriedLootTableId; }
    /**
     * Gives null for an absent key, as LootParams here does, rather than throwing.
     */
    public <T> T getParameter(ContextKey<T> key) { return params.getParameter(key); }
    public boolean hasParameter(ContextKey<?> key) { return params.hasParameter(key); }
}
