// Stand-in for Minecraft's net.minecraft.client.resources.DefaultPlayerSkin, written from the mod's callers.
package net.minecraft.client.resources;

import java.util.UUID;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/** The default skins, picked by the player's UUID. */
public final class DefaultPlayerSkin {
    private DefaultPlayerSkin() {}

    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};
    private static final PlayerSkin[] SKINS = new PlayerSkin[NAMES.length * 2];

    static {
        for (int i = 0; i < SKINS.length; i++) {
            boolean slim = i < NAMES.length;
            Identifier id = Identifier.withDefaultNamespace("entity/player/" + (slim ? "slim/" : "wide/") + NAMES[i % NAMES.length]);
            SKINS[i] = PlayerSkin.insecure(new ClientAsset.ResourceTexture(id), null, null, slim ? PlayerModelType.SLIM : PlayerModelType.WIDE);
        }
    }

    public static PlayerSkin get(UUID id) { return SKINS[Math.floorMod(id.hashCode(), SKINS.length)]; }
    public static PlayerSkin get(GameProfile profile) { return get(profile.getId()); }
    public static PlayerSkin getDefaultSkin() { return SKINS[NAMES.length + 6]; }
    public static Identifier getDefaultTexture() { return getDefaultSkin().body().texturePath(); }

    /** getDefaultSkin(UUID) */
    public static ResourceLocation m_118627_(UUID id) { return get(id).body().texturePath(); }
}
