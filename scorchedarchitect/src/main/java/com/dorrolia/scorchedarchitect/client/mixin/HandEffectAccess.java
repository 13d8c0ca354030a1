/*
 * Exposes MobEffectInstance's private hiddenEffect field through a getter and a setter, which
 * callers reach by casting an instance to this interface.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import net.minecraft.world.effect.MobEffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MobEffectInstance.class)
public interface HandEffectAccess {
    @Accessor("hiddenEffect")
    MobEffectInstance architect$hiddenEffect();

    @Accessor("hiddenEffect")
    void architect$hiddenEffect(MobEffectInstance effect);
}
