// Stand-in for Minecraft's net.minecraft.world.item.component.ResolvableProfile, written from the mod's callers.
package net.minecraft.world.item.component;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.players.ProfileResolver;

/** A player profile known by name or id, looked up when needed. */
public final class ResolvableProfile {
    private final Optional<String> name;
    private final Optional<UUID> id;

    private ResolvableProfile(Optional<String> name, Optional<UUID> id) { this.name = name; this.id = id; }

    public static ResolvableProfile createUnresolved(String name) { return new ResolvableProfile(Optional.of(name), Optional.empty()); }
    public static ResolvableProfile createUnresolved(UUID id) { return new ResolvableProfile(Optional.empty(), Optional.of(id)); }

    /** Looks the profile up by id, else by name; completes with null when neither is known. */
    public CompletableFuture<GameProfile> resolveProfile(ProfileResolver resolver) {
        Optional<GameProfile> found = id.isPresent() ? resolver.fetchById(id.get()) : name.flatMap(resolver::fetchByName);
        return CompletableFuture.completedFuture(found.orElse(null));
    }
    public Optional<String> name() { return name; }
    public Optional<UUID> id() { return id; }
}
