// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSets, written from the mod's callers.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;
import net.minecraft.util.context.ContextKeySet;

public final class LootContextParamSets {
    private LootContextParamSets() {}

    /**
     * No optional keys here; Minecraft's ENTITY set also allows the attacking entities and the
     * last damaging player.
     */
    public static final ContextKeySet ENTITY = new ContextKeySet(
        Set.of(LootContextParams.THIS_ENTITY, LootContextParams.ORIGIN, LootContextParams.DAMAGE_SOURCE),
        Set.of(LootContextParams.THIS_ENTITY, LootContextParams.ORIGIN, LootContextParams.DAMAGE_SOURCE));
    public static final ContextKeySet f_81415_ = ENTITY;
    public static final ContextKeySet CHEST = new ContextKeySet(
        Set.of(LootContextParams.ORIGIN), Set.of(LootContextParams.ORIGIN, LootContextParams.THIS_ENTITY));
}
