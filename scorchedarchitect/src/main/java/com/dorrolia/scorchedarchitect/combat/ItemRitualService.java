/*
 * Runs server-side item rituals and arrival cinematics, keeping the player frozen in place while a
 * scene plays and broadcasting camera and pose packets. An arrival first turns the player toward a
 * fixed point, then resends a readiness request until the client answers. The answer then starts a
 * timed GROUND_ARRIVAL scene, and several players can be grouped so that they start together.
 * State lives in three static maps keyed by player UUID, which the tick, damage, logout,
 * dimension-change and shutdown handlers all read or clear through stop(). Each scene is ended by
 * stop(), which also sends the final stopped packet.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.ArrivalReadyPacket;
import com.dorrolia.scorchedarchitect.network.CinematicPacket;
import com.dorrolia.scorchedarchitect.network.RitualPosePacket;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ItemRitualService {
    /**
     * Server-side ritual or arrival scene. The camera packet goes only to the acting player;
     * the pose packet goes to the actor and to players tracking it.
     */
    private record Scene(ServerPlayer player, CinematicPacket packet, Item item, boolean camera) {
    }

    // Arrival waits for the client's render-ready packet; the request is resent until it answers or times out.
    private record PendingArrival(ServerPlayer player, ArrivalReadyPacket request, Vec3 at, float yaw, int queued) {
    }

    /**
     * One shared wait for several arrivals; every member's UUID maps to the same instance in
     * ARRIVAL_GROUPS.
     */
    private static final class ArrivalGroup {
        /**
         * Insertion order is kept so arrivalGroups() reads the first-added member's server tick
         * count.
         */
        final Map<UUID, PendingArrival> members = new LinkedHashMap<>();
        final Set<UUID> ready = new HashSet<>();
        /**
         * Server tick count when the group was formed; the 600-tick group timeout is measured from
         * it.
         */
        final int queued;
        ArrivalGroup(int queued) {
            this.queued = queued;
        }
    }

    /**
     * Arrivals still waiting for the client's ready answer; queued holds the server tick of the
     * latest send, not game time.
     */
    private static final Map<UUID, PendingArrival> ARRIVALS = new HashMap<>();
    private static final Map<UUID, ArrivalGroup> ARRIVAL_GROUPS = new HashMap<>();
    /**
     * At most one running scene per player; start() and arrive() both call stop() first, so a new
     * scene replaces the old one.
     */
    private static final Map<UUID, Scene> SCENES = new HashMap<>();

    private ItemRitualService() {
    }

    public static void start(ServerPlayer p, CinematicKind kind, int duration) {
        // Only ritual kinds start. Dead, spectating, or CinematicService-held players are ignored.
        if (!kind.ritual() || !p.isAlive() || p.isSpectator() || CinematicService.isHeld(p)) return;
        // A pending or running arrival blocks item rituals, but a GROUND_ARRIVAL may still replace
        // it.
        if (kind != CinematicKind.GROUND_ARRIVAL && arriving(p)) return;
        // Clears any earlier scene, pending arrival or group membership, and sends its stopped
        // packet before the new one begins.
        stop(p);
        long now = p.level().getGameTime();
        // The current position is passed as both positional arguments and the current game time as
        // both tick arguments; tick() later freezes the player at center() and ages the scene from
        // startTick().
        CinematicPacket packet = new CinematicPacket(
                UUID.randomUUID(), p.getUUID(), p.level().dimension().identifier(),
                p.getId(), p.getUUID(), kind, p.position(), p.position(), p.getYRot(), now, now,
                duration, 0, false, false
        );
        // Item rituals remember the item being used so tick() can end the scene once the player
        // stops using it; arrivals have no item.
        Scene scene = new Scene(p, packet, kind == CinematicKind.GROUND_ARRIVAL ? null : p.getUseItem().getItem(), true);
        SCENES.put(p.getUUID(), scene);
        send(scene, packet);
    }

    /* Turns the player toward the throne and asks the client to report when it is ready for the arrival. */
    public static void arrive(ServerPlayer p) {
        stop(p);
        // The throne is at x=0, z=28 at the player's own height, so the turn is horizontal only.
        // Example: a player at (28, y, 28) gets direction (-28, 0, 0), so atan2(28, 0) gives a yaw
        // of 90 degrees.
        Vec3 throne = new Vec3(0, p.getY(), 28);
        Vec3 direction = throne.subtract(p.position());
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        // Sends the new yaw with pitch 0 to the client without moving the player.
        p.connection.teleport(p.getX(), p.getY(), p.getZ(), yaw, 0);
        p.setYBodyRot(yaw);
        p.setYHeadRot(yaw);
        ArrivalReadyPacket request = new ArrivalReadyPacket(UUID.randomUUID(), p.level().dimension().identifier());
        // Stored before sending so a ready() answer arriving at any later point finds the request
        // to compare against.
        ARRIVALS.put(p.getUUID(), new PendingArrival(p, request, p.position(), yaw, p.level().getServer().getTickCount()));
        ArchitectNetwork.send(p, request);
    }

    /** Groups several arrivals so they start together once every client is ready or the wait times out. */
    public static void arriveGroup(List<ServerPlayer> players) {
        if (players.isEmpty()) return;
        // The wait clock starts from the first player's server tick count.
        ArrivalGroup group = new ArrivalGroup(players.get(0).level().getServer().getTickCount());
        for (ServerPlayer p : players) {
            // Each arrive() calls stop(), which first removes the player from any earlier group.
            arrive(p);
            group.members.put(p.getUUID(), ARRIVALS.get(p.getUUID()));
        }
        // A single-player group is never registered, so its member follows the ungrouped path in
        // ready() and tick().
        if (group.members.size() > 1) {
            for (UUID id : group.members.keySet()) {
                ARRIVAL_GROUPS.put(id, group);
            }
        }
    }

    private static void launch(ArrivalGroup group, boolean timeout) {
        // Without a timeout, the group launches only when every remaining member has reported
        // ready; an emptied group never launches.
        if (group.members.isEmpty() || !timeout && !group.ready.containsAll(group.members.keySet())) {
            return;
        }
        for (UUID id : group.members.keySet()) {
            // The two-argument remove only drops entries still pointing at this group, leaving a
            // member that has joined a newer group untouched.
            ARRIVAL_GROUPS.remove(id, group);
        }
        for (PendingArrival pending : group.members.values()) {
            ServerPlayer p = pending.player;
            // Skips members whose pending arrival was replaced or removed since they joined.
            if (ARRIVALS.get(p.getUUID()) != pending) {
                continue;
            }
            if (group.ready.contains(p.getUUID())) {
                p.stopUsingItem();
                start(p, CinematicKind.GROUND_ARRIVAL, 220);
            } else {
                // On timeout, members that never answered drop out of the group and restart as
                // solo arrivals with a fresh queued tick, so tick() gives them their own 600-tick
                // wait.
                ARRIVALS.put(p.getUUID(), new PendingArrival(
                        p, pending.request, pending.at, pending.yaw, p.level().getServer().getTickCount()
                ));
                ArchitectNetwork.send(p, pending.request);
            }
        }
    }

    @SubscribeEvent
    public static void arrivalGroupsPre(ServerTickEvent.Pre event) {
        arrivalGroups(event);
    }

    @SubscribeEvent
    public static void arrivalGroupsPost(ServerTickEvent.Post event) {
        arrivalGroups(event);
    }

    public static void arrivalGroups(ServerTickEvent event) {
        TickPhase phase = event instanceof ServerTickEvent.Pre ? TickPhase.START : TickPhase.END;
        // Both tick phases call in here, but only the END phase acts.
        if (phase != TickPhase.END) return;
        // Iterates a copy because launch() removes map entries; the set also visits a group shared
        // by several keys only once.
        for (ArrivalGroup group : new HashSet<>(ARRIVAL_GROUPS.values())) {
            PendingArrival first = group.members.values().iterator().next();
            launch(group, first.player.level().getServer().getTickCount() - group.queued >= 600);
        }
    }

    public static void ready(ServerPlayer p, ArrivalReadyPacket request) {
        PendingArrival pending = ARRIVALS.get(p.getUUID());
        // The answer must match the stored request exactly and come from the same dimension, and
        // the player must still be eligible; anything else is ignored.
        if (pending == null || !pending.request.equals(request)
                || !p.level().dimension().identifier().equals(request.dimension())
                || !p.isAlive() || p.isSpectator() || p.isPassenger() || CinematicService.isHeld(p)) {
            return;
        }
        ArrivalGroup group = ARRIVAL_GROUPS.get(p.getUUID());
        if (group != null) {
            group.ready.add(p.getUUID());
            // The last member to report ready triggers the launch for the whole group.
            launch(group, false);
            return;
        }
        // Ends any item use so the arrival is not tied to a held item.
        p.stopUsingItem();
        start(p, CinematicKind.GROUND_ARRIVAL, 220);
    }

    public static boolean arriving(ServerPlayer p) {
        Scene scene = SCENES.get(p.getUUID());
        // True both while waiting for the client and while the arrival scene itself runs.
        return ARRIVALS.containsKey(p.getUUID()) || scene != null && scene.packet.kind() == CinematicKind.GROUND_ARRIVAL;
    }

    /** Releasing the ritual item ends its scene immediately. */
    public static void stopUsingRitual(ServerPlayer p) {
        SolarPartyService.release(p);
        Scene scene = SCENES.get(p.getUUID());
        // Only item-bound scenes end here; a running arrival has no item and continues.
        if (scene != null && scene.item != null) stop(p);
    }

    private static void send(Scene scene, CinematicPacket packet) {
        // A camera-skipped scene no longer sends camera packets, and disconnected players get
        // nothing directly.
        if (scene.camera && !scene.player.hasDisconnected()) {
            ArchitectNetwork.send(scene.player, packet);
        }
        RitualPosePacket pose = new RitualPosePacket(packet);
        // The pose also goes to the actor itself, since the tracking broadcast is followed by a
        // direct send.
        ArchitectNetwork.tracking(scene.player, pose);
        if (!scene.player.hasDisconnected()) {
            ArchitectNetwork.send(scene.player, pose);
        }
    }

    public static void stop(ServerPlayer p) {
        SolarPartyService.cancel(p);
        // Leaving a group removes the player from both its members and ready set, so launch() no
        // longer waits for them.
        ArrivalGroup group = ARRIVAL_GROUPS.remove(p.getUUID());
        if (group != null) {
            group.members.remove(p.getUUID());
            group.ready.remove(p.getUUID());
        }
        ARRIVALS.remove(p.getUUID());
        Scene scene = SCENES.remove(p.getUUID());
        if (scene != null) {
            // The stop tick is clamped to the start tick so a stopped packet never ends before it
            // began.
            send(scene, scene.packet.stopped(Math.max(scene.packet.startTick(), p.level().getGameTime())));
        }
    }

    public static boolean active(ServerPlayer p) {
        return SolarPartyService.active(p) || ARRIVALS.containsKey(p.getUUID()) || SCENES.containsKey(p.getUUID());
    }

    /** Returns the camera to the player while the pose and effects keep running; an arrival stops entirely. */
    public static void skipCamera(ServerPlayer p, UUID token, UUID owner) {
        Scene scene = SCENES.get(p.getUUID());
        // Token and owner must both match the running scene, so a stale or foreign skip request is
        // ignored.
        if (scene == null || !scene.packet.token().equals(token) || !scene.packet.owner().equals(owner)) {
            return;
        }
        if (scene.packet.kind() == CinematicKind.GROUND_ARRIVAL) {
            stop(p);
            return;
        }
        ArchitectNetwork.send(p, scene.packet.stopped(p.level().getGameTime()));
        // The scene keeps running with camera off; later refreshes and the final stop send only
        // pose packets.
        SCENES.put(p.getUUID(), new Scene(p, scene.packet, scene.item, false));
    }

    @SubscribeEvent
    public static void tickPre(PlayerTickEvent.Pre e) {
        tick(e);
    }

    @SubscribeEvent
    public static void tickPost(PlayerTickEvent.Post e) {
        tick(e);
    }

    public static void tick(PlayerTickEvent e) {
        Player tickPlayer = e instanceof PlayerTickEvent.Pre pre ? pre.getEntity() : ((PlayerTickEvent.Post) e).getEntity();
        TickPhase phase = e instanceof PlayerTickEvent.Pre ? TickPhase.START : TickPhase.END;
        // Acts once per tick, at the END phase, and only for server-side players.
        if (phase != TickPhase.END || !(tickPlayer instanceof ServerPlayer p)) return;
        PendingArrival pending = ARRIVALS.get(p.getUUID());
        if (pending != null) {
            int waited = p.level().getServer().getTickCount() - pending.queued;
            if (p.isAlive() && !p.hasDisconnected()
                    && p.level().dimension().identifier().equals(pending.request.dimension())
                    && !p.isSpectator() && !p.isPassenger() && (waited <= 600 || ARRIVAL_GROUPS.containsKey(p.getUUID()))) {
                freeze(p, pending.at, pending.yaw);
                // Resends the request every 10 ticks in case the client missed it.
                if (waited % 10 == 0) {
                    ArchitectNetwork.send(p, pending.request);
                }
            } else {
                stop(p);
            }
            // Scene handling is skipped while an arrival is still pending.
            return;
        }
        Scene s = SCENES.get(p.getUUID());
        if (s == null) return;
        // Age counts game ticks from startTick; a negative age or one past duration ends the
        // scene.
        long age = p.level().getGameTime() - s.packet.startTick();
        if (!p.isAlive() || p.hasDisconnected()
                || !p.level().dimension().identifier().equals(s.packet.dimension())
                || p.isPassenger() || age < 0 || age >= s.packet.duration()
                || s.item != null && (!p.isUsingItem() || p.getUseItem().getItem() != s.item)) {
            stop(p);
            return;
        }
        freeze(p, s.packet.center(), s.packet.yaw());
        // Every 10 ticks the scene is rebroadcast with the current time and position, so clients
        // or trackers that missed earlier packets catch up.
        if (age % 10 == 0) {
            send(s, s.packet.refreshed(p.level().getGameTime(), p.position()));
        }
        effects(s, (int) age);
    }

    private static void freeze(ServerPlayer p, Vec3 at, float yaw) {
        p.setDeltaMovement(Vec3.ZERO);
        p.setSprinting(false);
        p.setJumping(false);
        p.fallDistance = 0;
        p.setYBodyRot(yaw);
        p.setYHeadRot(yaw);
        // Teleports only after drift beyond 0.1 blocks (squared distance 0.01), avoiding a
        // correction every tick.
        if (p.position().distanceToSqr(at) > 0.01) {
            p.connection.teleport(at.x, at.y, at.z, yaw, 0);
        }
    }

    /** Plays the sounds and particles tied to specific ticks of the scene. */
    private static void effects(Scene s, int age) {
        ServerPlayer p = s.player;
        ServerLevel level = p.level();
        CinematicKind kind = s.packet.kind();
        SoundEvent sound = null;
        float volume = 0.75F, pitch = 0.8F;
        if (kind == CinematicKind.GROUND_ARRIVAL) {
            // Each cue fires on exactly one tick, so at most one sound plays per tick.
            if (age == 18 || age == 99) {
                sound = SoundEvents.SAND_BREAK;
            }
            if (age == 118) {
                sound = SoundEvents.GRAVEL_BREAK;
            }
            if (age == 154) {
                sound = SoundEvents.PLAYER_SMALL_FALL;
            }
            if (age == 177) {
                sound = SoundEvents.AMETHYST_BLOCK_CHIME;
                pitch = .5F;
            }
            // Dust bursts every 4 ticks inside two windows: ticks 20 and 24, then 96 through 148.
            if (((age >= 18 && age <= 27) || (age >= 96 && age <= 150)) && age % 4 == 0) {
                BlockPos floor = p.blockPosition().below();
                BlockState state = level.getBlockState(floor);
                // Air yields no particle, so nothing is shown over gaps.
                if (!state.isAir()) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), p.getX(), p.getY() + .08,
                            p.getZ(), 8, .6, .1, .5, .075);
                }
            }
        } else if (kind == CinematicKind.RITUAL_HANDHELD && age == 57) {
            sound = SoundEvents.FLINTANDSTEEL_USE;
            pitch = 1;
        } else if (kind == CinematicKind.RITUAL_SCORCHED && age == 88) {
            sound = SoundEvents.RESPAWN_ANCHOR_DEPLETE.value();
            volume = .7F;
            pitch = .65F;
        } else if (kind == CinematicKind.RITUAL_SEAL && age == 86) {
            sound = SoundEvents.END_PORTAL_FRAME_FILL;
            volume = 1;
            pitch = .7F;
        }
        if (sound != null) {
            level.playSound(null, p.blockPosition(), sound, SoundSource.PLAYERS, volume, pitch);
        }
    }

    @SubscribeEvent
    public static void attacked(LivingIncomingDamageEvent e) {
        boolean cancel = false;
        // Any incoming damage cancels an active solar party.
        if (e.getEntity() instanceof ServerPlayer p && SolarPartyService.active(p)) {
            SolarPartyService.cancel(p);
        }
        // Damage is cancelled for the whole wait on the client.
        if (e.getEntity() instanceof ServerPlayer p && ARRIVALS.containsKey(p.getUUID())) {
            cancel = true;
        } else if (e.getEntity() instanceof ServerPlayer p && SCENES.containsKey(p.getUUID())) {
            // Arrivals are protected from damage; item rituals are interrupted by it.
            Scene s = SCENES.get(p.getUUID());
            if (s.packet.kind() == CinematicKind.GROUND_ARRIVAL) cancel = true;
            else {
                p.stopUsingItem();
                stop(p);
            }
        }
        // The event's cancel flag is set from this handler's own decision in every case.
        e.setCanceled(cancel);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Logging out ends the scene and pending arrival and removes the player from any group.
        if (e.getEntity() instanceof ServerPlayer p) stop(p);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) stop(p);
    }

    @SubscribeEvent
    public static void shutdown(ServerStoppingEvent e) {
        // Groups are cleared first so the stops below skip group bookkeeping.
        ARRIVAL_GROUPS.clear();
        // Copied because stop() removes entries from SCENES while the loop runs.
        for (Scene scene : List.copyOf(SCENES.values())) {
            stop(scene.player);
        }
        // Pending arrivals are dropped without a stopped packet, since only scenes send one.
        ARRIVALS.clear();
    }
}
