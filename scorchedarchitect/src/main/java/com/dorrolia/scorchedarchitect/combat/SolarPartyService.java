/*
 * Runs shared Solar rituals on the server, keyed by each participant's UUID, with all members
 * pointing to one Party. start checks that every nearby player is idle, asks SolarGathering for
 * routes, registers the members and sends the first camera and pose packets. At the end of each
 * server tick, tick checks every party, teleports each member along their route, plays a sound
 * once and resends packets every 10 ticks. finish closes the party after the camera duration and
 * summons the group. close ends the party only once and sends stop packets.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.SolarPartyMotion;
import com.dorrolia.scorchedarchitect.item.PortItemData;
import com.dorrolia.scorchedarchitect.item.Summoning;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.CinematicPacket;
import com.dorrolia.scorchedarchitect.network.RitualPosePacket;
import com.dorrolia.scorchedarchitect.network.SolarPartyCameraPacket;
import com.dorrolia.scorchedarchitect.port.TickPhase;
import com.dorrolia.scorchedarchitect.world.ReturnJourney;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side session for the Scorched Solar ritual.
 *
 * <p>Nearby players walk along pre-tested routes into a circle around the leader. Skipping the
 * camera is per-recipient and does not cancel the shared ritual.</p>
 */
public final class SolarPartyService {
    /**
     * Join distance in blocks; it is compared squared against 3D player distance.
     */
    public static final double RADIUS = 10;
    /**
     * One entry per participant, all holding the same Party instance, so active and cancel work
     * for any member.
     */
    private static final Map<UUID, Party> MEMBERS = new HashMap<>();

    private SolarPartyService() {}

    private static final class Party {
        final ServerPlayer leader; final List<ServerPlayer> players; final Map<UUID, SolarGathering.Route> routes;
        final CinematicPacket camera; final Map<UUID, CinematicPacket> poses = new HashMap<>();
        final Set<UUID> skipped = new HashSet<>(); final float radius; boolean closed;
        Party(ServerPlayer leader, List<ServerPlayer> players, Map<UUID, SolarGathering.Route> routes) {
            this.leader = leader; this.players = List.copyOf(players); this.routes = routes;
            // The random token links the camera and pose packets, and skipCamera checks it so
            // stale requests are ignored.
            long now = leader.level().getGameTime(); UUID token = UUID.randomUUID(); Vec3 center = leader.position(); float yaw = leader.getYRot();
            // The camera lasts 140 ticks; finish and tick measure age against this duration.
            camera = new CinematicPacket(token, leader.getUUID(), leader.level().dimension().identifier(),
                leader.getId(), leader.getUUID(), CinematicKind.SOLAR_PARTY, center, center, yaw, now, now,
                140, 0, false, false);
            // A solo ritual gets radius 0; otherwise the radius is the farthest route end from the
            // leader, at least 2.
            radius = players.size() == 1 ? 0 : (float) Math.max(2, routes.values().stream().mapToDouble(r -> r.end().distanceTo(center)).max().orElse(2));
            // A solo player gets the RITUAL_SCORCHED kind. The leader's packet carries 0 where
            // guests carry 1. Every player needs a route, which plan provides because it covers
            // the leader and all guests.
            for (ServerPlayer p : players) poses.put(p.getUUID(), new CinematicPacket(token, leader.getUUID(), camera.dimension(),
                p.getId(), p.getUUID(), players.size() == 1 ? CinematicKind.RITUAL_SCORCHED : CinematicKind.SOLAR_PARTY,
                routes.get(p.getUUID()).end(), p.position(), yaw, now, now, camera.duration(), p == leader ? 0 : 1, false, false));
        }
    }

    public static boolean active(ServerPlayer p) { return MEMBERS.containsKey(p.getUUID()); }
    public static boolean leader(ServerPlayer p) { Party party = MEMBERS.get(p.getUUID()); return party != null && party.leader == p; }

    /** Includes the leader and nearby players who may join. */
    public static List<ServerPlayer> nearby(ServerPlayer leader) {
        // The leader is always included first, without the checks applied to the others.
        ArrayList<ServerPlayer> players = new ArrayList<>(); players.add(leader);
        for (ServerPlayer p : leader.level().players()) {
            if (p != leader && p.isAlive() && !p.isSpectator() && p.distanceToSqr(leader) <= RADIUS * RADIUS
                && AttunementAccess.mayJoin(p)) players.add(p);
        }
        return List.copyOf(players);
    }

    /**
     * Fails in the arena dimension, and when the leader may not enter, in which case a warning is
     * sent first.
     */
    public static boolean start(ServerPlayer leader) {
        if (leader.level().dimension().equals(WorldContent.ARENA)) return false;
        if (!AttunementAccess.mayEnter(leader)) { AttunementAccess.warn(leader); return false; }
        List<ServerPlayer> players = nearby(leader);
        for (ServerPlayer p : players) {
            // The leader is exempt from the item-use test because tick later requires the leader
            // to keep using the ritual item.
            boolean idle = p.isAlive() && !p.isSpectator() && !p.isPassenger() && !p.isSleeping() && !p.hasDisconnected()
                && !ItemRitualService.active(p) && !CinematicService.isHeld(p) && !ReturnJourney.active(p) && (p == leader || !p.isUsingItem());
            // One busy player stops the whole start, not just that player.
            if (!idle) return fail(leader, "A nearby traveler is busy. Wait until everyone can join the circle.");
        }
        Optional<Map<UUID, SolarGathering.Route>> plan = SolarGathering.plan(leader, players);
        if (plan.isEmpty()) return fail(leader, "Make room beside you and a clear walking route for attuned travelers within " + (int) RADIUS + " blocks.");
        Party party = new Party(leader, players, plan.get());
        // Guests stop using items; the leader keeps using theirs.
        for (ServerPlayer p : players) { MEMBERS.put(p.getUUID(), party); if (p != leader) p.stopUsingItem(); }
        send(party, leader.level().getGameTime()); return true;
    }

    private static boolean fail(ServerPlayer p, String message) { p.sendOverlayMessage(Component.literal(message)); return false; }

    /**
     * Only players who have not skipped get the camera. Each pose packet goes to that player's
     * trackers and to every party member, with ring radius plus 1.25, or 0 for solo.
     */
    private static void send(Party party, long now) {
        for (ServerPlayer p : party.players) {
            if (!party.skipped.contains(p.getUUID())) ArchitectNetwork.send(p, new SolarPartyCameraPacket(party.camera.refreshed(now, party.leader.position()), party.radius));
            RitualPosePacket packet = new RitualPosePacket(party.poses.get(p.getUUID()).refreshed(now, p.position()), party.routes.get(p.getUUID()).points(),
                party.radius == 0 ? 0 : party.radius + 1.25F);
            ArchitectNetwork.tracking(p, packet);
            for (ServerPlayer viewer : party.players) ArchitectNetwork.send(viewer, packet);
        }
    }

    public static void release(ServerPlayer p) { if (leader(p)) cancel(p); }

    public static void cancel(ServerPlayer p) { Party party = MEMBERS.get(p.getUUID()); if (party != null) close(party); }

    private static void close(Party party) {
        // The closed flag makes repeat calls do nothing, so tick, cancel and finish can each call
        // close.
        if (party.closed) return; party.closed = true;
        // The stop tick is never earlier than the camera's start tick.
        long now = Math.max(party.camera.startTick(), party.leader.level().getGameTime());
        // The two-argument remove deletes an entry only if it still maps to this party.
        for (ServerPlayer p : party.players) MEMBERS.remove(p.getUUID(), party);
        for (ServerPlayer p : party.players) {
            // Velocity and fall distance are cleared because members were moved by teleport.
            p.setDeltaMovement(Vec3.ZERO); p.fallDistance = 0;
            if (!p.hasDisconnected()) ArchitectNetwork.send(p, party.camera.stopped(now));
            RitualPosePacket stop = new RitualPosePacket(party.poses.get(p.getUUID()).stopped(now));
            ArchitectNetwork.tracking(p, stop);
            for (ServerPlayer viewer : party.players) if (!viewer.hasDisconnected()) ArchitectNetwork.send(viewer, stop);
        }
        // Clears the ritual flag on the leader's item before the leader stops using it.
        if (PortItemData.has(party.leader.getUseItem())) PortItemData.putBoolean(party.leader.getUseItem(), "ArchitectRitualActive", false);
        party.leader.stopUsingItem();
    }

    public static boolean finish(ServerPlayer leader) {
        Party party = MEMBERS.get(leader.getUUID());
        // Only the leader may finish, and only once age reaches duration - 1. A party started at
        // tick 1000 gets false until tick 1139.
        if (party == null || party.leader != leader || leader.level().getGameTime() - party.camera.startTick() < party.camera.duration() - 1) return false;
        if (!valid(party)) { close(party); return false; }
        // The party is closed before Summoning runs, so members are free again whatever the summon
        // returns.
        close(party); return Summoning.fromSolarSystemGroup(party.players);
    }

    private static boolean valid(Party party) {
        for (ServerPlayer p : party.players) if (!(p == party.leader ? AttunementAccess.mayEnter(p) : AttunementAccess.mayJoin(p)) || !p.isAlive() || p.hasDisconnected()
            || p.isSpectator() || p.isPassenger() || !p.level().dimension().identifier().equals(party.camera.dimension()) || CinematicService.isHeld(p)) return false;
        return true;
    }

    /**
     * Stops only this player's camera; the ritual, movement and pose packets continue for
     * everyone.
     */
    public static void skipCamera(ServerPlayer p, UUID token, UUID owner) {
        Party party = MEMBERS.get(p.getUUID());
        if (party == null || !party.camera.token().equals(token) || !party.camera.owner().equals(owner)) return;
        party.skipped.add(p.getUUID()); ArchitectNetwork.send(p, party.camera.stopped(p.level().getGameTime()));
    }

    /**
     * Both tick phases are subscribed; tick returns early unless the phase is END.
     */
    @SubscribeEvent public static void tickPre(ServerTickEvent.Pre e) { tick(e); }
    @SubscribeEvent public static void tickPost(ServerTickEvent.Post e) { tick(e); }

    public static void tick(ServerTickEvent e) {
        if ((e instanceof ServerTickEvent.Pre ? TickPhase.START : TickPhase.END) != TickPhase.END) return;
        // Copies the values because close removes entries while looping, and the set keeps parties
        // shared by several members from being handled twice.
        for (Party party : new HashSet<>(MEMBERS.values())) {
            ServerPlayer leader = party.leader; long now = leader.level().getGameTime(); long age = now - party.camera.startTick();
            // Closes when a member is no longer valid, when age is negative or past duration + 2
            // (142), or when the leader stops using the Scorched Solar System item.
            if (!valid(party) || age < 0 || age > party.camera.duration() + 2 || !leader.isUsingItem()
                || !leader.getUseItem().is(ModContent.SCORCHED_SOLAR_SYSTEM.get())) { close(party); continue; }
            for (ServerPlayer p : party.players) {
                SolarGathering.Route route = party.routes.get(p.getUUID()); Vec3 at = route.at(SolarPartyMotion.walkingProgress(age));
                // A blocked sample closes the party at once, and break leaves the remaining
                // members where they are.
                if (!SolarGathering.clear(p, at)) { close(party); fail(leader, "The path into the circle was blocked. The ritual has stopped."); break; }
                Vec3 move = at.subtract(p.position()); float yaw = party.camera.yaw();
                // For the first 64 ticks members face their direction of travel; atan2(-x, z)
                // matches the game's yaw, and a member standing still keeps its yaw. After that
                // yaw eases 20% per tick toward the leader's starting yaw: a 50 degree gap turns
                // 10 degrees.
                if (age < 64L && move.horizontalDistanceSqr() > 1.0E-5) yaw = (float) Math.toDegrees(Math.atan2(-move.x, move.z));
                else if (age < 64L) yaw = p.getYRot(); else yaw = p.getYRot() + Mth.wrapDegrees(yaw - p.getYRot()) * .20F;
                p.setDeltaMovement(Vec3.ZERO); p.setSprinting(false); p.setJumping(false); p.fallDistance = 0;
                // Teleports every tick with pitch 0, so members follow the route exactly instead
                // of moving under physics.
                p.connection.teleport(at.x, at.y, at.z, yaw, 0); p.setYBodyRot(yaw); p.setYHeadRot(yaw);
            }
            // The sound plays exactly once, at age 88, and only if the party is still open.
            if (!party.closed && age == 88L) leader.level().playSound(null, leader.blockPosition(),
                SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, .7F, .65F);
            // Packets are resent every 10 ticks, starting at age 0.
            if (!party.closed && age % 10 == 0) send(party, now);
        }
    }

    /**
     * Closes every open party when the server stops, so clients get stop packets and the leader's
     * item flag is cleared.
     */
    @SubscribeEvent public static void shutdown(ServerStoppingEvent e) { for (Party party : new HashSet<>(MEMBERS.values())) close(party); }
}
