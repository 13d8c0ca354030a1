// Stand-in for Minecraft's net.minecraft.client.resources.DefaultPlayerSkin, written from the mod's callers.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/** The default skins, picked by the player's UUID. */
public final class DefaultPlayerSkin {
    private DefaultPlayerSkin() {}

    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    private static int index(UUID id) { return Math.floorMod(id.hashCode(), NAMES.length * 2); }

    public static PlayerSkin get(UUID id) {
        int i = index(id);
        boolean slim = i < NAMES.length;
        Identifier texture = Identifier.withDefaultNamespace("textures/entity/player/" + (slim ? "slim/" : "wide/") + NAMES[i % NAMES.length] + ".png");
        return PlayerSkin.insecure(texture, slim ? PlayerModelType.SLIM : PlayerModelType.WIDE);
    }
    public static Identifier getDefaultTexture() { return Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png"); }

    /** getDefaultSkin(UUID) */
    public static ResourceLocation m_118627_(UUID id) { return get(id).body().texturePath(); }
}
