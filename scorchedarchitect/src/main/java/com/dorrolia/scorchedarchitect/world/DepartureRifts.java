/*
 * Keeps track of departure doorways, which are ReturnRiftEntity instances marked as departures,
 * around a player, and decides whether the player may pass through one. arrived records the
 * player's position and dimension in persistent player data after a transfer. updateReturnGuard
 * drops that record once the player has moved away, and enter refuses while it is still present.
 * reserve reuses a departure rift within six blocks or spawns one at the first clear spot found on
 * rings around the player; its Reservation undoes only a rift it spawned itself.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.combat.AttunementAccess;
import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.combat.ItemRitualService;
import com.dorrolia.scorchedarchitect.combat.SafePositions;
import com.dorrolia.scorchedarchitect.combat.SolarPartyService;
import com.dorrolia.scorchedarchitect.entity.ReturnRiftEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.item.SolarSystemItem;
import com.dorrolia.scorchedarchitect.item.Summoning;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Departure rifts: reserving a doorway near a player, and stepping through it. */
public final class DepartureRifts {
	/**
	 * Persistent-data key whose presence means the player has not yet left the spot where a
	 * transfer set them down.
	 */
	private static final String RETURN_GUARD = "ArchitectDepartureReturnGuard";

	private DepartureRifts() {
	}

	/** A world transfer finished; remember where the player must remain before reusing a doorway. */
	public static void arrived(ServerPlayer player) {
		CompoundTag saved = new CompoundTag();
		saved.putDouble("X", player.getX());
		saved.putDouble("Y", player.getY());
		saved.putDouble("Z", player.getZ());
		saved.putString("Dimension", player.level().dimension().toString());
		player.getPersistentData().put(RETURN_GUARD, saved);
	}

	/** Moving more than three quarters of a block from the saved spot, or to another dimension, re-arms departure. */
	public static void updateReturnGuard(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		if (!data.contains(RETURN_GUARD)) return;
		CompoundTag saved = data.getCompoundOrEmpty(RETURN_GUARD);
		boolean sameWorld = saved.getStringOr("Dimension", "").equals(player.level().dimension().toString());
		// 0.5625 is 0.75 squared, matching the squared distance: moving 0.8 blocks gives 0.64 and
		// clears the guard. A record with no Dimension reads as "", which never matches, so it is
		// cleared too.
		if (!sameWorld || player.distanceToSqr(saved.getDoubleOr("X", 0), saved.getDoubleOr("Y", 0),
				saved.getDoubleOr("Z", 0)) > 0.5625) {
			data.remove(RETURN_GUARD);
		}
	}

	/**
	 * True while the arrival guard survives the refresh; enter refuses in that case.
	 */
	public static boolean waitingToExit(ServerPlayer player) {
		updateReturnGuard(player);
		return player.getPersistentData().contains(RETURN_GUARD);
	}

	/** A doorway held for a player; cancelling removes it only if it was made for this reservation. */
	public record Reservation(ReturnRiftEntity rift, boolean created) {
		public void cancel() {
			if (created) {
				rift.discard();
			}
		}
	}

	public static Reservation reserve(ServerPlayer player) {
		ServerLevel level = player.level();
		if (level.dimension().equals(WorldContent.ARENA)) {
			return null;
		}
		for (ReturnRiftEntity existing : level.getEntitiesOfClass(ReturnRiftEntity.class,
				player.getBoundingBox().inflate(6), rift -> rift.departure() && !rift.isRemoved())) {
			return new Reservation(existing, false);
		}
		Vec3 base = player.position();
		// Candidate spots lie at radius 0, 2, 4 and 6: the centre is tried once and each other
		// ring at eight angles 45 degrees apart, 25 spots in all. The first spot that passes every
		// check wins.
		for (int ring = 0; ring <= 6; ring += 2) {
			int samples = ring == 0 ? 1 : 8;
			for (int i = 0; i < samples; i++) {
				double angle = Math.PI * i / 4.0D;
				Vec3 position = base.add(Math.cos(angle) * ring, 0.0D, Math.sin(angle) * ring);
				AABB doorway = new AABB(position.x - 1.5D, position.y, position.z - 0.4D,
					position.x + 1.5D, position.y + 4.3D, position.z + 0.4D);
				if (SafePositions.loaded(level, doorway)
					&& level.getWorldBorder().isWithinBounds(doorway)
					&& level.noCollision(doorway)
					&& SafePositions.canStand(level, player, position)) {
					// A failed creation ends the whole search at once instead of trying further
					// spots.
					ReturnRiftEntity rift = EntityRegistry.RETURN_RIFT.get().create(level, EntitySpawnReason.TRIGGERED);
					if (rift == null) {
						return null;
					}
					rift.setPos(position.x, position.y, position.z);
					rift.makeDeparture();
					// If the world refuses the entity, the search moves on to the next spot.
					if (level.addFreshEntity(rift)) {
						return new Reservation(rift, true);
					}
				}
			}
		}
		player.sendOverlayMessage(Component.literal("The return portal needs a clear space about three blocks wide and five blocks high nearby."));
		return null;
	}

	public static boolean enter(ServerPlayer player, ReturnRiftEntity rift) {
		// These checks refuse without a message; only the attunement check below sends one from
		// this method.
		if (waitingToExit(player) || !rift.departure() || rift.isRemoved()
			|| !rift.touchesDoorway(player) || player.isPassenger()
			|| CinematicService.isHeld(player) || ItemRitualService.active(player)
			|| SolarPartyService.active(player) || player.isUsingItem()) {
			return false;
		}
		if (!AttunementAccess.mayEnter(player)) {
			player.sendOverlayMessage(Component.literal("Wear four pieces with Sovereign Attunement to enter."));
			return false;
		}
		if (!Summoning.fromSolarSystem(player)) {
			return false;
		}
		SolarSystemItem.grantEntryKit(player);
		return true;
	}
}
