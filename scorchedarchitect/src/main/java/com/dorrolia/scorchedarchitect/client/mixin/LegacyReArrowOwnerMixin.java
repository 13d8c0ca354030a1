/*
 * After an external HeavenArrowEntity's setShooter runs, sets the arrow's owner again through
 * Projectile.m_5602_. This happens when the shooter is a server player for whom
 * ArenaSurvival.owner returns non-null.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.ArenaSurvival;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "committee.nova.mods.avaritia.common.entity.HeavenArrowEntity", remap = false)
public abstract class LegacyReArrowOwnerMixin {
    @Inject(method = "setShooter", at = @At("RETURN"), remap = false)
    private void architectCreditShooter(LivingEntity shooter, CallbackInfo ci) {
        // Non-player shooters, and players with no ArenaSurvival owner, keep whatever setShooter
        // assigned.
        if (shooter instanceof ServerPlayer p && ArenaSurvival.owner(p) != null)
            ((Projectile)(Object)this).m_5602_(p);
    }
}
