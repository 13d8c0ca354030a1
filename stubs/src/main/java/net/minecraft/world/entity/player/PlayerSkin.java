// Stand-in for Minecraft's net.minecraft.world.entity.player.PlayerSkin, written from the mod's callers.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;

/** A player's skin: the body texture, cape and elytra, and which arm model it uses. */
public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra, PlayerModelType model,
                         boolean secure) {
    public static PlayerSkin insecure(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra,
                                      PlayerModelType model) {
        return new PlayerSkin(body, cape, elytra, model, false);
    }
}
