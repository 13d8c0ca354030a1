package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.AscensionRules;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.ColossusMath;
import com.dorrolia.scorchedarchitect.core.CombatMath;
import com.dorrolia.scorchedarchitect.core.EncounterPatterns;
import com.dorrolia.scorchedarchitect.core.GroundRendMotion;
import com.dorrolia.scorchedarchitect.core.LocomotionProfile;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.PartShape;
import com.dorrolia.scorchedarchitect.core.PressureRamp;
import com.dorrolia.scorchedarchitect.core.ReleaseEdition;
import com.dorrolia.scorchedarchitect.core.RigScale;
import com.dorrolia.scorchedarchitect.core.RuneSequence;
import com.dorrolia.scorchedarchitect.core.ShieldRules;
import com.dorrolia.scorchedarchitect.core.SkillCheckMath;
import com.dorrolia.scorchedarchitect.core.SwordAction;
import com.dorrolia.scorchedarchitect.core.SwordMotion;
import com.dorrolia.scorchedarchitect.core.SwordRules;
import com.dorrolia.scorchedarchitect.entity.ArchitectBoltEntity;
import com.dorrolia.scorchedarchitect.entity.ArchitectRubbleEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.ParticleRegistry;
import com.dorrolia.scorchedarchitect.item.EncounterEquipment;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.FloorHazardPacket;
import com.dorrolia.scorchedarchitect.network.TrialProgressPacket;
import com.dorrolia.scorchedarchitect.world.ReactiveFloor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Encounter-local execution of the architect's attack moves. */
public final class AscendantCombat {
    /**
     * Boss entity whose encounter, combat state and level every method here reads; all hazard and
     * hit bookkeeping below belongs to this one boss.
     */
    private final ScorchedArchitectEntity boss;
    /**
     * Endpoints of the current dash, set in begin; active reads dashStart only to size each tick's
     * step, so it must stay fixed for the whole dash.
     */
    private Vec3 dashStart = Vec3.ZERO; private Vec3 dashEnd = Vec3.ZERO;
    /**
     * Leap take-off point, captured in begin and used as the arc origin on every active tick of
     * the leap.
     */
    private Vec3 leapStart = Vec3.ZERO;
    /**
     * Committed leap landing spot; its y is the arena floor height, and the arc height is added on
     * top of it.
     */
    private Vec3 leapEnd = Vec3.ZERO;
    /**
     * Actors already struck by the current dash, so each one takes the dash hit at most once per
     * attack.
     */
    private final Set<UUID> dashHit = new HashSet<>();
    /**
     * Keys of the form "hand:pass:uuid", so a hand strikes a given actor at most once per swing
     * pass.
     */
    private final Set<String> swordHits = new HashSet<>();
    /**
     * Subset of swordHits keys whose strike call returned true; a thrust checks it to skip
     * impaling.
     */
    private final Set<String> swordGuards = new HashSet<>();
    /**
     * Each actor's position on the previous stillness tick, used to add up how far they moved.
     */
    private final Map<UUID, Vec3> stillLast = new HashMap<>();
    /**
     * Total horizontal travel per actor during the stillness window, summed tick by tick.
     */
    private final Map<UUID, Double> stillTravel = new HashMap<>();
    /**
     * Bit mask per actor of the fracture waves that already judged them: bit 1 is the first wave
     * and bit 2 the second.
     */
    private final Map<UUID, Integer> pulseHits = new HashMap<>();
    /**
     * Collapse charge per actor, kept between 0 and 40; it is only built up in stage 4.
     */
    private final Map<UUID, Integer> gravity = new HashMap<>();
    /**
     * Game tick before which an actor cannot be burned by the trail again; the cooldown is shared
     * across all trail points.
     */
    private final Map<UUID, Long> trailHit = new HashMap<>();
    /**
     * One dash trail point at floor height, live until game tick end.
     */
    private record Hot(Vec3 at, long end) { }
    private final List<Hot> trail = new ArrayList<>();
    /**
     * One pending ground-pressure mark that detonates at game tick strike.
     */
    private record Mark(Vec3 at, long strike) { }
    private final List<Mark> pressure = new ArrayList<>();
    /**
     * Game tick when the next round of pressure marks may be placed.
     */
    private long nextPressure;

    public AscendantCombat(ScorchedArchitectEntity boss) { this.boss = boss; }

    /**
     * Drops every piece of hazard and hit state, including rubble and the reactive floor.
     * syncFloor then runs with empty lists, so clients receive no points and can drop what they
     * were drawing.
     */
    public void reset() {
        ArchitectRubbleEntity.clearOwner(boss);
        dashHit.clear(); swordHits.clear(); swordGuards.clear(); pulseHits.clear();
        stillLast.clear(); stillTravel.clear(); gravity.clear(); trailHit.clear();
        trail.clear(); pressure.clear(); ReactiveFloor.clear(boss); syncFloor();
    }

    /** Sends the live trail and pending pressure marks to every tracking client. */
    private void syncFloor() {
        // Nothing is sent unless the boss is in a server level.
        if (!(boss.level() instanceof net.minecraft.server.level.ServerLevel l)) return;
        long now = l.getGameTime(); java.util.List<FloorHazardPacket.Point> points = new java.util.ArrayList<>();
        // Trail points count while end is still in the future. Pressure marks use >=, so a mark is
        // still sent on its own strike tick; the boolean tells clients which kind each point is.
        for (Hot h : trail) if (h.end > now) points.add(new FloorHazardPacket.Point(h.at, h.end, true));
        for (Mark h : pressure) if (h.strike >= now) points.add(new FloorHazardPacket.Point(h.at, h.strike, false));
        // The list is copied so the packet holds a fixed snapshot.
        ArchitectNetwork.tracking(boss, new FloorHazardPacket(
            boss.getUUID(), l.dimension().identifier(), now, java.util.List.copyOf(points)));
    }

    /**
     * Hands that already played the blade-bite cue during this attack; cleared in begin, so the
     * cue plays at most once per hand per attack.
     */
    private final Set<Integer> bladeBites = new HashSet<>();
    /**
     * The config value is read on every call, so a changed setting takes effect right away.
     */
    private static boolean hints() { return ArchitectConfig.ATTACK_HINTS.get(); }

    /**
     * Readies per-attack state when an attack starts. Hit sets are cleared here, but trail and
     * pressure marks carry over unless the attack is exclusive, and gravity charge and trail
     * cooldowns are never touched.
     */
    public void begin(Attack attack) {
        dashHit.clear(); swordHits.clear(); swordGuards.clear(); pulseHits.clear(); stillLast.clear(); stillTravel.clear();
        bladeBites.clear();
        // Exclusive attacks start on a clean floor.
        if (SkillCheckMath.exclusive(attack)) { trail.clear(); pressure.clear();
            ReactiveFloor.clear(boss); ArchitectRubbleEntity.clearOwner(boss); syncFloor(); }
        if (attack == Attack.CATACLYSM_DASH) {
            dashStart = boss.position();
            // Clamp the dash end to 30 blocks from the arena center; a dash too short to matter
            // is sent across the center instead.
            Vec3 aim = boss.combat().aim(), center = boss.arenaAnchor();
            // Horizontal offset from arena center to the aim point; its y is dropped, so the dash
            // always ends at floor height.
            Vec3 radial = new Vec3(aim.x - center.x, 0, aim.z - center.z);
            // For example, an aim 40 blocks east of center is pulled back to 30 blocks east.
            if (radial.length() > 30) radial = radial.normalize().scale(30);
            dashEnd = new Vec3(center.x + radial.x, center.y, center.z + radial.z);
            // The limit 16 is 4 blocks squared. A boss standing 28 blocks east that aims 30 blocks
            // east would move only 2 blocks, so it is sent instead to 25 blocks west of center.
            if (dashEnd.distanceToSqr(dashStart) < 16) {
                // A radial close to zero has no usable direction, so +x is used to avoid
                // normalizing a near-zero vector.
                Vec3 d = radial.lengthSqr() < 0.1 ? new Vec3(1, 0, 0) : radial.normalize();
                dashEnd = center.subtract(d.scale(25));
            }
        }
        if (attack == Attack.COLOSSUS_LEAP) {
            leapStart = boss.position();
            Vec3 aim = boss.combat().aim(); Vec3 center = boss.arenaAnchor();
            // The landing spot keeps the aimed x and z but takes the floor height of the arena
            // anchor.
            leapEnd = new Vec3(aim.x, center.y, aim.z);
            // If the aimed spot can't hold the body, leap a bounded step toward the center,
            // and failing that land in place.
            if (!standable(leapEnd)) {
                // Flat vector from the take-off point to the center; its y is zeroed so the
                // fallback stays at the same height.
                Vec3 toward = center.subtract(leapStart).multiply(1, 0, 1);
                // From 20 blocks out the step is 14 blocks, from 10 blocks out it is 10 (landing
                // on center), and under 8 blocks the boss lands in place.
                leapEnd = toward.length() < 8 ? leapStart : leapStart.add(toward.normalize().scale(Math.min(toward.length(), 14)));
                // When the stepped spot is also blocked, the leap lands where it began, which the
                // body already occupies.
                if (!standable(leapEnd)) leapEnd = leapStart;
            }
        }
        if (attack == Attack.ECLIPSE_LOCK) {
            // Each active player's trial progress starts at 0 out of 1 target.
            for (ServerPlayer p : boss.combat().activePlayers()) TrialProgressPacket.send(boss, p, 0, 1);
            if (hints()) for (ServerPlayer p : boss.combat().activePlayers())
                p.sendOverlayMessage(Component.literal(
                    "ECLIPSE LOCK — draw your bow. Shoot the ONE marked hand before the timer ends."));
        } else if (hints() && (SkillCheckMath.grounded(attack)
                || attack == Attack.RUNE_RECKONING || attack == Attack.CINDER_TITHE)) {
            // Tell players once, as the skill check opens, how to answer it.
            String text = switch (attack) {
                // The wording depends on the release flag, because that flag decides whether the
                // embers are collected on foot or in flight.
                case CINDER_TITHE -> ReleaseEdition.VANILLA_FRIENDLY
                    ? "CINDER TITHE — collect FIVE embers along the ground; watch the marked volleys."
                    : "CINDER TITHE — take flight. Collect FIVE embers across the arena; watch the marked volleys.";
                case FRACTURE_TRIAL -> "FRACTURE TRIAL — two fast ridges. JUMP TWICE.";
                case SEISMIC_RING -> "SEISMIC RING — one slow golden shockwave. JUMP ONCE.";
                case RUNE_RECKONING -> "RUNE PATH — enter ward 1, then 2, then 3 as each seal closes.";
                case STILLNESS_EDICT -> "STILLNESS EDICT — land, then stop moving when the seal closes.";
                case EMBER_EDICT -> "EMBER EDICT — THREE eruptions. Leave each marked circle before it fills.";
                case DYSON_SHELL -> "FLIGHT SEALED — walk through the breaks in the walls.";
                case FURNACE_PURGE -> "FLIGHT SEALED — retreat beyond the furnace circle.";
                case RIFT_CROSS -> "FLIGHT SEALED — THREE strikes: cross, diagonal, cross. Move between each stroke.";
                default -> "FLIGHT SEALED — jump the approaching ground ridges.";
            };
            // The message is sent once, when begin runs, not on every tick.
            for (ServerPlayer p : boss.combat().activePlayers())
                p.sendOverlayMessage(Component.literal(text));
        }
    }
    /**
     * Read-only accessors for the endpoints computed in begin.
     */
    public Vec3 dashEnd() { return dashEnd; }
    public Vec3 leapEnd() { return leapEnd; }

    /** Whether the core's body box fits at the given feet position: loaded, inside the border and free of blocks. */
    private boolean standable(Vec3 at) {
        // The cast assumes the boss is server-side; this is only called from begin, which runs on
        // the server.
        net.minecraft.server.level.ServerLevel l = (net.minecraft.server.level.ServerLevel) boss.level();
        // The box is centered on x and z at the feet, and rises by the core's height.
        double half = PartShape.width(Part.CORE) * .5;
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(at.x - half, at.y,
            at.z - half, at.x + half, at.y + PartShape.height(Part.CORE), at.z + half);
        // Fails on any unloaded chunk, any part outside the world border, or any block collision.
        return SafePositions.loaded(l, box) && l.getWorldBorder().isWithinBounds(box) && !l.getBlockCollisions(boss, box).iterator().hasNext();
    }

    /**
     * Runs one active tick of the current attack, with elapsed counting from the start of the
     * active phase. Exactly one branch applies per attack; the leap and dash branches return
     * early.
     */
    public void active(int elapsed) {
        Attack a = boss.attack(); var l = (net.minecraft.server.level.ServerLevel) boss.level();
        if (a == Attack.COLOSSUS_LEAP) {
            // The leap arc takes 37 ticks, 0 through 36; after that the boss simply stays where it
            // landed.
            if (elapsed <= 36) {
                // Follow the leap arc and settle on the committed landing point, heating the floor there.
                double u = ColossusMath.leapProgress(elapsed), h = ColossusMath.leapHeight(elapsed);
                // Horizontal position is interpolated by progress u, and height is the floor
                // height plus the arc offset h.
                boss.setPos(leapStart.x + (leapEnd.x - leapStart.x) * u, leapEnd.y + h,
                    leapStart.z + (leapEnd.z - leapStart.z) * u);
                // On the last tick the position snaps exactly to the landing spot, so rounding in
                // the arc math leaves no drift.
                if (elapsed == 36) {
                    boss.setPos(leapEnd);
                    // Offsets with x²+z² <= 18 heat a disc about 4.2 blocks across from center to
                    // edge, at heat level 90.
                    for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) if (x * x + z * z <= 18)
                        ReactiveFloor.heat(boss, leapEnd.x + x, leapEnd.z + z, 90);
                }
            }
            return;
        }
        if (a == Attack.CATACLYSM_DASH) {
            Vec3 from = boss.position(); Vec3 delta = dashEnd.subtract(from);
            // Each step is one tenth of the whole dash. A 30-block dash moves at most 3 blocks per
            // tick, reaching its end in ten unblocked ticks, and the last step shrinks to the
            // distance that remains.
            double speed = dashEnd.distanceTo(dashStart) / Math.max(1, 10); if (delta.length() > speed) delta = delta.normalize().scale(speed);
            // Sweep the body's box along this step and stop before the first blocked sample.
            Vec3 to = from.add(delta); boolean clear = true;
            // The number of box samples grows with the step length, so long steps cannot tunnel
            // through thin walls.
            int n = LocomotionProfile.sweepSteps(delta.length());
            for (int i = 1; i <= n; i++) {
                Vec3 at = from.lerp(to, (double)i / n); double half = PartShape.width(Part.CORE) * .5;
                net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(at.x - half, at.y,
                    at.z - half, at.x + half, at.y + PartShape.height(Part.CORE), at.z + half);
                if (!SafePositions.loaded(l, box) || !l.getWorldBorder().isWithinBounds(box)
                    || l.getBlockCollisions(boss, box).iterator().hasNext()) { clear = false;
                    // The boss stops at the last sample that was clear; if the very first sample
                    // is blocked, it stays at from this tick.
                    to = from.lerp(to, (double)(i - 1) / n); break; }
            }
            boss.setPos(to);
            for (LivingEntity actor : boss.combat().actors()) {
                // An actor is skipped if invalid, held in a cinematic, already hit, entirely above
                // the body's scaled 22-unit height, or entirely below its feet.
                if (!EncounterDamage.valid(actor) || CinematicService.isHeld(actor)
                    || dashHit.contains(actor.getUUID()) || actor.getY() >= to.y + RigScale.world(22)
                    || actor.getY() + actor.getBbHeight() <= to.y) continue;
                // The test uses horizontal distance to only this tick's path segment, so an actor
                // is tested against the ground the body just covered.
                if (AscensionRules.segmentDistance(actor.getX(), actor.getZ(), from.x, from.z, to.x, to.z)
                    < AscensionRules.DASH_HIT_HALF_WIDTH) {
                    dashHit.add(actor.getUUID());
                    EncounterDamage.hit(boss, actor, .52, 13, true);
                    // Knockback points away from where the boss stopped, with 0.9 horizontal speed
                    // plus 0.35 lift, and syncVelocity pushes it to the client.
                    actor.setDeltaMovement(actor.position().subtract(to).normalize().scale(.9).add(0, .35, 0));
                    actor.syncVelocity = true;
                }
            }
            // Every other tick, if the boss moved more than about 0.14 blocks (the square root of
            // 0.02), a trail point at floor height is added that lasts 100 ticks.
            if (elapsed % 2 == 0 && to.distanceToSqr(from) > .02) {
                trail.add(new Hot(new Vec3(to.x, boss.arenaAnchor().y, to.z), l.getGameTime() + 100));
                while (trail.size() > 48) trail.remove(0);
                // The disc x²+z² <= 10 spans about 3.2 blocks from center to edge, heated to 110.
                for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) if (x*x+z*z <= 10)
                    ReactiveFloor.heat(boss, to.x + x, to.z + z, 110);
            }
            return;
        }
        // Sword attacks: sample each unbroken hand's blade across the swing and strike what it crosses.
        if (SwordAction.main(a)) for (int hand = 0; hand < 2; hand++) {
            if (boss.isPartBroken(Part.values()[hand + 1])) continue;
            double age = boss.attackAge(0);
            int mode = SwordAction.forHand(a, hand);
            // A hand that is not in its striking window this tick is skipped completely, including
            // the bolt fan.
            if (!SwordMotion.striking(hand, age, boss.attackTiming(), false, mode)) continue;
            double trackTick = SwordMotion.time(hand, age, boss.attackTiming(), false);
            // The eight samples cover the last tick of the swing, from age - 0.875 at sample 0 up
            // to age at sample 7, so a fast blade cannot skip over an actor.
            for (int sample = 0; sample < 8; sample++) {
                SwordMotion.Segment segment = boss.aimedSword(hand, age - 1 + (sample + 1) / 8.0,
                    boss.attackTiming(), false, mode);
                Vec3 heel = boss.authoredWorld(segment.heel());
                Vec3 tip = boss.authoredWorld(segment.tip());
                // The blade is cut short at the first solid block.
                if (!SafePositions.loaded(l, new net.minecraft.world.phys.AABB(heel, tip).inflate(1))) continue;
                net.minecraft.world.phys.BlockHitResult wall = l.clip(new net.minecraft.world.level.ClipContext(
                    heel, tip, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, boss));
                // The blade ends at the tip, or at the wall hit if a solid block is in the way.
                Vec3 end = wall.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? tip : wall.getLocation();
                for (LivingEntity actor : boss.combat().actors()) {
                    // Whether this pass can reach the actor depends on their height above the
                    // floor and on whether they crouch.
                    if (!SwordRules.vertical(mode, trackTick,
                        actor.getY() - boss.arenaAnchor().y, actor.isCrouching())) continue;
                    // Because the pass is part of the key, a swing with several passes can hit the
                    // same actor once on each pass.
                    String key = hand + ":" + SwordRules.pass(mode, trackTick) + ":" + actor.getUUID();
                    net.minecraft.world.phys.AABB box = actor.getBoundingBox().inflate(RigScale.world(.7));
                    if (!EncounterDamage.valid(actor) || CinematicService.isHeld(actor)
                        || (!box.contains(heel) && box.clip(heel, end).isEmpty())) continue;
                    // The add happens before the strike, so strike runs once per key; when it
                    // returns true the key is recorded as guarded.
                    if (swordHits.add(key)
                        && EncounterDamage.strike(boss, actor, .42, 11, true, ShieldRules.sword(mode), boss, heel))
                        swordGuards.add(key);
                    // A guarded thrust does not impale.
                    if (a == Attack.SWORD_THRUST && !swordGuards.contains(key)
                        && wall.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                        && box.inflate(.8).contains(tip))
                        CinematicService.impale(boss, actor, hand, boss.attackStart(), boss.attackTiming(), false);
                }
                // Effects run only once per hand per even tick, on the final sample: sparks where
                // the blade hit a wall, flames at the free tip otherwise.
                if (sample == 7 && elapsed % 2 == 0) {
                    if (wall.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
                        l.sendParticles(ParticleRegistry.IMPACT_SPARK.get(), end.x, end.y + .2, end.z,
                            9, .25, .15, .25, .2);
                        if (bladeBites.add(hand)) FeelCues.bladeBite(boss, end);
                    } else {
                        l.sendParticles(ParticleTypes.FLAME, end.x, end.y, end.z, 3, .12, .12, .12, 0);
                    }
                }
            }
            // Each striking hand fires one three-bolt fan at the aim point.
            if (elapsed == 8 && boss.combat().stringLink() == 0) {
                Vec3 start = boss.handMuzzle(hand, 0), direction = boss.combat().aim().subtract(start).normalize();
                for (int i = -1; i <= 1; i++) ArchitectBoltEntity.launch(boss, start,
                    direction.yRot((float)(i * .22)), 1.05);
            }
        }
        else if (a == Attack.TERRAIN_RUPTURE || a == Attack.PILLAR_HURL) {
            // On the first tick, the held rubble rises from the block just under the floor at the
            // grip point, and is aimed at the first mark, or at the aim point if there are no
            // marks.
            if (elapsed == 0) {
                Vec3 at = boss.authoredWorld(GroundRendMotion.source());
                ArchitectRubbleEntity.launchHeld(boss,
                    net.minecraft.core.BlockPos.containing(at.x, boss.arenaAnchor().y - 1, at.z),
                    boss.combat().marks().isEmpty() ? boss.combat().aim() : boss.combat().marks().get(0));
                // Mark the braced palms on the floor.
                double floor = boss.arenaAnchor().y;
                // The four hand indices map to the part constants at indices 1 through 4; broken
                // hands get no spark.
                for (int hand = 0; hand < 4; hand++) {
                    if (boss.isPartBroken(Part.values()[hand + 1])) continue;
                    Vec3 palm = boss.regenerationPalm(hand);
                    l.sendParticles(ParticleRegistry.IMPACT_SPARK.get(), palm.x, floor + .3,
                        palm.z, 16, 1.0, .15, 1.0, .2);
                }
                Vec3 contact = new Vec3(at.x, floor, at.z);
                l.playSound(null, contact.x, contact.y, contact.z, ModContent.SLAM_THUD.get(),
                    SoundSource.HOSTILE, 2.2f, .7f);
                FeelCues.shake(boss, contact, .3f);
                if (hints()) for (ServerPlayer p : boss.combat().activePlayers())
                    p.sendOverlayMessage(Component.literal(
                        "THE HANDS ARE BRACED — strike before he tears the ground free!"));
            }
            // Throws start at tick 80, one every 10 ticks, to marks 1, 2 and onward; mark 0 was
            // already used by the held rubble. With 4 marks, throws happen at ticks 80, 90 and
            // 100.
            if (elapsed >= 80 && (elapsed - 80) % 10 == 0 && (elapsed - 80) / 10 + 1 < boss.combat().marks().size()) {
                int i = (elapsed - 80) / 10 + 1; boolean pillar = a == Attack.PILLAR_HURL;
                // Each throw's angle is i times 60° plus the combat angle, rounded to the nearest
                // multiple of 45°.
                double angle = Math.round((i * Math.PI / 3 + boss.combat().angle()) / (Math.PI / 4)) * (Math.PI / 4);
                // Pillars always come from radius 53. Rubble comes from 10 + 2i, capped at 24, so
                // i=1 gives 12 and i=7 or more gives 24.
                double radius = pillar ? 53.0 : Math.min(24, 10 + i * 2);
                // The source is given in absolute block coordinates around the world origin at
                // fixed heights, not offset by the arena anchor.
                BlockPos source = new BlockPos((int)Math.floor(Math.cos(angle) * radius),
                    176 + (pillar ? 5 : 0), (int)Math.floor(Math.sin(angle) * radius));
                ArchitectRubbleEntity.launch(boss, source,
                    boss.combat().marks().get(i), pillar);
            }
        } else if (a == Attack.EMBER_EDICT && elapsed % 36 == 0 && elapsed <= 72) {
            for (LivingEntity actor : boss.combat().actors()) {
                if (!EncounterDamage.valid(actor) || CinematicService.isHeld(actor)) continue;
                boolean unsafe = boss.combat().marks().stream().anyMatch(m -> actor.position()
                    .subtract(m).horizontalDistanceSqr() < 6.5 * 6.5);
                if (unsafe) EncounterDamage.fracturingHit(boss, actor, .28, 7);
                else reward(actor);
            }
        } else if (a == Attack.EMBER_EDICT && (elapsed == 4 || elapsed == 40)) {
            boss.combat().announceEmberBeat();
        } else if (a == Attack.STILLNESS_EDICT) {
            // Only ticks 0 through 32 are tracked; the verdict comes on tick 32.
            if (elapsed > 32) return;
            for (LivingEntity actor : boss.combat().actors()) {
                if (!EncounterDamage.valid(actor) || CinematicService.isHeld(actor)) continue;
                // put returns the previous position, so travel starts counting from an actor's
                // second tracked tick.
                Vec3 last = stillLast.put(actor.getUUID(), actor.position());
                if (last != null) stillTravel.merge(actor.getUUID(),
                    actor.position().subtract(last).horizontalDistance(), Double::sum);
                if (hints() && elapsed == 0 && actor instanceof ServerPlayer p)
                    p.sendOverlayMessage(Component.literal("HOLD STILL — the closed seal is watching."));
                if (elapsed == 32) {
                    // More than 0.65 blocks of summed horizontal travel over the window counts as
                    // moving.
                    if (stillTravel.getOrDefault(actor.getUUID(), 0.0) > .65)
                        EncounterDamage.fracturingHit(boss, actor, .28, 7);
                    else reward(actor);
                }
            }
        } else if (a == Attack.ECLIPSE_LOCK && elapsed == boss.attackTiming().active() - 1) {
            // The ranged trial is judged once, on the last tick of the active phase.
            RangedTrial.judge(boss);
        } else if (a == Attack.RUNE_RECKONING && elapsed % 30 == 0 && elapsed <= 60) {
            // Seal checks happen at ticks 0, 30 and 60, and the step index comes from elapsed.
            int step = RuneSequence.step(elapsed);
            for (LivingEntity p : boss.combat().actors()) {
                // Safe when standing in any ward of the current step.
                boolean safe = false;
                java.util.List<Vec3> route = boss.combat().marks();
                // Marks are interleaved three ways, so step 1 checks marks 1, 4, 7 and so on.
                for (int i = step; i < route.size(); i += 3) {
                    Vec3 m = route.get(i);
                    // The vertical offset is measured from one block below the mark.
                    if (SkillCheckMath.runeSafe(p.getX() - m.x, p.getY() - (m.y - 1), p.getZ() - m.z)) {
                        safe = true;
                        break;
                    }
                }
                if (safe) reward(p); else EncounterDamage.hit(boss, p, .5, 13, true);
            }
        } else if (a == Attack.FRACTURE_TRIAL) {
            // Wave 0 covers ticks before 22 and wave 1 everything after, giving flag values 1 and
            // 2.
            int wave = Math.min(1, elapsed / 22), flag = 1 << wave;
            double radius = AscensionRules.pulseRadius(elapsed);
            // Each of the two waves judges an actor once; those in the air are rewarded.
            for (LivingEntity p : boss.combat().actors()) {
                if (CinematicService.isHeld(p)
                    || (pulseHits.getOrDefault(p.getUUID(), 0) & flag) != 0) continue;
                double distance = p.position().subtract(boss.position()).horizontalDistance();
                // Only actors within 2.1 blocks of the ring's current radius are judged this tick;
                // the ring can reach the others later.
                if (Math.abs(distance - radius) > 2.1) continue;
                pulseHits.merge(p.getUUID(), flag, (first, second) -> first | second);
                // Being more than 1.05 blocks above the floor counts as having jumped the ring.
                if (p.getY() - boss.arenaAnchor().y > 1.05) reward(p);
                else EncounterDamage.fracturingHit(boss, p, .32, 9);
            }
            // Every 4 ticks, 16 points around the ring, 22.5° apart, are heated to 20.
            if (elapsed % 4 == 0) for (int i = 0; i < 16; i++) { double t = i * Math.PI / 8;
                ReactiveFloor.heat(boss, boss.getX() + Math.cos(t) * radius,
                    boss.getZ() + Math.sin(t) * radius, 20); }
        }
    }

    /**
     * Only players get the equipment reward and the optional hint; other actors get nothing.
     */
    private void reward(LivingEntity p) {
        if (p instanceof ServerPlayer s) { EncounterEquipment.reward(s);
            if (hints()) s.sendOverlayMessage(Component.literal("Opening — strike now!")); }
    }

    /**
     * Runs every server tick to keep floor hazards and the stage-4 collapse going. Outside the
     * combat phase, with the core open, or while retaliating, it drops trail, marks and gravity,
     * without clearing the reactive floor or syncing clients.
     */
    public void tick() {
        var l = (net.minecraft.server.level.ServerLevel) boss.level(); long now = l.getGameTime();
        if (!boss.encounter().phase().combat() || boss.coreIsOpen() || boss.retaliating()) {
            trail.clear(); pressure.clear(); gravity.clear(); return;
        }
        boolean opening = boss.attack() != Attack.NONE
            && CombatMath.exposed(boss.attack(), boss.attackAge(0), boss.attackTiming());
        // An opening clears the floor hazards.
        if (opening && (!trail.isEmpty() || !pressure.isEmpty())) {
            trail.clear(); pressure.clear(); ReactiveFloor.clear(boss); syncFloor(); }
        // Expired trail points are removed before burning, so a point does no damage on its end
        // tick.
        trail.removeIf(h -> now >= h.end);
        for (Hot h : trail) { if (now % 4 == 0) l.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, h.at.x, h.at.y + .12, h.at.z, 4, 1, .3, 1, .02);
            // Burns apply within 3.2 blocks horizontally and 2.5 vertically. The 20-tick cooldown
            // is per actor across all points, so overlapping points still hurt only once per
            // second.
            for (LivingEntity p : boss.combat().actors()) if (EncounterDamage.valid(p) && !CinematicService.isHeld(p) && now >= trailHit.getOrDefault(p.getUUID(), 0L)
                && p.position().subtract(h.at).horizontalDistanceSqr() < 3.2 * 3.2 && Math.abs(p.getY() - h.at.y) < 2.5) {
                trailHit.put(p.getUUID(), now + 20); EncounterDamage.hit(boss, p, .18, 5, false); } }
        // The interval between rounds comes from the encounter stage, and nextPressure is set
        // before the marks are placed.
        if (!opening && EncounterPatterns.groundPressure(boss.attack()) && now >= nextPressure) {
            nextPressure = now + PressureRamp.groundPressureInterval(
                boss.encounter().phase().stage());
            // Mark each free actor's position, skipping the primary captive, up to six marks.
            for (LivingEntity p : boss.combat().actors()) if (CinematicService.isHeld(p)) continue;
            else if (boss.combat().primaryCaptive(p.getUUID())) continue;
            else if (pressure.size() < 6) pressure.add(new Mark(p.position(), now + 30)); }
        Iterator<Mark> it = pressure.iterator();
        // A pending mark shows a ring of 14 deepslate particles at radius 2.8 every 4 ticks, and
        // is kept.
        while (it.hasNext()) { Mark m = it.next(); if (now < m.strike) {
            if (now % 4 == 0) for (int i = 0; i < 14; i++) { double a = i * Math.PI / 7;
                l.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, net.minecraft.world.level.block.Blocks.DEEPSLATE.defaultBlockState()),
                    m.at.x + Math.cos(a) * 2.8, m.at.y + .15, m.at.z + Math.sin(a) * 2.8, 1, 0, .04, 0, 0); }
            continue; }
            // On or after its strike tick, a mark hits actors within 2.8 blocks using full 3D
            // distance, then heats the floor and is removed.
            for (LivingEntity p : boss.combat().actors()) if (!CinematicService.isHeld(p)
                && p.position().distanceToSqr(m.at) < 2.8 * 2.8) EncounterDamage.fracturingHit(boss, p, .26, 7);
            l.sendParticles(ParticleRegistry.IMPACT_SPARK.get(), m.at.x, m.at.y + .4, m.at.z, 22, 1.4, .3, 1.4, .22);
            l.sendParticles(ParticleTypes.LAVA, m.at.x, m.at.y + .6, m.at.z, 5, 1.2, .2, 1.2, .04);
            ReactiveFloor.heat(boss, m.at.x, m.at.z, 60); it.remove(); }
        // Clients are refreshed every 4 ticks; in between they rely on the end ticks that were
        // sent.
        if (now % 4 == 0) syncFloor();
        // The collapse runs only in stage 4; in any other stage all charge is dropped.
        if (boss.encounter().phase().stage() != 4) { gravity.clear(); return; }
        for (LivingEntity actor : boss.combat().actors()) {
            if (!EncounterDamage.valid(actor) || CinematicService.isHeld(actor)) continue;
            double height = actor.getY() - boss.arenaAnchor().y;
            int charge = gravity.getOrDefault(actor.getUUID(), 0);
            // Charge builds while more than five blocks up and drains three times as fast below.
            charge = height > 5 ? Math.min(40, charge + 1) : Math.max(0, charge - 3);
            gravity.put(actor.getUUID(), charge);
            if (hints() && actor instanceof ServerPlayer p && height > 5 && now % 10 == 0)
                p.sendOverlayMessage(Component.literal("GRAVITATIONAL COLLAPSE "
                    + Math.min(100, charge * 100 / 30) + "% — descend below five blocks"));
            if (charge < 30) continue;
            // Ability flight and elytra gliding are both cancelled, so the pull cannot be held off
            // by flying.
            if (actor instanceof ServerPlayer p) { if (p.getAbilities().flying) { p.getAbilities().flying = false; p.onUpdateAbilities(); }
                if (p.isFallFlying()) p.stopFallFlying(); }
            // Horizontal speed is damped to 0.88 and 0.28 downward speed is added each tick. Fall
            // distance is reset and slow falling is applied for 30 ticks, so the forced descent
            // does not cause fall damage.
            actor.setDeltaMovement(actor.getDeltaMovement().multiply(.88, 1, .88).add(0, -.28, 0));
            actor.syncVelocity = true; actor.fallDistance = 0;
            actor.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 30, 0, false, false));
            if (now % 5 == 0) l.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, actor.getX(), actor.getY() + 1, actor.getZ(), 9, .6, 1, .6, .01);
        }
    }
}
