/*
 * Runs the boss's server-side fight. Each tick it refreshes who is in the arena, handles stagger,
 * posture and rage, picks a new attack when idle, and applies the running attack's hits,
 * projectiles and grabs. start writes the per-attack state (targets, aim, angle, timing, marks,
 * seeds) that execute and the tick loop then read. cancelAttack clears that state again, and the
 * attack-ending paths in this class (timeout, missed grab, finished trial, phase change) go
 * through it. Sword attacks can run as combos: the opener fixes a plan and an enrage flag, and at
 * each attack's end the next link starts while chaining keeps that state. Participants, the
 * pattern counter, the conduit cooldown and the temperament seed are saved; mid-attack state is
 * not.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.AdaptivePressure;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.AttackDirector;
import com.dorrolia.scorchedarchitect.core.AttackStrings;
import com.dorrolia.scorchedarchitect.core.AttackTracking;
import com.dorrolia.scorchedarchitect.core.CelestialHazards;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.ColossusMath;
import com.dorrolia.scorchedarchitect.core.CombatMath;
import com.dorrolia.scorchedarchitect.core.EncounterLifecycle;
import com.dorrolia.scorchedarchitect.core.EncounterPatterns;
import com.dorrolia.scorchedarchitect.core.EncounterTemperament;
import com.dorrolia.scorchedarchitect.core.HazardMath;
import com.dorrolia.scorchedarchitect.core.InversionTrial;
import com.dorrolia.scorchedarchitect.core.NetheriteBalance;
import com.dorrolia.scorchedarchitect.core.ObjectivePlacement;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.PressureRamp;
import com.dorrolia.scorchedarchitect.core.ReferenceAttackMotion;
import com.dorrolia.scorchedarchitect.core.ReleaseEdition;
import com.dorrolia.scorchedarchitect.core.RiftSequence;
import com.dorrolia.scorchedarchitect.core.RuneSequence;
import com.dorrolia.scorchedarchitect.core.ShieldRules;
import com.dorrolia.scorchedarchitect.core.SkillCheckMath;
import com.dorrolia.scorchedarchitect.core.SweepMotion;
import com.dorrolia.scorchedarchitect.core.SwordAction;
import com.dorrolia.scorchedarchitect.core.SwordCombo;
import com.dorrolia.scorchedarchitect.core.SwordFlow;
import com.dorrolia.scorchedarchitect.core.WeaponAim;
import com.dorrolia.scorchedarchitect.entity.ArchitectBoltEntity;
import com.dorrolia.scorchedarchitect.entity.ArchitectRubbleEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.ParticleRegistry;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.ControlPacket;
import com.dorrolia.scorchedarchitect.network.SnapshotPacket;
import com.dorrolia.scorchedarchitect.network.ThermalInversionPacket;
import com.dorrolia.scorchedarchitect.port.PortPlayers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

public final class EncounterCombat {

    private final ScorchedArchitectEntity boss;
    private final DysonWalls dysonWalls;
    private final CinderTithe tithe;
    public CinderTithe tithe() { return tithe; }
    /**
     * Fed the current actors on every combat tick so it can lead moving targets when aimFor,
     * futureFeet and artilleryAim are asked for a point.
     */
    private final AimPressure aimPressure = new AimPressure();
    /**
     * Every player who has joined the fight, keyed by UUID, with their last standable spot and how
     * long they have been outside. Insertion order is kept, so the active list follows join order.
     * Entries are added in refreshPlayers (capped at 64) and only removed by reset and load.
     */
    private final Map<UUID, Participant> participants = new LinkedHashMap<>();
    /**
     * Per-actor bitmask of the waves of the current attack that have already hit that actor, so a
     * wave lands on each actor at most once. Some attacks just store 1 as a flag. It is cleared in
     * start and in cancelAttack.
     */
    private final Map<UUID, Integer> hitWaves = new HashMap<>();
    /**
     * Consecutive combat ticks each actor has spent close to the core. The count is capped at 61,
     * and situation treats 60 or more as camping. Entries for actors who left are pruned in
     * refreshPlayers.
     */
    private final Map<UUID, Integer> camping = new HashMap<>();
    /**
     * Participants who are still valid, not excluded and within 128 blocks of the arena anchor
     * (16_384 is 128 squared). They get the boss bar, camera shake and overlay messages.
     */
    private List<ServerPlayer> active = List.of();
    /**
     * Everyone attacks can hit: active players inside the wider arena band, plus at most six
     * non-player living entities. The execute hit loops iterate over this list.
     */
    private List<LivingEntity> actors = List.of();
    /**
     * Set by start and by lockOrigin. Ground hazards measure offsets from this point rather than
     * the live boss position, so the boss moving mid-attack does not move the hazard.
     */
    private Vec3 castOrigin = Vec3.ZERO;
    /** Boss position captured when the current attack was cast. */
    public Vec3 origin() { return castOrigin; }
    public void lockOrigin() { castOrigin = boss.position(); }
    /**
     * World point the current attack aims at. start reshapes it per attack; for example the lance
     * pushes it past the arena edge.
     */
    private Vec3 aim = Vec3.ZERO;
    /**
     * Heading in radians from the boss to aim, from atan2(dz, dx). The lance, rift, spiral and
     * breaker geometry rotate by it.
     */
    private double angle;
    /**
     * Wind-up, active and recovery ticks of the running attack. It is all zeros after
     * cancelAttack.
     */
    private Attack.Timing timing = new Attack.Timing(0, 0, 0);
    /**
     * Primary victim. It is resolved through actor(), which returns null once that entity is no
     * longer in actors, so every use tolerates a vanished target.
     */
    private UUID target;
    private UUID secondTarget;
    /**
     * Player who forced the attack with a preview request. It is cleared as soon as one preview
     * has been sent, so the cinematic is shown to them once.
     */
    private UUID previewObserver;
    /**
     * Part that fires during ECLIPSE_LOCK. start picks the first unbroken one; if all candidates
     * are broken the previous value stays.
     */
    private Part rangedPart = Part.LEFT_LOWER;
    public Part rangedPart() { return rangedPart; }
    /**
     * Attack that ran last. It feeds the director's Situation and decides whether a combo link
     * flows on from a sword move.
     */
    private Attack previousAttack = Attack.NONE;
    /**
     * Game time before which the conduit heal is not offered. It is set from the configured
     * cooldown whenever the conduits are cast.
     */
    private long conduitReadyAt;
    /**
     * Idle ticks left before chooseAttack runs. It is only decremented while no attack runs in a
     * combat phase.
     */
    private int cooldown = 16;
    /**
     * Round-robin index into the eligible targets. floorMod in start keeps the index in range even
     * if the counter overflows to a negative value.
     */
    private int targetCursor;
    private int emptyTicks;
    /**
     * Number of attacks chosen in the current phase. It drives the pattern seed, the counter
     * cadence and the every-third-attack targeting rule, and phaseChanged resets it.
     */
    private int pattern;
    private final Posture posture = new Posture();
    public Posture posture() { return posture; }
    private final Rage rage = new Rage();
    /**
     * Link index inside a string or combo; 0 means the opener or no string.
     */
    private int stringLink;
    /**
     * True only while tick cancels one link and starts the next. cancelAttack checks it so the
     * combo plan and link index survive that hand-off.
     */
    private boolean chaining;
    /** Whether this combo's opener crossed the enrage line. Held for the
     *  whole string so riding an enrage down to its last link cannot
     *  flip the march length between one link and the next. */
    private boolean stringEnraged;
    /** The exact march this combo opened from; null once an attack is
     *  cancelled outside a chain and on every non-combo attack. Held as the
     *  enum array so a live config toggle cannot rewrite a combo already in
     *  flight. */
    private Attack[] comboPlan;
    /**
     * Damage taken from far away since the last counter. It is built up by noteDistantHit.
     */
    private double distantDamage;
    /**
     * State of the ranged counter: 0 idle, 1 means the lance is due next, 2 means the seismic ring
     * is due next.
     */
    private int rangeCounterStep;
    /**
     * Game time before which distant damage is ignored. It is set 240 ticks after the counter's
     * second attack is chosen.
     */
    private long rangeCounterAfter;
    /**
     * Player whose ranged damage tripped the counter. The counter lance prefers them as its
     * target.
     */
    private UUID rangeCounterTarget;
    /**
     * Set when the phase changes to INVERSION, so the next chosen attack is INVERSION_PROTOCOL.
     */
    private boolean inversionOpening;
    public Rage rage() { return rage; }

    /** Copy of the opener's march, or null when no combo is planned. */
    public Attack[] comboPlan() {
        // Cloned so callers cannot rewrite the live plan mid-combo.
        return comboPlan == null ? null : comboPlan.clone();
    }

    /** Position in the current combo (0 = opener or no combo). */
    public int stringLink() { return stringLink; }

    /** Ranged pressure is answered before it becomes safe. The counter is
     *  short, and then deliberately allows a breath. */
    public void noteDistantHit(ServerPlayer player, double damage) {
        // Ignored in rehearsal, from stage 4 on, inside 18 blocks (324 is 18 squared), for
        // non-positive damage, while a counter is already queued, and during the post-counter
        // pause.
        if (boss.rehearsalProfile() || boss.encounter().phase().stage() >= 4
                || player.distanceToSqr(boss) < 324 || damage <= 0
                || rangeCounterStep != 0 || boss.level().getGameTime() < rangeCounterAfter) return;
        distantDamage += damage;
        // The counter trips at twice the damage cap. For example, with a cap of 8, cumulative far
        // damage of 16 queues the lance. The accumulator is then zeroed, so the next counter must
        // build from scratch.
        if (distantDamage >= boss.encounter().rules().damageCap() * 2) {
            distantDamage = 0;
            rangeCounterStep = 1;
            rangeCounterTarget = player.getUUID();
        }
    }

    /**
     * Told in refreshPlayers whether any actors are present; engaged() reports its view of that.
     */
    private final EncounterLifecycle lifecycle = new EncounterLifecycle();
    /**
     * Seed of the running attack. It is derived in start, either deterministically from stage,
     * pattern and temperament, or randomly for three hazard attacks.
     */
    private long patternSeed;

    /** The encounter's temperament, derived from the rolled seed. */
    public EncounterTemperament temperament() { return new EncounterTemperament(temperamentSeed); }
    /** Entity random at a combat boundary; forced non-zero because 0 marks a
     *  missing seed on load. */
    private void rollTemperament() {
        // The seed is used by temperament() and by EncounterPatterns.seed, and it is saved with
        // the boss.
        temperamentSeed = boss.getRandom().nextLong();
        if (temperamentSeed == 0L) temperamentSeed = 1L;
        ScorchedArchitectMod.LOGGER.info("Architect temperament {} ({})",
                Long.toHexString(temperamentSeed), temperament().describe());
    }

    /**
     * Zero means no temperament has been rolled yet; phaseChanged and load both test for that.
     */
    private long temperamentSeed;
    /**
     * Each actor's position at the previous 40-tick sample, used to count who stood still.
     */
    private final Map<UUID, Vec3> sampledPositions = new HashMap<>();
    private int stationaryActors;

    /**
     * Opening attack the temperament picks for a new combat stage. chooseAttack uses it once, if
     * allowed, and then clears it.
     */
    private Attack stageOpener = Attack.NONE;
    /**
     * Hand position on the previous HORIZON_SWEEP tick, so each hit test covers the segment the
     * hand swept since then rather than a single point.
     */
    private Vec3 sweepHand = Vec3.ZERO;
    private boolean sweepHandValid;
    /** Whether the first leap has already been shown. */
    private boolean firstLeapShown;
    public boolean firstLeapShown() { return firstLeapShown; }
    public void markFirstLeapShown() { firstLeapShown = true; }
    public void resetFirstLeap() { firstLeapShown = false; }
    /**
     * Core damage from rescuers counted toward freeing a snared target. It is zeroed when an
     * attack starts or is cancelled.
     */
    private double rescueDamage;

    /** Counts actors that barely moved since the last sample. */
    private void observeMovement() {
        // Movement under 1.5 blocks since the last sample counts as still (2.25 is 1.5 squared). A
        // new actor has no old sample and is not counted on its first pass.
        int still = 0;
        for (LivingEntity actor : actors) {
            Vec3 old = sampledPositions.put(actor.getUUID(), actor.position());
            if (old != null && actor.position().distanceToSqr(old) < 2.25) still++;
        }
        stationaryActors = still;
        // Samples for actors who left are dropped so a returning actor is measured afresh.
        sampledPositions.keySet().removeIf(id -> actors.stream().noneMatch(a -> a.getUUID().equals(id)));
    }

    /**
     * Counts actors flying more than 6 above the anchor, beyond 22 blocks from the boss (484 is 22
     * squared), and those with another actor within 7 blocks (49 is 7 squared). These feed the
     * director's counter choice.
     */
    private AdaptivePressure.Observation pressureObservation() {
        int air = 0, ranged = 0, cluster = 0;
        for (LivingEntity actor : actors) {
            if (actor.getY() > boss.arenaAnchor().y + 6) air++;
            if (actor.distanceToSqr(boss) > 484) ranged++;
            if (actors.stream().anyMatch(other -> other != actor && other.distanceToSqr(actor) < 49)) cluster++;
        }
        return new AdaptivePressure.Observation(actors.size(), air, ranged, cluster, stationaryActors);
    }

    public UUID targetUuid() { return target == null ? new UUID(0L, 0L) : target; }

    /**
     * True only during HORIZON_SNARE while the current target is still held by a cinematic.
     */
    public boolean snareLatched() {
        LivingEntity captive = actor(target);
        return boss.attack() == Attack.HORIZON_SNARE && captive != null && CinematicService.isHeld(captive);
    }

    /**
     * Projectile speed grows by 0.1 per stage over 1.55 times the raw speed, capped at 4.2. For
     * example, raw 2.0 at stage 2 gives 2.0 × 1.75 = 3.5. Raw 2.5 at stage 3 gives 4.625, which is
     * capped to 4.2. A negative stage adds nothing to the factor but is passed on unchanged.
     */
    public Vec3 aimFor(LivingEntity actor, Vec3 from, double rawSpeed) {
        return aimPressure.aim(actor, from,
                Math.min(4.2, rawSpeed * (1.55 + Math.max(0, boss.encounter().phase().stage()) * 0.1)),
                boss.encounter().phase().stage());
    }

    public Vec3 futureFeet(LivingEntity actor, double ticks) { return aimPressure.futureFeet(actor, ticks); }

    /**
     * Artillery always predicts with speed 3.0 and fixed settings, independent of stage.
     */
    public Vec3 artilleryAim(LivingEntity actor, Vec3 from) { return aimPressure.aim(actor, from, 3.0, 4, 8); }

    /**
     * Falls back to the stored aim point once the target has left actors.
     */
    public Vec3 projectileAim(Vec3 from, double speed) {
        LivingEntity chosen = actor(target);
        return chosen == null ? aim : aimFor(chosen, from, speed);
    }

    /** Eases a capture point toward where it should be. */
    private static Vec3 approach(Vec3 old, Vec3 desired) {
        CinematicMath.Point moved = AttackTracking.approach(point(old), point(desired));
        return new Vec3(moved.x(), moved.y(), moved.z());
    }

    public long patternSeed() { return patternSeed; }

    /**
     * Only meaningful during a cinematic attack. The second target counts only for the two-handed
     * grabs.
     */
    public boolean primaryCaptive(UUID id) {
        return boss.attack().cinematic() && (id.equals(target)
                || (boss.attack() == Attack.DUAL_SMASH || boss.attack() == Attack.HAND_CRUSH) && id.equals(secondTarget));
    }

    public boolean engaged() { return lifecycle.engaged(); }

    private List<Vec3> marks = List.of();
    public List<Vec3> marks() { return marks; }

    /**
     * Marks are placed at the feet of up to six active players, projected to arena height, falling
     * back to actors when no player is active. The snapshot sends them to clients.
     */
    public void announceEmberBeat() {
        marks = active.stream().limit(6).map(a -> new Vec3(a.getX(), boss.arenaAnchor().y, a.getZ())).toList();
        if (marks.isEmpty())
            marks = actors.stream().limit(6).map(a -> new Vec3(a.getX(), boss.arenaAnchor().y, a.getZ())).toList();
        ArchitectNetwork.tracking(boss, SnapshotPacket.of(boss));
    }

    /**
     * Always reports an unshielded core.
     */
    public boolean coreShielded() { return false; }

    /** Core damage from anyone but the snared target adds up toward freeing them. */
    public boolean rescueHit(Part part, Entity attacker, double amount) {
        // Counts only core hits from someone other than the captive, during a live snare, with
        // finite positive damage. Each hit is clamped to the damage cap, and the captive is freed
        // at 2.5% of max health. For example, with max health 2000 and a cap of 20, at least 50
        // damage (three capped hits) is needed. It returns true whenever a hit counted, even
        // before the release.
        LivingEntity captive = actor(target);
        if (boss.attack() != Attack.HORIZON_SNARE || part != Part.CORE || attacker == null
                || attacker.getUUID().equals(target) || captive == null || !CinematicService.isHeld(captive)
                || !Double.isFinite(amount) || amount <= 0) return false;
        rescueDamage += Math.min(amount, boss.encounter().rules().damageCap());
        if (rescueDamage >= boss.encounter().maxHealth() * 0.025) {
            CinematicService.releaseCombatOwner(boss);
            rescueDamage = 0;
            announce("message.scorchedarchitect.rescued");
        }
        return true;
    }

    /**
     * Per-player arena record. safe may be null until the player stands somewhere valid; stalled
     * counts ticks outside the arena in steps of 10.
     */
    private static final class Participant {
        Vec3 safe;
        int stalled;
        Participant(Vec3 safe) { this.safe = safe; }
    }

    public EncounterCombat(ScorchedArchitectEntity boss) {
        this.boss = boss;
        dysonWalls = new DysonWalls(boss);
        tithe = new CinderTithe(boss);
    }

    public List<ServerPlayer> activePlayers() { return active; }
    public List<LivingEntity> actors() { return actors; }
    /**
     * A snapshot copy, so callers never see later joins.
     */
    public Set<UUID> participantIds() { return Set.copyOf(participants.keySet()); }
    public Vec3 aim() { return aim; }
    public double angle() { return angle; }
    public Attack.Timing timing() { return timing; }

    /**
     * Order matters: refresh lists, then stagger, then posture and rage, then idle and attack
     * handling. Each early return skips everything after it for this tick.
     */
    public void tick() {
        ServerLevel level = (ServerLevel) boss.level();
        long now = level.getGameTime();
        // Also runs on the first tick so actors is filled before anything reads it.
        if (boss.tickCount % 5 == 0 || boss.tickCount == 1) refreshPlayers(level);
        // Runs every 10 ticks, which is why enforceArena adds 10 to the stall count.
        if (boss.tickCount % 10 == 0) {
            for (ServerPlayer p : active) enforceArena(p);
            ArchitectNetwork.tracking(boss, SnapshotPacket.of(boss));
        }
        // While a hand regrows, combat is paused except in the core-exposed phase.
        if (boss.regeneratingHand() >= 0 && boss.encounter().phase() != Phase.CORE_EXPOSED) return;

        if (boss.staggered()) {
            // Stagger ends at 110 ticks, when the phase leaves combat, or when retaliation starts;
            // the recovery cue fires at 86.
            long age = now - boss.staggerStart();
            if (age == 86L) FeelCues.staggerRecover(boss);
            if (age >= 110L || !boss.encounter().phase().combat() || boss.retaliating()) {
                boss.endStagger();
                posture.recovered();
                rage.staggerEnded(boss);
                cooldown = 12;
                ArchitectNetwork.tracking(boss, SnapshotPacket.of(boss));
            }
            return;
        }
        // Posture may stagger the boss this tick, so rage only ticks if it did not.
        if (boss.encounter().phase().combat() && !boss.retaliating()) {
            posture.tick(boss, this, now);
            if (!boss.staggered()) {
                rage.tick(boss, this, now);
            }
        }
        // Re-checked because posture or rage may have just caused a stagger.
        if (boss.staggered()) return;
        // With nobody to fight and no cinematic still holding someone, any running attack is
        // dropped with a 40-tick pause. A snapshot is sent only if something was actually
        // cancelled.
        if (actors.isEmpty() && !CinematicService.hasCombatLease(boss)) {
            if (boss.attack() != Attack.NONE) {
                cancelAttack(40);
                ArchitectNetwork.tracking(boss, SnapshotPacket.of(boss));
            }
            return;
        }
        // Outside rehearsal, the core-exposed phase runs only the fire storm, restarting it if any
        // other attack is running. Its timing is taken for one player and it is centred on the
        // arena anchor.
        if (boss.encounter().phase() == Phase.CORE_EXPOSED && !boss.rehearsalProfile()) {
            if (boss.attack() != Attack.FIRE_STORM) {
                cancelAttack(0);
                timing = Attack.FIRE_STORM.timing(1, false);
                aim = boss.arenaAnchor();
                angle = 0.0;
                boss.beginAttack(Attack.FIRE_STORM, timing, aim, angle);
            }
            FireStormTrial.tick(boss);
            return;
        }
        if (!boss.encounter().phase().combat()) return;

        // Sampling every 40 game ticks makes the 1.5-block stillness threshold a rate over two
        // seconds.
        if (now % 40 == 0) observeMovement();
        for (LivingEntity actor : actors) {
            int n = camping.getOrDefault(actor.getUUID(), 0);
            // An actor close to the core accrues camping, except while the
            // core is exposed during an attack.
            boolean camped = boss.attack() == Attack.NONE || !boss.exposed()
                    ? AttackDirector.closeToCore(actor.getX() - boss.getX(),
                        actor.getY() - boss.arenaAnchor().y, actor.getZ() - boss.getZ(), CinematicService.isHeld(actor))
                    : false;
            // Capping at 61 keeps a camper above the 60 threshold without the count growing
            // without bound.
            camping.put(actor.getUUID(), camped ? Math.min(61, n + 1) : 0);
        }
        aimPressure.observe(actors, now);
        if (boss.attack() == Attack.NONE) {
            // An attack is chosen only when the pause reaches zero; start may set a short pause
            // instead if nobody is eligible.
            if (--cooldown <= 0) chooseAttack();
            return;
        }

        // age counts from the attack start; elapsed is negative during the wind-up and 0 on the
        // first active tick.
        int age = (int) (now - boss.attackStart());
        int elapsed = age - timing.windup();
        // These two attacks re-aim on the floor plane at up to 1.25 blocks per tick until 8 ticks
        // before the wind-up ends. For example, a target that moved 5 blocks is caught up in four
        // ticks, which leaves a late dodge window.
        if ((boss.attack() == Attack.FURNACE_SWEEP || boss.attack() == Attack.FORGED_CANNON) && age < timing.windup() - 8) {
            LivingEntity tracked = actor(target);
            if (tracked != null && EncounterDamage.valid(tracked)) {
                Vec3 next = new Vec3(tracked.getX(), boss.arenaAnchor().y, tracked.getZ());
                Vec3 delta = next.subtract(aim);
                aim = aim.add(delta.scale(delta.length() > 1.25 ? 1.25 / delta.length() : 1));
                boss.referenceAim(aim);
            }
        }
        // Plays an audible countdown at 30, 20 and 10 ticks before the rift, rising in pitch as it
        // nears.
        if (boss.attack() == Attack.RIFT_CROSS) {
            double until = RiftSequence.until(elapsed);
            if (until == 30 || until == 20 || until == 10) for (ServerPlayer p : activePlayers())
                PortPlayers.sound(p, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.HOSTILE, 0.85F,
                        until == 10 ? 1.65F : until == 20 ? 1.2F : 0.85F);
        }
        // The tithe can end before its active window runs out, and then it finishes like a trial.
        if (boss.attack() == Attack.CINDER_TITHE && elapsed < timing.active()) {
            tithe.tick(elapsed);
            if (tithe.complete()) { finishTrial(); return; }
        }
        if (boss.attack() == Attack.ECLIPSE_LOCK && elapsed < timing.active() && RangedTrial.complete(boss)) {
            RangedTrial.judge(boss);
            finishTrial();
            return;
        }
        // During the wind-up, ease each hand's capture point toward where its
        // target will stand when the swing makes contact.
        if (WeaponAim.mayTrack(age, timing.windup()) && SwordAction.main(boss.attack())) {
            for (int side = 0; side < 2; side++) {
                LivingEntity victim = actor(side == 0 || secondTarget == null ? target : secondTarget);
                if (victim != null && !CinematicService.isHeld(victim))
                    boss.setCapture(side, approach(boss.captureWorld(side), futureFeet(victim,
                            timing.windup() - age + (SwordAction.main(boss.attack())
                                    ? SwordAction.forHand(boss.attack(), side) == 5 ? 19 : 12 : 0))));
            }
            // A snapshot every third tick keeps clients' capture points close without sending one
            // every tick.
            if (age % 3 == 0) ArchitectNetwork.tracking(boss, SnapshotPacket.of(boss));
        }
        FeelCues.tick(boss, boss.attack(), timing, age);
        boss.referenceAttacks().tick(age);
        // Effects run only inside the active window, so elapsed passed to execute runs from 0 to
        // active minus 1.
        if (elapsed >= 0 && elapsed < timing.active()) execute(elapsed);
        // execute can cancel the attack (a missed grab), so later steps must not run against a
        // cleared state.
        if (boss.attack() == Attack.NONE) return;
        // A cinematic attack must still hold its lease during the first 82 active ticks; losing it
        // ends the attack as a missed grab.
        if (elapsed > 0 && elapsed < 82 && boss.attack().cinematic()
                && !CinematicService.hasCombatLease(boss)) { missGrab(); return; }
        // Leftover bolts and rubble are removed when the active window closes, so recovery has no
        // stray projectiles.
        if (elapsed == timing.active() && timing.recovery() > 0) {
            ArchitectBoltEntity.clearOwner(boss);
            ArchitectRubbleEntity.clearOwner(boss);
        }
        if (age >= timing.total()) {
            boss.nextFlank();
            CinematicService.completeCombatOwner(boss);
            Attack finished = boss.attack();
            int stage = boss.encounter().phase().stage();
            // One enrage decision per combo, taken when the opener finishes.
            boolean hot = stringLink == 0 ? boss.enraged() : stringEnraged;
            // A planned combo supplies the next link; otherwise the attack
            // string policy may follow up while it is enabled.
            Attack next = comboPlan != null && stringLink + 1 < comboPlan.length
                    ? comboPlan[stringLink + 1] : ArchitectConfig.ATTACK_STRINGS.get()
                    ? AttackStrings.follow(finished, stringLink + 1, stage, pattern, hot) : Attack.NONE;
            // The next link must still pass allowed() and needs someone to fight; otherwise the
            // string ends with the normal rest.
            if (next != Attack.NONE && !boss.staggered() && !actors.isEmpty() && allowed(next)) {
                if (stringLink == 0) stringEnraged = hot;
                chaining = true;
                // finally restores chaining even if start throws, so a later cancel still clears
                // the combo.
                try {
                    cancelAttack(0);
                    stringLink++;
                    start(next, null);
                } finally { chaining = false; }
                // start leaves no attack when nobody is eligible; the link index is reset so the
                // next choice is a fresh opener.
                if (boss.attack() == Attack.NONE) stringLink = 0;
                return;
            }
            // The rest before the next choice depends on the finished attack and the stage, and
            // the combo is ended because chaining is false here.
            cancelAttack(AttackDirector.restAfter(finished, stage));
        }
    }

    public void refreshTargets() { refreshPlayers((ServerLevel) boss.level()); }

    /**
     * New participants join only inside arena radius plus 4 horizontally and 64 vertically, and
     * never once 64 are recorded. A joiner's safe spot is their position only if they can stand
     * there.
     */
    private void refreshPlayers(ServerLevel level) {
        Vec3 center = boss.arenaAnchor();
        for (ServerPlayer p : level.players()) if (EncounterDamage.valid(p)
                && !ArenaBindings.excluded(boss, p)
                && participants.size() < 64
                && Math.hypot(p.getX() - center.x, p.getZ() - center.z) <= boss.arenaRadius() + 4
                && Math.abs(p.getY() - center.y) <= 64)
            participants.computeIfAbsent(p.getUUID(), id -> new Participant(SafePositions.canStand(p, p.position()) ? p.position() : null));
        List<ServerPlayer> players = new ArrayList<>();
        // Each participant UUID is matched against the level's players, so this is linear in
        // participants times players.
        for (UUID id : participants.keySet()) {
            ServerPlayer p = level.players().stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
            if (p != null && p.level() == level && EncounterDamage.valid(p)
                    && !ArenaBindings.excluded(boss, p)
                    && p.position().distanceToSqr(center) <= 16_384) players.add(p);
        }
        active = List.copyOf(players);
        // Only members within radius plus 4 count toward party growth, and rehearsal never grows
        // the party.
        int party = (int) players.stream().filter(member -> member.position().subtract(center).horizontalDistanceSqr()
                <= Math.pow(boss.arenaRadius() + 4, 2)).count();
        if (!boss.rehearsalProfile() && boss.encounter().growParty(party)) {
            ArchitectNetwork.tracking(boss, SnapshotPacket.of(boss));
        }
        for (ServerPlayer p : players) ArenaBindings.bind(boss, p);
        ArrayList<LivingEntity> all = new ArrayList<>();
        // Actors use a wider radius (plus 12) than joining does, and a band from 4 below to 64
        // above the anchor. A cinematic captive is kept at any height so a lifted victim stays
        // targetable.
        for (ServerPlayer p : players) if (Math.hypot(p.getX() - center.x, p.getZ() - center.z) <= boss.arenaRadius() + 12
                && (p.getY() >= center.y - 4 && p.getY() <= center.y + 64 || CinematicService.isHeld(p)))
            all.add(p);
        // Non-player creatures are taken from a box around the anchor, at most six, in the order
        // the query returns them.
        level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(boss.arenaRadius() + 4, 64, boss.arenaRadius() + 4),
                e -> !(e instanceof ServerPlayer) && EncounterDamage.valid(e)).stream()
                .limit(6).forEach(all::add);
        actors = List.copyOf(all);
        lifecycle.tick(!actors.isEmpty(), boss.encounter().phase(), false, 0);
        camping.keySet().removeIf(id -> actors.stream().noneMatch(a -> a.getUUID().equals(id)));
        // Copies the bar's player list first because players are removed from it while iterating.
        for (ServerPlayer p : List.copyOf(boss.bossEvent().getPlayers())) if (!active.contains(p)) boss.bossEvent().removePlayer(p);
        for (ServerPlayer p : active) boss.bossEvent().addPlayer(p);
    }

    private AttackDirector.Situation situation() {
        // Camping needs both a long streak and still being near the core now, so a player who just
        // stepped away is not counted.
        boolean camp = actors.stream().anyMatch(a -> camping.getOrDefault(a.getUUID(), 0) >= 60
                && AttackDirector.closeToCore(a.getX() - boss.getX(), a.getY() - boss.arenaAnchor().y,
                    a.getZ() - boss.getZ(), CinematicService.isHeld(a)));
        return new AttackDirector.Situation(actors.size(), boss.encounter().brokenMask(), camp,
                actors.stream().anyMatch(a -> a.getY() > boss.arenaAnchor().y + 6),
                actors.stream().anyMatch(a -> Math.hypot(a.getX() - boss.getX(), a.getZ() - boss.getZ()) > 22),
                (int) actors.stream().filter(CinematicService::canCapture).count(), boss.encounter().phase(), previousAttack, pattern);
    }

    /**
     * Priority: a queued ranged counter first, then the inversion opener, the stage opener, a
     * pattern pick (sometimes replaced by a counter), and finally a conduit offer. Anything not
     * allowed falls back to a fresh pick and then the seismic ring.
     */
    private void chooseAttack() {
        if (rangeCounterStep > 0) {
            Attack counter = rangeCounterStep == 1 ? Attack.ECLIPSE_LANCE : Attack.SEISMIC_RING;
            // The first counter step warns every active player and queues the ring; the second
            // step sets a 240-tick pause before distant damage counts again.
            if (rangeCounterStep == 1) {
                rangeCounterStep = 2;
                for (ServerPlayer p : active) p.sendOverlayMessage(Component.translatable("message.scorchedarchitect.ranged_counter"));
            }
            else { rangeCounterStep = 0; rangeCounterAfter = boss.level().getGameTime() + 240; }
            // Counters skip allowed() and do not advance pattern.
            start(counter, null);
            return;
        }
        AttackDirector.Situation situation = situation();
        EncounterTemperament temperament = temperament();
        Attack selected;
        if (inversionOpening) selected = Attack.INVERSION_PROTOCOL;
        else if (stageOpener != Attack.NONE && allowed(stageOpener)) selected = stageOpener;
        else {
            selected = EncounterPatterns.select(situation, temperament);
            int cadence = temperament.counterCadence(boss.encounter().phase().stage());
            // With cadence 4, patterns 3, 7, 11 and so on let the director answer the observed
            // pressure; a cadence of 0 or less disables this.
            if (cadence > 0 && Math.floorMod(pattern, cadence) == cadence - 1) {
                Attack counter = AttackDirector.counter(situation, pressureObservation());
                if (counter != Attack.NONE) selected = counter;
            }
        }
        // Conduits only compete with a normal pick, never with a forced opener, and allowed()
        // rejects them above half health.
        if (!inversionOpening && stageOpener == Attack.NONE && allowed(Attack.ECLIPSE_CONDUITS)
                && ReferenceAttackMotion.offerConduits(boss.encounter().health(), boss.encounter().maxHealth(),
                    boss.level().getGameTime(), conduitReadyAt, boss.getRandom().nextDouble(), ArchitectConfig.CRYSTAL_HEAL_CHANCE.get())) {
            selected = Attack.ECLIPSE_CONDUITS;
        }
        inversionOpening = false;
        stageOpener = Attack.NONE;
        if (!allowed(selected)) selected = EncounterPatterns.select(situation, temperament);
        // The seismic ring is the last resort and is started without an allowed() check.
        if (!allowed(selected)) selected = Attack.SEISMIC_RING;
        // Incremented before start so the pattern seed and targeting rule see the new count.
        pattern++;
        start(selected, null);
        // Selecting the purge spends every actor's camping count.
        if (selected == Attack.FURNACE_PURGE) camping.replaceAll((id, n) -> 0);
    }

    private boolean allowed(Attack a) {
        if (a == Attack.ECLIPSE_CONDUITS && !ReferenceAttackMotion.conduitsBelowHalf(boss.encounter().health(), boss.encounter().maxHealth())) return false;
        // The purge is always allowed.
        if (a == Attack.FURNACE_PURGE) return true;
        return AttackDirector.allowed(a, situation());
    }

    /** Starts the given attack on demand, entering construction if the fight
     *  is not yet in a combat phase. */
    public boolean forceAttack(Attack attack, ServerPlayer preview) {
        if (boss.retaliating() || boss.encounter().phase().finale() || attack == Attack.NONE) return false;
        if (!boss.encounter().phase().combat()) boss.adminPhase(Phase.CONSTRUCTION);
        refreshPlayers((ServerLevel) boss.level());
        if (actors.isEmpty()) return false;
        if (!allowed(attack)) return false;
        cancelAttack(0);
        start(attack, preview);
        return true;
    }

    /**
     * Chooses targets and geometry, derives timing and seeds, handles combo timing, then begins
     * the attack and announces it. If nobody is eligible it only sets a 6-tick pause and nothing
     * else changes.
     */
    private void start(Attack selected, ServerPlayer preview) {
        // Cinematic attacks can only target actors that can currently be captured.
        List<LivingEntity> eligible = actors.stream().filter(a -> !selected.cinematic() || CinematicService.canCapture(a)).toList();
        // Most attacks prefer players; dual smash and every third pattern
        // (unless the attack is a reference one) may pick any actor.
        if (selected != Attack.DUAL_SMASH && (pattern % 3 != 0 || ReferenceAttackMotion.owns(selected))) {
            List<LivingEntity> players = eligible.stream().filter(a -> a instanceof ServerPlayer).toList();
            if (!players.isEmpty()) eligible = players;
        }
        if (eligible.isEmpty()) { cooldown = 6; return; }
        // A preview prefers actors tagged as test targets and falls back to everyone eligible.
        List<LivingEntity> selection = preview == null ? eligible : eligible.stream()
                .filter(a -> a.entityTags().contains("architect_test_target")).toList();
        if (selection.isEmpty()) selection = eligible;
        // Round robin. For example, with three eligible actors and cursor 7, index 1 is chosen and
        // the cursor becomes 8.
        LivingEntity actor = selection.get(Math.floorMod(targetCursor++, selection.size()));
        // The lance goes for the highest actor. As the first counter step, it goes for whoever
        // triggered the counter, since the step is already 2 when it starts.
        if (selected == Attack.ECLIPSE_LANCE) actor = selection.stream().max(Comparator.comparingDouble(Entity::getY)).orElse(actor);
        if (selected == Attack.ECLIPSE_LANCE && rangeCounterStep == 2 && rangeCounterTarget != null)
            actor = selection.stream().filter(a -> a.getUUID().equals(rangeCounterTarget)).findFirst().orElse(actor);
        LivingEntity chosen = actor;
        LivingEntity other = selection.stream()
                .filter(a -> a != chosen && (!selected.cinematic() || CinematicService.canCapture(a))).findFirst().orElse(null);
        if ((selected == Attack.DUAL_SMASH || SwordAction.main(selected)) && other != null) {
            // Order the pair along the boss's local lateral axis so each hand
            // takes the target on its own side.
            double yaw = Math.toRadians(boss.getYRot());
            double c = Math.cos(yaw), s = Math.sin(yaw);
            double ax = (actor.getX() - boss.getX()) * c + (actor.getZ() - boss.getZ()) * s;
            double bx = (other.getX() - boss.getX()) * c + (other.getZ() - boss.getZ()) * s;
            if (ax < bx) { LivingEntity swap = actor; actor = other; other = swap; }
        }
        castOrigin = boss.position();
        target = actor.getUUID();
        secondTarget = other == null ? null : other.getUUID();
        previewObserver = preview == null ? null : preview.getUUID();
        // The aim is pulled in to arena radius minus 6. For example, with radius 40, a target 50
        // blocks out gives scale 34/50 = 0.68.
        double dx = actor.getX() - boss.getX(), dz = actor.getZ() - boss.getZ();
        double distance = Math.hypot(dx, dz);
        double reach = boss.arenaRadius() - 6;
        double scale = distance > reach ? reach / distance : 1.0;
        aim = new Vec3(boss.getX() + dx * scale, boss.arenaAnchor().y, boss.getZ() + dz * scale);
        angle = Math.atan2(aim.z - boss.getZ(), aim.x - boss.getX());
        // The cinders' centre is moved to a spot inside radius minus 14 that keeps 12 blocks clear
        // of the boss body.
        if (selected == Attack.ORBITING_CINDERS) {
            Vec3 center = boss.arenaAnchor();
            Vec3 body = boss.position().subtract(center);
            Vec3 rel = aim.subtract(center);
            var safe = ObjectivePlacement.safe(new CinematicMath.Point(rel.x, 0, rel.z),
                    boss.arenaRadius() - 14, body.x, body.z, 12);
            aim = center.add(safe.x(), 0, safe.z());
        }
        if (selected == Attack.ECLIPSE_LANCE || selected == Attack.HORIZON_SNARE) aim = actor.position().add(0, 1, 0);
        // The lance runs from the core strike point through the target to
        // beyond the arena edge.
        if (selected == Attack.ECLIPSE_LANCE) {
            Vec3 chest = boss.coreStrikePoint();
            aim = chest.add(aim.subtract(chest).normalize().scale(boss.arenaRadius() + 20));
        }
        // Default marks sit at chest height over up to six actors; some attacks replace them
        // below.
        marks = actors.stream().limit(6).map(a -> a.position().add(0, 1, 0)).toList();
        if (selected == Attack.EMBER_EDICT) marks = (active.isEmpty() ? actors : active).stream()
                .limit(6)
                .map(a -> new Vec3(a.getX(), boss.arenaAnchor().y, a.getZ())).toList();
        if (SkillCheckMath.exclusive(selected)) ArchitectBoltEntity.clearOwner(boss);
        if (selected == Attack.RUNE_RECKONING) {
            List<? extends LivingEntity> participants = active.isEmpty() ? actors : active;
            List<CinematicMath.Point> points = participants.stream()
                    .map(member -> new CinematicMath.Point(member.getX() - boss.arenaAnchor().x, 0,
                            member.getZ() - boss.arenaAnchor().z)).toList();
            Vec3 body = boss.position().subtract(boss.arenaAnchor());
            // Rune marks are routes computed from every participant's position relative to the
            // anchor, not capped at six.
            marks = RuneSequence.routes(points, boss.arenaRadius(), body.x, body.z).stream()
                    .map(route -> boss.arenaAnchor().add(route.x(), route.y(), route.z())).toList();
        }
        rescueDamage = 0;
        // Timing scales with the number of active players (at least 1) and the stage.
        timing = selected.timing(Math.max(1, active.size()), boss.encounter().phase().stage());
        if (ReleaseEdition.VANILLA_FRIENDLY) {
            timing = NetheriteBalance.timing(selected, timing);
        }
        if (selected == Attack.CINDER_TITHE) {
            // The tithe's active length comes from config by player count.
            timing = new Attack.Timing(timing.windup(), ArchitectConfig.titheTicks(active.size(),
                    ReleaseEdition.VANILLA_FRIENDLY), timing.recovery());
        }
        if (selected == Attack.DYSON_SHELL) {
            timing = new Attack.Timing(timing.windup(), HazardMath.dysonActiveTicks(boss.arenaRadius()), timing.recovery());
        }
        if (selected == Attack.WORLD_BREAKER) timing = new Attack.Timing(timing.windup(), CelestialHazards.breakerActiveTicks(boss.arenaRadius()), timing.recovery());
        // The deterministic seed lets the same temperament replay the same layouts. These three
        // hazard attacks draw a random seed instead.
        patternSeed = EncounterPatterns.seed(boss.encounter().phase().stage(), pattern, temperamentSeed);
        if (selected == Attack.WORLD_BREAKER || selected == Attack.DYSON_SHELL || selected == Attack.CINDER_TITHE) {
            patternSeed = boss.getRandom().nextLong();
        }
        if (selected == Attack.COLOSSUS_LEAP) {
            // The landing is predicted where the target will stand at the impact tick (wind-up
            // plus 36), and is then kept inside the arena by ColossusMath.
            Vec3 feet = futureFeet(actor, timing.windup() + 36);
            Vec3 center = boss.arenaAnchor();
            CinematicMath.Point land = ColossusMath.landing(boss.getX(), boss.getZ(), feet.x, feet.z,
                    center.x, center.z, boss.arenaRadius());
            aim = new Vec3(land.x(), center.y, land.z());
            angle = Math.atan2(aim.z - boss.getZ(), aim.x - boss.getX());
        }
        sweepHandValid = false;
        if (selected == Attack.INVERSION_PROTOCOL) {
            // One safe circle is placed near each of up to six actors, kept 4.6 blocks from the
            // body. Clients get the inversion effect for wind-up plus active ticks and a camera
            // control burst within radius plus 20.
            ArrayList<Vec3> safe = new ArrayList<>();
            for (LivingEntity p : actors.stream().limit(6).toList()) {
                Vec3 rel = p.position().subtract(boss.arenaAnchor());
                Vec3 body = boss.position().subtract(boss.arenaAnchor());
                var q = ObjectivePlacement.safe(InversionTrial.nearActor(rel.x, rel.z,
                        boss.arenaRadius()), boss.arenaRadius(), body.x, body.z, 4.6);
                safe.add(boss.arenaAnchor().add(q.x(), 0, q.z()));
            }
            marks = List.copyOf(safe);
            ArchitectNetwork.tracking(boss, new ThermalInversionPacket(boss.getUUID(), boss.level().dimension().identifier(), timing.windup() + timing.active()));
            for (ServerPlayer viewer : ((ServerLevel) boss.level()).players()) if (viewer.position().subtract(boss.arenaAnchor()).horizontalDistanceSqr() < Math.pow(boss.arenaRadius() + 20, 2))
                ArchitectNetwork.send(viewer, new ControlPacket(boss.getUUID(), boss.level().dimension().identifier(), boss.position(), 24, 3, 0.55F));
        }
        // Recomputed here because patternSeed is settled only at this point.
        if (selected == Attack.DYSON_SHELL) timing = new Attack.Timing(timing.windup(), HazardMath.dysonActiveTicks(boss.arenaRadius(), patternSeed), timing.recovery());
        // Recovery is scaled, but it never drops below the smaller of 38 and the base. For
        // example, base 50 × 0.5 = 25 is raised to 38, while base 30 × 0.5 = 15 stays at 30. A
        // multiplier above 1 lengthens recovery freely.
        if (!selected.cinematic() && !SkillCheckMath.exclusive(selected) && timing.recovery() > 0) {
            int stage = boss.encounter().phase().stage();
            double recovery = (stage == 4 ? ArchitectConfig.FINAL_RECOVERY_MULTIPLIER.get() : ArchitectConfig.RECOVERY_MULTIPLIER.get()) * PressureRamp.recoveryScale(stage);
            timing = new Attack.Timing(timing.windup(), timing.active(),
                    Math.max(Math.min(38, timing.recovery()), (int) Math.round(timing.recovery() * recovery)));
        }
        // The plan is made only at the opener; links reuse it even if config changes mid-combo.
        if (stringLink == 0) {
            // Only main sword attacks plan a combo, and only while attack
            // strings are enabled.
            comboPlan = SwordAction.main(selected) && ArchitectConfig.ATTACK_STRINGS.get()
                    ? SwordCombo.plan(temperamentSeed, boss.encounter().phase().stage(), pattern, selected, boss.enraged()) : null;
            // A single-link plan is no combo.
            if (comboPlan != null && comboPlan.length < 2) comboPlan = null;
        }
        boolean combo = comboPlan != null;
        // Whether another planned link follows this one.
        boolean continues = combo && stringLink < comboPlan.length - 1;
        // Links use the plan's link timing when planned, or the string policy's timing, which
        // treats the maximum link count or a non-continuing policy as the last link.
        if (stringLink > 0) {
            int stage = boss.encounter().phase().stage();
            boolean enraged = stringEnraged;
            if (combo) {
                timing = SwordCombo.linkTiming(selected, timing, !continues);
            } else {
                boolean last = stringLink >= AttackStrings.maxLinks(stage, enraged)
                        || !AttackStrings.continues(selected, stringLink, stage, pattern, enraged);
                timing = AttackStrings.linkTiming(timing, last, enraged, stage);
            }
        } else if (continues) {
            timing = SwordCombo.openerTiming(selected, timing);
        }
        // A combo link entered from a sword attack flows on from it.
        boolean swordEntry = combo && stringLink > 0 && SwordAction.main(previousAttack);
        boss.setSwordFlow(SwordAction.main(selected)
                ? SwordFlow.of(swordEntry, continues, previousAttack) : SwordFlow.NONE);
        hitWaves.clear();
        previousAttack = selected;
        // beginAttack has to come first because the dyson walls, captures and ascendant below act
        // on the started attack.
        boss.beginAttack(selected, timing, aim, angle);
        if (selected == Attack.DYSON_SHELL) dysonWalls.begin();
        boss.setCapture(0, new Vec3(actor.getX(), actor.getY(), actor.getZ()));
        boss.setCapture(1, other == null ? actor.position() : other.position());
        // A broken left lower hand moves the crush to the other side.
        boss.crushSide(boss.isPartBroken(Part.LEFT_LOWER) ? 1 : 0);
        // With the left hand gone, the target moves to the second slot so the side-1 hand reads
        // it.
        if (selected == Attack.HAND_CRUSH && boss.isPartBroken(Part.LEFT_LOWER)) {
            secondTarget = target;
            target = null;
            boss.setCapture(1, actor.position());
        }
        // Tries the parts at ordinals 3, 4, 1 and 2 in that order and keeps the first intact one.
        if (selected == Attack.ECLIPSE_LOCK) for (int i : new int[] {2, 3, 0, 1}) if (!boss.isPartBroken(Part.values()[i + 1])) {
            rangedPart = Part.values()[i + 1];
            break;
        }
        boss.ascendant().begin(selected);
        boss.referenceAttacks().begin();
        if (selected == Attack.ECLIPSE_CONDUITS)
            conduitReadyAt = boss.level().getGameTime() + ArchitectConfig.CRYSTAL_HEAL_COOLDOWN.get();
        if (selected == Attack.CINDER_TITHE) tithe.begin();
        // The dash end comes from the ascendant state begun above, and the marks show its start
        // and end.
        if (selected == Attack.CATACLYSM_DASH) { aim = boss.ascendant().dashEnd(); marks = List.of(boss.position(), aim); }
        announce("attack.scorchedarchitect." + selected.name().toLowerCase(Locale.ROOT));
        // Links warn quieter and higher-pitched than an opener; the lance has its own pitch.
        boss.level().playSound(null, boss.blockPosition(), ModContent.WARNING.get(), SoundSource.HOSTILE,
                stringLink > 0 ? 1.0F : 1.4F,
                selected == Attack.ECLIPSE_LANCE ? 1.3F
                        : stringLink > 0 ? 1.12F : 0.9F);
        ArchitectNetwork.tracking(boss, SnapshotPacket.of(boss));
    }

    /**
     * A linear lookup over actors; it returns null for a null id or a missing actor.
     */
    private LivingEntity actor(UUID id) {
        return id == null ? null : actors.stream().filter(a -> a.getUUID().equals(id)).findFirst().orElse(null);
    }

    /**
     * Reports each hand's target, its distance to the capture point and whether it is held.
     */
    public String grabStatus() {
        StringBuilder out = new StringBuilder("Grab " + boss.attack() + " age="
                + (int) boss.attackAge(0) + " / windup=" + timing.windup());
        for (int side = 0; side < 2; side++) {
            LivingEntity v = actor(side == 0 ? target : secondTarget);
            Vec3 q = boss.captureWorld(side);
            out.append(" | ").append(side == 0 ? "left" : "right").append(": ");
            if (v == null) out.append("no target");
            else out.append(v.getName().getString())
                    .append(" distance=").append(String.format(Locale.ROOT, "%.2f", v.position().distanceTo(q)))
                    .append(" held=").append(CinematicService.isHeld(v));
        }
        return out.toString();
    }

    /**
     * A hand can grab only if it is intact, its victim is in the column and capturable, the second
     * hand has a distinct victim, and the victim is within 3.25 blocks horizontally and 3
     * vertically of the capture point.
     */
    private boolean capturable(int side) {
        if (boss.isPartBroken(side == 0 ? Part.LEFT_LOWER : Part.RIGHT_LOWER)) return false;
        LivingEntity victim = actor(side == 0 ? target : secondTarget);
        if (victim == null || !inColumn(victim) || !CinematicService.canCapture(victim)) return false;
        if (side == 1 && java.util.Objects.equals(target, secondTarget)) return false;
        Vec3 lock = boss.captureWorld(side);
        return Math.hypot(victim.getX() - lock.x, victim.getZ() - lock.z) <= 3.25
                && Math.abs(victim.getY() - lock.y) <= 3.0;
    }

    private boolean capture(int side) {
        if (!capturable(side)) return false;
        LivingEntity victim = actor(side == 0 ? target : secondTarget);
        CinematicKind kind = boss.attack() == Attack.DUAL_SMASH ? CinematicKind.DUAL_SMASH : CinematicKind.HAND_CRUSH;
        boolean held = CinematicService.begin(boss, victim, kind, side, false);
        if (held) FeelCues.grabSnap(boss, victim);
        // The forcing player's preview is sent once and only if they are in the same level.
        if (held && previewObserver != null) {
            ServerPlayer p = ((ServerLevel) boss.level()).getServer().getPlayerList().getPlayer(previewObserver);
            if (p != null && p.level() == boss.level()) CinematicService.preview(boss, p, victim, kind, side, 108);
            previewObserver = null;
        }
        return held;
    }

    /**
     * Hand crush tries its one side. A dual smash with one reachable side becomes a single crush
     * on it; if both were reachable but only one grab held, it becomes a single crush as well.
     */
    private void beginGrab() {
        boolean left = capturable(0), right = boss.attack() == Attack.DUAL_SMASH && capturable(1);
        if (boss.attack() == Attack.HAND_CRUSH) {
            if (!capture(boss.crushSide())) missGrab();
            return;
        }
        if (!left && !right) { missGrab(); return; }
        if (left != right) {
            int side = left ? 0 : 1;
            // The wind-up is kept but the active and recovery lengths switch to the hand crush's,
            // so the fight does not wait on an empty second hand.
            timing = new Attack.Timing(timing.windup(), Attack.HAND_CRUSH.active, Attack.HAND_CRUSH.recovery);
            boss.singleCrush(side, timing);
            if (side == 0) secondTarget = null; else target = null;
            if (!capture(side)) missGrab();
            else ArchitectNetwork.tracking(boss, SnapshotPacket.of(boss));
            return;
        }

        boolean leftHeld = capture(0);
        boolean rightHeld = capture(1);
        if (!leftHeld && !rightHeld) missGrab();
        else if (leftHeld != rightHeld) {
            int side = leftHeld ? 0 : 1;
            timing = new Attack.Timing(timing.windup(), Attack.HAND_CRUSH.active, Attack.HAND_CRUSH.recovery);
            boss.singleCrush(side, timing);
            CinematicService.crushOnly(boss, side);
            if (side == 0) secondTarget = null; else target = null;
            ArchitectNetwork.tracking(boss, SnapshotPacket.of(boss));
        }
    }

    /**
     * A failed grab ends the attack with a 14-tick pause.
     */
    private void missGrab() {
        cancelAttack(14);
        ArchitectNetwork.tracking(boss, SnapshotPacket.of(boss));
    }

    /**
     * Applies the running attack's effects for one active tick. Hits skip actors outside the
     * column or held by a cinematic; multi-wave attacks record hit bits in hitWaves.
     */
    private void execute(int elapsed) {
        boss.ascendant().active(elapsed);
        switch (boss.attack()) {
            case DUAL_SMASH -> {
                if (elapsed == 0) { beginGrab(); return; }
                // The grab's slam lands 54 ticks into the active window.
                if (elapsed == 54) impact(boss.gripWorld(0, boss.attackAge(0)), 0.55F);
            }
            case INVERSION_PROTOCOL -> {
                // On the first tick, anyone not within 3.25 blocks of a mark, or outside 1.5 below
                // to 56 above the anchor, fails. Actors held by a cinematic or tableau are exempt.
                if (elapsed == 0) for (LivingEntity p : actors) if (EncounterDamage.valid(p)
                        && !CinematicService.isHeld(p) && !CinematicService.tableauHeld(p)) {
                    Vec3 rel = p.position().subtract(boss.arenaAnchor());
                    boolean safe = rel.y >= -1.5 && rel.y <= 56 && marks.stream()
                            .anyMatch(m -> p.position().subtract(m).horizontalDistanceSqr() <= Math.pow(3.25, 2));
                    if (!safe) {
                        InversionMarks.fail(boss, p, boss.attackStart());
                        // Damage is applied only if the failure left the actor alive.
                        if (p.isAlive()) EncounterDamage.hit(boss, p, 0.4, 8.0F, true);
                    }
                }
            }
            case HAND_CRUSH -> {
                if (elapsed == 0) { beginGrab(); return; }
                if (elapsed == 54) impact(boss.position().add(0, 10, 8), 0.4F);
            }
            case GRAVITIC_GRASP -> {
                if (elapsed == 0) {
                    LivingEntity grip = actor(target);
                    // Only players can be gripped; they must be within 3 blocks of aim height and
                    // inside a 4-block circle around the aim.
                    boolean held = grip instanceof ServerPlayer p
                            && inColumn(p) && CelestialHazards.withinHeight(p.getY() - aim.y, 3)
                            && HazardMath.circleHit(p.getX() - aim.x, p.getZ() - aim.z, 4.0)
                            && PlayerControlService.lock(boss, p, 80, true);
                    if (!held) { missGrab(); }
                }
            }
            case FURNACE_PURGE -> {
                if (elapsed == 0) {
                    for (LivingEntity p : actors) if (inColumn(p) && !CinematicService.isHeld(p)
                            && CombatMath.purge(p.getX() - castOrigin.x, p.getZ() - castOrigin.z, p.getY() - boss.arenaAnchor().y))
                        EncounterDamage.hit(boss, p, 0.8, 16.0F, true);
                    impact(castOrigin.add(0, 1, 0), 0.45F);
                }
            }
            case SEISMIC_RING -> {
                // The ring can hit each actor once per cast as the pulse expands with elapsed.
                for (LivingEntity p : actors) if (inColumn(p) && !CinematicService.isHeld(p) && !hitWaves.containsKey(p.getUUID())
                        && CombatMath.pulse(p.getX() - castOrigin.x, p.getZ() - castOrigin.z, p.getY() - boss.arenaAnchor().y, elapsed, boss.arenaRadius())) {
                    hitWaves.put(p.getUUID(), 1);
                    EncounterDamage.fracturingHit(boss, p, 0.55, 12.0F);
                }
                if (elapsed == 0) impact(boss.position(), 0.25F);
            }
            case SEARING_LANCE -> {
                if (elapsed == 0) {
                    // The lance only hits actors no higher than 6 above the anchor.
                    for (LivingEntity p : actors) if (inColumn(p) && !CinematicService.isHeld(p) && p.getY() <= boss.arenaAnchor().y + 6
                            && HazardMath.lanceHit(p.getX() - castOrigin.x, p.getZ() - castOrigin.z, angle, boss.arenaRadius(), 2.5))
                        EncounterDamage.hit(boss, p, 0.55, 12, true);
                    impact(castOrigin.add(Math.cos(angle) * 10, 1, Math.sin(angle) * 10), 0.2F);
                }
            }
            case RIFT_CROSS -> {
                // Three beams at elapsed 0, 64 and 128 use wave bits 1, 2 and 4, so one actor can
                // be hit by each beam once.
                if (elapsed % 64 == 0 && elapsed <= 128) {
                    int beat = elapsed / 64; int wave = 1 << beat; double beamAngle = RiftSequence.angle(angle, beat);
                    for (LivingEntity p : actors) if (inColumn(p) && !CinematicService.isHeld(p)
                            && (hitWaves.getOrDefault(p.getUUID(), 0) & wave) == 0
                            && CelestialHazards.withinHeight(p.getY() - boss.arenaAnchor().y, 16)
                            && RiftSequence.hit(p.getX() - castOrigin.x, p.getZ() - castOrigin.z, beamAngle, boss.arenaRadius())) {
                        hitWaves.merge(p.getUUID(), wave, (a, b) -> a | b);
                        EncounterDamage.fracturingHit(boss, p, 0.38, 9);
                    }
                    impact(castOrigin.add(0, 3, 0), 0.35F);
                }
            }
            case STARFALL -> {
                // Each mark falls at its own tick; the shared flag means an actor takes at most
                // one starfall hit per cast.
                for (int i = 0; i < marks.size(); i++) if (elapsed == CelestialHazards.markImpact(i)) {
                    Vec3 mark = marks.get(i);
                    for (LivingEntity p : actors) if (inColumn(p) && !CinematicService.isHeld(p)
                            && !hitWaves.containsKey(p.getUUID())
                            && CelestialHazards.sphere(point(p.position().add(0, 1, 0)), point(mark), 4.25)) {
                        hitWaves.put(p.getUUID(), 1);
                        EncounterDamage.hit(boss, p, 0.48, 11.0F, true);
                    }
                    impact(mark, 0.23F);
                }
            }
            case ECLIPSE_LANCE -> {
                if (elapsed == 0) {
                    // The beam runs from the core strike point to the aim stored in start.
                    Vec3 start = boss.coreStrikePoint(), end = aim;
                    for (LivingEntity p : actors) if (inColumn(p) && !CinematicService.isHeld(p)
                            && CelestialHazards.beam(point(p.position().add(0, 1, 0)), point(start), point(end),
                            2.4))
                        EncounterDamage.hit(boss, p, 0.56, 13.0F, true);
                    impact(aim, 0.32F);
                }
            }
            case HORIZON_SNARE -> {
                if (elapsed == 0) {
                    LivingEntity p = actor(target);
                    if (p != null && inColumn(p) && CinematicService.canCapture(p)
                            && CelestialHazards.sphere(point(p.position().add(0, 1, 0)), point(aim),
                            4.25)
                            && CinematicService.begin(boss, p, CinematicKind.HORIZON_SNARE, 0, false)) {
                        announce("message.scorchedarchitect.rescue_core");
                        ArchitectNetwork.tracking(boss, SnapshotPacket.of(boss));
                        boss.level().playSound(null, p.blockPosition(), ModContent.SNARE_LATCH.get(), SoundSource.HOSTILE, 1.8F, 1.0F);
                        if (previewObserver != null) {
                            ServerPlayer viewer = ((ServerLevel) boss.level()).getServer().getPlayerList().getPlayer(previewObserver);
                            if (viewer != null) CinematicService.preview(boss, viewer, p, CinematicKind.HORIZON_SNARE, 0, 88);
                            previewObserver = null;
                        }
                    }
                    // Without a lease after the attempt the snare counts as a miss.
                    if (!CinematicService.hasCombatLease(boss)) missGrab();
                }
            }
            case EXTINCTION_SPIRAL -> {
                // Each 28-tick wave gets its own bit, capped at bit 10. For example, elapsed 300
                // and 330 both map to bit 10, so those waves share one hit.
                int wave = elapsed / 28, bit = 1 << Math.min(10, wave);
                for (LivingEntity p : actors) if (inColumn(p) && !CinematicService.isHeld(p) && (hitWaves.getOrDefault(p.getUUID(), 0) & bit) == 0
                        && CelestialHazards.withinHeight(p.getY() - boss.arenaAnchor().y, 22)
                        && CelestialHazards.spiral(p.getX() - castOrigin.x, p.getZ() - castOrigin.z, angle, elapsed, boss.arenaRadius())) {
                    hitWaves.merge(p.getUUID(), bit, (a, b) -> a | b);
                    EncounterDamage.hit(boss, p, 0.42, 10.0F, true);
                }
                if (elapsed % 28 == 0) impact(castOrigin.add(0, 12, 0), 0.18F);
            }
            case WORLD_BREAKER -> {
                for (LivingEntity p : actors) if (inColumn(p) && !CinematicService.isHeld(p)) {
                    int mask = hitWaves.getOrDefault(p.getUUID(), 0);
                    // Up to three breaker waves can hit an actor within the same tick; the mask is
                    // written back after each check.
                    for (int wave = 0; wave < 3; wave++) if ((mask & (1 << wave)) == 0 && CelestialHazards.breaker(p.getX() - castOrigin.x,
                            p.getZ() - castOrigin.z, p.getY() - boss.arenaAnchor().y, elapsed, wave, boss.arenaRadius(), angle, patternSeed)) {
                        mask |= 1 << wave; EncounterDamage.hit(boss, p, 0.52, 12.0F, true);
                    }
                    hitWaves.put(p.getUUID(), mask);
                }
                if (elapsed % 56 == 0) impact(castOrigin.add(0, 1, 0), 0.42F);
            }
            case ASHEN_VOLLEY -> {
                if (elapsed % 24 == 0) {
                    // Volleys come every 24 ticks from alternating sides, one bolt per in-column
                    // actor up to six. Each bolt goes to the mark at the same index, clamped to
                    // the last mark.
                    int side = (elapsed / 24) & 1; Vec3 start = castOrigin.add(side == 0 ? 6 : -6, 12, 1);
                    int count = 0; for (LivingEntity actor : actors) if (inColumn(actor) && !CinematicService.isHeld(actor) && count++ < 6) {
                        Vec3 point = marks.get(Math.min(count - 1, marks.size() - 1));
                        ArchitectBoltEntity.launch(boss, start, point.subtract(start), 1.15, ShieldRules.Hit.LIGHT_VOLLEY);
                    }
                }
            }
            case HELLFIRE_SALVO -> {
                if (elapsed % 28 == 0) {
                    Vec3 from = castOrigin.add(elapsed / 28 % 2 == 0 ? 4 : -4, 14, 1);
                    for (Vec3 mark : marks) {
                        Vec3 dir = mark.subtract(from).normalize();
                        // Each mark gets three bolts spread by 0.22 radians either side of
                        // straight.
                        for (double spread : new double[] {-0.22, 0, 0.22})
                            ArchitectBoltEntity.launch(boss, from, dir.yRot((float) spread), 1.1, ShieldRules.Hit.LIGHT_VOLLEY);
                    }
                }
            }
            case CINDER_SPIRAL -> {
                // Every 16 ticks, five bolts go out 72 degrees apart. The pattern spins 0.024
                // radians per tick and alternates between low (on multiples of 32) and high.
                if (elapsed % 16 == 0) {
                    double spin = angle + elapsed * 0.024;
                    for (int k = 0; k < 5; k++) {
                        double heading = spin + k * Math.PI * 2 / 5;
                        double altitude = elapsed % 32 == 0 ? 2.4 : 8.0;
                        Vec3 from = castOrigin.add(Math.cos(heading) * 5, altitude, Math.sin(heading) * 5);
                        ArchitectBoltEntity.launch(boss, from, new Vec3(Math.cos(heading), 0, Math.sin(heading)), 0.95);
                    }
                }
            }
            case DYSON_SHELL -> dyson(elapsed);
            case COLOSSUS_LEAP -> {
                // The landing hits once at 36 with bit 1; afterwards the expanding ring uses bit
                // 2, so each actor can take one of each.
                if (elapsed == 36) {
                    for (LivingEntity p : actors) if (inColumn(p) && !CinematicService.isHeld(p)
                            && (hitWaves.getOrDefault(p.getUUID(), 0) & 1) == 0
                            && ColossusMath.leapImpact(p.getX() - aim.x, p.getZ() - aim.z, p.getY() - boss.arenaAnchor().y)) {
                        hitWaves.merge(p.getUUID(), 1, (a, b) -> a | b);
                        EncounterDamage.hit(boss, p, 0.62, 14, true);
                        p.setDeltaMovement(p.position().subtract(aim).multiply(1, 0, 1).normalize().scale(0.8).add(0, 0.4, 0));
                        p.syncVelocity = true;
                    }
                    impact(aim, 0.5F);
                } else if (elapsed > 36) {
                    for (LivingEntity p : actors) if (inColumn(p) && !CinematicService.isHeld(p)
                            && (hitWaves.getOrDefault(p.getUUID(), 0) & 2) == 0
                            && ColossusMath.leapRing(p.getX() - aim.x, p.getZ() - aim.z, p.getY() - boss.arenaAnchor().y, elapsed, boss.arenaRadius())) {
                        hitWaves.merge(p.getUUID(), 2, (a, b) -> a | b);
                        EncounterDamage.fracturingHit(boss, p, 0.45, 10);
                    }
                }
            }
            case HORIZON_SWEEP -> {
                int k = ColossusMath.sweep(elapsed);
                // Between sweep segments the previous hand is forgotten, and at elapsed 0 and 28
                // it is reset, so a new swing does not draw a line from the last one.
                if (k < 0) { sweepHandValid = false; break; }
                if (elapsed == 0 || elapsed == 28) sweepHandValid = false;
                int limb = SweepMotion.limbFor(k, boss.encounter().brokenMask());
                if (limb >= 0) {
                    Vec3 hand = boss.handMuzzle(limb, 0);
                    Vec3 prev = sweepHandValid ? sweepHand : hand;
                    int bit = 1 << k;
                    // Actors hit are pushed along the hand's horizontal travel.
                    Vec3 travel = hand.subtract(prev).multiply(1, 0, 1);
                    for (LivingEntity p : actors) if (inColumn(p) && !CinematicService.isHeld(p)
                            && (hitWaves.getOrDefault(p.getUUID(), 0) & bit) == 0
                            && ColossusMath.sweepHit(p.getX(), p.getZ(), p.getY() - boss.arenaAnchor().y,
                                boss.getX(), boss.getZ(), prev.x, prev.z, hand.x, hand.z)) {
                        hitWaves.merge(p.getUUID(), bit, (a, b) -> a | b);
                        EncounterDamage.hit(boss, p, 0.5, 12, false);
                        p.setDeltaMovement(p.getDeltaMovement().add(travel.normalize().scale(0.6)).add(0, 0.3, 0));
                        p.syncVelocity = true;
                    }
                    sweepHand = hand;
                    sweepHandValid = true;
                }
            }
            case SOLAR_COLLAPSE -> {
                // The pull runs only on ticks ColossusMath selects and scales with distance from
                // the cast origin.
                if (ColossusMath.pullTick(elapsed)) for (LivingEntity p : actors) if (inColumn(p) && !CinematicService.isHeld(p)) {
                    double dx = castOrigin.x - p.getX(), dz = castOrigin.z - p.getZ(), d = Math.hypot(dx, dz);
                    double pull = ColossusMath.pull(d);
                    // Only actors near the floor are pulled in.
                    if (pull > 0 && p.getY() - boss.arenaAnchor().y <= 8) {
                        p.setDeltaMovement(p.getDeltaMovement().add(dx / d * pull, 0, dz / d * pull));
                        p.syncVelocity = true;
                    }
                }
                // The collapse hits once at 40 and throws actors outward from the origin.
                if (elapsed == 40) {
                    for (LivingEntity p : actors) if (inColumn(p) && !CinematicService.isHeld(p) && !hitWaves.containsKey(p.getUUID())
                            && ColossusMath.collapseHit(p.getX() - castOrigin.x, p.getZ() - castOrigin.z, p.getY() - boss.arenaAnchor().y)) {
                        hitWaves.put(p.getUUID(), 1);
                        EncounterDamage.hit(boss, p, 0.7, 15, true);
                        p.setDeltaMovement(p.position().subtract(castOrigin).multiply(1, 0, 1).normalize().scale(1.1).add(0, 0.5, 0));
                        p.syncVelocity = true;
                    }
                    impact(castOrigin.add(0, 1, 0), 0.6F);
                }
            }
            default -> {}
        }
    }

    private static CinematicMath.Point point(Vec3 p) { return new CinematicMath.Point(p.x, p.y, p.z); }

    /** Advances the shell walls against the current actors. */
    private void dyson(int elapsed) {
        dysonWalls.tick(actors);
        if (elapsed % 40 == 0) impact(boss.position().add(0, 10, 0), 0.2F);
    }

    /**
     * The column spans from 4 below to 64 above the anchor, in the boss's level.
     */
    private boolean inColumn(LivingEntity p) {
        return EncounterDamage.valid(p) && p.level() == boss.level()
                && p.getY() >= boss.arenaAnchor().y - 4 && p.getY() <= boss.arenaAnchor().y + 64;
    }

    /**
     * Sends sparks and sound at the point, plus a camera shake of the given strength to each
     * active player.
     */
    private void impact(Vec3 at, float shake) {
        ServerLevel level = (ServerLevel) boss.level();
        level.sendParticles(ParticleRegistry.IMPACT_SPARK.get(), at.x, at.y + 0.4, at.z, 26, 1.2, 0.3, 1.2, 0.24);
        level.playSound(null, BlockPos.containing(at), ModContent.IMPACT.get(), SoundSource.HOSTILE, 3.0F, 0.8F);
        for (ServerPlayer p : active) ArchitectNetwork.send(p, new ControlPacket(boss.getUUID(),
                level.dimension().identifier(), at, 12, 3, shake));
    }

    /**
     * Runs every 10 ticks. Outside radius plus 8, or more than 60 above the anchor, the stall
     * count grows by 10, and a warning is sent at 20. At 100 a return is attempted unless portal
     * recall is enabled.
     */
    private void enforceArena(ServerPlayer p) {
        if (!EncounterDamage.valid(p) || CinematicService.isHeld(p) || !boss.encounter().phase().combat()) return;
        Participant record = participants.get(p.getUUID());
        Vec3 center = boss.arenaAnchor();
        double flat = Math.hypot(p.getX() - center.x, p.getZ() - center.z);
        boolean stalled = flat > boss.arenaRadius() + 8 || p.getY() > center.y + 60;
        if (!stalled) { record.stalled = 0;
            // The safe spot is refreshed only near the floor (within 8 above) and only where the
            // player can stand.
            if (p.getY() <= center.y + 8 && SafePositions.canStand(p, p.position())) record.safe = p.position();
            return; }
        record.stalled += 10;
        if (record.stalled == 20)
            p.sendSystemMessage(Component.translatable("message.scorchedarchitect.return_warning"));
        if (record.stalled < 100 || ArchitectConfig.PORTAL_RECALL.get()) return;
        SafePositions.findReturn(p, record.safe, center).ifPresent(at -> {
            if (ArchitectConfig.BREAK_PILLARS.get()) breakPillar(p);
            p.connection.teleport(at.x, at.y, at.z, p.getYRot(), p.getXRot());
            p.setDeltaMovement(Vec3.ZERO);
            p.fallDistance = 0;
        });
        // Reset even when no return spot was found, so the next attempt waits another 100 ticks.
        record.stalled = 0;
    }

    /** Consequence for deliberately retreating, clearly communicated and
     *  confined to the departing column. */
    private void breakPillar(ServerPlayer p) {
        ServerLevel level = (ServerLevel) boss.level();
        if (!EventHooks.canEntityGrief(level, boss)) return;
        for (int i = 1; i <= 3; i++) {
            BlockPos pos = p.blockPosition().below(i);
            if (pos.getY() <= boss.arenaAnchor().y || !level.hasChunkAt(pos)) continue;
            BlockState state = level.getBlockState(pos);
            // Indestructible blocks (negative destroy speed) are never broken.
            if (!state.isAir()
                    && !state.hasBlockEntity()
                    && state.getDestroySpeed(level, pos) >= 0
                    && state.canEntityDestroy(level, pos, boss)
                    && EventHooks.onEntityDestroyBlock(boss, pos, state))
                level.destroyBlock(pos, false, boss);
        }
    }

    /**
     * Cancels with a 12-tick pause, resets the counters, camping and the ranged counter, rolls a
     * temperament when construction starts, and picks the stage opener.
     */
    public void phaseChanged(Phase previous, Phase next) {
        cancelAttack(12);
        if (next != Phase.DESPERATION && next != Phase.CORE_EXPOSED) PlayerControlService.releaseOwner(boss);
        // Desperation starts from a random pattern in 0 to 15; other phases start from 0.
        pattern = next == Phase.DESPERATION ? boss.getRandom().nextInt(16) : 0;
        distantDamage = 0; rangeCounterStep = 0; rangeCounterAfter = 0; rangeCounterTarget = null;
        if (next != Phase.CORE_EXPOSED) FireStormTrial.clear(boss);
        // Camping counts restart with every phase.
        camping.clear();
        inversionOpening = next == Phase.INVERSION;
        // Roll a new temperament when construction begins from the intro or
        // dormancy, or when no temperament has been rolled yet.
        if (next == Phase.CONSTRUCTION && (previous == Phase.INTRO || previous == Phase.DORMANT || temperamentSeed == 0L))
            rollTemperament();
        stageOpener = next.combat() ? temperament().opener(next.stage()) : Attack.NONE;
        announce("phase.scorchedarchitect." + next.name().toLowerCase(Locale.ROOT));
        ArchitectNetwork.tracking(boss, SnapshotPacket.of(boss));
    }

    /** No-op: announcement keys are not sent anywhere. */
    private void announce(String key) {
    }

    /**
     * Tears down every per-attack effect and target. Outside a combo hand-off it also ends the
     * combo; cooldown sets the pause before the next choice.
     */
    public void cancelAttack(int cooldown) {
        // Outside a chain, cancelling also ends the combo.
        if (!chaining) { stringLink = 0; stringEnraged = false; comboPlan = null; }
        sweepHandValid = false;
        boss.referenceAttacks().clear();
        dysonWalls.clear();
        tithe.clear();
        boss.independentHands().clear();
        ArchitectBoltEntity.clearOwner(boss);
        ArchitectRubbleEntity.clearOwner(boss);
        CinematicService.releaseCombatOwner(boss);
        PlayerControlService.releaseAttack(boss);
        boss.clearAttack();
        timing = new Attack.Timing(0, 0, 0);
        hitWaves.clear();
        marks = List.of();
        rescueDamage = 0;
        previewObserver = null;
        secondTarget = null;
        target = null;
        this.cooldown = cooldown;
    }

    private void finishTrial() {
        // Desperation resumes after 1 tick; other phases wait 12.
        cancelAttack(boss.encounter().phase() == Phase.DESPERATION ? 1 : 12);
        ArchitectNetwork.tracking(boss, SnapshotPacket.of(boss));
    }

    /**
     * Control locks are released before cancelAttack clears attack state. A fresh temperament is
     * rolled and the boss bar emptied.
     */
    public void reset() {
        conduitReadyAt = 0;
        distantDamage = 0; rangeCounterStep = 0; rangeCounterAfter = 0; rangeCounterTarget = null;
        FireStormTrial.clear(boss);
        SoloSupport.clear(boss);
        lifecycle.clear();
        sampledPositions.clear();
        aimPressure.clear();
        stationaryActors = 0;
        PlayerControlService.releaseOwner(boss);
        cancelAttack(40);
        participants.clear();
        active = List.of();
        actors = List.of();
        camping.clear();
        posture.reset();
        rage.reset();
        if (boss.enraged()) boss.endEnrage();
        // A reset fight gets a fresh temperament.
        rollTemperament();
        stageOpener = Attack.NONE;
        firstLeapShown = false;
        boss.bossEvent().removeAllPlayers();
        previousAttack = Attack.NONE;
        targetCursor = 0;
        pattern = 0;
        // Set one past the configured wipe ticks.
        emptyTicks = ArchitectConfig.WIPE_TICKS.get() + 1;
    }

    /**
     * Stores participants with any safe spot, the pattern, the conduit cooldown as ticks
     * remaining, and the temperament seed.
     */
    public void save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Participant> entry : participants.entrySet()) {
            CompoundTag p = new CompoundTag();
            p.store("Id", UUIDUtil.CODEC, entry.getKey());
            if (entry.getValue().safe != null) {
                Vec3 v = entry.getValue().safe; p.putDouble("X", v.x); p.putDouble("Y", v.y); p.putDouble("Z", v.z); p.putBoolean("HasSafe", true);
            }
            list.add(p);
        }
        tag.put("Participants", list);
        tag.putInt("AttackPattern", pattern);
        // Stored as remaining ticks, so it carries over even if the game time differs on load.
        tag.putLong("ConduitCooldownRemaining", Math.max(0, conduitReadyAt - boss.level().getGameTime()));
        tag.putLong("TemperamentSeed", temperamentSeed);
    }

    public void load(CompoundTag tag) {
        // The remaining cooldown is clamped to 0 to 24_000 ticks and rebased on the current game
        // time.
        conduitReadyAt = boss.level().getGameTime() + Math.max(0, Math.min(24_000, tag.getLongOr("ConduitCooldownRemaining", 0)));
        participants.clear();
        active = List.of();
        ListTag list = tag.getListOrEmpty("Participants");
        // At most 64 entries are read, matching the join cap; entries without an id are skipped.
        for (int i = 0; i < Math.min(64, list.size()); i++) {
            CompoundTag p = list.getCompoundOrEmpty(i);
            if (p.read("Id", UUIDUtil.CODEC).isPresent()) {
                Vec3 v = p.getBooleanOr("HasSafe", false) ? new Vec3(p.getDoubleOr("X", 0), p.getDoubleOr("Y", 0), p.getDoubleOr("Z", 0)) : null;
                participants.put(p.read("Id", UUIDUtil.CODEC).orElseThrow(), new Participant(v));
            }
        }
        // Mid-attack state is not saved; a loaded boss starts idle.
        cancelAttack(40);
        // Without a saved pattern, stage 4 starts from a random value in 0 to 15, like
        // desperation.
        pattern = tag.contains("AttackPattern") ? tag.getIntOr("AttackPattern", 0)
                : boss.encounter().phase().stage() == 4 ? boss.getRandom().nextInt(16) : 0;
        emptyTicks = 0;
        // A missing seed is rolled only once combat is underway.
        temperamentSeed = tag.contains("TemperamentSeed") ? tag.getLongOr("TemperamentSeed", 0L) : 0L;
        if (temperamentSeed == 0L && boss.encounter().phase().combat()) rollTemperament();
    }
}
