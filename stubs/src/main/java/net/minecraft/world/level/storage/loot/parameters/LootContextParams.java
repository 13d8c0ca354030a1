// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParams, written from the mod's callers.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Only three keys; Minecraft's class also defines others, such as tool, block state and attacking
 * entity.
 */
public final class LootContextParams {
    private LootContextParams() {}

    public static final ContextKey<Entity> THIS_ENTITY = new ContextKey<>(Identifier.withDefaultNamespace("this_entity"));
    public static final ContextKey<Vec3> ORIGIN = new ContextKey<>(Identifier.withDefaultNamespace("origin"));
    public static final ContextKey<DamageSource> DAMAGE_SOURCE = new ContextKey<>(Identifier.withDefaultNamespace("damage_source"));
    public static final ContextKey<Entity> f_81455_ = THIS_ENTITY;
    public static final ContextKey<Vec3> f_81460_ = ORIGIN;
    public static final ContextKey<DamageSource> f_81457_ = DAMAGE_SOURCE;
}
