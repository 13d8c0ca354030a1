/*
 * Changes EnderMan.hurt so damage whose source entity (m_7640_) is a HorizonArrowEntity bypasses
 * the enderman's own hurt body. That damage goes straight to the inherited parent implementation.
 * The mixin extends Monster only so that super.hurt resolves to that parent method.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.entity.HorizonArrowEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnderMan.class)
public abstract class HorizonEndermanMixin extends Monster {
    protected HorizonEndermanMixin(EntityType<? extends Monster> type, Level level) { super(type, level); }

    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void architect$stellarArrow(DamageSource source, float damage, CallbackInfoReturnable<Boolean> result) {
        if (source.m_7640_() instanceof HorizonArrowEntity) {
            // super.hurt binds above EnderMan, so anything EnderMan.hurt adds, such as its
            // projectile dodge, is skipped for this arrow.
            result.setReturnValue(super.hurt(source, damage));
        }
    }
}
