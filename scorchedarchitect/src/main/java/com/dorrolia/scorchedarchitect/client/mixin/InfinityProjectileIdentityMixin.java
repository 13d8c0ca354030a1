/*
 * Wraps onHitEntity on several infinity arrow classes so that hits on the Scorched Architect or
 * any of its parts go through InfinityProjectileDamage.collide. Hits on any other entity call the
 * original method directly. collide receives the projectile and a callback that runs the original
 * hit. @Pseudo lets each listed class be patched where it is present.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.dorrolia.scorchedarchitect.combat.InfinityProjectileDamage;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectPart;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = {
        "net.byAqua3.avaritia.entity.EntityInfinityArrow",
        "committee.nova.mods.avaritia.common.entity.arrow.HeavenArrowEntity",
        "committee.nova.mods.avaritia.common.entity.arrow.HeavenSubArrowEntity",
        "committee.nova.mods.avaritia.common.entity.arrow.TraceArrowEntity"
}, remap = false)
public abstract class InfinityProjectileIdentityMixin {
    @WrapMethod(method = "onHitEntity", remap = false)
    private void architect$preserveProjectile(EntityHitResult hit, Operation<Void> original) {
        if (!(hit.getEntity() instanceof ScorchedArchitectPart)
                && !(hit.getEntity() instanceof ScorchedArchitectEntity)) {
            original.call(hit);
            return;
        }
        // The lambda keeps the same hit result, so whether the original hit runs is left to
        // collide.
        InfinityProjectileDamage.collide((Projectile) (Object) this, () -> original.call(hit));
    }
}
