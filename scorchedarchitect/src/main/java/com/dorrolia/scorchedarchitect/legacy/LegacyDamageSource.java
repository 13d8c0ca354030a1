/*
 * Builds damage sources keyed by a message id, with an optional owner. m_7639_ and m_7640_ both
 * return the owner, and m_7270_ gives the owner's m_20182_ value, or null without an owner. Both
 * constructors run flags, which is public so any DamageSource can be marked by id the same way.
 */
package com.dorrolia.scorchedarchitect.legacy;

import java.util.Set;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Damage source capable of attributing death to an attacker while retaining its semantic id. */
public final class LegacyDamageSource extends DamageSource {
    private final Entity owner;

    public LegacyDamageSource(String messageId) { this(messageId, null); }
    public LegacyDamageSource(String messageId, Entity owner) {
        super(messageId);
        this.owner = owner;
        flags(this, messageId);
    }

    /**
     * The five ids annihilation, admin_rejection, inversion_judgment, guardable_annihilation and
     * armor_exposure receive m_19380_ and m_19382_. Only admin_rejection, inversion_judgment and
     * armor_exposure also receive m_19381_. Any other id is left unmarked.
     */
    public static void flags(DamageSource source, String messageId) {
        if (Set.of("annihilation", "admin_rejection", "inversion_judgment",
                "guardable_annihilation", "armor_exposure").contains(messageId)) source.m_19380_();
        if (Set.of("admin_rejection", "inversion_judgment", "armor_exposure").contains(messageId))
            source.m_19381_();
        if (Set.of("annihilation", "admin_rejection", "inversion_judgment",
                "guardable_annihilation", "armor_exposure").contains(messageId))
            source.m_19382_();
        if (Set.of("annihilation", "admin_rejection", "inversion_judgment",
                "guardable_annihilation", "armor_exposure").contains(messageId))
            source.m_19382_();
    }

    @Override public Entity m_7639_() { return owner; }
    @Override public Entity m_7640_() { return owner; }
    @Override public Vec3 m_7270_() { return owner == null ? null : owner.m_20182_(); }
}
