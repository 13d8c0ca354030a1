/*
 * Catches each uniform1f call made while the general common uniforms are set up and hands its
 * holder, frequency, name and supplier to ArenaShaderWetness.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.ArenaShaderWetness;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Routes the float uniform registrations of Iris' common uniforms through
 * {@link ArenaShaderWetness}.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.CommonUniforms", remap = false)
public abstract class OculusWetnessMixin {

    /**
     * require = 1 aborts mixin application if no matching uniform1f call exists, instead of
     * leaving those uniforms unrouted.
     */
    @Redirect(
        method = "generalCommonUniforms",
        at = @At(value = "INVOKE", target = "Lnet/irisshaders/iris/gl/uniform/UniformHolder;"
            + "uniform1f(Lnet/irisshaders/iris/gl/uniform/UniformUpdateFrequency;Ljava/lang/String;Lnet/irisshaders/iris/gl/uniform/FloatSupplier;)"
            + "Lnet/irisshaders/iris/gl/uniform/UniformHolder;"),
        require = 1,
        remap = false)
    private static @Coerce Object architect$wetness(@Coerce Object holder,
            @Coerce Object frequency, String name, @Coerce Object supplier) {
        // The original uniform1f no longer runs here, so a registration happens only if register
        // makes it, and its return value replaces what uniform1f would have returned to the
        // surrounding code.
        return ArenaShaderWetness.register(holder, frequency, name, supplier);
    }
}
