/*
 * Builds the GeckoLib render data for the Scorched Architect each frame: addAdditionalStateData
 * chooses a texture, then fills a pose frame from the baked model through capturePose and freezes
 * it into the render state under the two data tickets. capturePose writes bones in a fixed order:
 * body parts, hand fragments, assembly groups, torso, plates, eye shards, throne chains, reactor,
 * armor shards, falling eye stones, the eye, then the four hands with their blades and digits.
 * Every bone lookup may return null, and that bone is then skipped. Two weak-keyed per-entity maps
 * carry state between frames: the hand cache used by settle and the flinch record used by flinch.
 */
package com.dorrolia.scorchedarchitect.client;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.dorrolia.scorchedarchitect.core.AscensionRules;
import com.dorrolia.scorchedarchitect.core.AssemblyMath;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.AttackPerformance;
import com.dorrolia.scorchedarchitect.core.BodyMotion;
import com.dorrolia.scorchedarchitect.core.ChapterMotion;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.CoreArmorShatter;
import com.dorrolia.scorchedarchitect.core.CorpseShape;
import com.dorrolia.scorchedarchitect.core.DormantMotion;
import com.dorrolia.scorchedarchitect.core.EyeStoneFall;
import com.dorrolia.scorchedarchitect.core.FinaleMath;
import com.dorrolia.scorchedarchitect.core.FragmentMotion;
import com.dorrolia.scorchedarchitect.core.GrabPose;
import com.dorrolia.scorchedarchitect.core.GripArt;
import com.dorrolia.scorchedarchitect.core.GroundRendMotion;
import com.dorrolia.scorchedarchitect.core.HandArticulation;
import com.dorrolia.scorchedarchitect.core.HandRebirth;
import com.dorrolia.scorchedarchitect.core.HandTaskMath;
import com.dorrolia.scorchedarchitect.core.HandTransitions;
import com.dorrolia.scorchedarchitect.core.MotionCurves;
import com.dorrolia.scorchedarchitect.core.OrbitalMotion;
import com.dorrolia.scorchedarchitect.core.PalmStrike;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.PartPose;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.PoseSpring;
import com.dorrolia.scorchedarchitect.core.ReferenceAttackMotion;
import com.dorrolia.scorchedarchitect.core.RetaliationMotion;
import com.dorrolia.scorchedarchitect.core.RigScale;
import com.dorrolia.scorchedarchitect.core.RigTransforms;
import com.dorrolia.scorchedarchitect.core.StaggerMotion;
import com.dorrolia.scorchedarchitect.core.SunderingRules;
import com.dorrolia.scorchedarchitect.core.SwordAction;
import com.dorrolia.scorchedarchitect.core.SwordMotion;
import com.dorrolia.scorchedarchitect.core.ThroneChains;
import com.dorrolia.scorchedarchitect.core.ThroneMath;
import com.dorrolia.scorchedarchitect.core.WeaponAim;
import com.dorrolia.scorchedarchitect.core.WeaponRig;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class ScorchedArchitectModel extends GeoModel<ScorchedArchitectEntity> {
    /**
     * Carries the texture chosen from the entity over to getTextureResource, which only sees the
     * render state.
     */
    public static final DataTicket<Identifier> TEXTURE =
            DataTickets.create("scorchedarchitect:texture", Identifier.class);
    /**
     * Carries the frozen pose frame that capturePose built for this render pass.
     */
    public static final DataTicket<ArchitectPoseFrame> POSE =
            DataTickets.create("scorchedarchitect:pose", ArchitectPoseFrame.class);

    @Override
    public void addAdditionalStateData(ScorchedArchitectEntity entity, Object relatedId, GeoRenderState state) {
        // The texture is recomputed on every render-state fill, so phase and age changes show on
        // the next frame.
        state.addGeckolibData(TEXTURE, texture(entity));
        // The builder wraps the same baked model that getModelResource names; capturePose writes
        // into it, and it is frozen only after every bone has been set.
        var frame = new ArchitectPoseFrame.Builder(getBakedModel(MODEL));
        capturePose(entity, state.getPartialTick(), frame);
        state.addGeckolibData(POSE, frame.freeze());
    }

    /**
     * Per-entity hand state, with every array indexed by hand 0 to 3: the last settled rotation,
     * the clock value it was computed at, a hash of the action state, the clock value at which
     * that hash last changed, and the rotation held at that change.
     */
    private static final class HandCache {
        final HandArticulation.Rotation[] rotation = new HandArticulation.Rotation[4];
        final double[] at = new double[4];
        final long[] key = new long[4];
        final double[] changedAt = new double[4];
        final HandArticulation.Rotation[] from = new HandArticulation.Rotation[4];
    }
    /**
     * Weak keys let an entry drop once nothing else references the entity, so no explicit removal
     * is needed.
     */
    private final Map<ScorchedArchitectEntity, HandCache> handCache = new WeakHashMap<>();
    /**
     * broken holds the last seen bit mask of broken arms and is -1 until the first call; at starts
     * far in the past so no jolt is active at first; side is +1 or -1.
     */
    private static final class Flinch { int broken = -1; double at = -1_000_000_000; int side; }
    private final Map<ScorchedArchitectEntity, Flinch> flinches = new WeakHashMap<>();

    /** Hit-aware impact motion. New arm breakage creates a short jolt. */
    private Flinch flinch(ScorchedArchitectEntity entity, double now) {
        var f = flinches.computeIfAbsent(entity, e -> new Flinch());
        int mask = 0;
        // Bit i stands for Part.values()[i + 1], the four parts after the first in declaration
        // order.
        for (int i = 0; i < 4; i++) if (entity.isPartBroken(Part.values()[i + 1])) mask |= 1 << i;
        // On the first call the current mask becomes the baseline, so arms already broken when the
        // entity is first seen cause no jolt.
        if (f.broken < 0) f.broken = mask;
        // Only bits that went from intact to broken count; repairs clear bits without triggering
        // anything, and the mask is updated even outside combat, so breaks there are absorbed
        // silently.
        int fresh = mask & ~f.broken;
        f.broken = mask;
        // Mask 5 covers bits 0 and 2, so those hands give side +1 and bits 1 and 3 give -1; for
        // example, a fresh break of Part.values()[2] sets bit 1, 2 & 5 is 0, and side becomes -1.
        if (fresh != 0 && entity.visualPhase().combat() && !entity.retaliating()) { f.at = now; f.side = (fresh & 5) != 0 ? 1 : -1; }
        // The record is returned for 40 clock units after the jolt: with at = 100, now = 139.5
        // returns it and now = 140 returns null.
        return now - f.at < 40 ? f : null;
    }

    /** Springs each hand toward its target; right after an action change, blends from the previous pose. */
    private HandArticulation.Rotation settle(ScorchedArchitectEntity entity, int hand, double now,
                                             HandArticulation.Rotation target, boolean exact) {
        // Entries are created lazily, so the first call for a hand sees a null previous rotation
        // and takes the target directly.
        var cache = handCache.computeIfAbsent(entity, e -> new HandCache());
        var old = cache.rotation[hand];
        var dt = now - cache.at[hand];
        var secondary = entity.handAge(hand, 0);
        // The key mixes attack start, attack ordinal and phase ordinal; when the hand has its own
        // action it adds game time minus the hand's age, which stays fixed while that age rises
        // one per tick, plus the hand mode. A change to any of these marks a new action.
        var key = entity.attackStart() * 31L + entity.attack().ordinal() * 7L
                + entity.visualPhase().ordinal() * 997L + (secondary < 0 ? 0L
                : (entity.level().getGameTime() - (long) secondary) * 65537L + entity.handMode(hand));
        // The rotation held just before the change becomes the blend source; on a hand's very
        // first change it is null, and no blend follows.
        if (key != cache.key[hand]) { cache.key[hand] = key; cache.changedAt[hand] = now; cache.from[hand] = old; }
        // The spring is skipped and the target taken as is when there is no previous value, the
        // clock went backwards, more than 30 units passed, or the caller asks for an exact pose.
        var value = old == null || dt < 0 || dt > 30 || exact ? target : PoseSpring.approach(old, target, dt);
        // For 6 units after a key change in combat, a linear blend from the held pose replaces the
        // result, even when exact was requested; 3 units after the change the blend factor is 0.5.
        if (old != null && dt >= 0 && dt <= 30 && cache.from[hand] != null && now - cache.changedAt[hand] < 6
                && entity.visualPhase().combat())
            value = HandArticulation.blend(cache.from[hand], target, (now - cache.changedAt[hand]) / 6);
        cache.rotation[hand] = value;
        cache.at[hand] = now;
        return value;
    }

    /**
     * The model and the animation both resolve to the same path in this mod's namespace.
     */
    private static final Identifier MODEL = id("scorched_architect");
    private static final Identifier ANIMATION = id("scorched_architect");

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("scorchedarchitect", path);
    }

    public Identifier getModelResource(GeoRenderState state) {
        return MODEL;
    }

    @Override
    public Identifier getTextureResource(GeoRenderState state) {
        return state.getOrDefaultGeckolibData(TEXTURE, ArchitectTextures.BASE);
    }

    private Identifier texture(ScorchedArchitectEntity entity) {
        // Age counts from the start of the current phase on the game clock.
        long age = entity.level().getGameTime() - entity.phaseStart();
        // Dormant wins over every phase rule unless the entity is retaliating.
        if (entity.dormant() && !entity.retaliating()) return ArchitectTextures.DORMANT;
        // Finale stays blue until age 254, then steps through cooling stages every 23 ticks,
        // capped at 3: age 300 gives (300 - 254) / 23 = 2, and age 400 would give 6 but is clamped
        // to 3.
        if (entity.visualPhase().finale()) return age >= 254 ? ArchitectTextures.cooling((int) Math.min(3, (age - 254) / 23)) : ArchitectTextures.BLUE;
        // The transition texture index is the blue weight times 8, rounded; a weight of 0.5
        // selects index 4.
        if (entity.visualPhase() == Phase.DESPERATION_TRANSITION) return ArchitectTextures.transition((int) Math.round(8 * FragmentMotion.blue(entity.visualPhase(), age)));
        return entity.visualPhase().stage() == 4 ? ArchitectTextures.BLUE : ArchitectTextures.BASE;
    }

    @Override
    public Identifier getAnimationResource(ScorchedArchitectEntity entity) {
        return ANIMATION;
    }

    private void capturePose(ScorchedArchitectEntity entity, float partial, ArchitectPoseFrame.Builder frame) {
        // Broken parts are hidden, except a limb that is currently regenerating and has begun to assemble.
        for (var part : Part.values()) {
            var bone = frame.bone(part.bone);
            if (bone == null) continue;
            boolean broken = entity.isPartBroken(part);
            // Only the limb that is currently regenerating gets an assembly value from its
            // regeneration age; every other part uses 1.
            double assembly = part.isLimb() && entity.regeneratingHand() == part.limbIndex
                    ? HandRebirth.assembly(entity.regenerationAge(partial)) : 1;
            // A broken non-limb part is always hidden; a broken limb shows only while it is the
            // regenerating one and its assembly is above zero, and a NaN assembly also hides it.
            boolean hidden = broken && (!part.isLimb() || entity.regeneratingHand() != part.limbIndex || !(assembly > 0));
            // Intact parts keep scale 1. The regenerating broken limb takes the rebirth scale, and
            // any other broken part takes the assembly value 1 but stays hidden. The 0.001 floor
            // keeps the scale from reaching zero.
            float scale = (float) (broken ? Math.max(0.001, part.isLimb() && entity.regeneratingHand() == part.limbIndex
                    ? HandRebirth.scale(entity.regenerationAge(partial)) : assembly) : 1);
            bone.setScaleX(scale);
            bone.setScaleY(scale);
            bone.setScaleZ(scale);
            bone.setHidden(hidden);
            bone.setChildrenHidden(hidden);
            // Part motion is in blocks and is converted to model pixels at 16 per block; z is
            // negated here and in every later position write.
            var motion = entity.partMotion(part, partial);
            bone.setPosX((float) (motion.x() * 16));
            bone.setPosY((float) (motion.y() * 16));
            bone.setPosZ((float) -(motion.z() * 16));
        }
        // Four hands with twelve fragments each; the flat index hand * 12 + f (0 to 47) selects
        // per-fragment finale curves and rock data.
        for (int hand = 0; hand < 4; hand++) for (int f = 0; f < 12; f++) {
            var bone = frame.bone("hand_fragment_" + hand + "_" + f);
            if (bone == null) continue;
            // A hand's fragments show only while that arm is broken and the entity is not dormant.
            boolean visible = entity.isPartBroken(Part.values()[hand + 1]) && !entity.dormant();
            double deathAge = (double) entity.level().getGameTime() + partial - entity.phaseStart();
            bone.setHidden(!visible);
            bone.setChildrenHidden(!visible);
            var locked = entity.fragmentPosition(hand, f, partial);
            // Outside the finale death stays 0, so fragments keep their live position and full
            // tumble.
            double death = entity.visualPhase().finale() ? FinaleMath.fragmentFall(hand * 12 + f, deathAge) : 0;
            if (death > 0) {
                int d = hand * 12 + f;
                double release = FinaleMath.fragmentRelease(d);
                // Start at the position held at release, then fall toward the rock's place on the ground.
                locked = entity.fragmentPosition(hand, f, entity.phaseStart() + release - entity.level().getGameTime());
                var core = entity.arenaAnchor();
                // The ground spot is computed for tick phaseStart + 640 around the arena anchor,
                // so it does not move as the finale plays.
                var ground = CorpseShape.groundFragment(hand * 12 + f, entity.phaseStart() + 640,
                        new CinematicMath.Point(core.x, core.y, core.z));
                // The resting height adds half of column 4 of this fragment's ROCKS row to the
                // ground y.
                double r = CorpseShape.ROCKS[hand * 12 + f][4] / 2.0;
                // Horizontal motion follows the travel curve and vertical motion the fall curve:
                // with travel 0.5 and death 0.25 the fragment is halfway across but only a quarter
                // of the way down.
                double travel = FinaleMath.fragmentTravel(d, deathAge);
                locked = new net.minecraft.world.phys.Vec3(
                        locked.x + (ground.x() - locked.x) * travel,
                        locked.y + (ground.y() + r - locked.y) * death,
                        locked.z + (ground.z() - locked.z) * travel);
            }
            // The world point is brought into the entity's render frame using its interpolated
            // origin and yaw, then into authored rig scale before conversion to pixels.
            var local = RigScale.authored(CinematicMath.worldToLocal(new CinematicMath.Point(locked.x, locked.y, locked.z),
                    entity.renderOrigin(partial), Math.toRadians(entity.renderYaw(partial))));
            bone.setPosX((float) (local.x() * 16));
            bone.setPosY((float) (local.y() * 16));
            bone.setPosZ((float) -(local.z() * 16));
            double t = (double) entity.level().getGameTime() + partial;
            // Each fragment tumbles on its own; the tumbling fades out as it settles in the finale.
            bone.setRotX((float) (Math.atan2(Math.sin(t * 0.018 + f), Math.cos(t * 0.018 + f)) * (1 - death)));
            bone.setRotY((float) (Math.atan2(Math.sin(t * 0.013 + hand), Math.cos(t * 0.013 + hand)) * (1 - death)));
            bone.setRotZ((float) (Math.atan2(Math.sin(t * 0.015 + f * 0.6), Math.cos(t * 0.015 + f * 0.6)) * (1 - death)));
            // Fragments of the regenerating hand shrink by the rebirth fragment scale; all other
            // fragments stay at full size.
            float scale = entity.regeneratingHand() == hand ? (float) HandRebirth.fragmentScale(entity.regenerationAge(partial)) : 1f;
            bone.setScaleX(scale);
            bone.setScaleY(scale);
            bone.setScaleZ(scale);
        }

        // While retaliating, the phase age freezes at retaliationStart - phaseStart without
        // partial ticks; with phaseStart 1000 and retaliationStart 1200 it holds at 200
        // throughout.
        double phaseAge = (entity.retaliating() ? entity.retaliationStart() : (double) entity.level().getGameTime() + partial) - entity.phaseStart();
        // Seated covers dormancy and the intro, but never retaliation.
        boolean seatedNow = (entity.dormant() || entity.visualPhase() == com.dorrolia.scorchedarchitect.core.Phase.INTRO)
                && !entity.retaliating();
        // Dormant uses seat age 0, so the throne posture stays at its starting pose instead of
        // advancing.
        double seatedAge = entity.dormant() ? 0 : phaseAge;
        double seatClock = (double) entity.level().getGameTime() + partial;
        var seatSlump = seatedNow ? ThroneMath.slump(seatedAge, seatClock) : new BodyMotion.Pose(0, 0, 0, 0);
        double seatPitch = seatedNow ? ThroneMath.bodyPitch(seatedAge) + seatSlump.pitch() : 0;
        double seatYaw = seatSlump.yaw();
        double seatRoll = seatSlump.roll();
        // Assembly groups: intro offsets, finale collapse and the dormant throne placement.
        for (String group : AssemblyMath.GROUPS) {
            var bone = frame.bone(group);
            if (bone == null) continue;
            float x = 0;
            float y = 0;
            float z = 0;
            float scaleX = 1;
            float scaleY = 1;
            float scaleZ = 1;
            boolean hidden = false;
            // Rotations are cleared for every group each frame, because only the finale spire and
            // rib branch sets one.
            bone.setRotX(0);
            bone.setRotY(0);
            bone.setRotZ(0);
            if (!entity.retaliating() && entity.visualPhase() == com.dorrolia.scorchedarchitect.core.Phase.INTRO) {
                var offset = AssemblyMath.offset(group, phaseAge);
                x = (float) offset.x() * 16;
                y = (float) offset.y() * 16;
                z = (float) -offset.z() * 16;
                // The crown stays hidden for the first 30 intro ticks, then eases in over 12
                // ticks; at phaseAge 36 its scale is ease(0.5).
                hidden = group.equals("crown_root") && phaseAge < 30;
                scaleX = scaleY = scaleZ = group.equals("crown_root")
                        ? (float) MotionCurves.ease((phaseAge - 30) / 12) : 1;
            } else if (entity.visualPhase().finale()) {
                scaleX = 1;
                scaleY = 1;
                scaleZ = 1;
                hidden = false;
                if (group.equals("spire_mesh") || group.equals("lower_ribs")) {
                    // The spire and ribs fall by their own section curve, carried along the toppling torso.
                    double fall = FinaleMath.fall(phaseAge);
                    double headFall = FinaleMath.sectionFall(group, phaseAge);
                    // angle is how far the section has fallen beyond the torso; when both fall
                    // curves match, angle is 0, so the bone has no extra rotation and no offset.
                    double angle = headFall - fall;
                    double initialRotation = Math.PI / 2;
                    double carriedAngle = -initialRotation * fall;
                    // The offset is the torso's 8.3172375-block drop also used for core_art,
                    // scaled by the extra angle and then rotated by the torso's current topple
                    // angle into y and z.
                    double carriedY = -8.3172375 * angle * 16;
                    bone.setRotX((float) (-initialRotation * angle));
                    y = (float) (carriedY * Math.cos(carriedAngle));
                    z = (float) -(carriedY * Math.sin(carriedAngle));
                }
            }
            if (entity.dormant() && !entity.retaliating()) {
                // Dormant: hide the crown and keep the eye shards visible, lowered below the seat.
                if (group.equals("crown_root")) hidden = true;
                // The eye shards get a fixed non-zero height, which lets the seated step below
                // reposition them under the seat.
                if (group.equals("orbit_shards")) { hidden = false; y = -328; }
            }
            if (seatedNow && (group.equals("crown_root") || group.equals("orbit_shards")) && y != 0) {
                // The skull and eye follow the torso's seated posture.
                var under = AssemblyMath.underSeat(y, seatPitch, seatYaw, seatRoll);
                x = (float) -under.x();
                y = (float) under.y();
                z = (float) under.z();
            }
            bone.setPosX(x);
            bone.setPosY(y);
            bone.setPosZ(z);
            bone.setScaleX(scaleX);
            bone.setScaleY(entity.visualPhase().finale() ? scaleY : scaleX);
            bone.setScaleZ(scaleZ);
            bone.setHidden(hidden);
            // Only the crown and eye-shard groups hide their children as well; other groups hide
            // just their own bone.
            if (group.equals("crown_root") || group.equals("orbit_shards")) bone.setChildrenHidden(hidden);
        }

        // This clock follows the entity's own tick count, while several later clocks use world
        // game time.
        double age = entity.tickCount + partial;
        boolean lifeless = DormantMotion.lifeless(entity.visualPhase(), phaseAge, entity.retaliating());
        double motionAge = DormantMotion.idleClock(entity.visualPhase(), phaseAge, entity.retaliating(), age);
        // When lifeless, every idle bone gets zero rotation and unit scale.
        if (lifeless) for (String name : DormantMotion.IDLE_BONES) {
            var bone = frame.bone(name);
            if (bone == null) continue;
            bone.setRotX(0);
            bone.setRotY(0);
            bone.setRotZ(0);
            bone.setScaleX(1);
            bone.setScaleY(1);
            bone.setScaleZ(1);
        }
        // The base body pose comes from the current attack, its age and timing, the idle clock and
        // the phase stage; flinch, stagger, the chapter script and movement lean are layered on
        // top in that order.
        var bodyMotion = BodyMotion.sample(entity.attack(), entity.attackAge(partial),
                entity.attackTiming(), motionAge, entity.visualPhase().stage());
        var script = ChapterMotion.body(entity.visualPhase(), phaseAge);
        double noticeClock = (double) entity.level().getGameTime() + partial;
        var flinch = flinch(entity, noticeClock);
        if (flinch != null) {
            double phase = noticeClock - flinch.at;
            // The recoil curve is sampled at the time since the jolt, and the tremor is scaled by
            // 1 minus ease(phase / 12), so its weight shrinks as that ratio rises.
            double recoil = MotionCurves.recoil(phase, 4, 34);
            double settle = MotionCurves.tremor(noticeClock, 2.2, 1) * (1 - MotionCurves.ease(phase / 12));
            // Recoil drops the body by 0.7 per unit, pitches it forward by 0.09, and yaws and
            // rolls it away by the hit side's sign.
            bodyMotion = new BodyMotion.Pose(bodyMotion.lift() - .7 * recoil + .04 * settle,
                    bodyMotion.pitch() + .09 * recoil, bodyMotion.yaw() - flinch.side * .05 * recoil,
                    bodyMotion.roll() + flinch.side * .07 * recoil);
        }
        if (entity.staggered()) {
            var stagger = StaggerMotion.body(entity.staggerAge(partial), noticeClock);
            // Stagger adds to every channel, but the combined pitch is clamped to ±0.19: a pitch
            // of 0.15 plus a stagger of 0.10 ends at 0.19.
            bodyMotion = new BodyMotion.Pose(bodyMotion.lift() + stagger.lift(),
                    Math.max(-.19, Math.min(.19, bodyMotion.pitch() + stagger.pitch())),
                    bodyMotion.yaw() + stagger.yaw(), bodyMotion.roll() + stagger.roll());
        }
        double leanPitch = 0, shuffleRoll = 0;
        if (entity.visualPhase().combat() && !entity.retaliating()) {
            // The lean uses only the displacement since the previous tick, and only in combat
            // outside retaliation.
            double dx = entity.getX() - entity.xo;
            double dz = entity.getZ() - entity.zo;
            double yaw = Math.toRadians(entity.renderYaw(partial));
            // The displacement is split into components along the facing direction (-sin yaw, cos
            // yaw) and across it (cos yaw, sin yaw).
            double forward = -dx * Math.sin(yaw) + dz * Math.cos(yaw);
            double sideways = dx * Math.cos(yaw) + dz * Math.sin(yaw);
            double speed = Math.hypot(dx, dz);
            // forward 0.5 gives a lean of 0.045, while 1.0 would give 0.09 and is clamped to 0.06;
            // the speed term added after the clamp adds up to 0.03 more, for a maximum of 0.09.
            leanPitch = Math.max(-.06, Math.min(.06, forward * .09));
            shuffleRoll = Math.max(-.05, Math.min(.05, -sideways * .07));
            // Faster movement adds a slight forward lean.
            leanPitch += Math.min(.03, speed * .02);
        }
        // The chapter script and the movement lean come after the stagger clamp, so they are not
        // limited by it.
        bodyMotion = new BodyMotion.Pose(bodyMotion.lift() + script.lift(),
                bodyMotion.pitch() + script.pitch() + leanPitch, bodyMotion.yaw() + script.yaw(),
                bodyMotion.roll() + script.roll() + shuffleRoll);

        var core = frame.bone("core_art");
        if (core != null) {
            // This seat test does not exclude retaliation, so the retaliation branch below
            // overwrites the X and Z rotations afterwards.
            boolean seat = entity.dormant() || entity.visualPhase() == com.dorrolia.scorchedarchitect.core.Phase.INTRO;
            double seatTime = entity.dormant() ? 0 : phaseAge;
            var slump = seat ? ThroneMath.slump(seatTime, seatClock) : new BodyMotion.Pose(0, 0, 0, 0);
            core.setPosY(seat ? (float) ((ThroneMath.bodyY(seatTime) + slump.lift()) * 16) : (float) (bodyMotion.lift() * 16));
            core.setRotX(seat ? (float) (ThroneMath.bodyPitch(seatTime) + slump.pitch()) : (float) bodyMotion.pitch());
            core.setRotY(seat ? (float) slump.yaw() : (float) bodyMotion.yaw());
            core.setRotZ(seat ? (float) slump.roll() : (float) bodyMotion.roll());
            // The overrides run in order: the seated or body pose, then retaliation, then the
            // finale, so the finale topple has the last word.
            if (entity.retaliating()) {
                double rt = (double) entity.level().getGameTime() + partial - entity.retaliationStart();
                // A slight backward lean while retaliating.
                core.setRotX((float) (-0.075 * MotionCurves.ease(rt / 50)));
                core.setRotZ(-0.025f);
            }
            if (entity.visualPhase().finale()) {
                double startRotation = Math.PI / 2;
                // The torso topples flat during the finale.
                double fall = SunderingRules.fastFall(phaseAge);
                core.setRotX((float) (-startRotation * fall));
                core.setRotY(0);
                core.setRotZ((float) FinaleMath.impactRoll(phaseAge));
                // The torso sinks 8.3172375 blocks per unit of fall, plus the finale impact lift,
                // converted to pixels.
                core.setPosY((float) ((-8.3172375 * fall + FinaleMath.impactLift(phaseAge)) * 16));
            }
        }
        // Each containment plate is hidden once its stage has been passed, and in the finale.
        for (int plate = 0; plate < 4; plate++) {
            var bone = frame.bone("containment_plate_" + plate);
            if (bone == null) continue;
            // A stage of n hides plates 0 through n - 1; for example, stage 2 removes plates 0 and
            // 1.
            boolean lost = entity.visualPhase().stage() > plate || entity.visualPhase().finale();
            bone.setHidden(lost);
            bone.setChildrenHidden(lost);
            // Each plate sways up to 0.4 pixels along Z, with its own phase offset by plate index;
            // when lifeless it rests at 0.
            bone.setPosZ((float) (lifeless ? 0 : Math.sin(motionAge * 0.018 + plate) * 0.4));
        }
        // Crown and halo shards: throne placement while seated, the eye orbit otherwise.
        for (int shard = 0; shard < 18; shard++) {
            // Indices 0 to 11 are crown shards and 12 to 17 are halo shards, each with an optional
            // child rock bone.
            var parent = frame.bone(shard < 12 ? "crown_shard_" + shard : "halo_" + (shard - 12));
            var rock = frame.bone(shard < 12 ? "crown_rock_" + shard : "halo_rock_" + (shard - 12));
            if (parent == null) continue;
            boolean seat = entity.dormant() || entity.visualPhase() == com.dorrolia.scorchedarchitect.core.Phase.INTRO;
            double seatTime = entity.dormant() ? 0 : phaseAge;
            // Seated shards follow the throne chain layout at the seat age; all others orbit the
            // eye on the idle clock.
            var locked = seat ? ThroneChains.fragment(shard, seatTime, motionAge)
                    : ThroneChains.eyeOrbit(shard, motionAge, 0);
            parent.setPosX((float) (locked.x() * 16));
            parent.setPosY((float) (locked.y() * 16));
            parent.setPosZ((float) (-locked.z() * 16));
            var rotation = seat ? ThroneChains.fragmentRotation(shard, seatTime)
                    : new CinematicMath.Point(0, 0, 0);
            parent.setRotX((float) rotation.x());
            parent.setRotY((float) rotation.y());
            parent.setRotZ((float) rotation.z());
            if (rock != null) {
                // The rock child carries the spin around X and Z, and its Y rotation is always
                // cleared.
                var spin = seat ? ThroneChains.fragmentSpin(shard, seatTime, motionAge) : ThroneChains.orbitSpin(shard, motionAge);
                rock.setRotX((float) spin.x());
                rock.setRotY(0);
                rock.setRotZ((float) spin.z());
            }
        }
        // Throne chains are shown only while seated.
        for (int limb = 0; limb < 4; limb++) for (int link = 0; link < 10; link++) {
            var bone = frame.bone("throne_chain_" + limb + "_" + link);
            if (bone == null) continue;
            boolean seat = entity.dormant() || entity.visualPhase() == com.dorrolia.scorchedarchitect.core.Phase.INTRO;
            double seatTime = entity.dormant() ? 0 : phaseAge;
            // A chain link is hidden, and its other writes skipped, whenever its limb's chain
            // scale is zero or less, which is always the case outside the seat.
            double scale = seat ? ThroneChains.chainScale(limb, seatTime) : 0;
            bone.setHidden(scale <= 0);
            bone.setChildrenHidden(scale <= 0);
            if (scale <= 0) continue;
            // Link positions and rotations depend only on limb, link and seat age, so a dormant
            // throne holds them fixed.
            var locked = ThroneChains.debris(limb, link, seatTime);
            var rotation = ThroneChains.debrisRotation(limb, link, seatTime);
            bone.setPosX((float) (locked.x() * 16));
            bone.setPosY((float) (locked.y() * 16));
            bone.setPosZ((float) (-locked.z() * 16));
            bone.setRotX((float) rotation.x());
            bone.setRotY((float) rotation.y());
            bone.setRotZ((float) rotation.z());
            bone.setScaleX((float) scale);
            bone.setScaleY((float) scale);
            bone.setScaleZ((float) scale);
        }
        if (entity.visualPhase().finale()) {
            // The shell alpha is 1 until phaseAge 242 and then follows 1 - smooth over (phaseAge -
            // 242) / 60; 242 is also when the falling eye stones below take over.
            float shellAlpha = (float) (1 - CinematicMath.smooth((phaseAge - 242) / 60));
            for (int shard = 0; shard < 18; shard++) for (String name : shard < 12
                    ? new String[]{"crown_shard_" + shard, "crown_rock_" + shard}
                    : new String[]{"halo_" + (shard - 12), "halo_rock_" + (shard - 12)}) {
                var bone = frame.bone(name);
                if (bone != null) bone.fadeRotation(shellAlpha);
            }
        }
        double open = 0;
        // The reactor opens only during the furnace sweep: 0.72 times the eased windup progress
        // times the attack settle curve, and it stays 0 otherwise.
        if (entity.attack() == com.dorrolia.scorchedarchitect.core.Attack.FURNACE_SWEEP) {
            open = Math.max(open, .72 * MotionCurves.ease(entity.attackAge(partial) / entity.windup())
                    * AttackPerformance.settle(entity.attackAge(partial), entity.attackTiming()));
        }
        for (int side : new int[]{-1, 1}) {
            var bone = frame.bone(side < 0 ? "reactor_shutter_right" : "reactor_shutter_left");
            if (bone == null) continue;
            // Side -1 drives the right shutter and side +1 the left, mirrored: at the full 0.72
            // opening each slides 46.08 pixels and turns 0.4176 radians.
            bone.setPosX((float) (side * 64 * open));
            bone.setRotY((float) (side * .58 * open));
        }
        // Once the armor counts as broken, both seals are hidden and their offset and turn are
        // reset.
        boolean armorBroken = CoreArmorShatter.broken(entity.visualPhase(), phaseAge);
        for (int side : new int[]{-1, 1}) {
            var seal = frame.bone(side < 0 ? "reactor_seal_right" : "reactor_seal_left");
            if (seal == null) continue;
            seal.setPosX(0);
            seal.setRotY(0);
            seal.setHidden(armorBroken);
            seal.setChildrenHidden(armorBroken);
        }
        var armor = frame.bone("core_armor_shards");
        double armorAge = CoreArmorShatter.age(entity.visualPhase(), phaseAge);
        double armorFollow = CoreArmorShatter.follow(entity.visualPhase(), phaseAge);
        double armorScale = CoreArmorShatter.scale(entity.visualPhase(), phaseAge);
        if (armor != null) {
            // The armor root is shown only once broken and follows the torso by the current follow weight.
            armor.setHidden(!armorBroken || armorScale <= 0);
            armor.setChildrenHidden(!armorBroken || armorScale <= 0);
            // With a follow weight of 0.5 the armor root takes half of the torso's lift, pitch,
            // yaw and roll.
            armor.setPosY((float) (bodyMotion.lift() * 16 * armorFollow));
            armor.setRotX((float) (bodyMotion.pitch() * armorFollow));
            armor.setRotY((float) (bodyMotion.yaw() * armorFollow));
            armor.setRotZ((float) (bodyMotion.roll() * armorFollow));
        }
        if (armorBroken && armorScale > 0) {
            var anchor = entity.arenaAnchor();
            var arena = new CinematicMath.Point(anchor.x, anchor.y, anchor.z);
            // Each of the 44 shards has an orbit point around the arena anchor; it is brought into
            // the rig frame and passed to CoreArmorShatter.position along with the armor age.
            for (int shard = 0; shard < 44; shard++) {
                var bone = frame.bone("core_armor_fragment_" + shard);
                if (bone == null) continue;
                var sector = CoreArmorShatter.orbit(shard, noticeClock, arena);
                var cockpitLocal = RigScale.authored(CinematicMath.worldToLocal(sector,
                        entity.renderOrigin(partial), Math.toRadians(entity.renderYaw(partial))));
                var locked = CoreArmorShatter.position(shard, armorAge, cockpitLocal);
                var centroid = CoreArmorShatter.center(shard);
                var spin = CoreArmorShatter.spin(shard, armorAge, noticeClock);
                // Positions are written relative to each shard's centroid, so the bone offset is
                // the shard's displacement from that point.
                bone.setPosX((float) ((locked.x() - centroid.x()) * 16));
                bone.setPosY((float) ((locked.y() - centroid.y()) * 16));
                bone.setPosZ((float) (-(locked.z() - centroid.z()) * 16));
                bone.setRotX((float) spin.x());
                bone.setRotY((float) spin.y());
                bone.setRotZ((float) spin.z());
                bone.setScaleX((float) armorScale);
                bone.setScaleY((float) armorScale);
                bone.setScaleZ((float) armorScale);
            }
        }
        for (int i = 0; i < 18; i++) {
            // From phaseAge 242 in the finale, the original crown and halo shards are hidden and
            // their falling copies shown in their place.
            boolean falling = entity.visualPhase().finale() && phaseAge >= 242;
            var original = frame.bone(i < 12 ? "crown_shard_" + i : "halo_" + (i - 12));
            if (original != null) {
                original.setHidden(falling);
                original.setChildrenHidden(falling);
            }
            var shard = frame.bone("falling_eye_stone_" + i);
            if (shard == null) continue;
            shard.setHidden(!falling);
            shard.setChildrenHidden(!falling);
            if (!falling) continue;
            double t = EyeStoneFall.progress(i, phaseAge);
            var p = EyeStoneFall.position(i, phaseAge);
            double[] scale = EyeStoneFall.SCALE[i];
            // The orbit is sampled with the idle clock shifted back by phaseAge - 242, the point
            // at which the fall starts.
            var orbit = ThroneChains.eyeOrbit(i, motionAge - phaseAge + 242, 0);
            var orbitOrigin = EyeStoneFall.ORIGIN[i];
            // Blend from the stone's orbit position at the start of the fall into its falling path.
            p = p.add((orbit.x() - orbitOrigin[0]) * (1 - t), (orbit.y() - orbitOrigin[1]) * (1 - t), (orbit.z() - orbitOrigin[2]) * (1 - t));
            shard.setPosX((float) (p.x() * 16));
            shard.setPosY((float) (p.y() * 16));
            shard.setPosZ((float) (-p.z() * 16));
            // Scale moves linearly from 1 to the stone's SCALE entry as t goes from 0 to 1, and
            // the small fixed tilt fades out at the same rate.
            shard.setScaleX((float) (1 + (scale[0] - 1) * t));
            shard.setScaleY((float) (1 + (scale[1] - 1) * t));
            shard.setScaleZ((float) (1 + (scale[2] - 1) * t));
            shard.setRotX((float) (.20 * Math.sin(i) * (1 - t)));
            shard.setRotY(0);
            shard.setRotZ((float) (.18 * Math.cos(i) * (1 - t)));
        }
        var eye = frame.bone("crown");
        if (eye != null) {
            // A cinematic camera target takes priority; otherwise the nearest body point is used,
            // and either may be null.
            var target = CinematicCamera.actorBodyPoint(entity.getUUID(), partial);
            if (target == null) target = ArchitectGaze.nearestBodyPoint(entity, partial);
            // Reset the eye before every branch, including the no-target case.
            eye.setRotX(0);
            eye.setRotY(0);
            eye.setRotZ(0);
            if (entity.visualPhase().finale()) {
                // In the finale the eye turns by the shriek look curve.
                eye.setRotX((float) (Math.PI / 2 * SunderingRules.shriekLook(phaseAge)));
            }
            // The eye tracks only when it has a target, is awake or retaliating, and is not in the
            // finale.
            if (target != null && (!entity.dormant() || entity.retaliating()) && !entity.visualPhase().finale()) {
                var world = CinematicMath.worldToLocal(new CinematicMath.Point(target.x, target.y, target.z),
                        entity.renderOrigin(partial), Math.toRadians(entity.renderYaw(partial)));
                var local = RigScale.authored(world);
                // Account for the body's current lift and tilt.
                double lift = entity.dormant() ? ThroneMath.bodyY(0)
                        : entity.visualPhase() == Phase.INTRO ? ThroneMath.bodyY(phaseAge) : bodyMotion.lift();
                double tilt = entity.dormant() ? ThroneMath.bodyPitch(0)
                        : entity.visualPhase() == Phase.INTRO ? ThroneMath.bodyPitch(phaseAge) : bodyMotion.pitch();
                // Only during the intro, outside retaliation, does the crown's assembly height
                // feed into the eye aim, matching the offset applied to crown_root earlier.
                double headLift = !entity.retaliating() && entity.visualPhase() == Phase.INTRO
                        ? AssemblyMath.offset("crown_root", phaseAge).y() : 0;
                var look = OrbitalMotion.attachedEye(local.x(), local.y(), local.z(), lift, tilt, headLift);
                eye.setRotY((float) look.yaw());
                eye.setRotX((float) look.pitch());
            }
        }
        boolean bladesVisible = com.dorrolia.scorchedarchitect.core.AscensionRules.swords(entity.visualPhase())
                || entity.visualPhase() == com.dorrolia.scorchedarchitect.core.Phase.THERMAL_INVERSION && phaseAge < 24;
        // Time since the windup ended; it is negative during the windup.
        double age2 = entity.attackAge(partial) - entity.windup();
        for (int i = 0; i < 4; i++) {
            // Even hand indices are left and odd are right; 0 and 1 are upper hands and 2 and 3
            // are lower hands.
            String side = i % 2 == 0 ? "left" : "right";
            String tier = i < 2 ? "upper" : "lower";
            // For DUAL_SMASH a hand is captured if its bit is set in the reserved mask; HAND_CRUSH
            // replaces that with the single lower hand crushSide() + 2, so crushSide 1 selects
            // hand 3.
            boolean capturedHand = (HandTaskMath.reserved(entity.attack(), 0) & (1 << i)) != 0
                    && (entity.attack() == com.dorrolia.scorchedarchitect.core.Attack.DUAL_SMASH
                        || entity.attack() == com.dorrolia.scorchedarchitect.core.Attack.HAND_CRUSH);
            if (entity.attack() == com.dorrolia.scorchedarchitect.core.Attack.HAND_CRUSH)
                capturedHand = i == entity.crushSide() + 2;
            double liveHandAge = entity.handAge(i, partial);
            // A captured hand clenches on the post-windup clock; any other hand takes the larger
            // of the attack's clench and 0.65 times its own task clench.
            double clench = capturedHand ? CinematicMath.clench(age2)
                    : Math.max(AttackPerformance.clench(i, entity.attack(), entity.attackAge(partial), entity.attackTiming()),
                        HandTaskMath.clench(liveHandAge) * 0.65);
            boolean swordJob = i < 2 && SwordAction.sword(entity.handMode(i)) && liveHandAge >= 0
                    && liveHandAge < SwordAction.timing(entity.handMode(i)).total();
            boolean mainSword = i < 2 && SwordAction.main(entity.attack());
            // The clench overrides that follow run in order and the later ones win: ground rend,
            // recall grip, sword draw (as a maximum), the thermal inversion toss, retaliation,
            // then stagger.
            if (GroundRendMotion.attack(entity.attack()))
                clench = GroundRendMotion.clench(i, entity.attackAge(partial), entity.attackTiming());
            if (entity.attack() == Attack.SOVEREIGNS_RECALL && i == entity.referenceHand())
                clench = 0.12 + 0.80 * ReferenceAttackMotion.recallGrip(entity.attackAge(partial), entity.attackTiming());
            if (mainSword || swordJob)
                clench = Math.max(clench, .88 * WeaponRig.draw(swordJob ? liveHandAge : entity.attackAge(partial),
                        swordJob ? SwordAction.timing(entity.handMode(i)) : entity.attackTiming()));
            // Upper hands in the first 130 ticks of thermal inversion grip by one smooth curve on
            // (phaseAge - 11) / 7 and release by another on (phaseAge - 108) / 10, peaking at
            // 0.88.
            if (i < 2 && entity.visualPhase() == com.dorrolia.scorchedarchitect.core.Phase.THERMAL_INVERSION && phaseAge < 130)
                clench = .88 * CinematicMath.smooth((phaseAge - 11) / 7)
                        * (1 - CinematicMath.smooth((phaseAge - 108) / 10));
            if (entity.retaliating()) {
                clench = RetaliationMotion.clench((double) entity.level().getGameTime() + partial - entity.retaliationStart());
            }
            if (entity.staggered()) clench = StaggerMotion.clench(entity.staggerAge(partial));
            // Breathing is scaled by the square of the open amount: a clench of 0.5 leaves 0.035 ×
            // 0.25 = 0.00875 of swing, and a full clench stops it.
            double breathe = lifeless ? 0 : 0.035 * Math.sin(motionAge * 0.035 + i) * Math.pow(1 - clench, 2);
            // The intro chain clench is applied after breathe is computed, so it tightens the grip
            // without changing the breathing amplitude.
            if (entity.visualPhase() == com.dorrolia.scorchedarchitect.core.Phase.INTRO) clench = Math.max(clench, ThroneChains.clench(i, phaseAge));
            String name = i < 2 ? side + "_upper_mesh" : side + "_hand_mesh";
            var bone = frame.bone(name);
            if (bone != null) {
                // The articulation pose is the base gesture; the overrides below replace or slerp
                // it in order, and the last applicable one wins.
                var gesture = HandArticulation.pose(i, entity.visualPhase(),
                        entity.attack(),
                        entity.visualPhase() == Phase.INTRO ? phaseAge : age,
                        entity.attackAge(partial),
                        entity.attackTiming(), liveHandAge >= 0 && liveHandAge < 48, entity.retaliating(),
                        entity.swordFlow());
                // During retaliation the hand stays at rest until 72 ticks in, then blends over 64
                // ticks toward facing the captured point.
                if (entity.retaliating()) {
                    double rt = (double) entity.level().getGameTime() + partial - entity.retaliationStart();
                    gesture = HandArticulation.blend(HandArticulation.rest(i),
                            HandArticulation.captureFacing(i, entity.captureLocal(0)), (rt - 72) / 64);
                }
                if (capturedHand) {
                    gesture = GrabPose.rotation(i, entity.attack(), entity.attackAge(partial),
                            entity.attackTiming(), entity.captureLocal(i % 2));
                }
                // In a hand crush, a lower hand that is neither captured nor busy with its own
                // action falls back to rest.
                if (entity.attack() == com.dorrolia.scorchedarchitect.core.Attack.HAND_CRUSH && i >= 2 && !capturedHand
                        && liveHandAge < 0) {
                    gesture = HandArticulation.rest(i);
                }
                if (swordJob) {
                    // Sword and palm-strike actions are mixed in by their job weight rather than
                    // replacing the pose outright.
                    gesture = RigTransforms.slerp(gesture,
                            SwordMotion.rotation(i, liveHandAge, SwordAction.timing(entity.handMode(i)), true,
                                    entity.handMode(i)),
                            HandTransitions.jobWeight(liveHandAge, SwordAction.timing(entity.handMode(i)).total(),
                                    entity.handMode(i)));
                }
                // Hand mode 6 drives the palm strike for the first 100 ticks of the hand's action.
                if (i < 2 && entity.handMode(i) == 6
                        && liveHandAge >= 0 && liveHandAge < 100) {
                    gesture = RigTransforms.slerp(gesture, PalmStrike.rotation(i, liveHandAge),
                            HandTransitions.jobWeight(liveHandAge, 100, 6));
                }
                if (i < 2 && entity.visualPhase() == Phase.THERMAL_INVERSION && phaseAge < 130)
                    gesture = WeaponRig.discardRotation(i, phaseAge);
                if (ReferenceAttackMotion.owns(entity.attack()))
                    gesture = ReferenceAttackMotion.wrist(i, entity.attack(), entity.attackAge(partial),
                            entity.attackTiming(), new CinematicMath.Point(entity.aimLocalX(), 0, entity.aimLocalZ()),
                            entity.referenceHand(), entity.referenceSecond());
                // Scripted, sword, captured, intro, thermal inversion and finale poses are passed
                // as exact, so they skip the spring; the six-tick change blend inside settle can
                // still apply in combat.
                gesture = settle(entity, i, age, gesture, lifeless
                        || ReferenceAttackMotion.owns(entity.attack()) || mainSword || swordJob || capturedHand
                        || entity.visualPhase() == Phase.INTRO
                        || entity.visualPhase() == Phase.THERMAL_INVERSION || entity.visualPhase().finale());
                // In the finale the pose is still settled and cached, but it is not written to the
                // bone.
                if (!entity.visualPhase().finale()) HandRenderBasis.apply(bone, gesture);
            }
            // Legacy blade bones are always hidden, together with their children.
            if (i < 2) for (var old : new String[]{"_sovereign_blade", "_discarded_blade"}) {
                var obsolete = frame.bone(side + old);
                if (obsolete != null) {
                    obsolete.setHidden(true);
                    obsolete.setChildrenHidden(true);
                }
            }
            // The display blade shows while swords are active or being tossed, as long as its hand is intact.
            if (i < 2) {
                var blade = frame.bone(side + "_display_blade");
                if (blade != null) {
                    boolean tossing = entity.visualPhase() == com.dorrolia.scorchedarchitect.core.Phase.THERMAL_INVERSION && phaseAge < 92;
                    boolean showBlade = !entity.isPartBroken(Part.values()[i + 1])
                            && (com.dorrolia.scorchedarchitect.core.AscensionRules.swords(entity.visualPhase()) || tossing);
                    blade.setHidden(!showBlade);
                    blade.setChildrenHidden(!showBlade);
                    // The value passed to the back mount is the throne body height: the start
                    // value when dormant, the live value in the intro, and 0 otherwise.
                    double seatClockLocal = entity.dormant() ? ThroneMath.bodyY(0)
                            : entity.visualPhase() == com.dorrolia.scorchedarchitect.core.Phase.INTRO
                                    ? ThroneMath.bodyY(phaseAge) : 0;
                    // The back mount is the default; a main sword or a sword job replaces it with
                    // an action pose and an aim correction, the recall attack replaces it for its
                    // reference hand, and the toss overrides all of these.
                    var weapon = WeaponRig.back(i, seatClockLocal);
                    if (mainSword)
                        weapon = WeaponRig.pose(i, entity.attackAge(partial), entity.attackTiming(), 0, false,
                                SwordAction.forHand(entity.attack(), i), entity.swordFlow());
                    if (swordJob)
                        weapon = WeaponRig.pose(i, liveHandAge, SwordAction.timing(entity.handMode(i)), 0, true,
                                entity.handMode(i));
                    if (mainSword)
                        weapon = WeaponAim.shift(weapon,
                                entity.swordCorrection(i, entity.attackAge(partial), entity.attackTiming(), false,
                                        SwordAction.forHand(entity.attack(), i)));
                    if (swordJob)
                        weapon = WeaponAim.shift(weapon,
                                entity.swordCorrection(i, liveHandAge, SwordAction.timing(entity.handMode(i)), true,
                                        entity.handMode(i)));
                    if (entity.attack() == Attack.SOVEREIGNS_RECALL && i == entity.referenceHand())
                        weapon = ReferenceAttackMotion.recallBlade(i, entity.attackAge(partial),
                                entity.attackTiming(), new CinematicMath.Point(entity.aimLocalX(), 0, entity.aimLocalZ()));
                    // The toss window ends at phaseAge 92, before the hand discard pose stops at
                    // 130.
                    if (tossing) weapon = WeaponRig.discard(i, phaseAge);
                    blade.setPosX((float) (weapon.at().x() * 16));
                    blade.setPosY((float) (weapon.at().y() * 16));
                    blade.setPosZ((float) -(weapon.at().z() * 16));
                    float throwScale = 1;
                    blade.setScaleX(throwScale); blade.setScaleY(throwScale); blade.setScaleZ(throwScale);
                    HandRenderBasis.apply(blade, weapon.rotation());
                }
            }
            // A captured hand spreads by 0.35 times its open amount, fading as (age2 + 3) / 6
            // rises through smooth; ground rend attacks replace this with their own splay.
            double splay = capturedHand ? .35 * (1 - clench) * (1 - CinematicMath.smooth((age2 + 3) / 6))
                    : AttackPerformance.splay(i, entity.attack(), entity.attackAge(partial), entity.attackTiming());
            if (GroundRendMotion.attack(entity.attack()))
                splay = GroundRendMotion.splay(i, entity.attackAge(partial), entity.attackTiming());
            for (int f = 0; f < 4; f++) {
                // Each of the four digits has a base joint that takes curl, breathing and spread,
                // plus two further joints that take curl and half the breathing.
                var first = frame.bone(side + "_" + tier + "_digit_" + f);
                if (first != null) {
                    first.setRotY(0);
                    first.setRotX((float) (GripArt.finger(0, clench, f) + breathe));
                    first.setRotZ((float) GripArt.spread(f, splay, clench));
                }
                for (int j = 1; j <= 2; j++) {
                    var finger = frame.bone(side + "_" + tier + "_digit_" + f + "_" + j);
                    if (finger != null) finger.setRotX((float) (GripArt.finger(j, clench, f) + breathe * .5));
                }
            }
            var thumb = frame.bone(side + "_" + tier + "_thumb");
            if (thumb != null) {
                // The thumb base keeps its own pitch, yaw and roll through the grip; the tip carries the curl.
                thumb.setRotX((float) GripArt.thumbPitch(clench));
                thumb.setRotY((float) GripArt.thumbYaw(i, clench));
                thumb.setRotZ((float) GripArt.thumbRoll(i, clench));
            }
            var tip = frame.bone(side + "_" + tier + "_thumb_tip");
            if (tip != null) {
                tip.setRotY(0);
                // The tip curls from 0.20 radians when open to 1.05 when fully clenched, and its
                // roll is mirrored between left and right hands.
                tip.setRotX((float) (0.20 + 0.85 * clench));
                tip.setRotZ((float) ((i % 2 == 0 ? -1 : 1) * 0.30 * clench));
            }
            // The mirror step runs only after every rotation on the thumb, tip and digit bases has
            // been written, so it acts on the final values.
            if (thumb != null) HandRenderBasis.mirrorYZ(thumb);
            if (tip != null) HandRenderBasis.mirrorYZ(tip);
            for (int f = 0; f < 4; f++) {
                var digit = frame.bone(side + "_" + tier + "_digit_" + f);
                if (digit != null) HandRenderBasis.mirrorYZ(digit);
            }
        }
    }
}
