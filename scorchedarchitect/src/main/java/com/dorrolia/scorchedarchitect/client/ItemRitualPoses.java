/*
 * Holds client display state for item-driven rituals and the solar party scene. accept validates
 * server RitualPosePackets and stores one Scene per actor UUID, slewing the scene clock toward
 * each newer update for the same token. frame turns the stored scene into a pose, yaw and optional
 * route position for each render, or uses the actor's current item use when no scene is stored.
 * tick ends item use once the local player releases the use key and marks that rite's token
 * cancelled, so later packets for it are dropped until it would have ended.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.combat.SolarGathering;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.MotionCurves;
import com.dorrolia.scorchedarchitect.core.RitualMotion;
import com.dorrolia.scorchedarchitect.core.SceneClock;
import com.dorrolia.scorchedarchitect.core.SolarPartyMotion;
import com.dorrolia.scorchedarchitect.item.SolarSystemItem;
import com.dorrolia.scorchedarchitect.item.SovereignSealItem;
import com.dorrolia.scorchedarchitect.network.CinematicPacket;
import com.dorrolia.scorchedarchitect.network.RitualPosePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

/** Client display state for the item-driven rituals. */
public final class ItemRitualPoses {
    /**
     * Snapshot of one scene: the packet, the clock value at arrival, the age at that moment and
     * the playback rate. SceneClock.age extrapolates the current age from these. route and
     * circleRadius come from the same RitualPosePacket.
     */
    private record Scene(CinematicPacket packet, long received, double initialAge,
                         double rate, SolarGathering.Route route, float circleRadius) {}

    /**
     * Pose result for one render. position is null when the scene has no route, as with the short
     * constructor.
     */
    public record Frame(CinematicKind kind, double age, float yaw,
                        RitualMotion.Pose pose, Vec3 position) {
        public Frame(CinematicKind kind, double age, float yaw, RitualMotion.Pose pose) {
            this(kind, age, yaw, pose, null);
        }
    }

    /**
     * Scene per actor UUID. Each accepted packet replaces it, and it is removed on a matching
     * stop, on expiry in frame, or on cancel in tick.
     */
    private static final Map<UUID, Scene> SCENES = new HashMap<>();
    /**
     * Cancelled rite tokens, mapped to the clock value until which their packets are ignored.
     */
    private static final Map<UUID, Long> CANCELLED = new HashMap<>();
    private ItemRitualPoses() {}

    public static boolean inParty(LivingEntity actor) {
        if (actor == null) return false;
        Scene s = SCENES.get(actor.getUUID());
        // A party counts only if its last packet is at most 100 clock units old, the extrapolated
        // age is within 20 past the duration, and the actor's dimension matches the scene's.
        return s != null && s.packet.kind() == CinematicKind.SOLAR_PARTY
                && ClientEncounter.clock() - s.received <= 100L
                && SceneClock.age(s.initialAge, ClientEncounter.clock() - s.received,
                s.rate, s.packet.duration()) < s.packet.duration() + 20
                && actor.level().dimension().identifier().equals(s.packet.dimension());
    }

    /** Whether the actor takes part in a party as the companion side. */
    public static boolean companion(LivingEntity actor) {
        Scene s = SCENES.get(actor.getUUID());
        // inParty has already checked s for null, so s is dereferenced only when present.
        return inParty(actor) && s.packet.side() == 1;
    }

    /** Server party ring radius, or 0 when the actor is not the party's host side (or not in a party). */
    public static float circleRadius(LivingEntity actor) {
        Scene s = SCENES.get(actor.getUUID());
        // Unlike inParty, this does not check freshness or dimension. It only needs a stored party
        // scene on side 0.
        return s == null || s.packet.kind() != CinematicKind.SOLAR_PARTY
                || s.packet.side() != 0 ? 0.0F : s.circleRadius;
    }

    public static void clear() { SCENES.clear(); CANCELLED.clear(); }

    public static void tick() {
        // Pruning runs before the early returns, so expired cancellations clear even while paused
        // or with no player.
        CANCELLED.values().removeIf(until -> until < ClientEncounter.clock());
        Minecraft mc = Minecraft.getInstance();
        if (ReplayCompatibility.playbackActive() ||
                mc.player == null || mc.gameMode == null || mc.isPaused()
                || mc.options.keyUse.isDown()) return;
        Item item = mc.player.getUseItem().getItem();
        boolean using = mc.player.isUsingItem() && (item instanceof SolarSystemItem
                || item instanceof SovereignSealItem);
        Scene s = SCENES.get(mc.player.getUUID());
        // A stored scene counts if it is an item ritual, or a party where the player is on side 0.
        boolean scene = s != null && (s.packet.kind().itemRitual()
                || s.packet.kind() == CinematicKind.SOLAR_PARTY && s.packet.side() == 0);
        if (!using && !scene) return;
        // Reaching here means the use key is up while a ritual item is in use or a scene is
        // stored, so use is released.
        mc.gameMode.releaseUsingItem(mc.player);
        if (scene) {
            // Ignore further packets of this rite until it would have ended.
            CANCELLED.put(s.packet.token(), ClientEncounter.clock() + s.packet.duration() + 100L);
            SCENES.remove(mc.player.getUUID());
        }
        // The camera drops its item-ritual view even when only item use, not a scene, was active.
        CinematicCamera.cancelItemRitual(mc.player.getUUID());
    }

    public static void accept(RitualPosePacket value) {
        // A packet with a non-finite, negative or over-18 circle radius is dropped whole.
        if (!Float.isFinite(value.circleRadius()) || value.circleRadius() < 0.0F
                || value.circleRadius() > 18.0F) return;
        CinematicPacket p = value.scene();
        Minecraft mc = Minecraft.getInstance();
        if (!p.sane() || !p.kind().ritual() || mc.level == null
                || !mc.level.dimension().identifier().equals(p.dimension())) return;
        Scene old = SCENES.get(p.actorUuid());
        if (p.stop()) {
            // A stop clears the scene only when it carries the stored token, so a stale stop
            // cannot end a newer rite.
            if (old != null && old.packet.token().equals(p.token())) SCENES.remove(p.actorUuid());
            return;
        }
        // Cancelled rites stay cancelled, except during replay playback.
        if (!ReplayCompatibility.playbackActive() && CANCELLED.containsKey(p.token())) return;
        // Initial age is how far the scene had run when the server sent it, floored at 0.
        double age = Math.max(0L, p.sentTick() - p.startTick());
        double rate = 1.0;
        // Outside replay, a repeat of the same rite drops packets whose sentTick is not newer.
        // Otherwise it keeps the age predicted from the old scene, and SceneClock.rate adjusts the
        // rate using the error between the packet age and that prediction.
        if (old != null && old.packet.token().equals(p.token()) && !ReplayCompatibility.playbackActive()) {
            if (p.sentTick() <= old.packet.sentTick()) return;
            double predicted = SceneClock.age(old.initialAge,
                    ClientEncounter.clock() - old.received, old.rate, p.duration());
            rate = SceneClock.rate(old.rate, ClientEncounter.clock() - old.received,
                    p.sentTick() - old.packet.sentTick(), age - predicted);
            age = predicted; // converge by slewing, never teleport
        }
        // Each route point must be finite and within 32 blocks of the scene centre, and the summed
        // segment length at most 16, or the whole packet is dropped. For example, six points 3
        // apart in a line give length 15, which is accepted.
        SolarGathering.Route route = null;
        if (!value.route().isEmpty()) {
            double length = 0;
            for (int i = 0; i < value.route().size(); i++) {
                Vec3 at = value.route().get(i);
                if (!Double.isFinite(at.x) || !Double.isFinite(at.y) || !Double.isFinite(at.z)
                        || at.distanceToSqr(p.center()) > 32.0 * 32.0) return;
                if (i > 0) length += at.distanceTo(value.route().get(i - 1));
            }
            if (length > 16.0) return;
            route = new SolarGathering.Route(value.route(), length);
        }
        SCENES.put(p.actorUuid(), new Scene(p, ClientEncounter.clock(), age, rate,
                route, value.circleRadius()));
    }

    public static Frame frame(LivingEntity actor, float partial) {
        Scene s = SCENES.get(actor.getUUID());
        if (s != null) {
            // The partial tick advances the age at the scene rate: rate 1.1 and partial 0.5 add
            // 0.55.
            double age = SceneClock.age(s.initialAge, ClientEncounter.clock() - s.received,
                    s.rate, s.packet.duration()) + partial * s.rate;
            // A scene expires 20 past its duration, after 100 clock units without a packet, or on
            // a dimension change.
            if (age >= s.packet.duration() + 20
                    || ClientEncounter.clock() - s.received > 100L
                    || !actor.level().dimension().identifier().equals(s.packet.dimension())) {
                SCENES.remove(actor.getUUID());
                return null;
            }
            // Between the duration and expiry, the pose holds at the final age.
            age = Math.min(age, s.packet.duration());
            // An item ritual shows only while the actor still uses the item. The scene itself
            // stays stored.
            if (s.packet.kind().itemRitual() && !actor.isUsingItem()) return null;
            if (s.packet.kind() == CinematicKind.SOLAR_PARTY) {
                boolean guest = s.packet.side() == 1;
                double progress = SolarPartyMotion.walkingProgress(age);
                double length = s.route == null ? 0.0 : s.route.length();
                // Speed is the change in walking progress over one age unit centred on age, scaled
                // by route length.
                double speed = length * (SolarPartyMotion.walkingProgress(age + 0.5)
                        - SolarPartyMotion.walkingProgress(age - 0.5));
                // The guest side walks with the companion pose, and the host side plays the
                // scorched ritual pose.
                RitualMotion.Pose pose = guest
                        ? SolarPartyMotion.companion(age, length * progress * 4.0, speed)
                        : RitualMotion.pose(CinematicKind.RITUAL_SCORCHED, age);
                float yaw = s.packet.yaw();
                // Facing follows the route tangent until age 88. The tangent is sampled 2 either
                // side of the walk age, which is capped at 63.
                if (guest && s.route != null && length > 0.01 && age < 88.0) {
                    double walkAge = Math.min(age, 63.0);
                    Vec3 tangent = s.route.at(
                            SolarPartyMotion.walkingProgress(walkAge + 2.0))
                            .subtract(s.route.at(
                                    SolarPartyMotion.walkingProgress(walkAge - 2.0)));
                    if (tangent.horizontalDistanceSqr() > 1.0E-6) {
                        float walkYaw = (float) Math.toDegrees(
                                Math.atan2(-tangent.x, tangent.z));
                        // Blend from the travel direction back to the scene's
                        // facing towards the end of the walk
                        float blend = (float) MotionCurves.ease((age - 64.0) / 24.0);
                        // The blend input runs from 0 at age 64 to 1 at age 88. At blend 1 this
                        // yields the scene yaw. wrapDegrees makes the blend take the short way
                        // round: walkYaw 170 and yaw −170 differ by 20, not 340.
                        yaw = walkYaw + Mth.wrapDegrees(yaw - walkYaw) * blend;
                    }
                }
                return new Frame(s.packet.kind(), age, yaw, pose,
                        s.route == null ? null : s.route.at(progress));
            }
            return new Frame(s.packet.kind(), age, s.packet.yaw(),
                    RitualMotion.pose(s.packet.kind(), age));
        }
        // Without a stored scene, the pose comes from the item in use, with age taken from the
        // ticks of use plus the partial tick.
        if (!actor.isUsingItem()) return null;
        CinematicKind kind = null;
        Item item = actor.getUseItem().getItem();
        if (item instanceof SolarSystemItem solar) {
            kind = solar.isScorched() ? CinematicKind.RITUAL_SCORCHED
                    : CinematicKind.RITUAL_HANDHELD;
        } else if (item instanceof SovereignSealItem) {
            kind = CinematicKind.RITUAL_SEAL;
        }
        if (kind == null) return null;
        double age = actor.getTicksUsingItem() + partial;
        return new Frame(kind, age, actor.getYRot(), RitualMotion.pose(kind, age));
    }
}
