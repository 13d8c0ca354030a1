/*
 * First scans the text for any character styled with the attunement font; if none is found,
 * drawing proceeds unchanged. Otherwise the original draw is cancelled. The text is then
 * re-emitted in the default font, with no style colour and no shadow, so only the colours passed
 * to each draw here decide its look.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.item.SovereignAttunement;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Text set in the sovereign attunement font is redrawn in the default font: four rings of
 * faint, tinted offset copies form a halo, then the text itself is drawn in dark ink on top.
 */
@Mixin(GuiGraphicsExtractor.class)
public abstract class SovereignTextGlowMixin {
    @Inject(method = "text(Lnet/minecraft/client/gui/Font;Lnet/minecraft/util/FormattedCharSequence;IIIZ)V",
            at = @At("HEAD"), cancellable = true)
    private void sovereignGlow(Font font, FormattedCharSequence text, int x, int y, int color,
                         boolean drawShadow, CallbackInfo callback) {
        // A one-element array so the lambda can set it; the visitor returns true, so the scan
        // always runs through the whole text.
        boolean[] glowing = {false};
        text.accept((index, style, codePoint) -> {
            FontDescription description = style.getFont();
            if (description instanceof FontDescription.Resource resource
                    && resource.id().equals(SovereignAttunement.FONT)) {
                glowing[0] = true;
            }
            return true;
        });
        if (!glowing[0]) {
            return;
        }
        // Cancelled before the alpha check, so fully transparent attunement text draws nothing at
        // all.
        callback.cancel();

        GuiGraphicsExtractor graphics = (GuiGraphicsExtractor) (Object) this;
        // A view over the original text rather than a copy. Clearing the style colour lets each
        // draw's colour argument take effect.
        FormattedCharSequence normal = visitor -> text.accept((index, style, codePoint) ->
                visitor.accept(index, style.withFont(FontDescription.DEFAULT)
                        .withColor((TextColor) null).withoutShadow(), codePoint));

        // Keeps only the top alpha byte of the incoming ARGB colour; its RGB part is not used.
        int alpha = color >>> 24 & 0xFF;
        if (alpha == 0) {
            return;
        }
        // Four parallel arrays indexed by ring, outermost first: offset radius in pixels, number
        // of copies, RGB tint and alpha factor.
        double[] reach = {3.1, 2.25, 1.4, 0.62};
        int[] walk = {20, 16, 12, 8};
        int[] hue = {0x48200E, 0x86350B, 0xF0640B, 0xFF9B30};
        double[] fade = {0.12, 0.13, 0.15, 0.20};
        for (int ring = 0; ring < reach.length; ring++) {
            for (int step = 0; step < walk[ring]; step++) {
                // Adding ring × 0.37 of a step rotates each ring relative to the others. For ring
                // 0, step 1: (1 + 0) × 2π / 20 ≈ 0.314 rad; for ring 1, step 0: 0.37 × 2π / 16 ≈
                // 0.145 rad.
                double angle = (step + ring * 0.37) * Math.PI * 2 / walk[ring];
                graphics.pose().pushMatrix();
                graphics.pose().translate((float) (Math.cos(angle) * reach[ring]),
                        (float) (Math.sin(angle) * reach[ring]));
                // The copy's alpha is scaled by the ring's fade. For example, alpha 255 on ring 0
                // gives (int)(255 × 0.12) = 30.
                graphics.text(font, normal, x, y, ((int) (alpha * fade[ring]) << 24) | hue[ring],
                        false);
                graphics.pose().popMatrix();
            }
        }
        // The dark ink is drawn last and at full incoming alpha, so it sits on top of every halo
        // copy.
        graphics.text(font, normal, x, y, alpha << 24 | 0x160B10, false);
    }
}
