// Stand-in for Minecraft's net.minecraft.util.ExtraCodecs, written from the mod's callers.
package net.minecraft.util;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.UUIDUtil;

public final class ExtraCodecs {
    private ExtraCodecs() {}

    /** A profile as {id: [I;...], name: "..."}. */
    public static final MapCodec<GameProfile> STORED_GAME_PROFILE = RecordCodecBuilder.mapCodec(i -> i.group(
        UUIDUtil.CODEC.fieldOf("id").forGetter(GameProfile::id),
        Codec.STRING.fieldOf("name").forGetter(GameProfile::name)
    ).apply(i, GameProfile::new));
}
