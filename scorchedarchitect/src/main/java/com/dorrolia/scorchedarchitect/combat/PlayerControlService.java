/*
 * Pins players in place on behalf of a boss and lets them go again. lock stores a Lease under the
 * player's UUID in a static map and sends the client a ControlPacket. After that, every
 * end-of-tick pass either holds the player at lockedAt or releases them once the lease expires, is
 * escaped or stops being valid. There are three kinds of lease: a plain timed hold, a grab (toss)
 * that lifts the player above a safe return point, and a ground hold that has no end time. release
 * always removes the lease and sends a zeroed ControlPacket, and for grabs it may first teleport
 * the player back. The same tick and logout/stop handlers also drive and clear the AugmentCombat,
 * ArchitectHandService, SovereignAutoBuilder and StarterArts state.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.item.ArchitectHandService;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.ControlPacket;
import com.dorrolia.scorchedarchitect.port.TickPhase;
import com.dorrolia.scorchedarchitect.ritual.SovereignAutoBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class PlayerControlService {
    /**
     * Keyed by the held player's UUID, so each player has at most one lease; lock refuses when a
     * key already exists. The bulk release loops iterate over a copy because release removes
     * entries while they run.
     */
    private static final Map<UUID, Lease> LEASES = new HashMap<>();

    private PlayerControlService() {}

    /**
     * end is the game time at which a timed hold expires, or Long.MAX_VALUE for ground holds so
     * they never time out. returnAt can be null for non-toss holds when no safe return point was
     * found. escapeTicks counts consecutive ticks of escape input.
     */
    private static final class Lease {
        final UUID owner;
        final ResourceKey<Level> dimension;
        final Vec3 lockedAt;
        final Vec3 returnAt;
        final long end;
        final boolean grab, ground;
        int escapeTicks;

        Lease(ScorchedArchitectEntity boss, Vec3 lockedAt, Vec3 returnAt,
              long end, boolean grab, boolean ground) {
            this.owner = boss.getUUID();
            this.dimension = boss.level().dimension();
            this.lockedAt = lockedAt;
            this.returnAt = returnAt;
            this.end = end;
            this.grab = grab;
            this.ground = ground;
        }
    }

    /**
     * The public entry never makes a ground hold; toss selects a grab lease.
     */
    public static boolean lock(ScorchedArchitectEntity boss, ServerPlayer player,
                               int ticks, boolean toss) {
        return lock(boss, player, ticks, toss, false);
    }

    public static boolean isLocked(LivingEntity actor) {
        return LEASES.containsKey(actor.getUUID());
    }

    public static boolean groundHeld(LivingEntity actor) {
        Lease lease = LEASES.get(actor.getUUID());
        return lease != null && lease.ground;
    }

    public static void releaseGroundForCapture(ScorchedArchitectEntity boss,
                                               ServerPlayer player) {
        Lease lease = LEASES.get(player.getUUID());
        if (lease != null && lease.ground && lease.owner.equals(boss.getUUID()))
            release(player, lease, boss, false);
    }

    public static boolean lockGround(ScorchedArchitectEntity boss,
                                     ServerPlayer player, int ticks) {
        // Ground holds refuse cinematic or mounted players, whereas the shared lock path dismounts
        // them instead.
        if (CinematicService.isHeld(player)
                || CinematicService.tableauHeld(player)
                || player.isPassenger()) return false;
        return lock(boss, player, ticks, false, true);
    }

    private static boolean lock(ScorchedArchitectEntity boss, ServerPlayer player,
                                int ticks, boolean toss, boolean ground) {
        if (!EncounterDamage.valid(player)
                || ItemRitualService.arriving(player)
                || player.level() != boss.level()
                || LEASES.containsKey(player.getUUID())) return false;
        // Searches from the player's current position toward the arena anchor; the result may be
        // empty.
        Vec3 returnAt = SafePositions.findReturn(
                player, player.position(), boss.arenaAnchor()).orElse(null);
        // A toss hold point is derived from the return point, so a toss cannot proceed without
        // one.
        if (toss && returnAt == null) return false;
        // For example, a returnAt of (10, 64, -3) gives a hold point of (10, 68, -3); non-toss
        // holds keep the player where they are.
        Vec3 at = toss ? returnAt.add(0, 4, 0) : player.position();
        AABB box = player.getBoundingBox()
                .move(at.subtract(player.position()));
        ServerLevel level = player.level();
        // The player's box is shifted to the hold point, and the area with a one-block margin must
        // be loaded and free of collisions.
        if (!SafePositions.loaded(level, box.inflate(1))
                || !level.noCollision(player, box)) return false;
        player.stopRiding();
        // Clamps the duration to 1..160 ticks, so 0 becomes 1 and 300 becomes 160; ground holds
        // ignore this for the server end.
        int duration = Math.max(1, Math.min(160, ticks));
        LEASES.put(player.getUUID(), new Lease(boss, at, returnAt,
                ground ? Long.MAX_VALUE : level.getGameTime() + duration,
                toss, ground));
        // The packet carries a point 10 blocks above the boss, the same point the grab escape
        // check aims at. Its duration and two kind-specific numbers vary: 200/5/0.04 for ground
        // holds, duration/2/0.08 for toss holds and duration/4/0.25 for plain holds.
        ArchitectNetwork.send(player, new ControlPacket(
                boss.getUUID(), level.dimension().identifier(),
                boss.position().add(0, 10, 0),
                ground ? 200 : duration, ground ? 5 : toss ? 2 : 4,
                ground ? 0.04F : toss ? 0.08F : 0.25F));
        return true;
    }

    /**
     * Both Pre and Post are subscribed, but playerTick acts only on Post, so the work runs once
     * per tick.
     */
    @SubscribeEvent
    public static void playerTickPre(PlayerTickEvent.Pre e) { playerTick(e); }

    @SubscribeEvent
    public static void playerTickPost(PlayerTickEvent.Post e) { playerTick(e); }

    public static void playerTick(PlayerTickEvent e) {
        Player tickPlayer = e instanceof PlayerTickEvent.Pre p
                ? p.getEntity() : ((PlayerTickEvent.Post) e).getEntity();
        if ((e instanceof PlayerTickEvent.Pre
                ? TickPhase.START : TickPhase.END) == TickPhase.END
                && tickPlayer instanceof ServerPlayer player) {
            // These services tick for every server player before the lease check, so they run even
            // without a lease.
            AugmentCombat.tick(player);
            ArchitectHandService.tick(player);
            SovereignAutoBuilder.tick(player);
            Lease lease = LEASES.get(player.getUUID());
            if (lease == null) return;
            ServerLevel level = player.level();
            Entity entity = level.getEntity(lease.owner);
            // Passing a null boss makes release fall back on lease.returnAt as the search target.
            if (!EncounterDamage.valid(player)
                    || !level.dimension().equals(lease.dimension)
                    || !(entity instanceof ScorchedArchitectEntity boss)
                    || boss.isRemoved()) {
                release(player, lease, null);
                return;
            }
            // COMPLETE ends every hold, and grab and ground holds also end when the phase is no
            // longer combat. Plain holds outlive that and run to their end time.
            if (boss.encounter().phase() == Phase.COMPLETE
                    || ((lease.grab || lease.ground) && !boss.encounter().phase().combat())) {
                release(player, lease, boss);
                return;
            }
            long now = level.getGameTime();
            // Every 80 game ticks this resends a 200-tick ground packet at the player's position,
            // because the server-side lease itself never expires.
            if (lease.ground && now % 80 == 0)
                ArchitectNetwork.send(player, new ControlPacket(
                        lease.owner, lease.dimension.identifier(),
                        player.position(), 200, 5, 0));
            // To escape, the player sneaks while looking within about 21.6 degrees (dot > 0.93) of
            // the point 10 above the boss. Any tick without both conditions resets the count, and
            // 20 consecutive ticks frees the player with the return teleport.
            if (lease.grab) {
                Vec3 toCore = boss.position().add(0, 10, 0)
                        .subtract(player.getEyePosition()).normalize();
                lease.escapeTicks = player.isShiftKeyDown()
                        && player.getViewVector(1).dot(toCore) > 0.93
                        ? lease.escapeTicks + 1 : 0;
                if (lease.escapeTicks >= 20) {
                    release(player, lease, boss);
                    return;
                }
            }
            if (now >= lease.end) {
                // The return teleport only applies to grabs, and this passes false for grabs, so
                // expiry never teleports. A grabbed player is instead hit and flung.
                release(player, lease, boss, !lease.grab);
                if (lease.grab) {
                    EncounterDamage.hit(boss, player, 0.85, 18f, true);
                    // The fling is horizontal and away from the boss. If the player stands within
                    // 0.1 blocks of the boss, it falls back to +Z.
                    Vec3 away = player.position().subtract(boss.position());
                    away = new Vec3(away.x, 0, away.z);
                    if (away.lengthSqr() < 0.01) away = new Vec3(0, 0, 1);
                    // Beyond 28 blocks horizontally from the arena anchor (784 squared), the fling
                    // points back toward the anchor instead.
                    if (player.position().subtract(boss.arenaAnchor())
                            .horizontalDistanceSqr() > 28 * 28)
                        away = boss.arenaAnchor().subtract(player.position())
                                .multiply(1, 0, 1);
                    // The velocity is 1.4 horizontally plus 0.68 upward, and syncVelocity is set
                    // so the motion reaches the client.
                    player.setDeltaMovement(away.normalize().scale(1.4)
                            .add(0, 0.68, 0));
                    player.syncVelocity = true;
                    player.fallDistance = 0;
                }
                return;
            }
            // Velocity and fall distance are zeroed every tick. The player is teleported back only
            // after drifting more than 0.08 blocks, since 0.0064 is 0.08 squared.
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0;
            if (player.position().distanceToSqr(lease.lockedAt) > 0.0064)
                player.connection.teleport(lease.lockedAt.x, lease.lockedAt.y,
                        lease.lockedAt.z, player.getYRot(), player.getXRot());
        }
    }

    private static void release(ServerPlayer player, Lease lease,
                                ScorchedArchitectEntity boss) {
        release(player, lease, boss, true);
    }

    private static void release(ServerPlayer player, Lease lease,
                                ScorchedArchitectEntity boss, boolean returnPosition) {
        // The return search starts from the stored returnAt and aims at the boss's arena anchor,
        // or at returnAt itself when no boss is known. Only grab leases, which always have a
        // returnAt, take this path.
        LEASES.remove(player.getUUID());
        if (returnPosition && lease.grab && EncounterDamage.valid(player)
                && player.level().dimension().equals(lease.dimension)) {
            Vec3 arena = boss != null ? boss.arenaAnchor() : lease.returnAt;
            if (arena != null) SafePositions.findReturn(player, lease.returnAt, arena)
                    .ifPresent(at -> {
                        player.connection.teleport(at.x, at.y, at.z,
                                player.getYRot(), player.getXRot());
                        player.fallDistance = 0;
                        player.setDeltaMovement(Vec3.ZERO);
                    });
        }
        // This packet is sent on every release, whether or not a teleport happened.
        ArchitectNetwork.send(player, new ControlPacket(lease.owner,
                lease.dimension.identifier(), player.position(), 0, 0, 0));
    }

    public static void releaseOwner(ScorchedArchitectEntity boss) {
        releaseOwner(boss, true);
    }

    /**
     * Unlike releaseOwner, this leaves the boss's ground holds in place.
     */
    public static void releaseAttack(ScorchedArchitectEntity boss) {
        releaseOwner(boss, false);
    }

    private static void releaseOwner(ScorchedArchitectEntity boss, boolean includeGround) {
        if (!(boss.level() instanceof ServerLevel level)) return;
        for (var entry : Map.copyOf(LEASES).entrySet()) {
            if (!entry.getValue().owner.equals(boss.getUUID())
                    || (!includeGround && entry.getValue().ground)) continue;
            ServerPlayer player = level.getServer().getPlayerList()
                    .getPlayer(entry.getKey());
            // A player who is offline just has the lease dropped, with no packet sent.
            if (player != null) release(player, entry.getValue(), boss);
            else LEASES.remove(entry.getKey());
        }
    }

    public static void releaseGround(ScorchedArchitectEntity boss) {
        if (!(boss.level() instanceof ServerLevel level)) return;
        for (var entry : Map.copyOf(LEASES).entrySet()) {
            if (!entry.getValue().ground
                    || !entry.getValue().owner.equals(boss.getUUID())) continue;
            ServerPlayer player = level.getServer().getPlayerList()
                    .getPlayer(entry.getKey());
            if (player != null) release(player, entry.getValue(), boss);
            else LEASES.remove(entry.getKey());
        }
    }

    /**
     * Frees one ground-held victim, and only when that victim's lease belongs to this boss.
     */
    public static void releaseGroundVictim(ScorchedArchitectEntity boss, UUID victim) {
        Lease lease = LEASES.get(victim);
        if (lease == null || !lease.ground || !lease.owner.equals(boss.getUUID())) return;
        ServerPlayer player = ((ServerLevel) boss.level()).getServer().getPlayerList().getPlayer(victim);
        if (player != null) release(player, lease, boss);
        else LEASES.remove(victim);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) ArchitectHandService.forget(p);
        AugmentCombat.forget(e.getEntity().getUUID());
        StarterArts.forget(e.getEntity().getUUID());
        Lease lease = LEASES.remove(e.getEntity().getUUID());
        // A grabbed player who logs out alive in the lease's dimension is placed by setPos at a
        // safe spot near returnAt.
        if (lease != null && lease.grab
                && e.getEntity() instanceof ServerPlayer player
                && player.isAlive()
                && player.level().dimension().equals(lease.dimension))
            SafePositions.findReturn(player, lease.returnAt, lease.returnAt)
                    .ifPresent(at -> {
                        player.setPos(at.x, at.y, at.z);
                        player.setDeltaMovement(Vec3.ZERO);
                        player.fallDistance = 0;
                    });
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        // Dimension changes and respawns drop the lease silently, without a release packet.
        LEASES.remove(e.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        LEASES.remove(e.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent e) {
        // When a boss leaves a server level, all of its leases are released, ground holds
        // included.
        if (e.getEntity() instanceof ScorchedArchitectEntity boss
                && !e.getLevel().isClientSide())
            releaseOwner(boss);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        // Clears every static map this class and the services it ticks hold.
        LEASES.clear();
        AugmentCombat.clear();
        StarterArts.clear();
        ArchitectHandService.clear();
        SovereignAutoBuilder.clear();
    }
}
