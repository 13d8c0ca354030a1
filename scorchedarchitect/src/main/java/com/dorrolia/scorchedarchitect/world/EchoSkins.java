package com.dorrolia.scorchedarchitect.world;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.ProfileResolver;
import net.minecraft.world.item.component.ResolvableProfile;

/** Skins for Echoes: read from saved profiles, and looked up by id or name. */
public final class EchoSkins {

	/** How long before another lookup may be made for the same Echo. */
	private static final long SKIN_PATIENCE_NANOS = 5L * 60_000_000_000L;

	/** Who has already been asked, so an id the game will never find does not cost a lookup
	 *  every time. Bounded by wiping it once it is full. */
	private static final java.util.Map<java.util.UUID, Long> ASKED = new java.util.HashMap<>();
	/**
	 * Once full, the whole map is cleared, so every Echo becomes due again at once.
	 */
	private static final int ASKED_LIMIT = 512;

	private EchoSkins() {
	}

	/** The texture value out of a profile. Null when there is no profile or it has no textures. */
	public static String skin(GameProfile profile) {
		if (profile == null) {
			return null;
		}
		// Only the first "textures" property is used.
		for (Property property : profile.properties().get("textures")) {
			return property.value();
		}
		return null;
	}

	/** A profile read from saved data. */
	public static GameProfile read(CompoundTag n) {
		return PortProfiles.read(n);
	}

	/** A profile written into a new tag. */
	public static CompoundTag write(GameProfile profile) {
		return PortProfiles.write(new CompoundTag(), profile);
	}

	/** Whether the saved data holds a profile with a skin. */
	public static boolean dressed(CompoundTag remembered) {
		return remembered.contains("Profile") && skin(read(remembered.getCompoundOrEmpty("Profile"))) != null;
	}

	/** Whether a lookup may be made for this one right now: never asked, or not recently. */
	public static boolean due(java.util.UUID echo) {
		Long last = ASKED.get(echo);
		// Subtracting nanoTime values stays correct across wraparound. The limit is 5 ×
		// 60,000,000,000 ns, which is five minutes.
		return last == null || System.nanoTime() - last >= SKIN_PATIENCE_NANOS;
	}

	/** Remember the lookup being made now. */
	public static void asked(java.util.UUID echo) {
		if (ASKED.size() >= ASKED_LIMIT) {
			ASKED.clear();
		}
		ASKED.put(echo, System.nanoTime());
	}

	/** A profile with the given id and name, wearing the source's skin. */
	public static GameProfile dress(java.util.UUID id, String name, GameProfile source) {
		return new GameProfile(id, name, source.properties());
	}

	/** Looks the skin up by id, then by name if the id gives none; a profile with a skin is
	 *  handed to the continuation on the server thread, otherwise nothing happens. */
	public static void find(ServerLevel level, UUID id, String name,
			Consumer<GameProfile> found) {
		MinecraftServer server = level.getServer();
		ProfileResolver resolver = server.services().profileResolver();
		// With no id, the id lookup is skipped and a null profile passes straight to the name
		// lookup.
		CompletableFuture<GameProfile> known = id == null
			? java.util.concurrent.CompletableFuture.completedFuture(null)
			: ResolvableProfile.createUnresolved(id).resolveProfile(resolver);
		// The name is tried only when the id lookup gave no skin. If either lookup completes
		// exceptionally, thenAccept does not run and nothing happens.
		known.thenCompose(profile -> skin(profile) == null && !name.isEmpty()
			? ResolvableProfile.createUnresolved(name).resolveProfile(resolver)
			: java.util.concurrent.CompletableFuture.completedFuture(profile))
			.thenAccept(profile -> {
				if (skin(profile) != null) {
					// The lookup may finish on another thread, so the continuation is handed back
					// to the server thread.
					server.execute(() -> found.accept(profile));
				}
			});
	}
}
