// Stand-in for Minecraft's net.minecraft.client.resources.SkinManager, written from the mod's callers.
package net.minecraft.client.resources;

import java.util.HashMap;
import java.util.Map;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import net.minecraft.resources.ResourceLocation;

/** The older skin lookups: a profile's textures, and the id each texture is stored under. */
public class SkinManager {
    /** getInsecureSkinInformation(profile): textures named in the profile, none offline. */
    public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> m_118815_(GameProfile profile) {
        return new HashMap<>();
    }
    /** registerTexture(texture, type) */
    public ResourceLocation m_118825_(MinecraftProfileTexture texture, MinecraftProfileTexture.Type type) {
        String folder = type == MinecraftProfileTexture.Type.SKIN ? "skins" : type.name().toLowerCase(java.util.Locale.ROOT);
        return ResourceLocation.withDefaultNamespace(folder + "/" + texture.getHash());
    }
}
