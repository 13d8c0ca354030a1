package com.dorrolia.scorchedarchitect.client;

import com.mojang.authlib.GameProfile;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

/** Resolves a profile's skin without waiting, falling back to the default skin (legacy/LegacySkins). */
final class PortSkins {
    private PortSkins() {}

    static PlayerSkin get(GameProfile profile) {
        // A lookup still in flight counts as missing; the default skin stands in until it lands.
        return Minecraft.getInstance().getSkinManager().get(profile).getNow(Optional.empty())
                .orElseGet(() -> DefaultPlayerSkin.get(profile));
    }
}
