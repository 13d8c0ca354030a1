/*
 * Looks up a profile's textures through the client's SkinManager and picks the SKIN entry. Without
 * one, the default skin is chosen from the profile id; otherwise the manager's m_118825_ gives the
 * location.
 */
package com.dorrolia.scorchedarchitect.legacy;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.resources.ResourceLocation;

/** Resolves a profile's skin texture, falling back to the default skin. */
public final class LegacySkins {
    public static ResourceLocation texture(GameProfile profile) {
        SkinManager manager = Minecraft.m_91087_().m_91109_();
        var textures = manager.m_118815_(profile);
        var texture = textures.get(MinecraftProfileTexture.Type.SKIN);
        return texture == null ? DefaultPlayerSkin.m_118627_(profile.getId())
            : manager.m_118825_(texture, MinecraftProfileTexture.Type.SKIN);
    }
}
