// Stand-in for Minecraft's net.minecraft.server.players.ProfileResolver, written from the mod's callers.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;

public interface ProfileResolver {
    Optional<GameProfile> fetchByName(String name);

    Optional<GameProfile> fetchById(UUID id);
}
