/*
 * Runs the server side of the Architect fight's cinematics: it captures actors, freezes players
 * during phase scenes and keeps each client's camera in step. Four per-player registries hold the
 * state. Leases seat an actor on a spawned anchor and move it every tick; scenes pin players
 * during phase transitions without a seat; glimpses send short combat cameras without holding
 * anyone; watches let an observer follow someone else's lease. Entry methods create an entry and
 * send a CinematicPacket. The end-of-tick handler advances every entry, re-sends refreshed packets
 * every 10 ticks and releases entries whose conditions lapse; each release sends a stopped packet
 * to a connected player.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.CameraShots;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.ImpaleSequence;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.RecallMath;
import com.dorrolia.scorchedarchitect.core.SceneContract;
import com.dorrolia.scorchedarchitect.core.SwordMotion;
import com.dorrolia.scorchedarchitect.entity.GrabAnchorEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.init.ParticleRegistry;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.CinematicPacket;
import com.dorrolia.scorchedarchitect.network.SceneReceiptPacket;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class CinematicService {
    /**
     * Active captures keyed by the captured actor's UUID, so an actor holds at most one lease;
     * isHeld is simply a lookup here.
     */
    private static final Map<UUID, Lease> LEASES = new HashMap<>();
    /**
     * at is the spot a locked player is pinned to, and locked decides whether tickScene freezes
     * and teleports the player back to it.
     */
    private record Scene(ScorchedArchitectEntity boss, ServerPlayer actor, CinematicPacket packet, Vec3 at, boolean locked) {}
    /**
     * Keyed by player UUID; every path that starts a new scene calls releaseScene first, so the
     * old client camera gets a stop before the replacement.
     */
    private static final Map<UUID, Scene> SCENES = new HashMap<>();
    /**
     * owner and token identify the scene last issued to the player, deadline is the game tick
     * after which reports are ignored, and value stays null until the first acknowledgement
     * arrives.
     */
    private record Receipt(UUID owner, UUID token, long deadline, SceneReceiptPacket value) {}
    private static final Map<UUID, Receipt> RECEIPTS = new HashMap<>();

    /**
     * A client report is accepted only when a receipt exists for this player, its deadline has not
     * passed and both owner and token match the issued scene; anything else is dropped silently.
     */
    public static void receiveReceipt(ServerPlayer player, SceneReceiptPacket p) {
        Receipt old = RECEIPTS.get(player.getUUID());
        long now = player.level().getGameTime();
        if (old == null || now > old.deadline || !old.owner.equals(p.owner()) || !old.token.equals(p.token())) return;
        // Logs only the first acknowledgement and later state changes, so a client repeating the
        // same state does not fill the log.
        if (old.value == null || old.value.state() != p.state()) {
            ScorchedArchitectMod.LOGGER.info("Architect scene receipt: player={} owner={} status={} age={} master={} hostile={} music={}",
                player.getGameProfile().name(), p.owner(), p.stateName(), p.age(), p.master(), p.hostile(), p.music());
        }
        // Keeps the issued owner, token and deadline and swaps only the reported value, so later
        // reports are still checked against the original scene.
        RECEIPTS.put(player.getUUID(), new Receipt(old.owner, old.token, old.deadline, p));
    }

    /**
     * Builds a suffix for status output. The console has no player; the scene counts as live while
     * any scene entry exists for the player, and the client part shows the last reported state and
     * volume levels.
     */
    public static String sceneStatus(ScorchedArchitectEntity boss, ServerPlayer player) {
        if (player == null) return " client=unavailable(console)";
        Receipt r = RECEIPTS.get(player.getUUID());
        if (r == null || !r.owner.equals(boss.getUUID())) return " client=no scene issued to this player";
        SceneReceiptPacket p = r.value;
        return " scene=" + (SCENES.containsKey(player.getUUID()) ? "live" : "released") + " client="
            + (p == null ? "awaiting acknowledgement"
                : p.stateName() + " age=" + p.age() + " volume(master/hostile/music)="
                    + p.master() + "/" + p.hostile() + "/" + p.music());
    }
    /**
     * lease is the capture being followed, and packet is the observer's own copy, with its own
     * token and the observer flag set.
     */
    private record Watch(Lease lease, ServerPlayer observer, CinematicPacket packet) {}
    private static final Map<UUID, Watch> WATCHES = new HashMap<>();
    /**
     * until is the game tick after which the request lapses; the tick handler prunes expired ones.
     */
    private record PendingImpale(ServerPlayer observer, ScorchedArchitectEntity owner, long until) {}
    private static final Map<UUID, PendingImpale> IMPALE_PREVIEWS = new HashMap<>();

    /**
     * Registers one observer for a preview of this boss's next impale within 180 ticks; a later
     * call for the same boss replaces the earlier observer, and impale consumes the entry.
     */
    public static void watchNextImpale(ScorchedArchitectEntity boss, ServerPlayer observer) {
        IMPALE_PREVIEWS.put(boss.getUUID(), new PendingImpale(observer, boss, boss.level().getGameTime() + 180L));
    }

    /**
     * Each of the three holds is matched against token and owner on its own. A matching scene or
     * glimpse is released, but a matching portal-return lease is only flagged, so the recall keeps
     * moving the player while recallCameraSkipped reports the skip.
     */
    public static void skipTableau(ServerPlayer player, UUID token, UUID owner) {
        Scene scene = SCENES.get(player.getUUID());
        if (scene != null && scene.packet.token().equals(token) && scene.packet.owner().equals(owner)) releaseScene(player.getUUID());
        Lease lease = LEASES.get(player.getUUID());
        if (lease != null && lease.packet.kind() == CinematicKind.PORTAL_RETURN
            && lease.packet.token().equals(token) && lease.packet.owner().equals(owner)) {
            lease.cameraSkipped = true;
        }
        Glimpse glimpse = GLIMPSES.get(player.getUUID());
        if (glimpse != null && glimpse.packet.token().equals(token) && glimpse.packet.owner().equals(owner)) {
            releaseGlimpse(player.getUUID());
        }
    }

    /**
     * A brief camera glimpse of the Architect for a combat actor, sent without
     * taking hold of the player.
     */
    private record Glimpse(ScorchedArchitectEntity boss, ServerPlayer actor, CinematicPacket packet) {}
    /**
     * Keyed by the actor's UUID; at most one glimpse per player.
     */
    private static final Map<UUID, Glimpse> GLIMPSES = new HashMap<>();

    public static boolean glimpseHeld(LivingEntity actor) {
        return GLIMPSES.containsKey(actor.getUUID());
    }

    /**
     * Returns how many actors received the glimpse. It returns 0 at once for a non-glimpse kind, a
     * duration outside 1..1200, a non-finite yaw, a boss that is removed, not in a server level,
     * retaliating, out of combat, mid cinematic attack, or holding someone in a combat lease.
     */
    public static int glimpse(ScorchedArchitectEntity boss, CinematicKind kind, int duration, int elapsed, float yaw) {
        if (!kind.glimpse() || duration < 1 || duration > 1200 || !Float.isFinite(yaw)
            || !(boss.level() instanceof ServerLevel level) || boss.isRemoved() || boss.retaliating()
            || !boss.encounter().phase().combat() || boss.attack().cinematic() || hasCombatLease(boss)) return 0;

        long now = level.getGameTime();
        int issued = 0;
        // Actors already under a lease, scene, watch or glimpse, arriving through the item ritual,
        // or locked by PlayerControlService are skipped, so a glimpse never stacks on another
        // camera.
        for (LivingEntity target : boss.combat().actors()) {
            if (!(target instanceof ServerPlayer actor) || actor.level() != level || !actor.isAlive()
                || actor.isSpectator() || actor.hasDisconnected() || isHeld(actor)
                || tableauHeld(actor) || WATCHES.containsKey(actor.getUUID())
                || GLIMPSES.containsKey(actor.getUUID())
                || ItemRitualService.arriving(actor) || PlayerControlService.isLocked(actor)) continue;
            // The start tick is backdated by elapsed, with negatives clamped to 0. For example,
            // now=1000, elapsed=20 gives startTick 980, so with duration 60 the glimpse ends at
            // age 60, tick 1040. The side is the entity id's parity, 0 or 1.
            CinematicPacket packet = new CinematicPacket(UUID.randomUUID(), boss.getUUID(),
                level.dimension().identifier(), actor.getId(), actor.getUUID(), kind, boss.position(), actor.position(),
                yaw, now - Math.max(0, elapsed), now, duration, actor.getId() & 1, false, false);
            GLIMPSES.put(actor.getUUID(), new Glimpse(boss, actor, packet));
            ArchitectNetwork.send(actor, packet);
            issued++;
        }
        return issued;
    }

    /**
     * Removes before sending, so calling this with no glimpse is a no-op; disconnected players get
     * no stop packet.
     */
    public static void releaseGlimpse(UUID id) {
        Glimpse g = GLIMPSES.remove(id);
        if (g != null && !g.actor.hasDisconnected()) {
            ArchitectNetwork.send(g.actor, g.packet.stopped(g.actor.level().getGameTime()));
        }
    }

    private static void releaseGlimpses(ScorchedArchitectEntity owner) {
        // Iterates a copy because releaseGlimpse removes from the map; the owner match is by
        // identity.
        for (Glimpse g : List.copyOf(GLIMPSES.values())) if (g.boss == owner) releaseGlimpse(g.actor.getUUID());
    }

    private static void tickGlimpse(Glimpse g) {
        // Identity guard: the tick loop walks a copy, so an entry replaced or removed earlier in
        // the same tick must be ignored.
        if (GLIMPSES.get(g.actor.getUUID()) != g) return;
        long now = g.actor.level().getGameTime();
        long age = now - g.packet.startTick();
        // age counts from the packet's start tick, so a backdated glimpse ends sooner. A negative
        // age means the start tick lies ahead of the actor's level clock, which also releases it.
        if (g.actor.hasDisconnected() || !g.actor.isAlive() || g.actor.isSpectator() || g.boss.isRemoved()
            || g.actor.level() != g.boss.level() || age < 0 || age >= g.packet.duration() || g.boss.retaliating()
            || !g.boss.encounter().phase().combat() || isHeld(g.actor)
            || tableauHeld(g.actor) || WATCHES.containsKey(g.actor.getUUID())) {
            releaseGlimpse(g.actor.getUUID());
        } else if (age % 10 == 0) {
            ArchitectNetwork.send(g.actor, g.packet.refreshed(now, g.actor.position()));
        }
    }

    /**
     * Same remove-then-stop pattern as releaseGlimpse; a no-op when the player has no scene.
     */
    private static void releaseScene(UUID id) {
        Scene scene = SCENES.remove(id);
        if (scene != null && !scene.actor.hasDisconnected()) {
            ArchitectNetwork.send(scene.actor, scene.packet.stopped(scene.actor.level().getGameTime()));
        }
    }

    private static void tickScene(Scene s) {
        // Identity guard against an entry that was replaced or released earlier in this tick.
        if (SCENES.get(s.actor.getUUID()) != s) return;
        long age = s.actor.level().getGameTime() - s.packet.startTick();
        // sceneMatches ties each scene to its phase, so a phase change ends a transition scene
        // before its duration runs out.
        if (s.actor.hasDisconnected() || !s.actor.isAlive() || s.boss.isRemoved()
            || s.actor.level() != s.boss.level() || age < 0 || age >= s.packet.duration()
            || s.boss.retaliating() || !sceneMatches(s.packet.kind(), s.boss.encounter().phase())) {
            releaseScene(s.actor.getUUID());
        } else {
            if (age % 10 == 0) ArchitectNetwork.send(s.actor, s.packet.refreshed(s.actor.level().getGameTime(), s.actor.position()));
            // A locked player has motion zeroed every tick and is pulled back when more than 0.2
            // blocks from the pin point (0.04 squared distance); passengers are left where they
            // ride.
            if (s.locked) {
                freezeSceneActor(s.actor);
                if (s.actor.position().distanceToSqr(s.at) > 0.04D && !s.actor.isPassenger()) {
                    s.actor.connection.teleport(s.at.x, s.at.y, s.at.z, s.actor.getYRot(), s.actor.getXRot());
                }
            }
        }
    }

    /**
     * Lines up finale viewers in rows of 8, offset from the arena anchor along the boss's yaw.
     * Sorting by UUID keeps each player in the same slot across calls. With 10 players, row 0
     * spans x offsets (i-3.5)*1.6, from -5.6 to 5.6 at local z 30; row 1 has 2 columns at -0.8 and
     * 0.8, local z 31.9.
     */
    public static void regroupFinale(ScorchedArchitectEntity boss) {
        ServerLevel level = (ServerLevel) boss.level();
        List<ServerPlayer> players = level.players().stream()
            .filter(p -> p.isAlive() && !p.isSpectator() && boss.finaleViewer(p))
            .sorted(Comparator.comparing(Entity::getUUID)).toList();
        Vec3 base = boss.arenaAnchor();
        double yaw = Math.toRadians(boss.getYRot());
        for (int i = 0; i < players.size(); i++) {
            ServerPlayer actor = players.get(i);
            int row = i / 8;
            int columns = Math.min(8, players.size() - row * 8);
            CinematicMath.Point at = CinematicMath.localToWorld(new CinematicMath.Point(
                ((i % 8) - (columns - 1) * 0.5D) * 1.6D, 0.0D, 30.0D + row * 1.9D),
                new CinematicMath.Point(base.x, base.y, base.z), yaw);
            // A player with no safe landing near the slot is skipped entirely: not teleported,
            // unmounted or frozen.
            Optional<Vec3> safe = SafePositions.findReturn(actor, new Vec3(at.x(), base.y, at.z()), base);
            if (safe.isEmpty()) continue;
            Vec3 landed = safe.get();
            actor.stopRiding();
            // Faces the player 180 degrees from the boss's yaw with level pitch.
            actor.connection.teleport(landed.x, landed.y, landed.z, boss.getYRot() + 180.0F, 0.0F);
            freezeSceneActor(actor);
            // A scene from this boss gets its pin point moved to the landing spot, so tickScene
            // does not drag the player back to the old position; the refreshed packet carries the
            // new spot.
            Scene scene = SCENES.get(actor.getUUID());
            if (scene != null && scene.boss == boss) {
                SCENES.put(actor.getUUID(), new Scene(boss, actor, scene.packet, landed, scene.locked));
                ArchitectNetwork.send(actor, scene.packet.refreshed(level.getGameTime(), landed));
            }
        }
    }

    private static void freezeSceneActor(ServerPlayer actor) {
        // Motion is always zeroed, but the motion packet goes out only when the player was
        // actually moving or on every tenth tickCount, which resyncs the client without sending
        // every tick.
        boolean moving = actor.getDeltaMovement().lengthSqr() > 1.0E-8D;
        actor.setDeltaMovement(Vec3.ZERO); actor.setJumping(false); actor.setSprinting(false);
        actor.fallDistance = 0.0D;
        if (moving || actor.tickCount % 10 == 0) actor.connection.send(new ClientboundSetEntityMotionPacket(actor));
    }

    /**
     * Keeps locked scene actors frozen before and after each server player tick.
     */
    @SubscribeEvent public static void freezePlayerTickPre(PlayerTickEvent.Pre event) { freezePlayerTick(event); }
    @SubscribeEvent public static void freezePlayerTickPost(PlayerTickEvent.Post event) { freezePlayerTick(event); }
    /**
     * Handles only locked scenes; lease positions are driven by the server tick instead.
     */
    public static void freezePlayerTick(PlayerTickEvent event) {
        Player tickPlayer = event instanceof PlayerTickEvent.Pre pre ? pre.getEntity()
            : ((PlayerTickEvent.Post) event).getEntity();
        if (!(tickPlayer instanceof ServerPlayer actor)) return;
        Scene scene = SCENES.get(actor.getUUID());
        if (scene == null || !scene.locked) return;
        freezeSceneActor(actor);
    }

    /**
     * Kinds not listed never match, so a scene of any other kind is released on its first tick.
     */
    private static boolean sceneMatches(CinematicKind kind, Phase phase) {
        return switch (kind) {
            case ASSEMBLY -> phase == Phase.INTRO;
            case PHASE_TWO -> phase == Phase.FRACTURE_TRANSITION;
            case PHASE_THREE -> phase == Phase.THERMAL_INVERSION;
            case PHASE_FOUR -> phase == Phase.UNRAVELING_TRANSITION;
            case CORE_AWAKENING -> phase == Phase.CORE_EXPOSED;
            case PHASE_FIVE -> phase == Phase.DESPERATION_TRANSITION;
            case REQUIEM -> phase.finale();
            case PORTAL_ARRIVAL, ARENA_ARRIVAL -> !phase.finale();
            default -> false;
        };
    }

    /**
     * Starts a 100-tick arrival scene for a player entering the arena. It is skipped when party
     * cinematics are off, during the finale, or when the player is held, arriving, dead, a
     * spectator or elsewhere. The receipt deadline is now + 100 + 200, so reports are accepted for
     * 300 ticks.
     */
    public static void arriveArena(ScorchedArchitectEntity boss, ServerPlayer player) {
        if (player.level() != boss.level() || !player.isAlive() || player.isSpectator() || isHeld(player)
            || ItemRitualService.arriving(player) || boss.encounter().phase().finale()
            || !ArchitectConfig.PARTY_CINEMATICS.get()) return;
        releaseScene(player.getUUID()); releaseGlimpse(player.getUUID());
        long now = player.level().getGameTime();
        CinematicPacket p = new CinematicPacket(SceneContract.token(boss.getUUID(), player.getUUID(),
            CinematicKind.ARENA_ARRIVAL, now), boss.getUUID(), player.level().dimension().identifier(),
            player.getId(), player.getUUID(), CinematicKind.ARENA_ARRIVAL, boss.position(), player.position(),
            boss.getYRot(), now, now, 100, 0, false, false);
        // Locks only when cinematic locks are enabled and the player is not riding, because a
        // passenger cannot be teleported back to the pin point.
        boolean lock = ArchitectConfig.CINEMATIC_LOCKS.get() && !player.isPassenger();
        SCENES.put(player.getUUID(), new Scene(boss, player, p, player.position(), lock));
        RECEIPTS.put(player.getUUID(), new Receipt(boss.getUUID(), p.token(), now + p.duration() + 200L, null));
        ArchitectNetwork.send(player, p);
    }

    /**
     * Reads the flag set by skipTableau; false once the lease is gone.
     */
    public static boolean recallCameraSkipped(UUID id) {
        Lease l = LEASES.get(id); return l != null && l.cameraSkipped;
    }

    /**
     * Gives the player a 28-tick, unlocked PORTAL_ARRIVAL scene centred on their own position.
     * Nothing is sent when the recall camera was skipped or the player is in another level.
     */
    public static void arriveRecall(ScorchedArchitectEntity boss, ServerPlayer p, boolean skipped) {
        if (skipped || p.level() != boss.level()) return;
        releaseScene(p.getUUID());
        long now = p.level().getGameTime();
        CinematicPacket packet = new CinematicPacket(UUID.randomUUID(), boss.getUUID(), p.level().dimension().identifier(), p.getId(), p.getUUID(),
            CinematicKind.PORTAL_ARRIVAL, p.position(), p.position(), p.getYRot(), now, now, 28, 0, false, false);
        SCENES.put(p.getUUID(), new Scene(boss, p, packet, p.position(), false));
        ArchitectNetwork.send(p, packet);
    }

    // Releases the lease without moving the actor back to a safe position.
    public static void releaseForTransfer(UUID id) { releaseVictim(id, false); }

    /**
     * Ends only a portal-return lease from this owner. Position is restored but any scene is left
     * running, because releaseTableau is false.
     */
    public static void releaseRecall(UUID id, UUID owner) {
        Lease lease = LEASES.get(id);
        if (lease != null && lease.packet.owner().equals(owner)
            && lease.packet.kind() == CinematicKind.PORTAL_RETURN) releaseVictim(id, true, false);
    }

    /**
     * UUIDs currently being released; the dismount handler lets the seat dismount through while an
     * id is in here.
     */
    private static final Set<UUID> RELEASING = new HashSet<>();
    /**
     * Game tick until which canCapture refuses an actor; set 180 ticks past the end of a combat
     * capture, and pruned 1200 ticks after it expires.
     */
    private static final Map<UUID, Long> IMMUNITY = new HashMap<>();

    /**
     * A player locked by PlayerControlService stays capturable only while ground-held. An actor
     * with no immunity entry compares against Long.MIN_VALUE and always passes the time check.
     */
    public static boolean canCapture(LivingEntity actor) {
        return actor.isAlive() && !actor.isSpectator() && !isHeld(actor)
            && (!(actor instanceof ServerPlayer p) || !ItemRitualService.arriving(p))
            && (!PlayerControlService.isLocked(actor) || PlayerControlService.groundHeld(actor))
            && actor.level().getGameTime() >= IMMUNITY.getOrDefault(actor.getUUID(), Long.MIN_VALUE);
    }

    public static boolean tableauHeld(LivingEntity actor) {
        return SCENES.containsKey(actor.getUUID());
    }

    /**
     * Starts (or refreshes) a phase-bound scene for a player. When locks are
     * enabled the player is frozen in place for the scene's duration.
     */
    public static boolean tableau(ScorchedArchitectEntity boss, ServerPlayer actor,
            CinematicKind kind, int duration, int elapsed) {
        // Refuses a non-tableau kind, a player in another level, dead, a spectator, disconnected
        // or arriving, a duration outside 1..1200, and any player under a lease.
        if (!kind.tableau() || actor.level() != boss.level() || !actor.isAlive() || actor.isSpectator()
            || actor.hasDisconnected() || ItemRitualService.arriving(actor)) return false;
        if (duration < 1 || duration > 1_200 || LEASES.containsKey(actor.getUUID())) return false;
        long now = actor.level().getGameTime();
        // Scenes are anchored to the phase start, not to now. If the phase began at 500 and the
        // call comes at 560 with duration 200, the client starts at age 60 and tickScene ends the
        // scene at tick 700.
        long start = boss.phaseStart();
        UUID identity = SceneContract.token(boss.getUUID(), actor.getUUID(), kind, start);
        Scene existing = SCENES.get(actor.getUUID());
        // When the token computed for this boss, player, kind and phase start equals the live
        // scene's, the scene is only refreshed, so repeated calls during a phase do not restart
        // it.
        if (existing != null && existing.packet.token().equals(identity)) {
            ArchitectNetwork.send(actor, existing.packet.refreshed(now, actor.position()));
            return true;
        }
        releaseScene(actor.getUUID()); releaseGlimpse(actor.getUUID());
        // CORE_AWAKENING is centred on the arena anchor and the rest on the boss. PHASE_THREE
        // takes its side from which upper parts are broken; others use the id parity.
        CinematicPacket packet = new CinematicPacket(SceneContract.token(boss.getUUID(), actor.getUUID(), kind, start),
            boss.getUUID(), actor.level().dimension().identifier(), actor.getId(), actor.getUUID(), kind,
            kind == CinematicKind.CORE_AWAKENING ? boss.arenaAnchor() : boss.position(), actor.position(), boss.getYRot(),
            start, now, duration, kind == CinematicKind.PHASE_THREE
                ? CameraShots.swordSide(boss.isPartBroken(Part.LEFT_UPPER), boss.isPartBroken(Part.RIGHT_UPPER))
                : actor.getId() & 1, false, false);
        // CORE_AWAKENING never locks, even when locks are enabled.
        boolean lock = ArchitectConfig.CINEMATIC_LOCKS.get() && !actor.isPassenger()
            && kind != CinematicKind.CORE_AWAKENING;
        SCENES.put(actor.getUUID(), new Scene(boss, actor, packet, actor.position(), lock));
        // The deadline is counted from the phase start: start + duration + 200.
        RECEIPTS.put(actor.getUUID(), new Receipt(boss.getUUID(), packet.token(), start + duration + 200L, null));
        // Freezes at once so the player gets no free movement before the first scene tick.
        if (lock) freezeSceneActor(actor);
        ArchitectNetwork.send(actor, packet);
        return true;
    }

    /**
     * One physical capture. The actor rides seat; start is the capture origin that recall paths,
     * retaliation lifts and tableau holds are measured from; and returnAt is the safe spot for
     * release. The old flags are put back on release. packet stays mutable so crushOnly can change
     * the kind; struck records that the strike landed; and the sword fields are set only by
     * impale, with swordHand -1 otherwise.
     */
    private static final class Lease {
        final ScorchedArchitectEntity boss;
        final LivingEntity actor;
        final GrabAnchorEntity seat;
        CinematicPacket packet;
        final Vec3 start;
        final Vec3 returnAt;
        final boolean oldNoAi;
        final boolean oldNoGravity;
        final boolean oldNoPhysics;
        final boolean lethal;
        final ResourceKey<Level> dimension;
        boolean struck;
        boolean cameraSkipped;
        int swordHand = -1; long swordStart; Attack.Timing swordTiming; boolean swordIndependent;
        Lease(ScorchedArchitectEntity boss, LivingEntity actor, GrabAnchorEntity seat, CinematicPacket packet,
                Vec3 start, Vec3 returnAt, boolean lethal) {
            this.boss = boss; this.actor = actor; this.seat = seat; this.packet = packet;
            this.start = start; this.returnAt = returnAt; this.lethal = lethal;
            // The dimension at capture is kept so the tick can release an actor that changes
            // dimension.
            this.dimension = actor.level().dimension();
            // Non-mobs always record false; only mobs have their AI flag restored.
            this.oldNoAi = actor instanceof Mob m && m.isNoAi();
            this.oldNoGravity = actor.isNoGravity();
            this.oldNoPhysics = actor.noPhysics;
        }
    }

    private CinematicService() {}
    public static boolean isHeld(LivingEntity actor) { return LEASES.containsKey(actor.getUUID()); }
    /**
     * Turns this boss's DUAL_SMASH leases into HAND_CRUSH on the given side, keeping token, start
     * tick and duration so timing carries on uninterrupted; captured players get the new packet.
     */
    public static void crushOnly(ScorchedArchitectEntity boss, int side) {
        for (Lease lease : LEASES.values()) if (lease.boss == boss && lease.packet.kind() == CinematicKind.DUAL_SMASH) {
            CinematicPacket p = lease.packet;
            lease.packet = new CinematicPacket(p.token(), p.owner(), p.dimension(), p.actorId(), p.actorUuid(),
                CinematicKind.HAND_CRUSH, p.center(), p.fallbackBody(), p.yaw(), p.startTick(),
                boss.level().getGameTime(), p.duration(), side, p.stop(), p.observer());
            if (lease.actor instanceof ServerPlayer player) ArchitectNetwork.send(player, lease.packet);
        }
    }
    /**
     * True while a living actor is held by this boss in any kind other than recall or retaliation;
     * glimpse uses it to avoid cutting across a capture camera.
     */
    public static boolean hasCombatLease(ScorchedArchitectEntity boss) {
        return LEASES.values().stream().anyMatch(l -> l.boss == boss && l.actor.isAlive()
            && l.packet.kind() != CinematicKind.PORTAL_RETURN && l.packet.kind() != CinematicKind.RETALIATION);
    }

    /**
     * True when any lease's anchor seat has this UUID.
     */
    public static boolean ownsSeat(UUID seat) {
        return LEASES.values().stream().anyMatch(l -> l.seat.getUUID().equals(seat));
    }

    /**
     * True only for an impale lease by this boss on this hand.
     */
    public static boolean swordHeldBy(ScorchedArchitectEntity boss, LivingEntity actor, int hand) {
        Lease l = LEASES.get(actor.getUUID());
        return l != null && l.boss == boss && l.swordHand == hand;
    }

    /** @return true only when the contact was converted into a hold */
    public static boolean impale(ScorchedArchitectEntity boss, LivingEntity actor, int hand,
            long attackStart, Attack.Timing timing, boolean independent) {
        // t is the sword-motion time at the attack's current age. Capture happens only inside
        // ImpaleSequence's window, and the lease lasts ImpaleSequence.duration(t).
        if (!canCapture(actor)) return false;
        long now = actor.level().getGameTime();
        double t = SwordMotion.time(hand, now - attackStart, timing, independent);
        if (!ImpaleSequence.mayCapture(t)
            || !beginLease(boss, actor, CinematicKind.SWORD_IMPALE, hand, false, ImpaleSequence.duration(t), 0)) return false;
        Lease l = LEASES.get(actor.getUUID());
        // Sword fields are written right after the lease exists. With swordHand at 0 or more,
        // tick(Lease) follows the blade instead of a hand grip and skips the strike.
        l.swordHand = hand; l.swordStart = attackStart; l.swordTiming = timing; l.swordIndependent = independent;
        // The pending preview is consumed whether or not it is used; it is sent only if unexpired
        // and the observer is still connected and in the same level.
        PendingImpale view = IMPALE_PREVIEWS.remove(boss.getUUID());
        if (view != null && view.until >= now && !view.observer.hasDisconnected()
                && view.observer.level() == actor.level()) {
            preview(boss, view.observer, actor, CinematicKind.SWORD_IMPALE, hand, l.packet.duration());
        }
        return true;
    }

    /**
     * Throws the impaled actor horizontally toward the arena anchor. Within about 0.32 blocks of
     * it (0.1 squared), +z is used instead. The launch is 2.4 horizontal plus 0.72 upward.
     */
    private static void fling(Lease l) {
        Vec3 at = l.actor.position();
        Vec3 to = l.boss.arenaAnchor().subtract(at); to = new Vec3(to.x, 0.0D, to.z);
        if (to.lengthSqr() < 0.1D) to = new Vec3(0.0D, 0.0D, 1.0D);
        // Release without restoring position or stopping the camera; the flight
        // itself is handed to ThrownActors.
        releaseVictim(l.actor.getUUID(), false, true, false);
        // A dead actor or one now in another level is not thrown.
        if (!l.actor.isAlive() || l.actor.level() != l.boss.level()) return;
        if (l.actor instanceof ServerPlayer p) {
            // The player keeps the capture camera through the flight as a Watch of their own
            // lease; tickWatch stops it once the lease packet's duration has elapsed.
            WATCHES.put(p.getUUID(), new Watch(l, p, l.packet));
            ArchitectNetwork.send(p, l.packet.refreshed(p.level().getGameTime(), p.position()));
        }
        ThrownActors.launch(l.actor, to.normalize().scale(2.4D).add(0.0D, 0.72D, 0.0D));
    }

    /**
     * A 112-tick portal return on side 0, never lethal; canCapture is not consulted.
     */
    public static boolean recall(ScorchedArchitectEntity boss, ServerPlayer actor) {
        return beginLease(boss, actor, CinematicKind.PORTAL_RETURN, 0, false, 112, 0);
    }

    public static boolean begin(ScorchedArchitectEntity boss, LivingEntity actor, CinematicKind kind, int side, boolean lethal) {
        // Retaliation and tableau kinds bypass canCapture, so immunity and control locks do not
        // block them. Retaliation lasts 360 ticks and every other kind 108.
        if (kind != CinematicKind.RETALIATION && !kind.tableau() && !canCapture(actor)) return false;
        int duration = kind == CinematicKind.RETALIATION ? 360 : 108;
        return beginLease(boss, actor, kind, side, lethal, duration, 0);
    }

    private static boolean beginLease(ScorchedArchitectEntity boss, LivingEntity actor, CinematicKind kind,
            int side, boolean lethal, int duration, int elapsed) {
        // Checks that apply to every lease: a server level, alive, not a spectator and not already
        // held; players must also be connected and not arriving.
        if (!(actor.level() instanceof ServerLevel level) || !actor.isAlive() || actor.isSpectator() || isHeld(actor)) return false;
        if (actor instanceof ServerPlayer p && (p.hasDisconnected() || ItemRitualService.arriving(p))) return false;
        // Only retaliation and recall may capture an actor outside the boss's level.
        if (kind != CinematicKind.RETALIATION && kind != CinematicKind.PORTAL_RETURN
            && actor.level() != boss.level()) return false;
        // Any scene or glimpse is ended so the lease camera is the only one on the client.
        releaseScene(actor.getUUID());
        releaseGlimpse(actor.getUUID());
        Vec3 origin = actor.position();
        // The return spot is fixed at capture time. The search falls back to the arena anchor in
        // the boss's level, otherwise to the origin, and the origin itself is used when nothing is
        // found.
        Vec3 safe = SafePositions.findReturn(actor, origin, actor.level() == boss.level() ? boss.arenaAnchor() : origin)
            .orElse(origin);
        // No state is changed on the actor if the anchor cannot be created or added to the level.
        GrabAnchorEntity seat = EntityRegistry.GRAB_ANCHOR.get().create(level, EntitySpawnReason.TRIGGERED);
        if (seat == null) return false;
        seat.setPos(origin.x, origin.y, origin.z);
        seat.bind(boss, kind, side);
        if (!level.addFreshEntity(seat)) return false;
        // Drops any current vehicle so the forced mount onto the seat is the only ride.
        actor.stopRiding();

        // Recall is centred on the actor's origin. Other kinds use the boss position in the same
        // level, or a point 12 blocks along -z from the origin across levels. Yaw is the actor's
        // for recall and the boss's otherwise.
        Vec3 center = kind == CinematicKind.PORTAL_RETURN ? origin
            : actor.level() == boss.level() ? boss.position() : origin.add(0, 0, -12);
        long now = level.getGameTime();
        CinematicPacket packet = new CinematicPacket(UUID.randomUUID(), boss.getUUID(), level.dimension().identifier(),
            actor.getId(), actor.getUUID(), kind, center, origin,
            kind == CinematicKind.PORTAL_RETURN ? actor.getYRot() : boss.getYRot(),
            now - Math.max(0, elapsed), now, duration, side, false, false);
        Lease lease = new Lease(boss, actor, seat, packet, origin, safe, lethal);
        // Registered before mounting so the lease exists during the mount; it is removed and the
        // seat discarded if mounting fails.
        LEASES.put(actor.getUUID(), lease);
        // The actor rides the anchor seat; undo the lease if mounting fails.
        if (!actor.startRiding(seat, true, true)) {
            LEASES.remove(actor.getUUID()); seat.discard(); return false;
        }
        // A player captured here is taken out of the boss's ground-hand hold so the two holds do
        // not overlap.
        if (actor instanceof ServerPlayer grabbedPlayer) boss.groundHands().releaseForCapture(grabbedPlayer);
        // Mob AI is switched off for the capture; releaseVictim restores the saved value.
        if (actor instanceof Mob mob) mob.setNoAi(true);
        if (kind == CinematicKind.PORTAL_RETURN) {
            // The recall passes through walls without gravity; the prior flags are
            // saved so a later login can restore them.
            CompoundTag restore = new CompoundTag();
            restore.putBoolean("NoPhysics", actor.noPhysics);
            restore.putBoolean("NoGravity", actor.isNoGravity());
            actor.getPersistentData().put("ArchitectPortalPhysics", restore);
            actor.noPhysics = true; actor.setNoGravity(true);
        }
        // Clears accumulated fall distance so the capture's own movement does not cause fall
        // damage later.
        actor.fallDistance = 0.0D;
        // Only players get a camera packet; captured mobs are moved on the server alone.
        if (actor instanceof ServerPlayer player) ArchitectNetwork.send(player, packet);
        return true;
    }

    /**
     * Sends an observer-only camera that follows another actor's current capture.
     * The captured actor itself is left untouched.
     */
    public static void preview(ScorchedArchitectEntity boss, ServerPlayer observer,
            LivingEntity actor, CinematicKind kind, int side, int duration) {
        // Does nothing unless the actor is under a lease in the observer's level. The packet
        // copies the lease's centre, yaw, start tick and duration so both cameras play in sync,
        // and has the observer flag set. A replaced watch is stopped first.
        long now = observer.level().getGameTime();
        Lease lease = LEASES.get(actor.getUUID());
        if (lease == null || observer.level() != actor.level()) return;
        CinematicPacket p = new CinematicPacket(UUID.randomUUID(), boss.getUUID(),
            observer.level().dimension().identifier(), actor.getId(), actor.getUUID(), kind,
            lease.packet.center(), actor.position(), lease.packet.yaw(), lease.packet.startTick(), now,
            lease.packet.duration(), side, false, true);
        Watch old = WATCHES.put(observer.getUUID(), new Watch(lease, observer, p));
        if (old != null) ArchitectNetwork.send(observer, old.packet.stopped(now));
        ArchitectNetwork.send(observer, p);
    }

    /**
     * Ends when the observer is gone or dead, the levels differ, the boss is removed, or the lease
     * packet's duration has elapsed from its start. Otherwise the actor's current position is
     * refreshed every tenth tick of age.
     */
    private static void tickWatch(Watch w) {
        if (w.observer.hasDisconnected() || !w.observer.isAlive()
                || w.observer.level() != w.lease.actor.level() || w.lease.boss.isRemoved()
                || w.observer.level().getGameTime() - w.packet.startTick() >= w.packet.duration()) {
            WATCHES.remove(w.observer.getUUID());
            if (!w.observer.hasDisconnected()) ArchitectNetwork.send(w.observer, w.packet.stopped(w.observer.level().getGameTime()));
        } else {
            long now = w.lease.actor.level().getGameTime();
            if ((now - w.packet.startTick()) % 10 == 0) {
                ArchitectNetwork.send(w.observer, w.packet.refreshed(now, w.lease.actor.position()));
            }
        }
    }

    @SubscribeEvent public static void tickPre(ServerTickEvent.Pre e) { tick(e); }
    @SubscribeEvent public static void tickPost(ServerTickEvent.Post e) { tick(e); }

    /**
     * Does its work once per server tick, at the end. Leases tick before watches, so a watch
     * created by fling in this pass is already ticked; every loop walks a copy because releases
     * mutate the maps.
     */
    public static void tick(ServerTickEvent e) {
        if ((e instanceof ServerTickEvent.Pre ? TickPhase.START : TickPhase.END) != TickPhase.END) return;
        for (Scene scene : List.copyOf(SCENES.values())) tickScene(scene);
        for (Lease lease : List.copyOf(LEASES.values())) tick(lease);
        for (Watch watch : List.copyOf(WATCHES.values())) tickWatch(watch);
        for (Glimpse glimpse : List.copyOf(GLIMPSES.values())) tickGlimpse(glimpse);
        // Drops preview requests whose boss is gone, whose observer left, or whose deadline
        // passed.
        IMPALE_PREVIEWS.values().removeIf(p -> p.owner.isRemoved() || p.observer.hasDisconnected()
            || p.owner.level().getGameTime() > p.until);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            long now = server.overworld().getGameTime();
            // Both prunes use overworld time. Immunity is dropped 1200 ticks after expiry, and
            // receipts 200 ticks past their deadline, so sceneStatus can still report briefly
            // after a scene ends.
            IMMUNITY.values().removeIf(until -> until < now - 1_200L);
            RECEIPTS.entrySet().removeIf(entry -> now > entry.getValue().deadline + 200L);
        }
    }

    private static void tick(Lease l) {
        // Identity guard against a lease replaced or released earlier in this tick.
        if (LEASES.get(l.actor.getUUID()) != l) return;
        LivingEntity actor = l.actor;
        // A lost actor, boss or seat, a dimension change or a disconnect all release with position
        // restore.
        if (!actor.isAlive() || actor.isRemoved() || l.boss.isRemoved() || l.seat.isRemoved()
                || !actor.level().dimension().equals(l.dimension)
                || (actor instanceof ServerPlayer p && p.hasDisconnected())) {
            releaseVictim(actor.getUUID());
            return;
        }
        long age = actor.level().getGameTime() - l.packet.startTick();
        // A start tick ahead of the level clock is treated as invalid and released.
        if (age < 0L) { releaseVictim(actor.getUUID()); return; }
        // Struck hand grabs are thrown once the strike has played out, ahead of
        // the packet's end.
        if (l.swordHand < 0 && l.struck && age >= 82
                && (l.packet.kind() == CinematicKind.DUAL_SMASH
                    || l.packet.kind() == CinematicKind.HAND_CRUSH)) {
            // With the strike landing at age 54 for grabs, this throw comes 28 ticks later, ahead
            // of the 108-tick end; impales never reach here.
            throwCompleted(l);
            return;
        }
        // At the packet's end, a struck grab or snare is thrown and every other lease is released
        // with position restore.
        if (age >= l.packet.duration()) {
            // Struck grabs end in a throw; anything else is returned to a safe position.
            if (l.struck && (l.packet.kind() == CinematicKind.DUAL_SMASH
                    || l.packet.kind() == CinematicKind.HAND_CRUSH
                    || l.packet.kind() == CinematicKind.HORIZON_SNARE)) throwCompleted(l);
            else releaseVictim(actor.getUUID());
            return;
        }
        // An actor that got off its seat, for example onto another vehicle, ends the lease.
        if (actor.getVehicle() != l.seat) { releaseVictim(actor.getUUID()); return; }
        if (age % 10 == 0 && actor instanceof ServerPlayer recipient) {
            ArchitectNetwork.send(recipient, l.packet.refreshed(actor.level().getGameTime(), actor.position()));
        }
        if (actor instanceof ServerPlayer player) {
            // Armour is stripped each tick from age 144 of a lethal retaliation, and on ticks 18
            // to 35 of a horizon snare unless the boss uses its vanilla profile. The length is the
            // remaining ticks capped at 150; retaliation at age 144 gives 360 - 144 = 216, so 150.
            if ((l.lethal && l.packet.kind() == CinematicKind.RETALIATION && age >= 144)
                    || (l.packet.kind() == CinematicKind.HORIZON_SNARE && !l.boss.vanillaProfile()
                        && age >= 18 && age < 36)) {
                ArmorEscrowService.strip(l.boss, player, Math.min(150, (int) (l.packet.duration() - age)));
            }
        }
        Vec3 at;
        // Impaled actors follow the sword of the part at ordinal swordHand + 1; they are released
        // if that part breaks, combat ends or retaliation begins, and flung once ImpaleSequence
        // reports release. The body sits 0.85 below the tip.
        if (l.swordHand >= 0) {
            // An impaled actor follows the tip of the aimed sword.
            if (l.boss.isPartBroken(Part.values()[l.swordHand + 1]) || !l.boss.encounter().phase().combat()
                    || l.boss.retaliating()) { releaseVictim(actor.getUUID()); return; }
            double swordAge = actor.level().getGameTime() - l.swordStart;
            double t = SwordMotion.time(l.swordHand, swordAge, l.swordTiming, l.swordIndependent);
            if (ImpaleSequence.release(t)) { fling(l); return; }
            SwordMotion.Segment blade = l.boss.aimedSword(l.swordHand, swordAge, l.swordTiming,
                l.swordIndependent, 4);
            Vec3 tip = l.boss.authoredWorld(blade.tip());
            at = tip.add(0.0D, -0.85D, 0.0D);
        } else if (l.packet.kind() == CinematicKind.PORTAL_RETURN) {
            // The recall path is the RecallMath offset for this age, rotated by the packet yaw
            // about the capture origin.
            var offset = RecallMath.body(age);
            var target = CinematicMath.localToWorld(offset,
                new CinematicMath.Point(l.start.x, l.start.y, l.start.z),
                Math.toRadians(l.packet.yaw()));
            at = new Vec3(target.x(), target.y(), target.z());
        } else if (l.packet.kind() == CinematicKind.RETALIATION) {
            // Retaliation lifts the actor straight up from the origin by CinematicMath.lift(age).
            at = l.start.add(0.0D, CinematicMath.lift(age), 0.0D);
        } else if (l.packet.kind().tableau()) {
            // Tableau leases hold the actor at the origin while the boss stays in the matching
            // phase; tableau kinds not listed map to CURSE_BROKEN.
            Phase expected = switch (l.packet.kind()) {
                case ASSEMBLY -> Phase.INTRO;
                case PHASE_TWO -> Phase.FRACTURE_TRANSITION;
                case PHASE_THREE -> Phase.THERMAL_INVERSION;
                case PHASE_FOUR -> Phase.UNRAVELING_TRANSITION;
                case PHASE_FIVE -> Phase.DESPERATION_TRANSITION;
                default -> Phase.CURSE_BROKEN;
            };
            if (l.boss.encounter().phase() != expected || l.boss.retaliating()) {
                releaseVictim(actor.getUUID()); return;
            }
            at = l.start;
        } else if (l.packet.kind() == CinematicKind.HORIZON_SNARE) {
            if (l.boss.attack() != Attack.HORIZON_SNARE || !l.boss.encounter().phase().combat()
                    || l.boss.retaliating()) { releaseVictim(actor.getUUID()); return; }
            // The snare rises to 7 blocks over 24 ticks along the smoothed curve and is released
            // once the boss's attack is no longer HORIZON_SNARE.
            at = l.start.add(0.0D, 7.0D * CinematicMath.smooth(age / 24.0D), 0.0D);
        } else {
            // Hand grabs follow the grip of lower part side 0 (left) or otherwise right, and end
            // if that part breaks, combat ends or retaliation begins.
            Part part = l.packet.side() == 0 ? Part.LEFT_LOWER : Part.RIGHT_LOWER;
            if (l.boss.isPartBroken(part) || !l.boss.encounter().phase().combat() || l.boss.retaliating()) {
                releaseVictim(actor.getUUID()); return;
            }
            at = l.boss.gripWorld(l.packet.side(), l.boss.attackAge(0.0D));
        }
        ServerLevel level = (ServerLevel) actor.level();
        // The actor's box is shifted to the target. The move is refused, releasing with position
        // restore, if the area plus a 0.5 margin is not loaded, the box top reaches the build
        // limit plus one, it leaves the world border, or it hits blocks. Only recall may pass
        // through blocks.
        AABB box = actor.getBoundingBox().move(at.subtract(actor.position()));
        if (!SafePositions.loaded(level, box.inflate(0.5D)) || box.maxY >= level.getMaxY() + 1
                || !level.getWorldBorder().isWithinBounds(box)
                || (l.packet.kind() != CinematicKind.PORTAL_RETURN
                    && level.getBlockCollisions(actor, box).iterator().hasNext())) {
            releaseVictim(actor.getUUID()); return;
        }
        // Seat and actor are moved together so the riding pair stays together.
        l.seat.setPos(at.x, at.y, at.z);
        actor.setPos(at.x, at.y, at.z);
        actor.setDeltaMovement(Vec3.ZERO);
        actor.fallDistance = 0.0D;

        // The strike fires once, at age 332 for retaliation or 54 otherwise; impale, tableau and
        // recall leases never strike. Retaliation kills only when lethal, so a non-lethal one just
        // shows sparks, while other kinds deal the 14-damage hit.
        int strike = l.packet.kind() == CinematicKind.RETALIATION ? 332 : 54;
        if (l.swordHand < 0 && !l.packet.kind().tableau() && l.packet.kind() != CinematicKind.PORTAL_RETURN
                && !l.struck && age >= strike) {
            l.struck = true;
            level.sendParticles(ParticleRegistry.IMPACT_SPARK.get(), at.x, at.y + 1.0D, at.z,
                20, 0.6D, 0.8D, 0.6D, 0.2D);
            if (l.packet.kind() == CinematicKind.RETALIATION) {
                if (l.lethal) EncounterDamage.executeTrueDeath(l.boss, actor);
            } else EncounterDamage.hit(l.boss, actor, 0.7D, 14.0F, true);
        }
    }

    /**
     * Throws away from the arena anchor horizontally. Within 0.2 blocks of it, a diagonal is
     * picked by side. Beyond 42% of the arena radius the direction flips inward: with radius 30
     * the threshold is 12.6, so an actor 15 blocks out is thrown back toward the centre. The
     * velocity is 1.55 horizontal plus 0.72 up.
     */
    private static void throwCompleted(Lease lease) {
        LivingEntity actor = lease.actor;
        Vec3 from = actor.position();
        Vec3 center = lease.boss.arenaAnchor();
        Vec3 flat = new Vec3(from.x - center.x, 0.0D, from.z - center.z);
        if (flat.lengthSqr() < 0.04D) {
            flat = new Vec3(lease.packet.side() == 0 ? -1.0D : 1.0D, 0.0D, 1.0D);
        }
        Vec3 direction = flat.normalize();
        // Far from the arena centre, throw back inwards instead of outwards.
        if (flat.length() > lease.boss.arenaRadius() * 0.42D) direction = direction.scale(-1.0D);
        // Released without position restore so the launch starts from where the actor was held;
        // the camera is stopped.
        releaseVictim(actor.getUUID(), false);
        if (!actor.isAlive() || actor.isRemoved()) return;
        Vec3 velocity = direction.scale(1.55D).add(0.0D, 0.72D, 0.0D);
        ThrownActors.launch(actor, velocity);
    }

    /**
     * The overloads default to restoring position, releasing any scene and stopping the camera.
     */
    public static void releaseVictim(UUID id) { releaseVictim(id, true); }
    private static void releaseVictim(UUID id, boolean restorePosition) {
        releaseVictim(id, restorePosition, true);
    }
    private static void releaseVictim(UUID id, boolean restorePosition, boolean releaseTableau) {
        releaseVictim(id, restorePosition, releaseTableau, true);
    }
    /**
     * The scene goes first unless releaseTableau is false. Combat captures grant 180 ticks of
     * immunity from recapture, while tableau and retaliation leases do not. RELEASING is set
     * before dismounting so the dismount handler lets it through, and is cleared in finally even
     * if restoring throws.
     */
    private static void releaseVictim(UUID id, boolean restorePosition, boolean releaseTableau, boolean stopCamera) {
        if (releaseTableau) releaseScene(id);
        Lease l = LEASES.remove(id);
        if (l == null) return;
        RELEASING.add(id);
        if (!l.packet.kind().tableau() && l.packet.kind() != CinematicKind.RETALIATION) {
            IMMUNITY.put(id, l.actor.level().getGameTime() + 180L);
        }
        try {
            // Dismounts only if still on this lease's seat, so a vehicle taken after the lease is
            // not touched.
            if (l.actor.getVehicle() == l.seat) l.actor.stopRiding();
            l.seat.discard();
            if (l.actor instanceof Mob m) m.setNoAi(l.oldNoAi);
            l.actor.noPhysics = l.oldNoPhysics;
            l.actor.setNoGravity(l.oldNoGravity);
            // Flags are restored directly here, so the saved recall tag must go or the login
            // handler would apply it again.
            l.actor.getPersistentData().remove("ArchitectPortalPhysics");
            // Position is restored only for a live actor still in the capture dimension. The
            // search falls back to the arena anchor when in the boss's level, else to returnAt.
            // Players are teleported through their connection so the client follows, and mobs are
            // set directly. With no safe spot, 100 ticks of slow falling are given instead.
            if (restorePosition && l.actor.isAlive() && !l.actor.isRemoved()
                    && l.actor.level().dimension().equals(l.dimension)) {
                Vec3 fallback = l.actor.level() == l.boss.level() ? l.boss.arenaAnchor() : l.returnAt;
                Optional<Vec3> safe = SafePositions.findReturn(l.actor, l.returnAt, fallback);
                safe.ifPresent(at -> {
                    if (l.actor instanceof ServerPlayer p && !p.hasDisconnected()) {
                        p.connection.teleport(at.x, at.y, at.z, p.getYRot(), p.getXRot());
                    } else l.actor.setPos(at.x, at.y, at.z);
                    l.actor.fallDistance = 0.0D; l.actor.setDeltaMovement(Vec3.ZERO);
                });
                if (safe.isEmpty()) {
                    l.actor.fallDistance = 0.0D;
                    l.actor.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0, false, false));
                }
            }
            if (stopCamera && l.actor instanceof ServerPlayer p && !p.hasDisconnected()) {
                ArchitectNetwork.send(p, l.packet.stopped(p.level().getGameTime()));
            }
        } finally {
            RELEASING.remove(id);
        }
    }

    /**
     * Throws every struck grab or snare of this owner at once rather than waiting for the tick.
     */
    public static void completeCombatOwner(ScorchedArchitectEntity owner) {
        for (Lease l : List.copyOf(LEASES.values())) if (l.boss == owner && l.struck
                && (l.packet.kind() == CinematicKind.DUAL_SMASH || l.packet.kind() == CinematicKind.HAND_CRUSH
                    || l.packet.kind() == CinematicKind.HORIZON_SNARE)) throwCompleted(l);
    }

    /**
     * Releases this owner's leases with position restore, except recalls, which keep running.
     */
    public static void releaseCombatOwner(ScorchedArchitectEntity owner) {
        for (Lease l : List.copyOf(LEASES.values())) if (l.boss == owner && l.packet.kind() != CinematicKind.PORTAL_RETURN) {
            releaseVictim(l.actor.getUUID());
        }
    }

    public static void releaseTableaus(ScorchedArchitectEntity owner) {
        for (Scene s : List.copyOf(SCENES.values())) if (s.boss == owner) releaseScene(s.actor.getUUID());
    }

    /**
     * Ends every scene, glimpse and lease this owner holds, including recalls.
     */
    public static void releaseOwner(ScorchedArchitectEntity owner) {
        releaseTableaus(owner); releaseGlimpses(owner);
        for (Lease l : List.copyOf(LEASES.values())) if (l.boss == owner) releaseVictim(l.actor.getUUID());
    }

    /** End a lease whose side/kind no longer has a valid physical body. */
    public static void releaseHand(ScorchedArchitectEntity owner, Part part) {
        // First pass: impales whose hand maps to this part through ordinal swordHand + 1.
        for (Lease l : List.copyOf(LEASES.values())) if (l.boss == owner && l.swordHand >= 0
                && Part.values()[l.swordHand + 1] == part) releaseVictim(l.actor.getUUID());
        // Second pass: grabs whose side matches the part, with LEFT_LOWER as 0 and RIGHT_LOWER as
        // 1; any other part maps to -1 and matches only a lease with side -1.
        for (Lease l : List.copyOf(LEASES.values())) if (l.boss == owner
                && (l.packet.kind() == CinematicKind.DUAL_SMASH || l.packet.kind() == CinematicKind.HAND_CRUSH)
                && (part == Part.LEFT_LOWER ? 0 : part == Part.RIGHT_LOWER ? 1 : -1) == l.packet.side()) {
            releaseVictim(l.actor.getUUID());
        }
    }

    @SubscribeEvent public static void protectTableau(LivingIncomingDamageEvent e) {
        // On the server, all incoming damage is cancelled while the player is in a scene, and
        // in-wall damage is cancelled during a recall lease, which passes through blocks.
        e.setCanceled(e.getEntity().level().isClientSide() ? false : (tableauHeld(e.getEntity())
            || ((LEASES.get(e.getEntity().getUUID()) != null)
                && LEASES.get(e.getEntity().getUUID()).packet.kind() == CinematicKind.PORTAL_RETURN
                && e.getSource().is(DamageTypes.IN_WALL))));
    }

    @SubscribeEvent public static void dismount(EntityMountEvent e) {
        // Outside a server-side dismount with a known rider, the event is left uncancelled.
        if (e.getLevel().isClientSide() || !e.isDismounting() || e.getEntityMounting() == null) {
            e.setCanceled(false);
            return;
        }
        UUID id = e.getEntityMounting().getUUID();
        Lease l = LEASES.get(id);
        // Cancels leaving one's own seat while the lease is live and not being released, so a
        // captured actor cannot step off early.
        e.setCanceled(l != null && l.actor.isAlive() && e.getEntityBeingMounted() == l.seat && !RELEASING.contains(id));
    }

    /**
     * A login that finds the recall tag restores the saved gravity flag, missing meaning false,
     * and sets noPhysics to whether the player is a spectator. It then drops the tag and clears
     * motion and fall distance.
     */
    @SubscribeEvent public static void restoreLoginPhysics(PlayerEvent.PlayerLoggedInEvent e) {
        Player p = e.getEntity();
        CompoundTag data = p.getPersistentData();
        if (!data.contains("ArchitectPortalPhysics")) return;
        CompoundTag t = data.getCompoundOrEmpty("ArchitectPortalPhysics");
        p.setNoGravity(t.getBooleanOr("NoGravity", false));
        p.noPhysics = p.isSpectator();
        data.remove("ArchitectPortalPhysics");
        p.setDeltaMovement(Vec3.ZERO); p.fallDistance = 0.0D;
    }
    /**
     * The lease is released with position restore, while the glimpse is only dropped since a
     * departing player needs no stop packet.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { releaseVictim(e.getEntity().getUUID()); GLIMPSES.remove(e.getEntity().getUUID()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { releaseVictim(e.getEntity().getUUID()); releaseGlimpse(e.getEntity().getUUID()); }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e) { releaseVictim(e.getEntity().getUUID()); releaseGlimpse(e.getEntity().getUUID()); }
    /**
     * When the boss leaves a level it releases everything it owns; any other living entity leaving
     * ends its own lease and glimpse.
     */
    @SubscribeEvent public static void leave(EntityLeaveLevelEvent e) {
        if (e.getLevel().isClientSide()) return;
        if (e.getEntity() instanceof ScorchedArchitectEntity boss) releaseOwner(boss);
        else if (e.getEntity() instanceof LivingEntity actor) { releaseVictim(actor.getUUID()); releaseGlimpse(actor.getUUID()); }
    }
    /**
     * Releases every lease, scene and glimpse, and stops watches with stop packets to connected
     * players, then clears every map so nothing carries into the next server start.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent e) {
        for (UUID id : List.copyOf(LEASES.keySet())) releaseVictim(id);
        for (UUID id : List.copyOf(SCENES.keySet())) releaseScene(id);
        for (UUID id : List.copyOf(GLIMPSES.keySet())) releaseGlimpse(id);
        for (Watch w : List.copyOf(WATCHES.values())) if (!w.observer.hasDisconnected()) {
            ArchitectNetwork.send(w.observer, w.packet.stopped(w.observer.level().getGameTime()));
        }
        RECEIPTS.clear(); WATCHES.clear(); SCENES.clear(); LEASES.clear(); RELEASING.clear(); IMMUNITY.clear();
        IMPALE_PREVIEWS.clear();
        GLIMPSES.clear();
    }
}
