/*
 * While collide() runs an arrow's collision, a thread-local holds that arrow, and normalize()
 * turns damage from its owner into arrow damage.
 */
package com.dorrolia.scorchedarchitect.combat;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

/** Turns damage dealt by a projectile's owner during that arrow's collision into arrow damage. */
public final class InfinityProjectileDamage {
    private static final ThreadLocal<Projectile> COLLISION = new ThreadLocal<>();

    private InfinityProjectileDamage() {}

    public static void collide(Projectile arrow, Runnable collision) {
        // Restores the outer value afterwards, so nested collisions unwind correctly even if the
        // callback throws.
        Projectile previous = COLLISION.get();
        COLLISION.set(arrow);
        try { collision.run(); } finally {
            if (previous == null) COLLISION.remove();
            else COLLISION.set(previous);
        }
    }

    public static DamageSource normalize(DamageSource source) {
        Projectile arrow = COLLISION.get();
        // Rewrites only when the owner is the source entity and the direct entity is the owner or
        // the arrow; other projectiles keep their source.
        if (arrow == null || arrow.getOwner() == null
                || source.getEntity() != arrow.getOwner()) return source;
        if (source.getDirectEntity() != arrow.getOwner()
                && source.getDirectEntity() != arrow) return source;
        return arrow instanceof AbstractArrow a
                ? arrow.damageSources().arrow(a, arrow.getOwner()) : source;
    }
}
