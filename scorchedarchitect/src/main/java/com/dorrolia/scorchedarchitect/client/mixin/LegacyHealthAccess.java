/*
 * Exposes LivingEntity's lastHurt float through a getter and a setter that Mixin generates;
 * callers reach them by casting a LivingEntity to this interface.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Access LivingEntity's lastHurt field. */
@Mixin(LivingEntity.class)
public interface LegacyHealthAccess {
    @Accessor("lastHurt")
    float architect$getLastHurt();

    @Accessor("lastHurt")
    void architect$setLastHurt(float value);
}
