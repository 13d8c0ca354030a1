/*
 * Hooks the client lightmap update right after its first Vector3f.clamp call. When the level's
 * m_104583_ is an AshenSkyEffects, it passes the color vector being built, together with the
 * captured lighting values, to adjustLightmapColors. Because that vector is the same object the
 * method keeps using, any edits carry into the rest of the update.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.mojang.math.Vector3f;
import com.dorrolia.scorchedarchitect.client.AshenSkyEffects;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.LocalCapture;

/**
 * Lets the ashen sky effects adjust each lightmap color right after its
 * first clamp.
 */
@Mixin(LightTexture.class)
public abstract class LegacyLightmapMixin {
    /**
     * CAPTURE_FAILHARD makes loading fail if the target's locals do not match this parameter list,
     * so the order and types of the captured locals must follow the target method exactly.
     */
    @Inject(method = "updateLightTexture",
            at = @At(value = "INVOKE",
                     target = "Lcom/mojang/math/Vector3f;clamp(FF)V",
                     ordinal = 0,
                     shift = At.Shift.AFTER),
            locals = LocalCapture.CAPTURE_FAILHARD)
    private void architectLight(float partial, CallbackInfo ci, ClientLevel level, float skyDarken,
                                float sun, float water, float night, Vector3f sky, float flicker,
                                Vector3f colors, int skyIndex, int blockIndex, float skyBrightness,
                                float blockBrightness, float green, float blue) {
        // For any other effects object, the colors stay as the vanilla code computed them.
        if (level.m_104583_() instanceof AshenSkyEffects realm) {
            realm.adjustLightmapColors(level, partial, skyDarken, blockBrightness, skyBrightness,
                                       blockIndex, skyIndex, colors);
        }
    }
}
