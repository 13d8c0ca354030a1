package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.CinematicKind;

import net.minecraft.client.Minecraft;

public final class RestorationVisibility {
    private RestorationVisibility() {}

    /** Runs terrain rendering with smart culling off while a restoration cinematic camera is attached. */
    public static void terrain(Runnable render) {
        Minecraft minecraft = Minecraft.getInstance();
        boolean userSetting = minecraft.smartCull;
        boolean detachedWharf = CinematicCamera.attached()
                && CinematicCamera.kind() == CinematicKind.RESTORATION;
        if (detachedWharf) minecraft.smartCull = false;
        try { render.run(); } finally {
            if (detachedWharf) minecraft.smartCull = userSetting;
        }
    }
}
