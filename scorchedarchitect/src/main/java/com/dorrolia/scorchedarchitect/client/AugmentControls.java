/*
 * Opens AugmentControlScreen for one hotbar slot when the OPEN key mapping fires; tick polls the
 * mapping and calls open only while f_91074_ is set and f_91080_ is null.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.dorrolia.scorchedarchitect.item.AugmentEnchantments;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/** Key binding that opens the augment screen for the held hotbar weapon. */
public final class AugmentControls {
    public static final KeyMapping OPEN = new KeyMapping("key.scorchedarchitect.augments",
            InputConstants.Type.KEYSYM, 71, "key.categories.scorchedarchitect");

    /**
     * Calls open once for each true result from m_90859_, stopping at the first false.
     */
    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        while (OPEN.m_90859_()) if (mc.f_91074_ != null && mc.f_91080_ == null) open();
    }

    public static void open() {
        Minecraft mc = Minecraft.m_91087_(); if (mc.f_91074_ == null) return;
        // Uses == so a slot matches only if it holds the same stack object as m_21205_; the first
        // of the nine slots to match wins. If no slot matches, or the mask is zero, nothing opens.
        for (int i = 0; i < 9; i++) if (mc.f_91074_.m_150109_().m_8020_(i) == mc.f_91074_.m_21205_() &&
                AugmentEnchantments.mask(mc.f_91074_.m_21205_()) != 0) {
            mc.m_91152_(new AugmentControlScreen(i)); return;
        }
    }

    private AugmentControls() { }
}
