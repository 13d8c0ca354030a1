/*
 * Runs PortLightmap.tint after each vanilla lightmap render, passing it the lightmap's texture
 * view and the state's needsUpdate flag. It also calls PortLightmap.close when the lightmap
 * closes, so that shutdown follows the lightmap's own.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.PortLightmap;

import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.state.LightmapRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Afterglow's client tint is applied after Minecraft has rendered its normal lightmap. */
@Mixin(Lightmap.class)
public abstract class AfterglowLightmapMixin {
    @Inject(method = "render", at = @At("RETURN"))
    private void architect$tint(LightmapRenderState state, CallbackInfo ci) {
        // The cast through Object lets the mixin call Lightmap's own getTextureView on this
        // instance.
        PortLightmap.tint(((Lightmap) (Object) this).getTextureView(), state.needsUpdate);
    }

    @Inject(method = "close", at = @At("RETURN"))
    private void architect$close(CallbackInfo ci) {
        PortLightmap.close();
    }
}
