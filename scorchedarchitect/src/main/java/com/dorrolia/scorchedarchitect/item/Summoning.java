/*
 * Moves attuned players into the arena dimension and summons the Scorched Architect boss. Group
 * entry checks every member, reserves a departure rift for the first player, and cancels that
 * reservation if the party cannot travel; only after travel succeeds are players marked as entered
 * and given arrival handling. Summoning inside the arena wakes the body kept at the throne
 * sanctum, while elsewhere it spawns a new boss in front of the player after checks on space,
 * floor and nearby bosses. The awake check is shared, and summon uses it to refuse a second fight.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.combat.AttunementAccess;
import com.dorrolia.scorchedarchitect.combat.ItemRitualService;
import com.dorrolia.scorchedarchitect.combat.SafePositions;
import com.dorrolia.scorchedarchitect.entity.ArchitectRemnantEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.world.ArenaAftermath;
import com.dorrolia.scorchedarchitect.world.ArenaTravel;
import com.dorrolia.scorchedarchitect.world.CoreMemorial;
import com.dorrolia.scorchedarchitect.world.DepartureRifts;
import com.dorrolia.scorchedarchitect.world.ThroneSanctum;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;

/**
 * Arena entry through the Solar System and summoning of the Scorched Architect, either at the
 * arena throne or in front of the invoking player.
 */
public final class Summoning {

    private Summoning() {
    }

    /** Sends an attuned party into the arena, reserving a return rift first. */
    public static boolean fromSolarSystemGroup(List<ServerPlayer> players) {
        // The first player is the leader and must pass the stricter mayEnter check; an empty list
        // fails at once.
        if (players.isEmpty() || !AttunementAccess.mayEnter(players.get(0))) return false;
        // All join checks run before the rift is reserved, so a refused member leaves nothing to
        // undo.
        for (int i = 1; i < players.size(); i++) if (!AttunementAccess.mayJoin(players.get(i))) return false;
        DepartureRifts.Reservation departure = DepartureRifts.reserve(players.get(0));
        if (departure == null) return false;
        // Without this cancel, a failed party entry would keep the reserved rift held.
        if (!ArenaTravel.enterParty(players)) {
            departure.cancel();
            return false;
        }
        // Players are marked as entered only after travel has succeeded.
        for (ServerPlayer player : players) AttunementAccess.entered(player);
        ItemRitualService.arriveGroup(players);
        for (ServerPlayer player : players) {
            SolarSystemItem.grantEntryKit(player);
            player.sendSystemMessage(Component.literal("Invoke the Sovereign Seal when you are ready to awaken the Architect."));
        }
        return true;
    }

    /** Sends a single attuned player into the arena. */
    public static boolean fromSolarSystem(ServerPlayer player) {
        if (!AttunementAccess.mayEnter(player)) return false;
        // A player already in the arena is refused, so entering again cannot repeat the arrival
        // steps.
        if (player.level().dimension().equals(com.dorrolia.scorchedarchitect.world.WorldContent.ARENA)) return false;
        if (!ArenaTravel.enter(player)) return false;
        AttunementAccess.entered(player);
        // Load the chunks around the arena origin before the sanctum is built there.
        ServerLevel arena = player.level();
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) arena.getChunk(x, z);
        ThroneSanctum.ensure(arena);
        ItemRitualService.arrive(player);
        player.sendSystemMessage(Component.literal("Invoke the Sovereign Seal when you are ready to awaken the Architect."));
        return true;
    }

    /**
     * Runs the summoning ritual.
     */
    public static boolean summon(ServerPlayer player) {
        ServerLevel level = player.level();
        // Inside the arena every path of this branch returns, so the player-facing spawn below is
        // used only in other dimensions.
        if (level.dimension().equals(com.dorrolia.scorchedarchitect.world.WorldContent.ARENA)) {
            // A running fight or an awake Architect refuses the summon without any message.
            if (awake(level)) return false;
            // Undespawned remnants within 100 blocks of the origin on x and z, at any height,
            // block a new encounter.
            if (!level.getEntitiesOfClass(ArchitectRemnantEntity.class,
                    new net.minecraft.world.phys.AABB(-100, level.getMinY(), -100, 100, level.getMaxY() + 1, 100),
                    r -> !r.isRemoved()).isEmpty()) {
                player.sendSystemMessage(Component.literal("Gather the previous spoils and let the remains settle before starting another encounter."));
                return false;
            }
            // The sanctum supplies the body, and a null result fails the summon.
            ScorchedArchitectEntity body = ThroneSanctum.ensureForSummon(level);
            return body != null && body.awaken(player);
        }

        net.minecraft.world.phys.Vec3 look = player.getLookAngle();
        // Looking straight up or down flattens the look vector to almost zero length, so the check
        // below falls back to facing +Z.
        net.minecraft.world.phys.Vec3 horizontal = new net.minecraft.world.phys.Vec3(look.x, 0, look.z).normalize();
        if (horizontal.lengthSqr() < 0.1) horizontal = new net.minecraft.world.phys.Vec3(0, 0, 1);
        // The spawn point is 28 blocks ahead, centred on its block, at the player's feet height.
        // For example, a player at (10.3, 64.7, -5.2) facing +Z gives (10.5, 64, 22.5).
        net.minecraft.world.phys.Vec3 spawn = player.position().add(horizontal.scale(28));
        spawn = new net.minecraft.world.phys.Vec3(Math.floor(spawn.x) + 0.5, Math.floor(player.getY()), Math.floor(spawn.z) + 0.5);
        if (level.dimension().equals(WorldContent.ARENA)) {
            spawn = new net.minecraft.world.phys.Vec3(0, 177.0, 0);
            for (int cx = -1; cx <= 0; cx++) for (int cz = -1; cz <= 0; cz++) level.getChunk(cx, cz);
        }

        // Any live Architect within 128 blocks on each axis of the spawn point, a 256-block cube,
        // blocks the summon.
        if (!level.getEntitiesOfClass(ScorchedArchitectEntity.class,
                new net.minecraft.world.phys.AABB(spawn, spawn).inflate(128), e -> !e.isRemoved()).isEmpty())
            return fail(player, "nearby");

        // The boss needs a box 22 blocks wide and 23 blocks tall, starting at the spawn height.
        net.minecraft.world.phys.AABB body = new net.minecraft.world.phys.AABB(
                spawn.x - 11, spawn.y, spawn.z - 11, spawn.x + 11, spawn.y + 23, spawn.z + 11);
        // Clear previously raised remains occupying the space the new body needs.
        CoreMemorial.retireRaised(level, body);
        // Remains are retired first, so they do not count as collisions here. The top of the box
        // must be within build height, and the whole box must be inside the border, loaded and
        // free of collisions.
        if (level.isOutsideBuildHeight(net.minecraft.core.BlockPos.containing(spawn.add(0, 23, 0)))
                || !level.getWorldBorder().isWithinBounds(body) || !SafePositions.loaded(level, body) || !level.noCollision(body)) {
            return fail(player, "space");
        }
        // Nine floor samples, one block below the spawn point in a grid 8 blocks apart, must each
        // have a sturdy top face.
        for (int dx : new int[]{-8, 0, 8}) for (int dz : new int[]{-8, 0, 8}) {
            net.minecraft.core.BlockPos floor = net.minecraft.core.BlockPos.containing(spawn.add(dx, -1, dz));
            if (!level.getBlockState(floor).isFaceSturdy(level, floor, net.minecraft.core.Direction.UP)) return fail(player, "floor");
        }

        ScorchedArchitectEntity boss = ModContent.ARCHITECT.get().create(level, EntitySpawnReason.TRIGGERED);
        if (boss == null) return fail(player, "failed");
        // The boss faces opposite to the player's yaw, which points back toward the player who is
        // looking at the spawn point.
        boss.snapTo(spawn.x, spawn.y, spawn.z, player.getYRot() + 180, 0);
        if (!level.addFreshEntity(boss)) return fail(player, "failed");
        player.sendSystemMessage(Component.translatable("message.scorchedarchitect.awakened"));
        return true;
    }

    /**
     * The reason selects a translation key; for example, "floor" gives
     * message.scorchedarchitect.summon_floor. It always returns false so callers can return its
     * result directly.
     */
    private static boolean fail(ServerPlayer who, String reason) {
        who.sendSystemMessage(Component.translatable("message.scorchedarchitect.summon_" + reason));
        return false;
    }

    /** Whether a fight is running or a non-dormant Architect is already on the field. */
    public static boolean awake(net.minecraft.world.level.Level level) {
        // The fight flag can only be read on a server level. Otherwise the check scans 128 blocks
        // around the origin and skips dormant bodies, so a sleeping throne body does not count as
        // awake.
        if (level instanceof ServerLevel server && ArenaAftermath.fighting(server)) return true;
        return !level.getEntitiesOfClass(ScorchedArchitectEntity.class,
                new net.minecraft.world.phys.AABB(-128, level.getMinY(), -128, 128, level.getMaxY() + 1, 128),
                e -> !e.isRemoved() && !e.dormant()).isEmpty();
    }
}
