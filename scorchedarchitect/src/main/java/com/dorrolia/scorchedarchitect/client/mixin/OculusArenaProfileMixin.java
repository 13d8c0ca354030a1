/*
 * Replaces the shader pack's program set with a separate arena profile, but only while the shader
 * sky bridge setting is on and the requested dimension counts as an arena. The profile is built
 * from the pack's normal result on first use, cached on that pack instance, and activated on each
 * matching lookup.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.ArenaShaderProfile;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.shaderpack.ShaderPack", remap = false)
public abstract class OculusArenaProfileMixin {

    @Unique
    private Object architect$arenaPrograms;

    @Inject(method = "getProgramSet", at = @At("RETURN"), cancellable = true, remap = false)
    private void architect$arena(@Coerce Object dimension, CallbackInfoReturnable<Object> rebind) {
        if (!ArchitectConfig.SHADER_SKY_BRIDGE.get() || !ArenaShaderProfile.arena(dimension)) {
            return;
        }
        // The cache isn't keyed by dimension, so the first arena dimension seen decides the
        // profile reused afterwards.
        if (architect$arenaPrograms == null) {
            architect$arenaPrograms = ArenaShaderProfile.create(this, dimension, rebind.getReturnValue());
        }
        ArenaShaderProfile.activate(architect$arenaPrograms);
        rebind.setReturnValue(architect$arenaPrograms);
    }
}
