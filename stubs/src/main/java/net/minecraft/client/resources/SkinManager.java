// Stand-in for Minecraft's net.minecraft.client.resources.SkinManager, written from the mod's callers.
package net.minecraft.client.resources;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.PlayerSkin;

/** Skins by profile. Nothing is fetched here: a profile's skin is the one the host gave it, if any. */
public class SkinManager {
    private final Map<UUID, PlayerSkin> known = new HashMap<>();

    public void put(UUID profile, PlayerSkin skin) { known.put(profile, skin); }

    public CompletableFuture<Optional<PlayerSkin>> get(GameProfile profile) {
        return CompletableFuture.completedFuture(Optional.ofNullable(known.get(profile.getId())));
    }

    /** getInsecureSkinInformation(profile): textures named in the profile, none offline. */
    public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> m_118815_(GameProfile profile) {
        return new HashMap<>();
    }
    /** registerTexture(texture, type) */
    public ResourceLocation m_118825_(MinecraftProfileTexture texture, MinecraftProfileTexture.Type type) {
        String folder = type == MinecraftProfileTexture.Type.SKIN ? "skins" : type.name().toLowerCase(java.util.Locale.ROOT);
        String url = texture.getUrl();
        String hash = url.substring(url.lastIndexOf('/') + 1).toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_");
        return ResourceLocation.withDefaultNamespace(folder + "/" + hash);
    }
}
