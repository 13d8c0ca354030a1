/*
 * Forwards three points of custom uniform setup to ArenaShaderWetness: holder assignment,
 * holder-to-pass mapping and per-pass pushing. Each hook runs at the end of its method, after the
 * shader loader's own work.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.ArenaShaderWetness;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.custom.CustomUniforms", remap = false)
public abstract class OculusSurfaceWetnessMixin {

    @Inject(method = "assignTo", at = @At("TAIL"), remap = false)
    private void architect$directHolder(@Coerce Object builder, CallbackInfo assigning) {
        // With no separate pass object here, the builder is passed as both holder and pass, so one
        // object fills both roles.
        ArenaShaderWetness.map(builder, builder);
    }

    @Inject(method = "mapholderToPass", at = @At("TAIL"), remap = false)
    private void architect$map(@Coerce Object holder, Object pass, CallbackInfo mapping) {
        ArenaShaderWetness.map(holder, pass);
    }

    @Inject(method = "push", at = @At("TAIL"), remap = false)
    private void architect$push(Object pass, CallbackInfo pushing) {
        ArenaShaderWetness.push(pass);
    }
}
