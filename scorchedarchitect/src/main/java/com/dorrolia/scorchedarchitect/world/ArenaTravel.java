/*
 * Moves players between their current world and the arena dimension and back. It keeps a return
 * point in each player's persistent data under one key: a compound holding the dimension id, X, Y,
 * Z, yaw and pitch. enter and enterParty write that point, and leave and finishOverworldReturn
 * remove it only after a teleport really lands in the intended level, so a refused move leaves the
 * way home intact. Every destination goes through findLanding, which loads nearby chunks and
 * searches around a preferred spot for a floor that SafePositions.canStand accepts.
 * overworldDestination only computes a HomeDestination, which finishOverworldReturn then applies,
 * and clone carries the key over to the respawned player.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.combat.AttunementAccess;
import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.combat.SafePositions;
import com.dorrolia.scorchedarchitect.combat.SolarGathering;
import com.dorrolia.scorchedarchitect.port.PortPlayers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class ArenaTravel {
    /**
     * Persistent-data key of the return compound, shared by every method here, including clone,
     * which copies it so the point survives respawn.
     */
    private static final String KEY = "ScorchedArchitectReturn";
    private ArenaTravel() {}

    /**
     * Returns true when the player ends up at the arena entrance. A player already inside the
     * arena near the summit is not moved at all. For example, at (30, 170, 30), hypot is about
     * 42.4, under 43, and |170 − 177| = 7, under 24, so only the sanctum is ensured.
     */
    public static boolean enter(ServerPlayer player) {
        boolean alreadyHere = player.level().dimension().equals(WorldContent.ARENA);
        if (alreadyHere && Math.hypot(player.getX(), player.getZ()) < 43.0D && Math.abs(player.getY() - 177.0D) < 24.0D) {
            ThroneSanctum.ensure(player.level());
            return true;
        }
        if (CinematicService.isHeld(player)) { player.sendOverlayMessage(Component.literal("Finish the current grab before using the gate.")); return false; }
        ServerLevel arena = player.level().getServer().getLevel(WorldContent.ARENA);
        if (arena == null) {
            player.sendSystemMessage(Component.literal("Arena dimension is not loaded. Restart the world/server after installing the mod."));
            return false;
        }
        // Searches around the fixed entrance spot (0.5, 177, -36.5); if findLanding finds nothing,
        // nothing has been saved or moved yet.
        Optional<Vec3> destination = findLanding(arena, player, new Vec3(0.5D, 177.0D, -36.5D));
        if (destination.isEmpty()) { player.sendSystemMessage(Component.literal("The arrival platform is obstructed. Clear the arena entrance before opening the gate.")); return false; }
        // The return point is captured before the teleport, because afterwards the player's
        // position and dimension are the arena's.
        CompoundTag returnPoint = new CompoundTag();
        returnPoint.putString("Dimension", player.level().dimension().identifier().toString());
        returnPoint.putDouble("X", player.getX());
        returnPoint.putDouble("Y", player.getY());
        returnPoint.putDouble("Z", player.getZ());
        returnPoint.putFloat("Yaw", player.getYRot());
        returnPoint.putFloat("Pitch", player.getXRot());
        Vec3 dest = destination.get();
        player.stopRiding();
        PortPlayers.teleport(player, arena, dest.x, dest.y, dest.z, 0.0F, 0.0F);
        // A teleport can be refused, and comparing levels detects it; returning here leaves any
        // earlier return point untouched.
        if (player.level() != arena) { player.sendSystemMessage(Component.literal("A travel restriction stopped the gate.")); return false; }
        // A second visit leaves the current summit; it must not overwrite the
        // player's true surface return with “here”.
        if (!alreadyHere) player.getPersistentData().put(KEY, returnPoint);
        // Clears the momentum and fall distance carried from the departure spot so they do not
        // apply on arrival.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        ThroneSanctum.ensure(arena);
        VictoryLedger.refreshBraziers(arena);
        player.sendSystemMessage(Component.literal(alreadyHere ? "The gate returns you to the summit arrival platform."
            : "Sovereign Summit — your return point has been saved."));
        return true;
    }

    /**
     * All-or-nothing group entry: every spot is planned before anyone moves, and any teleport
     * failure rolls the whole group back. The first player's level is the origin every member must
     * share.
     */
    public static boolean enterParty(List<ServerPlayer> players) {
        if (players.isEmpty()) return false;
        ServerLevel arena = players.get(0).level().getServer().getLevel(WorldContent.ARENA);
        if (arena == null) return false;
        ServerLevel origin = players.get(0).level();
        java.util.LinkedHashMap<ServerPlayer, Vec3> planned = new java.util.LinkedHashMap<>();
        // Keep the entrance chunks loaded while the group is planned.
        for (int cx = -1; cx <= 1; cx++) for (int cz = -4; cz <= -2; cz++) arena.getChunk(cx, cz);
        // Plan the complete group before moving anyone. Otherwise a full
        // destination at the end of the roster could strand earlier players in
        // the arena after arrival reports failure.
        for (ServerPlayer player : players) {
            // One ineligible member (dead, disconnected, spectating, in another level, already in
            // the arena, or held by a cinematic) aborts the whole group without a message.
            if (!player.isAlive() || player.hasDisconnected() || player.isSpectator() || player.level() != origin || player.level().dimension().equals(WorldContent.ARENA) || CinematicService.isHeld(player)) return false;
            Vec3 chosen = null;
            // Square rings of radius 0 to 5 on a 2-block grid around the entrance, up to 121
            // cells. Ring 1 covers the eight cells from (-1.5, -38.5) to (2.5, -34.5). The inner
            // break only leaves the z loop; the chosen == null tests stop the outer two.
            for (int ring = 0; ring <= 5 && chosen == null; ring++)
                for (int x = -ring; x <= ring && chosen == null; x++) for (int z = -ring; z <= ring; z++) {
                    // Skips cells inside the ring, which smaller rings have already tried.
                    if (Math.max(Math.abs(x), Math.abs(z)) != ring) continue;
                    Vec3 candidate = new Vec3(0.5D + x * 2.0D, 177.0D, -36.5D + z * 2.0D);
                    arena.getChunk(BlockPos.containing(candidate));
                    // The player's own box moved onto the candidate and widened 0.25 on each
                    // horizontal side, used to avoid players already standing in the arena.
                    AABB body = player.getBoundingBox().move(candidate.subtract(player.position())).inflate(0.25D, 0.0D, 0.25D);
                    // A cell counts as taken when a spot planned for an earlier member is within 2
                    // blocks vertically and under 2.25 by SolarGathering.horizontal.
                    boolean reserved = planned.values().stream().anyMatch(at -> Math.abs(at.y - candidate.y) < 2.0D && SolarGathering.horizontal(at, candidate) < 2.25D);
                    if (!reserved && arena.players().stream().noneMatch(other -> other.isAlive() && !other.isSpectator() && other.getBoundingBox().intersects(body)) && SafePositions.canStand(arena, player, candidate)) { chosen = candidate; break; }
                }
            // Nobody has been teleported at this point, so failing here needs no rollback.
            if (chosen == null) {
                for (ServerPlayer failed : players) failed.sendOverlayMessage(Component.literal("The arena entrance needs enough clear space for the whole group. Nobody was transported."));
                return false;
            }
            planned.put(player, chosen);
        }
        // Prepares the sanctum and braziers once, before any member arrives.
        ThroneSanctum.ensure(arena); VictoryLedger.refreshBraziers(arena);
        // Remember every member's position and previous return point so a
        // failed transport can be rolled back for the whole group.
        record Departure(Vec3 at, float yaw, float pitch, CompoundTag previousReturn) {}
        // Snapshot for rollback: the departure position, rotation and a copy of any earlier return
        // point, or null when none existed.
        java.util.LinkedHashMap<ServerPlayer, Departure> departures = new java.util.LinkedHashMap<>();
        for (ServerPlayer player : players) departures.put(player, new Departure(player.position(), player.getYRot(), player.getXRot(), player.getPersistentData().contains(KEY) ? player.getPersistentData().getCompoundOrEmpty(KEY).copy() : null));
        // Unlike enter, the return point is written before the teleport; the departures snapshot
        // is what undoes it on failure.
        for (var entry : planned.entrySet()) {
            ServerPlayer player = entry.getKey(); Vec3 at = entry.getValue();
            CompoundTag point = new CompoundTag(); point.putString("Dimension", player.level().dimension().identifier().toString());
            point.putDouble("X", player.getX()); point.putDouble("Y", player.getY()); point.putDouble("Z", player.getZ());
            point.putFloat("Yaw", player.getYRot()); point.putFloat("Pitch", player.getXRot());
            player.getPersistentData().put(KEY, point);
            player.stopRiding(); PortPlayers.teleport(player, arena, at.x, at.y, at.z, 0.0F, 0.0F);
            player.setDeltaMovement(Vec3.ZERO); player.fallDistance = 0.0F;
            // Rollback covers every member: those already in the arena go back to their departure
            // spot with their old rotation, and every member's key is restored from the snapshot
            // or removed if it had none, including members not yet moved.
            if (player.level() != arena) {
                for (var saved : departures.entrySet()) {
                    ServerPlayer traveler = saved.getKey(); Departure from = saved.getValue();
                    if (traveler.level() == arena) PortPlayers.teleport(traveler, origin, from.at.x, from.at.y, from.at.z, from.yaw, from.pitch);
                    if (from.previousReturn == null) traveler.getPersistentData().remove(KEY); else traveler.getPersistentData().put(KEY, from.previousReturn);
                    traveler.sendOverlayMessage(Component.literal("A travel restriction stopped the group ritual. No entry rewards were claimed."));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Leaves either arena dimension for the saved return point, falling back to the destination's
     * spawn. It returns false and keeps the key whenever no floor is found or the teleport is
     * refused.
     */
    public static boolean leave(ServerPlayer player) {
        if (!player.level().dimension().equals(WorldContent.ARENA) && !player.level().dimension().equals(WorldContent.LEGACY_ARENA)) return false;
        CinematicService.releaseVictim(player.getUUID());
        net.minecraft.nbt.CompoundTag point = player.getPersistentData().getCompoundOrEmpty(KEY);
        ServerLevel destinationLevel = null;
        // A malformed dimension id that throws while parsing is treated like a missing save.
        try { if (point.contains("Dimension")) destinationLevel = player.level().getServer().getLevel(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.Identifier.parse(point.getStringOr("Dimension","")))); } catch (RuntimeException invalidSave) { destinationLevel = null; }
        // A save naming the arena itself is ignored, so leaving always lands in the overworld
        // spawn instead.
        boolean saved = destinationLevel != null && !destinationLevel.dimension().equals(WorldContent.ARENA);
        if (!saved) destinationLevel = player.level().getServer().overworld();
        net.minecraft.core.BlockPos spawn = destinationLevel.getRespawnData().pos();
        // A corrupt save may name an unknown dimension or point at a hazard.
        Vec3 preferred = saved && point.contains("X") && point.contains("Y") && point.contains("Z") ? new Vec3(point.getDoubleOr("X",0), point.getDoubleOr("Y",0), point.getDoubleOr("Z",0)) : new Vec3(spawn.getX()+0.5D, spawn.getY(), spawn.getZ()+0.5D);
        Optional<Vec3> destination = findLanding(destinationLevel, player, preferred);
        // When the saved position has no floor, the same level's spawn is tried next.
        if (destination.isEmpty()) destination = findLanding(destinationLevel, player, new Vec3(spawn.getX()+0.5D, spawn.getY(), spawn.getZ()+0.5D));
        // Do not consume the only escape metadata when no honest floor exists.
        if (destination.isEmpty()) {
            player.sendSystemMessage(Component.literal("No safe return floor was found at your saved position or the destination spawn. An operator must choose a safe return location; the gate has not teleported you into a hazard."));
            return false;
        }
        Vec3 at = destination.get();
        // Missing angles read as 0, non-finite ones are reset to 0, and pitch is clamped to [-90,
        // 90].
        float yaw = point.getFloatOr("Yaw",0.0F), pitch = point.getFloatOr("Pitch",0.0F);
        if (!Float.isFinite(yaw)) yaw = 0.0F; if (!Float.isFinite(pitch)) pitch = 0.0F;
        player.stopRiding(); PortPlayers.teleport(player, destinationLevel, at.x, at.y, at.z, yaw, Mth.clamp(pitch,-90.0F,90.0F));
        // A refused teleport keeps the return key, so leave can be tried again.
        if (player.level() != destinationLevel) return false;
        player.setDeltaMovement(Vec3.ZERO); player.fallDistance = 0.0F;
        player.getPersistentData().remove(KEY);
        DepartureRifts.arrived(player); AttunementAccess.left(player);
        return true;
    }

    /**
     * Result of overworldDestination, handed unchanged to finishOverworldReturn.
     */
    public record HomeDestination(ServerLevel level, Vec3 position, float yaw, float pitch) {}

    /** Finds a safe overworld landing: the saved return point, then the bed, then world spawn. */
    public static Optional<HomeDestination> overworldDestination(ServerPlayer player) {
        // Each tier is used only if findLanding finds a floor there. A saved point counts only
        // when its dimension string is exactly the overworld's.
        ServerLevel level = player.level().getServer().overworld();
        CompoundTag point = player.getPersistentData().getCompoundOrEmpty(KEY);
        float yaw = point.getFloatOr("Yaw", 0.0F), pitch = point.getFloatOr("Pitch", 0.0F);
        if (!Float.isFinite(yaw)) yaw = 0.0F; if (!Float.isFinite(pitch)) pitch = 0.0F;
        if (point.getStringOr("Dimension", "").equals(Level.OVERWORLD.identifier().toString()) && point.contains("X") && point.contains("Y") && point.contains("Z")) {
            Optional<Vec3> saved = findLanding(level, player, new Vec3(point.getDoubleOr("X",0), point.getDoubleOr("Y",0), point.getDoubleOr("Z",0)));
            if (saved.isPresent()) return Optional.of(new HomeDestination(level, saved.get(), yaw, Mth.clamp(pitch, -90.0F, 90.0F)));
        }
        // An overworld respawn point wins over world spawn.
        if (PortPlayers.respawnDimension(player).equals(Level.OVERWORLD) && PortPlayers.respawnPosition(player) != null) {
            BlockPos bed = PortPlayers.respawnPosition(player);
            // Loads the bed's chunk before the respawn lookup inspects the spawn block.
            level.getChunk(bed);
            TeleportTransition bedTarget = player.findRespawnPositionAndUseSpawnBlock(true, TeleportTransition.DO_NOTHING);
            // The bed is accepted only when its block still exists and resolves to this overworld
            // level; it lands with the stored respawn angle and pitch 0.
            if (!bedTarget.missingRespawnBlock() && bedTarget.newLevel() == level) {
                Optional<Vec3> exact = findLanding(level, player, bedTarget.position());
                if (exact.isPresent()) return Optional.of(new HomeDestination(level, exact.get(), PortPlayers.respawnAngle(player), 0.0F));
            }
        }
        BlockPos spawn = level.getRespawnData().pos();
        Optional<Vec3> fallback = findLanding(level, player, new Vec3(spawn.getX()+0.5D, spawn.getY(), spawn.getZ()+0.5D));
        // Empty when even world spawn has no floor, leaving the caller to decide what to do.
        return fallback.map(at -> new HomeDestination(level, at, level.getRespawnData().yaw(), 0.0F));
    }

    /**
     * Applies a destination from overworldDestination. Like leave, it clears the key and notifies
     * DepartureRifts and AttunementAccess only after a confirmed arrival.
     */
    public static void finishOverworldReturn(ServerPlayer player, HomeDestination home) {
        // Release any cinematic hold before moving the player.
        com.dorrolia.scorchedarchitect.combat.CinematicService.releaseVictim(player.getUUID());
        player.stopRiding(); player.stopUsingItem();
        Vec3 at = home.position();
        PortPlayers.teleport(player, home.level(), at.x, at.y, at.z, home.yaw(), home.pitch());
        // Returns silently on a refused teleport; the key stays so the return can be retried.
        if (player.level() != home.level()) return;
        player.setDeltaMovement(Vec3.ZERO); player.fallDistance = 0.0F;
        player.getPersistentData().remove(KEY);
        DepartureRifts.arrived(player); AttunementAccess.left(player);
        // A missing Lore value reads as 0, which selects the plain message.
        long memory = VoyageJournal.memory(player).getLongOr("Lore", 0L);
        player.sendOverlayMessage(Component.literal((memory & 0x100000L) != 0L
            ? "Beneath an open sky. The body knew the way; now you do too."
            : "Home, beneath an open sky."));
    }

    /**
     * Returns the preferred point itself if it is standable, or else the first standable spot near
     * it. It rejects non-finite input, coordinates beyond ±29,999,900 and points outside the world
     * border.
     */
    static Optional<Vec3> findLanding(ServerLevel level, ServerPlayer player, Vec3 preferred) {
        // Reject non-finite or out-of-world coordinates.
        if (!Double.isFinite(preferred.x) || !Double.isFinite(preferred.y)
                || !Double.isFinite(preferred.z) || Math.abs(preferred.x) > 2.99999E7D
                || Math.abs(preferred.z) > 2.99999E7D) return Optional.empty();
        BlockPos base = BlockPos.containing(preferred);
        if (!level.getWorldBorder().isWithinBounds(base)) return Optional.empty();
        // Loads the 3×3 chunks around base so canStand sees real blocks. Shifting right by 4
        // floors negative values: x = -1 gives chunk -1.
        for (int cx = -1; cx <= 1; cx++) for (int cz = -1; cz <= 1; cz++)
            level.getChunk((base.getX() >> 4) + cx, (base.getZ() >> 4) + cz);
        // An accepted preferred point is returned exactly as given, not centred on its block.
        if (SafePositions.canStand(level, player, preferred)) return Optional.of(preferred);
        // Radii 0, 2, 4, 6 and 8 in eight 45° directions, 40 columns in all, and ring 0 tests the
        // base column eight times. For example, ring 2 at i = 1 gives round(1.414) = 1, the column
        // (base + 1, base + 1).
        for (int ring = 0; ring <= 8; ring += 2) for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0D;
            int x = base.getX() + (int) Math.round(Math.cos(angle) * ring);
            int z = base.getZ() + (int) Math.round(Math.sin(angle) * ring);
            // Tries heights from 3 above base down to 3 below, so higher floors win.
            for (int y = 3; y >= -3; y--) {
                Vec3 candidate = new Vec3(x + 0.5D, base.getY() + y, z + 0.5D);
                if (SafePositions.canStand(level, player, candidate)) return Optional.of(candidate);
            }
            // If none of those seven heights fits, the column's top surface, ignoring leaves, is
            // tried.
            int surface = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            Vec3 surfaceCandidate = new Vec3(x + 0.5D, surface, z + 0.5D);
            if (SafePositions.canStand(level, player, surfaceCandidate)) return Optional.of(surfaceCandidate);
        }
        return Optional.empty();
    }

    // Copy the saved return point to the respawned player so it survives death.
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        // Lets AttunementAccess transfer its own state, telling it whether the clone came from a
        // death.
        if (event.getOriginal() instanceof ServerPlayer oldPlayer
                && event.getEntity() instanceof ServerPlayer newPlayer) {
            AttunementAccess.cloned(oldPlayer, newPlayer, event.isWasDeath());
        }
        // The return point is copied on every clone, whether after a death or not.
        if (event.getOriginal().getPersistentData().contains(KEY))
            event.getEntity().getPersistentData().put(KEY,
                event.getOriginal().getPersistentData().getCompoundOrEmpty(KEY).copy());
    }
}
