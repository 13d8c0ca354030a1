/*
 * Runs up to four per-hand side jobs (bolt volleys, sword swings and a delayed area strike in mode
 * 6) alongside the boss's main attack. tick() clears everything when its gate fails. Otherwise,
 * for each hand it counts down a cooldown, then drops, advances, expires or starts that hand's
 * job. Running jobs call swing() and fire() at set ages, and any change to the shared jobs array
 * is sent once per tick through publish().
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.AscensionRules;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.AttackTracking;
import com.dorrolia.scorchedarchitect.core.CombatMath;
import com.dorrolia.scorchedarchitect.core.EncounterPatterns;
import com.dorrolia.scorchedarchitect.core.HandTaskMath;
import com.dorrolia.scorchedarchitect.core.HandTransitions;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.RigScale;
import com.dorrolia.scorchedarchitect.core.ShieldRules;
import com.dorrolia.scorchedarchitect.core.SwordAction;
import com.dorrolia.scorchedarchitect.core.SwordMotion;
import com.dorrolia.scorchedarchitect.entity.ArchitectBoltEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.world.ReactiveFloor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Runs independent per-hand bolt, sword and slam jobs alongside the boss's main attack. */
public final class IndependentHands {
    private final ScorchedArchitectEntity boss;

    /**
     * locked starts at the target's eyes and is steered while tracking; struck limits sword damage
     * to once per actor per job; guarded holds actors whose strike returned true, which blocks
     * impaling them.
     */
    private record Job(UUID target, Vec3 locked, long start, int mode, Set<UUID> struck,
                       Set<UUID> guarded) {}

    /**
     * Slot i belongs to hand i, whose body part is Part.values()[i + 1]; null means idle.
     */
    private final Job[] jobs = new Job[4];
    /**
     * Ticks each hand waits before starting a job; decremented once per tick() and reset when a
     * job expires.
     */
    private final int[] cooldown = {12, 12, 32, 42};
    /**
     * Picks both target and mode; advanced once per chosen target.
     */
    private int cursor;

    public IndependentHands(ScorchedArchitectEntity boss) { this.boss = boss; }

    public int count() { return (int) Arrays.stream(jobs).filter(Objects::nonNull).count(); }

    public void clear() {
        Arrays.fill(jobs, null);
        publish();
    }

    public void tick() {
        // Jobs exist only during a real main attack outside a reference motion, in a combat phase,
        // not retaliating and not in its exposed stretch.
        boolean open = !com.dorrolia.scorchedarchitect.core.ReferenceAttackMotion.owns(boss.attack())
                && boss.encounter().phase().combat() && !boss.retaliating()
                && boss.attack() != Attack.NONE
                && !CombatMath.exposed(boss.attack(), boss.attackAge(0), boss.attackTiming());
        if (!open) { clear(); return; }
        ServerLevel level = (ServerLevel) boss.level();
        long now = level.getGameTime();
        boolean dirty = false;
        // Starts are limited to an eight-tick slice: with windup 20 that is attack ages 32 to 39.
        boolean mayStart = EncounterPatterns.freeHandJobs(boss.attack())
                && boss.attackAge(0) >= boss.windup() + 12
                && boss.attackAge(0) < boss.windup() + 20;

        for (int i = 0; i < 4; i++) {
            if (cooldown[i] > 0) cooldown[i]--;
            Job job = jobs[i];
            boolean fragment = boss.isPartBroken(Part.values()[i + 1]);
            // A broken hand is free except during CATACLYSM_DASH; an intact one asks HandTaskMath
            // with the broken mask. Losing freedom drops the job without a cooldown.
            boolean free = fragment ? boss.attack() != Attack.CATACLYSM_DASH
                    : HandTaskMath.free(i, boss.attack(), boss.encounter().brokenMask());
            if (!free) {
                if (job != null) { jobs[i] = null; dirty = true; }
                continue;
            }
            if (job != null) {
                LivingEntity actor = level.getEntity(job.target()) instanceof LivingEntity l ? l : null;
                int age = (int) (now - job.start());
                // Lifetime is 100 ticks for mode 6, the sword total for sword modes, else 44; then
                // cooldown is max(12, 30 - stage*3) plus 3*i for hands 2 and 3, so at stage 2 hand
                // 3 waits 24 + 9 = 33.
                if (age >= (job.mode() == 6
                        ? 100 : SwordAction.sword(job.mode()) ? SwordAction.timing(job.mode()).total() : 44)) {
                    jobs[i] = null;
                    cooldown[i] = Math.max(12, 30 - boss.encounter().phase().stage() * 3) + (i < 2 ? 0 : i * 3);
                    dirty = true;
                } else if (actor != null && actor.isAlive() && EncounterDamage.valid(actor)
                        && (!CinematicService.isHeld(actor)
                        || CinematicService.swordHeldBy(boss, actor, i)) && !boss.combat().primaryCaptive(job.target())) {
                    // Reached only while the target is alive, valid, not the primary captive, and
                    // not held unless by this hand's sword; otherwise the job just ages out.
                    int windup = job.mode() == 6 ? 32 : SwordAction.sword(job.mode())
                            ? SwordAction.timing(job.mode()).windup() : 22;
                    if (com.dorrolia.scorchedarchitect.core.WeaponAim.mayTrack(age, windup)
                            && (SwordAction.sword(job.mode()) || job.mode() == 6)) {
                        // The prediction looks windup - age + contact ticks ahead; for mode 6 that
                        // is 38 - age, the tick its strike lands.
                        double contact = job.mode() == 6 ? 38 - windup
                                : job.mode() == 5 ? 19 : 12;
                        Vec3 wanted = boss.combat().futureFeet(actor, windup - age + contact)
                                .add(0, job.mode() == 6 ? 0.65 : 1.0, 0);
                        var at = AttackTracking.approach(
                                new com.dorrolia.scorchedarchitect.core.CinematicMath.Point(job.locked().x, job.locked().y, job.locked().z),
                                new com.dorrolia.scorchedarchitect.core.CinematicMath.Point(wanted.x, wanted.y, wanted.z));
                        job = new Job(job.target(), new Vec3(at.x(), at.y(), at.z()), job.start(),
                                job.mode(), job.struck(), job.guarded());
                        jobs[i] = job;
                        dirty = true;
                    }
                    // Mode 6 acts once at age 38; sword modes swing each tick and, except mode 4,
                    // fire at windup + 20; bolt modes fire when HandTaskMath.shotAt accepts the
                    // age.
                    if (job.mode() == 6) {
                        if (age == 38) {
                            for (LivingEntity victim : boss.combat().actors()) {
                                if (EncounterDamage.valid(victim) && !CinematicService.isHeld(victim)
                                        && victim.position().distanceToSqr(job.locked()) < 13.690000000000001) {
                                    EncounterDamage.hit(boss, victim, .36, 10f, true);
                                }
                            }
                            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                                ReactiveFloor.heat(boss, job.locked().x + x, job.locked().z + z, 100);
                            }
                        }
                    } else if (SwordAction.sword(job.mode())) {
                        swing(i, job, age);
                        if (age == SwordAction.timing(job.mode()).windup() + 20
                                && job.mode() != 4) fire(i, job);
                    } else if (HandTaskMath.shotAt(job.mode(), age)) fire(i, job);
                }
                continue;
            }
            int limit = boss.encounter().phase().stage() == 4
                    ? ArchitectConfig.MAX_DESPERATION_ATTACKS.get() : ArchitectConfig.MAX_MAIN_ATTACKS.get();
            // count() > 0 blocks any start while a hand holds a job, so at most one hand job
            // exists at once.
            if (!mayStart || cooldown[i] > 0 || count() > 0
                    || boss.activeMainTimelines() + count() >= limit) continue;
            Set<UUID> used = new HashSet<>();
            for (Job j : jobs) if (j != null) used.add(j.target());
            List<LivingEntity> candidates = boss.combat().actors().stream()
                    .filter(a -> EncounterDamage.valid(a) && !CinematicService.isHeld(a)
                            && !boss.combat().primaryCaptive(a.getUUID()) && !used.contains(a.getUUID()))
                    .toList();
            if (candidates.isEmpty()) continue;
            // cursor is read, then advanced, and the mode uses the new value: with cursor 0, hand
            // 1 and two candidates, candidate 0 gets mode (1 + 1) mod 3 = 2.
            LivingEntity actor = candidates.get(Math.floorMod(cursor++, candidates.size()));
            int mode = Math.floorMod(cursor + i, 3);
            // A job only starts if it fits in what remains of the main attack's active window.
            int remaining = boss.windup() + boss.attackTiming().active()
                    - (int) boss.attackAge(0);
            // remaining is windup plus active length minus age, e.g. 20 + 40 - 33 = 27;
            // HandTransitions.fits decides whether a 44-tick bolt job fits.
            if (!HandTransitions.fits(remaining, 44)) continue;
            // Only intact hands 0 and 1 get swords; the mode cycles through 4, 6, 5, 3 and
            // replaces the bolt mode only if its own length also fits.
            if (i < 2 && !fragment && AscensionRules.swords(boss.encounter().phase())) {
                int swordMode = new int[]{4, 6, 5, 3}[Math.floorMod(cursor + i, 4)];
                if (HandTransitions
                        .fits(remaining, swordMode == 6
                                ? 100 : SwordAction.timing(swordMode).total())) mode = swordMode;
            }
            jobs[i] = new Job(actor.getUUID(), actor.getEyePosition(), now, mode, new HashSet<>(), new HashSet<>());
            dirty = true;
        }
        if (dirty) publish();
    }

    /**
     * Aims with lead for the bolt speed, or at the locked point if the target is gone; mode 0 and
     * sword modes fan three bolts at yaw offsets of -0.14, 0 and 0.14 radians.
     */
    private void fire(int i, Job job) {
        Vec3 from = boss.handMuzzle(i, 0);
        double speed = job.mode() == 1 ? 1.45 : job.mode() == 2 ? 1.15 : 1.05;
        Entity actor = ((ServerLevel) boss.level()).getEntity(job.target());
        Vec3 aim = actor instanceof LivingEntity l ? boss.combat().aimFor(l, from, speed) : job.locked();
        Vec3 dir = aim.subtract(from).normalize();
        if (job.mode() == 0 || SwordAction.sword(job.mode())) for (double s : new double[] {-.14, 0, .14}) {
            ArchitectBoltEntity.launch(boss, from, dir.yRot((float) s), 1.05);
        } else ArchitectBoltEntity.launch(boss, from, dir, job.mode() == 1 ? 1.45 : 1.15);
        ((ServerLevel) boss.level()).sendParticles(ParticleTypes.FLAME, from.x, from.y, from.z, 9, .35, .35, .35, .06);
    }

    /**
     * Eight samples cover the blade from age - 1 to age in eighths, so a fast sweep cannot pass an
     * actor between ticks.
     */
    private void swing(int hand, Job job, int age) {
        if (!SwordMotion.striking(hand, age, SwordAction.timing(job.mode()), true, job.mode())) return;
        for (int sample = 0; sample < 8; sample++) {
            var segment = boss.aimedSword(hand, age - 1 + (sample + 1) / 8.0,
                    SwordAction.timing(job.mode()), true, job.mode());
            Vec3 heel = boss.authoredWorld(segment.heel());
            Vec3 tip = boss.authoredWorld(segment.tip());
            // Samples touching unloaded chunks are skipped; otherwise the tip is cut back to the
            // first block collider.
            if (!SafePositions.loaded((ServerLevel) boss.level(), new AABB(heel, tip).inflate(0.2))) continue;
            BlockHitResult obstruction = boss.level().clip(new ClipContext(heel, tip,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss));
            if (obstruction.getType() != HitResult.Type.MISS) tip = obstruction.getLocation();
            for (LivingEntity actor : boss.combat().actors()) {
                if (!EncounterDamage.valid(actor) || CinematicService.isHeld(actor)
                        || boss.combat().primaryCaptive(actor.getUUID())) continue;
                AABB bounds = actor.getBoundingBox().inflate(RigScale.world(0.7));
                if (!bounds.contains(heel) && bounds.clip(heel, tip).isEmpty()) continue;
                // struck.add is true only on first contact, so damage lands once per actor per
                // job.
                if (job.struck().add(actor.getUUID())
                        && EncounterDamage.strike(boss, actor, .34, 9, true,
                        ShieldRules.sword(job.mode()), boss, heel)) job.guarded().add(actor.getUUID());
                // Mode 4 impales an unguarded actor when the blade is unobstructed and the tip is
                // within the box grown another 0.8; this runs on every touching sample.
                if (job.mode() == 4 && !job.guarded().contains(actor.getUUID())
                        && obstruction.getType() == HitResult.Type.MISS
                        && bounds.inflate(0.8).contains(tip)) {
                    CinematicService.impale(boss, actor, hand, job.start(), SwordAction.timing(job.mode()), true);
                }
            }
        }
    }

    /**
     * Only Start, Mode and the locked point go out per active hand, under H0 to H3; target, struck
     * and guarded stay on the server.
     */
    private void publish() {
        CompoundTag tag = new CompoundTag();
        for (int i = 0; i < 4; i++) if (jobs[i] != null) {
            Job j = jobs[i]; CompoundTag t = new CompoundTag();
            t.putLong("Start", j.start()); t.putInt("Mode", j.mode());
            t.putDouble("X", j.locked().x); t.putDouble("Y", j.locked().y); t.putDouble("Z", j.locked().z);
            tag.put("H" + i, t);
        }
        boss.syncHands(tag);
    }
}
