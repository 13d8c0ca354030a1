/*
 * Runs a per-player boss trial phase, keeping each player's state in a persistent-data compound
 * that records which boss owns it. tick is called with the boss each tick. It holds the boss at
 * its anchor, enrolls new players by saving their flight abilities and glide start and end points,
 * then after a 240-tick grace hands each player to challenge and applies storm hits. challenge
 * runs periodic echo waves, starts trials through startCheck, scores them in tickCheck and fires
 * bolt volleys in the gaps. Passed trials set bits in a six-bit mask that gates core flight and
 * canFinish. The event handlers count sentinel kills, police flight after each player tick, and
 * call restore to undo everything.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.FireStorm;
import com.dorrolia.scorchedarchitect.core.HazardMath;
import com.dorrolia.scorchedarchitect.core.MotionCurves;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.PyrePattern;
import com.dorrolia.scorchedarchitect.entity.ArchitectBoltEntity;
import com.dorrolia.scorchedarchitect.entity.CinderSentinelEntity;
import com.dorrolia.scorchedarchitect.entity.PyreCountersealEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.port.ClientDispatch;
import com.dorrolia.scorchedarchitect.port.PortPlayers;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class FireStormTrial {
    /**
     * Persistent-data key for the per-player compound. Its "Owner" UUID ties the compound to one
     * boss, and every reader checks that UUID before trusting the rest.
     */
    private static final String KEY = "ArchitectFireMaze";

    private FireStormTrial() {
    }

    /**
     * age is phase ticks. The first 240 are an entry window, and the storm clock passed to
     * FireStorm and challenge is age - 240.
     */
    public static void tick(ScorchedArchitectEntity boss) {
        ServerLevel level = (ServerLevel) boss.level();
        int age = boss.encounter().phaseTicks();
        // At the storm time where FireStorm.echoAge reports -60, every bolt owned by the boss is
        // cleared.
        if (age >= 240 && FireStorm.echoAge(age - 240) == -60) ArchitectBoltEntity.clearOwner(boss);
        if (age > 240 && FireStorm.tideTakesRing(age - 240)) {
            level.playSound(null, boss.blockPosition(), ModContent.WARNING.get(), SoundSource.HOSTILE, 1.6F, 0.55F);
            if (ArchitectConfig.ATTACK_HINTS.get())
                for (ServerPlayer p : boss.combat().activePlayers())
                    p.sendOverlayMessage(Component.literal("THE STORM CLOSES — the fire takes another ring."));
        }
        // For the first 60 ticks the boss closes 12% of its remaining gap to the anchor each tick
        // (10 blocks away becomes 8.8 after one tick); after that it is pinned there.
        if (age < 60) boss.setPos(boss.position().lerp(boss.arenaAnchor(), 0.12));
        else boss.setPos(boss.arenaAnchor());
        for (ServerPlayer p : boss.combat().activePlayers()) {
            TrialFlight.restore(p);
            CompoundTag n = p.getPersistentData().getCompoundOrEmpty(KEY);
            // A player is enrolled when the compound has no owner or another boss's UUID. A
            // leftover compound is restored first, so the earlier boss's saved abilities and
            // spawned entities are handled before being overwritten.
            if (n.read("Owner", UUIDUtil.CODEC).isEmpty() || !n.read("Owner", UUIDUtil.CODEC).orElseThrow().equals(boss.getUUID())) {
                if (!n.isEmpty()) restore(p);
                n = new CompoundTag();
                n.store("Owner", UUIDUtil.CODEC, boss.getUUID());
                // Saved so restore can put the player's flight abilities back when the trial ends.
                n.putBoolean("MayFly", p.getAbilities().mayfly);
                n.putBoolean("Flying", p.getAbilities().flying);
                // Entered drives both the 55-tick glide and this player's own 240-tick grace
                // before challenge runs.
                n.putLong("Entered", level.getGameTime());
                n.putDouble("StartX", p.getX());
                n.putDouble("StartY", p.getY());
                n.putDouble("StartZ", p.getZ());
                // Horizontal offset from the anchor. A player within 1 block of it defaults to the
                // +Z direction so atan2 gets a usable heading.
                Vec3 radial = p.position().subtract(boss.arenaAnchor()).multiply(1.0, 0.0, 1.0);
                if (radial.lengthSqr() < 1.0) radial = new Vec3(0.0, 0.0, 1.0);
                // Pick whichever side of the gate axis the player is already on, then place them near the rim.
                double heading = Math.atan2(radial.z, radial.x), gate = FireStorm.gapAngle(3, 0.0);
                // The player goes to the gate angle if their heading is within 90 degrees of it,
                // otherwise to the opposite side. Example: gate 0 and heading 2.5 rad gives way =
                // PI.
                double way = Math.abs(HazardMath.wrap(heading - gate)) <= Math.PI / 2.0 ? gate : gate + Math.PI;
                // Rim target sits 2 blocks inside the arena radius along the chosen angle; if
                // SafePositions finds no spot, the player's current position is used.
                Vec3 edge = boss.arenaAnchor().add(Math.cos(way) * (boss.arenaRadius() - 2.0), 0.0, Math.sin(way) * (boss.arenaRadius() - 2.0));
                edge = SafePositions.findReturn(p, edge, boss.arenaAnchor()).orElse(p.position());
                n.putDouble("X", edge.x);
                n.putDouble("Y", edge.y);
                n.putDouble("Z", edge.z);
                p.getPersistentData().put(KEY, n);
                if (ArchitectConfig.ATTACK_HINTS.get())
                    p.sendOverlayMessage(Component.literal("FIRE STORM — complete six trials to break six seals."));
            }
            // Called for its side effect: it writes TrialMask from the older fields if the key is
            // missing.
            trialMask(n);
            // A missing Entered reads as 0, which makes since very large and skips the glide.
            long since = level.getGameTime() - n.getLongOr("Entered", 0L);
            // Both gates are needed, so a player who joins late still gets a full 240 ticks of
            // their own before trials begin.
            if (age >= 240 && since >= 240L) challenge(boss, p, n, age - 240);
            // Glide the player from where they entered to their assigned rim position.
            if (since <= 55L || age < 180) {
                // Recomputed each tick, so during this window the player is held on the eased
                // start-to-rim path.
                Vec3 start = new Vec3(n.getDoubleOr("StartX", 0.0), n.getDoubleOr("StartY", 0.0), n.getDoubleOr("StartZ", 0.0)),
                        edge = new Vec3(n.getDoubleOr("X", 0.0), n.getDoubleOr("Y", 0.0), n.getDoubleOr("Z", 0.0));
                Vec3 at = start.lerp(edge, MotionCurves.ease(since / 55.0));
                AABB box = p.getBoundingBox().move(at.subtract(p.position()));
                // The teleport happens only if the moved box is loaded, inside the world border
                // and collision-free; velocity and fall distance are still reset every tick in the
                // window.
                if (SafePositions.loaded(level, box) && level.getWorldBorder().isWithinBounds(box) && !level.getBlockCollisions(p, box).iterator().hasNext())
                    p.connection.teleport(at.x, at.y, at.z, p.getYRot(), p.getXRot());
                p.setDeltaMovement(Vec3.ZERO);
                p.fallDistance = 0.0;
            }
            // Storm damage needs both grace windows over and the NextHit cooldown expired. A
            // player in a running trial is exempt while within 6 blocks horizontally of SkillAt (4
            // blocks away is safe, 7 is not).
            if (age >= 240 && since >= 240L && level.getGameTime() >= n.getLongOr("NextHit", 0L)
                    && (!precision(n, level.getGameTime()) || !(p.position().subtract(ParallelAssault.vector(n, "SkillAt")).horizontalDistance() < 6.0))) {
                Vec3 rel = p.position().subtract(boss.arenaAnchor());
                if (FireStorm.hit(rel.x, rel.y, rel.z, age - 240, boss.arenaRadius())) {
                    // 30-tick cooldown, so standing in fire costs at most one hit per 1.5 seconds.
                    n.putLong("NextHit", level.getGameTime() + 30L);
                    EncounterDamage.hit(boss, p, 0.28, 7.0F, true);
                }
            }
        }
    }

    /**
     * age here is storm time. Order per tick: core push, echo waves (which end the method), the
     * running trial, a new trial start, then bolt volleys.
     */
    private static void challenge(ScorchedArchitectEntity boss, ServerPlayer p, CompoundTag n, int age) {
        Vec3 rel = p.position().subtract(boss.arenaAnchor());
        ServerLevel level = (ServerLevel) boss.level();
        long now = level.getGameTime();
        // A player with all six trials done may stay in the core untouched. Anyone else in the
        // core is pushed outward 0.12 per tick and still processed below.
        if (FireStorm.insideCore(rel.x, rel.z, boss.arenaRadius()) && trialMask(n) == 63) return;
        if (FireStorm.insideCore(rel.x, rel.z, boss.arenaRadius())) {
            // A player exactly at the centre has no direction, so +X is used.
            Vec3 outward = rel.multiply(1.0, 0.0, 1.0); if (outward.lengthSqr() < 0.01) outward = new Vec3(1.0, 0.0, 0.0);
            p.setDeltaMovement(p.getDeltaMovement().add(outward.normalize().scale(0.12))); p.syncVelocity = true;
        }
        // beat is the position in a 940-tick cycle. New trials may start for beats 20 to 619, and
        // volleys are telegraphed and fired only while beat is under 580.
        int beat = Math.floorMod(age, 940); n.putInt("PlayerId", p.getId());
        double distance = rel.horizontalDistance(); boolean ground = FireStorm.trialGround(distance, boss.arenaRadius());
        if (FireStorm.echo(age, boss.arenaRadius())) {
            int echo = FireStorm.echoAge(age);
            // The first echo tick of each 940-tick cycle (age 1900 is cycle 2) cancels any running
            // trial without a pass or fail. It also discards its entities, drops a pending volley
            // and resets EchoHits.
            if (!n.contains("EchoCycle") || n.getIntOr("EchoCycle", 0) != age / 940) {
                n.putInt("EchoCycle", age / 940); clearWarden(p, n); n.remove("SkillStart"); n.remove("BoltAt"); n.putInt("EchoHits", 0);
                if (ArchitectConfig.ATTACK_HINTS.get()) p.sendOverlayMessage(Component.literal("WORLD BREAKER — three waves. Jump each ridge or use the turquoise gates."));
            }
            // Only players at most 1.05 above anchor height can be hit, so jumping a ridge avoids
            // it. EchoHits holds one bit per wave, so each of the three waves damages a player at
            // most once per cycle.
            if (echo >= 0 && rel.y <= 1.05) {
                int hits = n.getIntOr("EchoHits", 0);
                for (int wave = 0; wave < 3; wave++) if ((hits & (1 << wave)) == 0 && FireStorm.echoHit(rel.x, rel.z, rel.y, echo, wave, boss.arenaRadius(), FireStorm.echoSeed(boss.getUUID(), age))) { hits |= 1 << wave; EncounterDamage.fracturingHit(boss, p, 0.24, 5.0F); }
                n.putInt("EchoHits", hits);
            } return;
        }
        if (n.contains("SkillStart")) tickCheck(boss, p, n);
        if (!n.contains("SkillStart") && trialMask(n) != 63 && now >= n.getLongOr("NextTrialAt", 0L) && beat >= 20 && beat < 620 && ground) {
            int[] order = n.getIntArray("TrialOrder").orElseGet(() -> new int[0]);
            // A missing TrialOrder reads as an empty array and fails validOrder, which produces a
            // fresh shuffle from the boss's random and resets the cursor.
            if (!PyrePattern.validOrder(order)) { order = PyrePattern.shuffledTrials(boss.getRandom().nextLong()); n.putIntArray("TrialOrder", order); n.putInt("TrialCursor", 0); }
            // Time left is the smaller of the ticks remaining before beat 620 and
            // FireStorm.roomTicks. Example: beat 500 allows at most 120. A negative index from
            // nextTrial means nothing starts.
            int available = Math.min(620 - beat, FireStorm.roomTicks(distance, age, boss.arenaRadius()));
            int index = PyrePattern.nextTrial(trialMask(n), order, n.getIntOr("TrialCursor", 0), available);
            if (index >= 0) {
                // Moves the cursor to the slot after the chosen trial, wrapping from slot 5 to 0.
                for (int i = 0; i < 6; i++) if (order[i] == index) n.putInt("TrialCursor", (i + 1) % 6);
                startCheck(boss, p, n, index);
                // startCheck removes SkillStart when it aborts for lack of space; the retry is
                // then delayed 40 ticks.
                if (!n.contains("SkillStart")) n.putLong("NextTrialAt", now + 40L);
            }
        }
        // Between trials, telegraph a bolt volley at the player and fire it after a delay.
        if (!n.contains("SkillStart") && trialMask(n) != 63 && now >= n.getLongOr("NextTrialAt", 0L) && beat < 580 && ground) {
            // When due, three bolts fire at -0.22, 0 and +0.22 rad about the vertical axis from
            // the stored aim line. The next telegraph waits 20 ticks.
            if (n.contains("BoltAt") && now >= n.getLongOr("BoltAt", 0L)) {
                Vec3 from = ParallelAssault.vector(n, "BoltFrom"), direction = ParallelAssault.vector(n, "BoltTo").subtract(from).normalize();
                for (double spread : new double[]{-0.22, 0.0, 0.22}) ArchitectBoltEntity.launch(boss, from, direction.yRot((float) spread), 0.8);
                n.remove("BoltAt"); n.putLong("NextIdleVolley", now + 20L);
            } else if (!n.contains("BoltAt") && now >= n.getLongOr("NextIdleVolley", 0L)) {
                // Telegraph: the origin is 9 blocks beyond the player, away from the anchor, and 4
                // up. It aims at chest height where the player stands now and fires 30 ticks
                // later, so moving dodges it.
                Vec3 from = p.position().add(rel.multiply(1.0, 0.0, 1.0).normalize().scale(9.0)).add(0.0, 4.0, 0.0); ParallelAssault.vector(n, "BoltFrom", from); ParallelAssault.vector(n, "BoltTo", p.position().add(0.0, 1.0, 0.0)); n.putLong("BoltAt", now + 30L);
            }
        }
    }
    private static void startCheck(ScorchedArchitectEntity boss, ServerPlayer p, CompoundTag n, int index) {
        ServerLevel level = (ServerLevel) boss.level(); clearWarden(p, n); n.remove("BoltAt");
        // index 0-5 maps to seal bit 1 << (index % 3), with indexes 3-5 forming the second layer.
        // Example: index 4 gives seal 2 and second = true.
        trialMask(n); int seal = 1 << (index % 3); boolean second = index >= 3; int kind = PyrePattern.sealKind(index);
        // SkillAt is the player's spot at anchor height, and SkillAngle is their bearing from the
        // anchor. Later trials use that bearing as the forward axis.
        Vec3 at = new Vec3(p.getX(), boss.arenaAnchor().y, p.getZ()), rel = at.subtract(boss.arenaAnchor());
        ParallelAssault.vector(n, "SkillAt", at); n.putDouble("SkillAngle", Math.atan2(rel.z, rel.x)); n.putInt("SkillKind", kind);
        if (kind == 5) n.putInt("CrouchOrder", PyrePattern.crouchOrder(boss.getRandom().nextInt(6)));
        // Resets the per-strike Passed and Failed bitmasks and the kill count. Setting SkillStart
        // marks the trial as running for tickCheck, precision and protectedCheck.
        n.putInt("SkillSeal", seal); n.putInt("Passed", 0); n.putInt("Failed", 0); n.putInt("Kills", 0); n.putInt("SecondLayerVersion", 2); n.putInt("PlayerId", p.getId()); n.putLong("SkillStart", level.getGameTime()); n.putBoolean("SecondLayer", second); n.remove("FragmentLaunch"); ArchitectBoltEntity.clearOwner(boss);
        // Kinds 4 and 7 need a counterseal target. It is recorded as Warden only if placement and
        // spawning both succeed; otherwise the trial is abandoned with a message.
        if (kind == 4 || kind == 7) {
            PyreCountersealEntity target = EntityRegistry.PYRE_COUNTERSEAL.get().create(level, EntitySpawnReason.TRIGGERED);
            if (target != null) { target.bind(boss, p.getUUID()); target.buttons(kind == 7); if (target.placeForShot(boss, p) && level.addFreshEntity(target)) n.store("Warden", UUIDUtil.CODEC, target.getUUID()); }
            if (n.read("Warden", UUIDUtil.CODEC).isEmpty()) { n.remove("SkillStart"); p.sendOverlayMessage(Component.literal("Move into open ground; the trial will return after the next opening.")); return; }
        }
        // Three sentinels are placed at 0.1 rad steps (-0.1, 0 and +0.1) around the player's
        // bearing, 2 blocks nearer the anchor than the player. Spots with no safe position are
        // skipped.
        if (kind == 8) {
            ListTag ids = new ListTag();
            for (int role = 0; role < 3; role++) {
                double angle = n.getDoubleOr("SkillAngle", 0.0) + (role - 1) * 0.1;
                Vec3 desired = boss.arenaAnchor().add(Math.cos(angle) * (rel.horizontalDistance() - 2.0), 0.0, Math.sin(angle) * (rel.horizontalDistance() - 2.0));
                Optional<Vec3> safe = SafePositions.findReturn(p, desired, boss.arenaAnchor());
                if (safe.isEmpty()) continue;
                CinderSentinelEntity npc = EntityRegistry.CINDER_SENTINEL.get().create(level, EntitySpawnReason.TRIGGERED);
                if (npc != null) { npc.setPos(safe.get()); npc.bind(boss, role); npc.trialFor(p.getUUID()); if (level.addFreshEntity(npc)) { CompoundTag id = new CompoundTag(); id.store("Id", UUIDUtil.CODEC, npc.getUUID()); ids.add(id); } }
            }
            // CombatEnemies is stored before the size check, so clearWarden can discard any
            // partial set if fewer than three spawned.
            n.put("CombatEnemies", ids); if (ids.size() != 3) { clearWarden(p, n); n.remove("SkillStart"); p.sendOverlayMessage(Component.literal("The guard needs open ground. The trial will return after the next opening.")); return; }
        }
        String s = PyrePattern.name(kind); ClientDispatch.message(p, Component.literal(s + " — " + switch (kind) { case 3 -> "LEFT, RIGHT, CENTER. Stand in the lit ward as it closes."; case 4 -> "Track the moving seal. Draw fully; shoot when turquoise."; case 5 -> "Watch each cue: jump the low sweep; crouch beneath the high sweep!"; case 6 -> "Watch the trails. Sidestep three falling fragments!"; case 7 -> "Right-click six lights before time runs out!"; case 8 -> "Defeat all three Cinder guards before the seal closes."; default -> "";}), true);
    }

    private static void tickCheck(ScorchedArchitectEntity boss, ServerPlayer p, CompoundTag n) {
        // t counts ticks since the trial started, and every strike schedule below is compared
        // against it.
        ServerLevel level = (ServerLevel) boss.level(); long now = level.getGameTime(), t = now - n.getLongOr("SkillStart", 0L);
        int kind = n.getIntOr("SkillKind", 0); Vec3 at = ParallelAssault.vector(n, "SkillAt"), delta = p.position().subtract(at); double angle = n.getDoubleOr("SkillAngle", 0.0);
        PyreCountersealEntity target = null; if (n.read("Warden", UUIDUtil.CODEC).isPresent() && level.getEntity(n.read("Warden", UUIDUtil.CODEC).orElseThrow()) instanceof PyreCountersealEntity w) target = w;
        // Seal-based trials are abandoned when their seal entity is gone.
        if ((kind == 4 || kind == 7) && (target == null || target.isRemoved())) {
            // Abandoned without a failure or damage; a new trial may begin 40 ticks later.
            clearWarden(p, n); n.remove("SkillStart"); n.remove("BoltAt"); n.putLong("NextTrialAt", now + 40L); p.sendOverlayMessage(Component.literal("The seal lost its clear path. Reposition for the next trial."));
            return;
        }
        if (kind == 6) for (int strike = 0; strike < 3; strike++) {
            int impact = PyrePattern.impact(kind, strike), flag = 1 << strike;
            // Each fragment is set up 30 ticks before its impact. It comes from radius+4 out and 7
            // up, alternately 90 degrees either side of the bearing, aimed at the player's
            // position then. It launches 18 ticks later, at impact - 12.
            if (t == impact - 30) { double direction = angle + Math.PI / 2.0 * (strike % 2 == 0 ? 1 : -1); Vec3 from = boss.arenaAnchor().add(Math.cos(direction) * (boss.arenaRadius() + 4.0), 7.0, Math.sin(direction) * (boss.arenaRadius() + 4.0)); ParallelAssault.vector(n, "FragmentFrom", from); ParallelAssault.vector(n, "FragmentTo", p.position().add(0.0, 0.8, 0.0)); n.putLong("FragmentLaunch", now + 18L); n.putInt("FragmentIndex", strike); PortPlayers.sound(p, SoundEvents.IRON_GOLEM_STEP, SoundSource.HOSTILE, 0.8F, 0.6F); }
            // During the 12 flight ticks, the segment from the previous to the current point is
            // tested against the player's box grown by 1.05. The first contact sets the strike's
            // Failed bit, which stops further damage from it.
            if (n.contains("FragmentLaunch") && n.getIntOr("FragmentIndex", 0) == strike) { long launched = now - n.getLongOr("FragmentLaunch", 0L); if (launched >= 0 && launched <= 12 && (n.getIntOr("Failed", 0) & flag) == 0) { Vec3 from = ParallelAssault.vector(n, "FragmentFrom"), to = ParallelAssault.vector(n, "FragmentTo"); Vec3 a = from.lerp(to, Math.max(0.0, (launched - 1) / 12.0)), b = from.lerp(to, launched / 12.0); if (p.getBoundingBox().inflate(1.05).clip(a, b).isPresent() || p.getBoundingBox().inflate(1.05).contains(b)) { n.putInt("Failed", n.getIntOr("Failed", 0) | flag); EncounterDamage.fracturingHit(boss, p, 0.26, 5.0F); } } }
            // A fragment that never touched the player counts as passed on its impact tick.
            if (t == impact && (n.getIntOr("Failed", 0) & flag) == 0) n.putInt("Passed", n.getIntOr("Passed", 0) | flag);
        }
        else if (kind == 8) { if (n.getIntOr("Kills", 0) >= 3) n.putInt("Passed", 1); }
        else if (kind == 7) { if (target.hits() >= 6) n.putInt("Passed", 1); }
        else for (int strike = 0; strike < PyrePattern.strikes(kind); strike++) {
            int impact = PyrePattern.impact(kind, strike), flag = 1 << strike;
            if (kind == 4 && t == PyrePattern.bowOpen(strike)) { p.sendOverlayMessage(Component.literal("LOOSE NOW — " + (strike + 1) + " / 3")); PortPlayers.sound(p, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 0.9F, 1.2F + strike * 0.15F); }
            // Cue 16 ticks before each sweep. A missing CrouchOrder falls back to 0x0a; the lower
            // pitch means crouch.
            if (kind == 5 && t == impact - 16) { p.sendOverlayMessage(Component.literal(PyrePattern.crouch(strike, n.contains("CrouchOrder") ? n.getIntOr("CrouchOrder", 0) : 0x0a) ? "CROUCH — high sweep!" : "JUMP — low sweep!")); PortPlayers.sound(p, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 0.9F, PyrePattern.crouch(strike, n.contains("CrouchOrder") ? n.getIntOr("CrouchOrder", 0) : 0x0a) ? 0.8F : 1.5F); }
            // Each sweep is judged once, on the first contact tick from sweepContact or at impact
            // + 12 as a deadline. Success needs contact, being within 5.6 blocks of SkillAt, and
            // crouching on the ground for a high sweep or being airborne for a low one; anything
            // else fails and damages.
            if (kind == 5) { if (((n.getIntOr("Passed", 0) | n.getIntOr("Failed", 0)) & flag) != 0) continue; double forward = delta.x * Math.cos(angle) + delta.z * Math.sin(angle); boolean contact = PyrePattern.sweepContact(t, strike, forward); if (!contact && t != impact + 12) continue; boolean inside = delta.horizontalDistance() <= 5.6, crouch = PyrePattern.crouch(strike, n.contains("CrouchOrder") ? n.getIntOr("CrouchOrder", 0) : 0x0a), success = contact && inside && (crouch ? p.isShiftKeyDown() && p.onGround() : PyrePattern.airborne(p.getY() - boss.arenaAnchor().y, p.onGround())); if (success) n.putInt("Passed", n.getIntOr("Passed", 0) | flag); else { n.putInt("Failed", n.getIntOr("Failed", 0) | flag); EncounterDamage.hit(boss, p, 0.28, 5.0F, true); } continue; }
            if (t != impact) continue;
            // Kind 3: the ward centre is SkillAt shifted wardOffset along the perpendicular (-sin,
            // cos) of the bearing, and the player must be within wardRadius of it. Kind 4: strike
            // 1 needs at least 2 hits on the target.
            boolean success = switch (kind) { case 3 -> Math.hypot(delta.x + Math.sin(angle) * PyrePattern.wardOffset(strike), delta.z - Math.cos(angle) * PyrePattern.wardOffset(strike)) <= PyrePattern.wardRadius(false); case 4 -> target.hits() > strike; default -> false; };
            if (success) n.putInt("Passed", n.getIntOr("Passed", 0) | flag); else { n.putInt("Failed", n.getIntOr("Failed", 0) | flag); EncounterDamage.hit(boss, p, 0.28, 5.0F, true); }
        }
        // These conditions end a trial before its duration. Three hits on a kind 4 target fill all
        // three strike bits at once, though any Failed bits from earlier strikes remain.
        boolean early = kind == 7 && n.getIntOr("Passed", 0) == 1 || kind == 8 && n.getIntOr("Kills", 0) >= 3 || kind == 4 && target.hits() == 3;
        if (kind == 4 && target.hits() == 3) n.putInt("Passed", 7);
        if (t < PyrePattern.duration(kind) && !early) return;
        // A pass needs no failed bits and every strike bit set; with 3 strikes Passed must equal
        // 7.
        boolean passed = n.getIntOr("Failed", 0) == 0 && n.getIntOr("Passed", 0) == (1 << PyrePattern.strikes(kind)) - 1;
        // The mask's low three bits are stored as Tempered, and Seals keeps the bits present in
        // both halves. Example: mask 0b101011 gives low 0b011, high 0b101, Seals 0b001.
        if (passed) { int bit = n.getIntOr("SkillSeal", 0); int mask = trialMask(n) | (1 << PyrePattern.sealIndex(kind)); n.putInt("TrialMask", mask); n.putInt("Tempered", mask & 7); n.putInt("Seals", mask & 7 & (mask >> 3)); n.putInt("LastSeal", bit); n.putInt("LastTrialSeal", PyrePattern.sealIndex(kind)); n.putLong("SealBrokenAt", now); p.sendOverlayMessage(Component.literal("TRIAL COMPLETE — " + (Integer.bitCount(trialMask(n))) + " / 6" + (trialMask(n) == 63 ? ". Reach the core!" : ". Prepare for the next trial."))); }
        else { if (kind == 8 || kind == 7) EncounterDamage.fracturingHit(boss, p, 0.28, 5.0F); p.sendOverlayMessage(Component.literal("TRIAL FAILED — " + PyrePattern.name(kind) + " will return after the next opening.")); }
        clearWarden(p, n); n.remove("SkillStart"); n.remove("BoltAt"); n.putLong("NextTrialAt", now + 40L);
    }
    /**
     * True only for a player owned by this boss with a kind 8 trial still inside its duration.
     */
    public static boolean combatCheck(ScorchedArchitectEntity boss, ServerPlayer p) { CompoundTag n = p.getPersistentData().getCompoundOrEmpty(KEY); return n.read("Owner", UUIDUtil.CODEC).isPresent() && n.read("Owner", UUIDUtil.CODEC).orElseThrow().equals(boss.getUUID()) && precision(n, boss.level().getGameTime()) && n.getIntOr("SkillKind", 0) == 8; }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void sentinelDeath(LivingDeathEvent event) {
        // Scans every player in the level for a running kind 8 trial tied to the dead sentinel.
        // The Defeated flag stops a repeated death event from counting the same sentinel twice.
        if (!(event.getEntity() instanceof CinderSentinelEntity dead) || !(dead.level() instanceof ServerLevel level)) return;
        for (ServerPlayer p : level.players()) {
            CompoundTag n = p.getPersistentData().getCompoundOrEmpty(KEY); if (!n.contains("SkillStart") || n.getIntOr("SkillKind", 0) != 8 || !dead.trialForPlayer(p.getUUID())) continue;
            ListTag ids = n.getListOrEmpty("CombatEnemies");
            for (int i = 0; i < ids.size(); i++) { CompoundTag id = ids.getCompoundOrEmpty(i); if (id.read("Id", UUIDUtil.CODEC).isPresent() && id.read("Id", UUIDUtil.CODEC).orElseThrow().equals(dead.getUUID()) && !id.getBooleanOr("Defeated", false)) { id.putBoolean("Defeated", true); n.putInt("Kills", n.getIntOr("Kills", 0) + 1); } }
        }
    }
    /**
     * Returns copies, so callers cannot change the live player compounds.
     */
    public static ListTag snapshot(ScorchedArchitectEntity boss) { ListTag out = new ListTag(); for (ServerPlayer p : boss.combat().activePlayers()) { CompoundTag n = p.getPersistentData().getCompoundOrEmpty(KEY); if (n.read("Owner", UUIDUtil.CODEC).isPresent() && n.read("Owner", UUIDUtil.CODEC).orElseThrow().equals(boss.getUUID())) out.add(n.copy()); } return out; }
    /**
     * True while a trial is running and no more than its duration has passed; it does not check
     * which boss owns the compound.
     */
    private static boolean precision(CompoundTag n, long now) { return n.contains("SkillStart") && now - n.getLongOr("SkillStart", 0L) <= PyrePattern.duration(n.getIntOr("SkillKind", 0)); }
    /**
     * Outside CORE_EXPOSED nobody is protected, and during the first 240 phase ticks everyone is.
     * After that a player is protected during a running trial, during the 40-tick gap before the
     * next one, or inside the core.
     */
    public static boolean protectedCheck(ScorchedArchitectEntity boss, ServerPlayer p) { if (boss.encounter().phase() != Phase.CORE_EXPOSED) return false; if (boss.encounter().phaseTicks() < 240) return true; CompoundTag n = p.getPersistentData().getCompoundOrEmpty(KEY); Vec3 rel = p.position().subtract(boss.arenaAnchor()); return precision(n, boss.level().getGameTime()) || (n.read("Owner", UUIDUtil.CODEC).isPresent() && n.read("Owner", UUIDUtil.CODEC).orElseThrow().equals(boss.getUUID()) && (boss.level().getGameTime() < n.getLongOr("NextTrialAt", 0L))) || FireStorm.insideCore(rel.x, rel.z, boss.arenaRadius()); }
    // Builds the six-bit trial mask from the older Seals/Tempered fields when it is missing.
    private static int trialMask(CompoundTag n) { if (!n.contains("TrialMask")) n.putInt("TrialMask", PyrePattern.completedSeals(n.getIntOr("Seals", 0), n.getIntOr("Tempered", 0))); return n.getIntOr("TrialMask", 0) & 0x3f; }
    public static boolean sealsComplete(ServerPlayer p) { return trialMask(p.getPersistentData().getCompoundOrEmpty(KEY)) == 63; }
    /**
     * Kills need 240 + 20 × FIRE_STORM_MINIMUM phase ticks; a setting of 30 means 840. An early
     * attempt by a sealed player gets a countdown at most every 20 ticks, rounded up (21 ticks
     * shows 2 seconds). Rehearsal bosses always allow it; otherwise the attacker must be inside
     * flightRadius.
     */
    public static boolean canFinish(ScorchedArchitectEntity boss, DamageSource source) { int remaining = 240 + 20 * ArchitectConfig.FIRE_STORM_MINIMUM.get() - boss.encounter().phaseTicks(); if (!boss.rehearsalProfile() && remaining > 0 && source.getEntity() instanceof ServerPlayer p && sealsComplete(p)) { long now = boss.level().getGameTime(); if (now >= p.getPersistentData().getLongOr("ArchitectStormTimerHint", 0L)) { p.getPersistentData().putLong("ArchitectStormTimerHint", now + 20L); p.sendOverlayMessage(Component.literal("Survive the Fire Storm: " + ((remaining + 19) / 20) + " seconds remain.")); } return false; } return boss.rehearsalProfile() || (source.getEntity() instanceof ServerPlayer p && (sealsComplete(p) && boss.encounter().phaseTicks() >= 240 + 20 * ArchitectConfig.FIRE_STORM_MINIMUM.get()) && p.position().subtract(boss.arenaAnchor()).horizontalDistance() < FireStorm.flightRadius(boss.arenaRadius())); }
    /**
     * Checks every player on the server, not just active ones, so players who left the arena are
     * also restored.
     */
    public static void clear(ScorchedArchitectEntity boss) { if (!(boss.level() instanceof ServerLevel l)) return; for (ServerPlayer p : l.getServer().getPlayerList().getPlayers()) { CompoundTag n = p.getPersistentData().getCompoundOrEmpty(KEY); if (n.read("Owner", UUIDUtil.CODEC).isPresent() && n.read("Owner", UUIDUtil.CODEC).orElseThrow().equals(boss.getUUID())) restore(p); } }
    /**
     * Creative and spectator players keep their current abilities. Flying is restored only if
     * mayfly is, and removing the key ends enrollment.
     */
    private static void restore(ServerPlayer p) { CompoundTag n = p.getPersistentData().getCompoundOrEmpty(KEY); if (n.isEmpty()) return; clearWarden(p, n); if (!p.isCreative() && !p.isSpectator()) { p.getAbilities().mayfly = n.getBooleanOr("MayFly", false); p.getAbilities().flying = n.getBooleanOr("Flying", false) && p.getAbilities().mayfly; p.onUpdateAbilities(); } p.getPersistentData().remove(KEY); p.fallDistance = 0.0; }

    private static void clearWarden(ServerPlayer p, CompoundTag n) {
        // Trial entities are discarded only if they belong to this player; the stored keys are
        // removed either way.
        if (n.read("Warden", UUIDUtil.CODEC).isPresent() && p.level().getEntity(n.read("Warden", UUIDUtil.CODEC).orElseThrow()) instanceof PyreCountersealEntity w && w.belongs(p.getUUID())) w.discard();
        n.remove("Warden");
        ListTag enemies = n.getListOrEmpty("CombatEnemies");
        for (int i = 0; i < enemies.size(); i++) { CompoundTag id = enemies.getCompoundOrEmpty(i); if (id.read("Id", UUIDUtil.CODEC).isPresent() && p.level().getEntity(id.read("Id", UUIDUtil.CODEC).orElseThrow()) instanceof CinderSentinelEntity enemy && enemy.trialForPlayer(p.getUUID())) enemy.discard(); }
        n.remove("CombatEnemies");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void playerTickPre(PlayerTickEvent.Pre event) { playerTick(event); }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void playerTickPost(PlayerTickEvent.Post event) { playerTick(event); }

    /**
     * Only the Post call acts. Enrollment ends if the boss is gone or removed, the phase changed,
     * EncounterDamage.valid fails, or the player is over 160 blocks (25600 = 160²) from the
     * anchor. Flight is allowed only with all six trials done, inside the core, after tick 240.
     */
    public static void playerTick(PlayerTickEvent event) {
        Player tickPlayer = event instanceof PlayerTickEvent.Pre pre ? pre.getEntity() : ((PlayerTickEvent.Post) event).getEntity();
        // After the 55-tick glide, a player more than 3 blocks above the anchor without flight has
        // vertical speed replaced by -0.65. onUpdateAbilities is sent only when something changed.
        if ((event instanceof PlayerTickEvent.Pre ? TickPhase.START : TickPhase.END) == TickPhase.END) { if (!(tickPlayer instanceof ServerPlayer p)) return; CompoundTag n = p.getPersistentData().getCompoundOrEmpty(KEY); if (n.read("Owner", UUIDUtil.CODEC).isEmpty()) return; Entity owner = p.level().getEntity(n.read("Owner", UUIDUtil.CODEC).orElseThrow()); if (!(owner instanceof ScorchedArchitectEntity boss) || boss.isRemoved() || boss.encounter().phase() != Phase.CORE_EXPOSED || !EncounterDamage.valid(p) || p.position().distanceToSqr(boss.arenaAnchor()) > 25600.0) { restore(p); return; } Vec3 rel = p.position().subtract(boss.arenaAnchor()); boolean fly = sealsComplete(p) && FireStorm.insideCore(rel.x, rel.z, boss.arenaRadius()) && boss.encounter().phaseTicks() >= 240; boolean changed = p.getAbilities().mayfly != fly || (!fly && p.getAbilities().flying); p.getAbilities().mayfly = fly; if (!fly) { p.getAbilities().flying = false; if (p.isFallFlying()) p.stopFallFlying(); if (rel.y > 3.0 && p.level().getGameTime() - n.getLongOr("Entered", 0L) > 55L) { p.setDeltaMovement(p.getDeltaMovement().multiply(1.0, 0.0, 1.0).add(0.0, -0.65, 0.0)); p.syncVelocity = true; } } p.fallDistance = 0.0; if (changed) p.onUpdateAbilities(); }
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) restore(p); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) restore(p); }
}
