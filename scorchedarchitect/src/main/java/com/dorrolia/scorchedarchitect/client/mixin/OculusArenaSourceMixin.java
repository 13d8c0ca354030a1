/*
 * Catches every shader source string before the shader loader's preprocessor handles it, so all
 * programs pass through the compatibility adapter and arena programs get an extra rewrite.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.ArenaShaderProfile;
import com.dorrolia.scorchedarchitect.core.ShaderLoaderCompatibility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.shaderpack.preprocessor.JcppProcessor", remap = false)
public abstract class OculusArenaSourceMixin {

    /** Adapts every shader source, and rewrites it for the arena profile while that profile compiles. */
    @ModifyVariable(method = "glslPreprocessSource", ordinal = 0, remap = false, at = @At("HEAD"), argsOnly = true)
    private static String architect$source(String source) {
        source = ShaderLoaderCompatibility.source(source);
        // The arena rewrite runs second so it sees already adapted text; outside arena compilation
        // the adapted source is returned as is.
        return ArenaShaderProfile.compiling() ? ArenaShaderProfile.source(source) : source;
    }
}
