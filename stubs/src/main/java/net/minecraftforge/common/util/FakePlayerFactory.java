// Stand-in for Forge's net.minecraftforge.common.util.FakePlayerFactory, written from the mod's callers.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/** Hands out one FakePlayer per level and profile, made on first request. */
public final class FakePlayerFactory {
    private static final GameProfile MINECRAFT = new GameProfile(
            UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77"), "[Minecraft]");
    private static final Map<Key, FakePlayer> PLAYERS = new HashMap<>();

    private record Key(ServerLevel level, GameProfile profile) {
    }

    private FakePlayerFactory() {
    }

    public static FakePlayer getMinecraft(ServerLevel level) {
        return get(level, MINECRAFT);
    }

    public static synchronized FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(new Key(level, profile), key -> new FakePlayer(level, profile));
    }
}
