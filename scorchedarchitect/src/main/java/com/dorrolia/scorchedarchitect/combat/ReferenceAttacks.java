/*
 * Drives the server side of the reference attacks that ReferenceAttackMotion owns. begin resets
 * the state, clears the boss's other hand systems and bolts, and spawns cinder nodes for the
 * node-based attacks. tick then runs once per tick with the attack age. After windup it plays the
 * attack's sounds and deals damage through ray, disk or per-player checks, and all damage goes
 * through hit, which allows one strike per player per wave. onMelee can interrupt Orbiting Cinders
 * and destroy its nodes.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.ReferenceAttackMotion;
import com.dorrolia.scorchedarchitect.core.ShieldRules;
import com.dorrolia.scorchedarchitect.core.SwordMotion;
import com.dorrolia.scorchedarchitect.core.WeaponRig;
import com.dorrolia.scorchedarchitect.entity.ArchitectBoltEntity;
import com.dorrolia.scorchedarchitect.entity.CinderNodeEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.init.ParticleRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Authored hand rigs and server adjudication for reference attacks. */
public final class ReferenceAttacks {
    private final ScorchedArchitectEntity boss;
    /**
     * Maps each player UUID to the last wave number that hit them. This is what limits a player to
     * one strike per wave.
     */
    private final Map<UUID, Integer> struck = new HashMap<>();
    /**
     * Holds only the nodes that spawned successfully. Both clear and onMelee empty this list.
     */
    private final List<CinderNodeEntity> nodes = new ArrayList<>();
    /**
     * Set once Orbiting Cinders has been interrupted. While it is set, that attack stops firing,
     * and it resets only in clear.
     */
    private boolean stopped;

    public ReferenceAttacks(ScorchedArchitectEntity boss) { this.boss = boss; }
    /**
     * Discards the live nodes as well as forgetting them, so calling begin again never leaves
     * stray nodes in the world.
     */
    public void clear() {
        for (CinderNodeEntity node : nodes) node.discard();
        nodes.clear(); struck.clear(); stopped = false;
    }
    public void begin() {
        clear();
        // clear runs before this check, so attacks that ReferenceAttackMotion does not own still
        // reset this state without spawning anything.
        if (!ReferenceAttackMotion.owns(boss.attack())) return;
        boss.parallel().clear();
        boss.independentHands().clear();
        ArchitectBoltEntity.clearOwner(boss);
        if (boss.attack() == Attack.ORBITING_CINDERS
                || boss.attack() == Attack.ECLIPSE_CONDUITS) {
            // Orbiting Cinders always spawns 8 nodes. Eclipse Conduits spawns one node per
            // reference crystal.
            int count = boss.attack() == Attack.ECLIPSE_CONDUITS
                    ? boss.referenceCrystalCount() : 8;
            for (int i = 0; i < count; i++) {
                CinderNodeEntity node = EntityRegistry.CINDER_NODE.get()
                        .create(boss.level(), EntitySpawnReason.COMMAND);
                if (node == null) continue;
                node.bind(boss, i);
                // The node is placed at its time-0 motion point, lowered by 0.7. Bolt launch in
                // tick raises the origin by the same 0.7.
                node.setPos(world(ReferenceAttackMotion.node(aim(), i, 0, boss.attackTiming())).add(0, -0.7, 0));
                // Healing nodes are moved again, onto their crystal slot relative to the arena
                // anchor, which replaces the motion-based position.
                if (node.healing()) {
                    CinematicMath.Point q = ReferenceAttackMotion.crystal(i,
                            boss.referenceCrystalCount(), 0);
                    node.setPos(boss.arenaAnchor().add(q.x(), q.y(), q.z()));
                }
                // A node that fails to join the level is never tracked, so tick and clear ignore
                // it.
                if (boss.level().addFreshEntity(node)) nodes.add(node);
            }
        }
    }
    public List<CinderNodeEntity> nodes() { return List.copyOf(nodes); }
    public boolean interrupted() { return stopped; }
    /**
     * Interrupts only once per cast. It needs a melee hit on the limb of the selected hand,
     * Orbiting Cinders as the attack, and an attack age past windup. It then shatters all nodes
     * and clears the boss's bolts.
     */
    public void onMelee(Part part, boolean melee) {
        if (boss.attack() == Attack.ORBITING_CINDERS && melee && part.isLimb()
                && part.limbIndex == boss.referenceHand()
                && boss.attackAge(0) >= boss.windup() && !stopped) {
            stopped = true;
            boss.referenceInterrupted(true);
            for (CinderNodeEntity node : nodes) node.shatter();
            nodes.clear();
            ArchitectBoltEntity.clearOwner(boss);
            sound(boss.handMuzzle(part.limbIndex, 0), SoundEvents.AMETHYST_BLOCK_BREAK, 1.1F);
        }
    }
    public CinematicMath.Point aim() { return new CinematicMath.Point(boss.aimLocalX(), 0, boss.aimLocalZ()); }
    private Vec3 world(CinematicMath.Point point) {
        return boss.authoredWorld(point);
    }
    /**
     * Hand motion is sampled in attack time, so the elapsed post-windup value e has windup added
     * back.
     */
    private Vec3 hand(int index, double e) {
        return world(ReferenceAttackMotion.hand(index, boss.attack(), e + boss.windup(),
                boss.attackTiming(), aim(), boss.referenceHand(), boss.referenceSecond()));
    }
    /**
     * Keeps only valid players in the boss's level who are not held by a cinematic or tableau.
     */
    private List<LivingEntity> actors() {
        return boss.combat().actors().stream().filter(p -> EncounterDamage.valid(p)
                && !CinematicService.isHeld(p) && !CinematicService.tableauHeld(p)
                && p.level() == boss.level()).map(p -> (LivingEntity) p).toList();
    }
    private void hit(LivingEntity p, int wave, ShieldRules.Hit rule, Vec3 from) {
        // A second hit in the same wave is ignored. A new wave number lets the same player be hit
        // again.
        if (struck.getOrDefault(p.getUUID(), -1) == wave) return;
        struck.put(p.getUUID(), wave);
        EncounterDamage.strike(boss, p, 0.29, 6.0F, false, rule, boss, from);
    }
    /**
     * Hits players within 6 blocks vertically and within radius horizontally, using squared
     * distance to avoid a square root.
     */
    private void disk(Vec3 center, double radius, int wave, ShieldRules.Hit rule) {
        for (LivingEntity p : actors()) if (Math.abs(p.getY() - center.y) < 6
                && p.position().subtract(center).horizontalDistanceSqr() <= radius * radius)
                hit(p, wave, rule, center);
    }
    private void ray(Vec3 from, Vec3 to, double radius, int wave, ShieldRules.Hit rule) {
        BlockHitResult clip = boss.level().clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss));
        // The beam stops at the first block collider, so walls shorten it.
        Vec3 end = clip.getType() == HitResult.Type.MISS ? to : clip.getLocation();
        // A player counts as hit if their box, grown by radius, crosses the shortened segment or
        // already contains its start.
        for (LivingEntity p : actors()) if (p.getBoundingBox().inflate(radius)
                .clip(from, end).isPresent() || p.getBoundingBox().inflate(radius)
                .contains(from)) hit(p, wave, rule, from);
    }
    private void sound(Vec3 position, SoundEvent sound, float pitch) {
        boss.level().playSound(null, position.x, position.y, position.z,
                sound, SoundSource.HOSTILE, 2.2F, pitch);
    }
    private void impact(Vec3 position) {
        sound(position, ModContent.IMPACT.get(), 0.82F);
        ((ServerLevel) boss.level()).sendParticles(ParticleRegistry.IMPACT_SPARK.get(),
                position.x, position.y + 1, position.z, 24, 2.0, 0.5, 2.0, 0.13);
    }
    /**
     * The age argument counts from the start of the attack. Work happens only while e = age -
     * windup lies in [0, active).
     */
    public void tick(int age) {
        Attack a = boss.attack();
        if (!ReferenceAttackMotion.owns(a)) return;
        double e = age - boss.windup();
        if (e < 0 || e >= boss.attackTiming().active()) return;
        int selected = boss.referenceHand();
        // Every attack except Eclipse Conduits needs a selected hand whose part is intact. That
        // part is looked up at index selected + 1 in Part.values().
        if (a != Attack.ECLIPSE_CONDUITS && (selected < 0
                || boss.isPartBroken(Part.values()[selected + 1]))) return;
        switch (a) {
            case SOVEREIGNS_RECALL -> {
                if (e == 0 || e == 54) sound(hand(selected, e), SoundEvents.TRIDENT_THROW.value(), 0.55F);
                if (e == 14) impact(world(ReferenceAttackMotion.target(aim())));
                if (e == 68) sound(hand(selected, e), SoundEvents.ANVIL_LAND, 0.75F);
                // The blade deals damage on the outward throw (e 0–13, wave 0) and on the return
                // (e 54–67, wave 1).
                if (e < 14 || e >= 54 && e < 68) {
                    int wave = e < 14 ? 0 : 1;
                    for (int step = 0; step < 8; step++) {
                        // Eight sub-samples are taken across the last tick, from age - 0.875 up to
                        // age, so a fast blade cannot skip past a player between ticks.
                        double sample = age - 1 + (step + 1) / 8.0;
                        WeaponRig.Pose blade = ReferenceAttackMotion.recallBlade(selected, sample,
                                boss.attackTiming(), aim());
                        var seg = SwordMotion.segmentOf(blade);
                        ray(world(seg.heel()), world(seg.tip()), 1.0, wave,
                                ShieldRules.Hit.HEAVY);
                    }
                }
            }
            case ORBITING_CINDERS -> {
                if (stopped) return;
                for (CinderNodeEntity node : nodes) {
                    // Each node fires only at its own scheduled e and is discarded right after, so
                    // it fires at most once.
                    if (node.isRemoved() || e != ReferenceAttackMotion.nodeFire(node.index())) continue;
                    Vec3 from = node.position().add(0, 0.7, 0);
                    Vec3 to = world(ReferenceAttackMotion.target(aim())).add(0, 0.5, 0);
                    Vec3 direction = to.subtract(from).normalize();
                    // Fires three bolts fanned by −0.11, 0 and 0.11 radians of yaw around the aim
                    // direction.
                    for (double offset : new double[] { -0.11, 0, 0.11 })
                        ArchitectBoltEntity.launch(boss, from, direction.yRot((float)offset),
                                1.05, ShieldRules.Hit.LIGHT_VOLLEY);
                    sound(from, SoundEvents.BLAZE_SHOOT, 1.1F);
                    node.discard();
                }
            }
            case ECLIPSE_CONDUITS -> {
                // Heals every 20 ticks from e=40 through e=200 inclusive, which gives nine pulses:
                // 40, 60, …, 200.
                if (e >= 40 && e <= 200 && (int)e % 20 == 0) {
                    // The heal scales with how many nodes are still alive, so destroyed nodes
                    // weaken it and none at all skips it.
                    int live = (int)nodes.stream().filter(node -> !node.isRemoved()).count();
                    if (live > 0) {
                        boss.healConduits(ReferenceAttackMotion.crystalHeal(live,
                                boss.referenceCrystalCount(),
                                ArchitectConfig.CRYSTAL_HEAL_FRACTION.get()));
                        sound(boss.coreStrikePoint(), SoundEvents.BEACON_POWER_SELECT, 0.8F);
                    }
                }
            }
            case FURNACE_SWEEP -> {
                if (!ReferenceAttackMotion.furnaceLive(e)) return;
                if (e == 4) sound(boss.coreStrikePoint(), SoundEvents.ENDER_DRAGON_GROWL, .8F);
                for (LivingEntity p : actors()) {
                    var local = boss.localTarget(p.position().add(0, 0.8, 0));
                    // Checking the sweep at e and e-8 gives it a trailing band, so players just
                    // behind the sweep front are hit too.
                    if (ReferenceAttackMotion.furnaceHit(aim(), local, e)
                            || ReferenceAttackMotion.furnaceHit(aim(), local, e - 8)) {
                        // The wave changes every 24 ticks, so a player is hit at most once per
                        // 24-tick window. For example, e=30 gives wave 1.
                        hit(p, (int)e / 24, ShieldRules.Hit.DODGE, boss.coreStrikePoint());
                    }
                }
            }
            case FORGED_CANNON -> {
                // The cannon fires only twice, at e=0 (wave 0) and e=20 (wave 1), each time along
                // its own end point.
                if (e != 0 && e != 20) return;
                Vec3 from = world(ReferenceAttackMotion.cannonMuzzle(aim()));
                Vec3 end = world(ReferenceAttackMotion.cannonEnd(aim(), e == 0 ? 0 : 1));
                ray(from, end, 1.65, e == 0 ? 0 : 1, ShieldRules.Hit.DODGE);
                sound(from, ModContent.IMPACT.get(), 0.6F);
            }
            default -> {}
        }
    }
}
