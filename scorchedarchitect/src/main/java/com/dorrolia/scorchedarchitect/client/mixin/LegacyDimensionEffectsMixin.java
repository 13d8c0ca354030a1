/*
 * Short-circuits DimensionSpecialEffects.forType for two dimension types. A type whose m_63969_
 * equals the arena id or the legacy arena id gets one of two shared effect instances. Every other
 * type continues to the normal lookup.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.AshenSkyEffects;
import com.dorrolia.scorchedarchitect.client.LegacyAshenSkyEffects;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Select the architect-owned sky effects for the arena and the legacy arena. */
@Mixin(DimensionSpecialEffects.class)
public abstract class LegacyDimensionEffectsMixin {
    /**
     * Both instances are built once, when the class loads, and every matching call shares them.
     */
    private static final DimensionSpecialEffects ARCHITECT = new AshenSkyEffects();
    private static final DimensionSpecialEffects LEGACY = new LegacyAshenSkyEffects();

    @Inject(method = "forType", at = @At("HEAD"), cancellable = true)
    private static void architectEffects(DimensionType type,
                                         CallbackInfoReturnable<DimensionSpecialEffects> cir) {
        // The arena id is tested first. If neither id matches, no return value is set and the
        // original method runs.
        if (type.m_63969_().equals(WorldContent.ARENA_ID)) cir.setReturnValue(ARCHITECT);
        else if (type.m_63969_().equals(WorldContent.LEGACY_ARENA_ID)) cir.setReturnValue(LEGACY);
    }
}
