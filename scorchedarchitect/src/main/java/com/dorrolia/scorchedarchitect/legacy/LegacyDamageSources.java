/*
 * Exposes the built-in DamageSource constants and factory methods through one shared INSTANCE.
 * Each method either returns a constant or passes its arguments unchanged to the matching static
 * factory.
 */
package com.dorrolia.scorchedarchitect.legacy;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;

/** DamageSources compatibility layer. */
public final class LegacyDamageSources {
    public static final LegacyDamageSources INSTANCE = new LegacyDamageSources();
    /**
     * The private constructor keeps INSTANCE the only instance.
     */
    private LegacyDamageSources() {}

    public DamageSource generic() { return DamageSource.f_19318_; }
    public DamageSource genericKill() { return DamageSource.f_19317_; }
    /**
     * Returns the same f_19317_ constant as genericKill, so both methods give the same object.
     */
    public DamageSource outOfWorld() { return DamageSource.f_19317_; }

    public DamageSource magic() { return DamageSource.f_19319_; }
    public DamageSource fall() { return DamageSource.f_19315_; }
    public DamageSource lava() { return DamageSource.f_19308_; }
    public DamageSource inWall() { return DamageSource.f_19310_; }

    public DamageSource mobAttack(LivingEntity entity) { return DamageSource.m_19370_(entity); }
    public DamageSource playerAttack(Player player) { return DamageSource.m_19344_(player); }
    /**
     * The arrow comes first and the source entity second, in the order the factory takes them.
     */
    public DamageSource arrow(AbstractArrow arrow, Entity source) { return DamageSource.m_19346_(arrow, source); }
    public DamageSource indirectMagic(Entity direct, Entity owner) { return DamageSource.m_19367_(direct, owner); }
}
