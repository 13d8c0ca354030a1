/*
 * Adds one step to the shader loader's composite sampler setup, handing the sampler holder to
 * ArenaReflectionSky.register after the stock samplers are added.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.ArenaReflectionSky;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.samplers.IrisSamplers", remap = false)
public abstract class OculusArenaSamplerMixin {

    /**
     * require = 1 makes mixin application fail, rather than skip quietly, when
     * addCompositeSamplers cannot be matched.
     */
    @Inject(method = "addCompositeSamplers", at = @At("TAIL"), remap = false, require = 1)
    private static void architect$environment(@Coerce Object samplerHolder,
            @Coerce Object colorSpace, CallbackInfo creating) {
        ArenaReflectionSky.register(samplerHolder);
    }
}
