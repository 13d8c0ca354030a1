/*
 * Runs secondary attack lanes alongside the boss's primary attack. There are two kinds:
 * accompaniment lanes tied to the current primary attack, and barrage lances and pillars while the
 * boss is enraged. tick is the per-tick entry point. It resets on a phase change, drops expired
 * lanes and fires each lane during its active window through execute, then may add barrage lanes
 * and at most one accompaniment. Each lane carries its own start tick and timing, so all
 * scheduling is measured in level game time. snapshot writes the live lanes to NBT using the
 * static vector helpers.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.CelestialHazards;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.EncounterPatterns;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.PressureRamp;
import com.dorrolia.scorchedarchitect.core.RageMath;
import com.dorrolia.scorchedarchitect.core.ReferenceAttackMotion;
import com.dorrolia.scorchedarchitect.core.ShieldRules;
import com.dorrolia.scorchedarchitect.core.SkillCheckMath;
import com.dorrolia.scorchedarchitect.core.SunderingRules;
import com.dorrolia.scorchedarchitect.entity.ArchitectBoltEntity;
import com.dorrolia.scorchedarchitect.entity.ArchitectRubbleEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ParallelAssault {
	/**
	 * angle is the horizontal yaw from origin (or the arena anchor, for pillars) to aim. hits
	 * collects actors already damaged so each is hit at most once per lane. barrage separates rage
	 * lanes from accompaniments.
	 */
	private record Lane(Attack attack, long start, Attack.Timing timing, Vec3 origin, Vec3 aim, List<Vec3> marks, double angle, UUID target, Set<UUID> hits, boolean barrage) {
	}

	private final ScorchedArchitectEntity boss;
	private final List<Lane> lanes = new ArrayList<>(8);

	/**
	 * A single round-robin counter shared by accompaniments and barrage spawns, so consecutive
	 * picks rotate through the candidates.
	 */
	private int cursor;
	private int cooldown = 20;
	private Phase previous;
	/**
	 * accompanied holds the attackStart that issued and nextLane belong to. nextLance and
	 * nextPillar start at Long.MIN_VALUE so the first barrage check spawns at once.
	 */
	private long accompanied = Long.MIN_VALUE, nextLane, nextLance = Long.MIN_VALUE, nextPillar = Long.MIN_VALUE;
	private int issued;

	public ParallelAssault(ScorchedArchitectEntity boss) {
		this.boss = boss;
	}

	/**
	 * Only drops lanes; the spawn timers and issued keep their values.
	 */
	public void clear() {
		lanes.clear();
		cooldown = 20;
	}

	/**
	 * The primary attack, when one is running, counts as one extra slot.
	 */
	public int count() {
		return lanes.size() + (boss.attack() == Attack.NONE ? 0 : 1);
	}

	public void tick() {
		Phase phase = boss.encounter().phase();
		if (previous != phase) {
			clear();
			previous = phase;
		}
		Attack primary = boss.attack();
		// Any of these conditions suppresses all parallel lanes and clears those already running.
		boolean blocked = ReferenceAttackMotion.owns(primary) || !phase.combat()
			|| boss.retaliating() || boss.exposed() || SkillCheckMath.exclusive(primary)
			|| primary == Attack.INVERSION_PROTOCOL
			|| primary == Attack.RUNE_RECKONING || primary == Attack.FRACTURE_TRIAL;
		// A barrage can run even with no primary attack, if RageMath.barrageDuring allows it for
		// NONE.
		boolean barrage = !blocked && boss.enraged() && RageMath.barrageDuring(primary);
		if (blocked || (primary == Attack.NONE && !barrage)) {
			clear();
			return;
		}
		long now = boss.level().getGameTime();
		// A lane expires once the game time since its start reaches its timing total.
		lanes.removeIf(l -> now - l.start >= l.timing.total());
		// Without a primary attack only barrage lanes survive.
		if (primary == Attack.NONE) lanes.removeIf(l -> !l.barrage);
		for (Lane lane : List.copyOf(lanes)) {
			// Age 0 is the first tick after windup. A lane with windup 26 started at tick 100
			// fires at ticks 126 and later, until the active length runs out.
			int age = (int) (now - lane.start) - lane.timing.windup();
			if (age >= 0 && age < lane.timing.active()) execute(lane, age);
		}
		if (barrage) barrage(now);
		if (primary == Attack.NONE) return;

		int stage = phase.stage();
		boolean last = stage >= 4;
		int limit = SunderingRules.concurrentLimit(phase,
			stage == 4 ? ArchitectConfig.MAX_DESPERATION_ATTACKS.get() : ArchitectConfig.MAX_MAIN_ATTACKS.get());
		// A new primary attack resets the per-attack count and lets the first accompaniment go
		// immediately.
		if (accompanied != boss.attackStart()) {
			accompanied = boss.attackStart();
			issued = 0;
			nextLane = now;
		}
		Attack selected = last
			? PressureRamp.lane(primary, stage, issued)
			: EncounterPatterns.accompaniment(primary, stage);
		long accompaniments = lanes.stream().filter(l -> !l.barrage).count();
		// In the last stage an accompaniment may start 6 ticks before the primary's windup ends;
		// otherwise it waits until 16 ticks after. floor is the minimum number of primary ticks
		// that must remain.
		int lead = last ? -6 : 16;
		int floor = last ? 36 : 50;
		// limit - 1 leaves one slot for the primary. With limit 3, at most two accompaniments are
		// issued per primary attack, and none while running accompaniments plus independent hands
		// already fill two slots.
		if (selected == Attack.NONE || issued >= limit - 1 || now < nextLane
			|| boss.attackAge(0.0) < boss.windup() + lead
			|| accompaniments + boss.independentHands().count() >= limit - 1 || limit < 2) return;
		// Example: windup 40, active 100, age 70 gives remaining 70. That passes floor 50 outside
		// the last stage, and a volley lane then gets active min(56, 70 - 30) = 40.
		int remaining = boss.windup() + boss.attackTiming().active() - (int) boss.attackAge(0.0);
		if (remaining < floor) return;

		List<LivingEntity> candidates = targets();
		if (candidates.isEmpty()) return;
		Attack attack = selected;
		// floorMod keeps the index non-negative even after the cursor overflows.
		LivingEntity actor = candidates.get(Math.floorMod(cursor++, candidates.size()));
		int active = Math.min(attack == Attack.ECLIPSE_LANCE ? 12 : attack == Attack.STARFALL ? 44 : 56, remaining - (last ? 24 : 30));
		Vec3 from = boss.position().add(0.0, attack == Attack.CINDER_SPIRAL ? 3.0 : 16.0, 0.0);
		Vec3 aim = actor.position().add(0.0, actor.getBbHeight() * 0.55, 0.0);
		if (attack == Attack.ECLIPSE_LANCE) {
			// Extend the lance past the target and stop it at the first wall
			Vec3 end = from.add(aim.subtract(from).normalize().scale(boss.arenaRadius() + 40.0));
			BlockHitResult wall = boss.level().clip(new ClipContext(from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss));
			aim = wall.getType() == HitResult.Type.MISS ? end : wall.getLocation();
		}
		// STARFALL uses up to six marks, one above each of the first six candidates. These
		// positions are fixed at spawn.
		List<Vec3> marks = candidates.stream().limit(6L).map(a -> a.position().add(0.0, 1.0, 0.0)).toList();
		lanes.add(new Lane(attack, now, new Attack.Timing(26, active, 0), from, aim, marks,
			Math.atan2(aim.z - from.z, aim.x - from.x), actor.getUUID(), new HashSet<>(), false));
		issued++;
		nextLane = now + (last ? 12 : 16);
	}

	/**
	 * Valid actors that are neither held by a cinematic nor the primary attack's captive.
	 */
	private List<LivingEntity> targets() {
		return boss.combat().actors().stream().filter(a -> EncounterDamage.valid(a) && !CinematicService.isHeld(a)
			&& !CinematicService.tableauHeld(a) && !boss.combat().primaryCaptive(a.getUUID())).toList();
	}

	private void barrage(long now) {
		List<LivingEntity> candidates = targets();
		if (candidates.isEmpty()) return;
		long lances = lanes.stream().filter(l -> l.barrage && l.attack == Attack.ECLIPSE_LANCE).count();
		long pillars = lanes.stream().filter(l -> l.barrage && l.attack == Attack.PILLAR_HURL).count();
		// At most two barrage lances run at once, spaced at least 18 ticks apart. Each is aimed
		// from the core strike point and clipped at the first wall.
		if (now >= nextLance && lances < 2L) {
			LivingEntity actor = candidates.get(Math.floorMod(cursor++, candidates.size()));
			Vec3 from = boss.coreStrikePoint();
			Vec3 aim = actor.position().add(0.0, actor.getBbHeight() * 0.55, 0.0);
			Vec3 end = from.add(aim.subtract(from).normalize().scale(boss.arenaRadius() + 40.0));
			BlockHitResult wall = boss.level().clip(new ClipContext(from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss));
			aim = wall.getType() == HitResult.Type.MISS ? end : wall.getLocation();
			lanes.add(new Lane(Attack.ECLIPSE_LANCE, now, new Attack.Timing(18, 8, 0), from, aim, List.of(),
				Math.atan2(aim.z - from.z, aim.x - from.x), actor.getUUID(), new HashSet<>(), true));
			nextLance = now + 18L;
		}
		// At most three barrage pillars run at once, spaced 24 ticks apart.
		if (now >= nextPillar && pillars < 3L) {
			LivingEntity actor = candidates.get(Math.floorMod(cursor++, candidates.size()));
			// The mark sits at the actor's x and z but at the arena anchor's height.
			Vec3 mark = new Vec3(actor.getX(), boss.arenaAnchor().y, actor.getZ());
			lanes.add(new Lane(Attack.PILLAR_HURL, now, new Attack.Timing(30, 54, 0), boss.position(), mark,
				List.of(mark.add(0.0, 1.0, 0.0)), Math.atan2(mark.z - boss.arenaAnchor().z, mark.x - boss.arenaAnchor().x),
				actor.getUUID(), new HashSet<>(), true));
			nextPillar = now + 24L;
		}
	}

	/**
	 * Effects use all valid, unheld actors, including a primary captive that targets() would skip.
	 */
	private void execute(Lane lane, int age) {
		List<LivingEntity> actors = boss.combat().actors().stream()
			.filter(a -> EncounterDamage.valid(a) && !CinematicService.isHeld(a) && !CinematicService.tableauHeld(a)).toList();
		switch (lane.attack) {
			case ECLIPSE_LANCE -> {
				if (age == 0) {
					if (lane.barrage && boss.level() instanceof ServerLevel l) {
						Vec3 core = boss.coreStrikePoint();
						l.playSound(null, core.x, core.y, core.z, ModContent.BEAM_FIRE.get(), SoundSource.HOSTILE, 1.6F, 1.12F);
					}
					for (LivingEntity actor : actors) {
						Vec3 q = actor.position().add(0.0, actor.getBbHeight() * 0.55, 0.0);
						// The beam is tested from the current core strike point to the lane's aim
						// with width 2.4. hits.add runs only for actors inside the beam and
						// returns false for repeats.
						if (CelestialHazards.beam(point(q), point(boss.coreStrikePoint()), point(lane.aim), 2.4)
							&& lane.hits.add(actor.getUUID())) EncounterDamage.hit(boss, actor, 0.4, 10.0F, true);
					}
				}
			}
			case PILLAR_HURL -> {
				if (age == 0 && lane.barrage && boss.level() instanceof ServerLevel l) {
					// Hurl from the arena edge opposite the mark, snapped to one of eight directions
					Vec3 anchor = boss.arenaAnchor();
					// Adding PI faces away from the mark, and rounding to a multiple of PI/4 snaps
					// to eight directions. A mark due east of the anchor (atan2 = 0) gives angle
					// PI, so the source sits 53 blocks west at y 181.
					double toward = Math.atan2(lane.aim.z - anchor.z, lane.aim.x - anchor.x) + Math.PI;
					double angle = Math.round(toward / (Math.PI / 4.0)) * (Math.PI / 4.0);
					BlockPos source = new BlockPos((int) Math.floor(anchor.x + Math.cos(angle) * 53.0), 181,
						(int) Math.floor(anchor.z + Math.sin(angle) * 53.0));
					// Only barrage pillars launch rubble; the sound plays only when launch reports
					// success.
					if (ArchitectRubbleEntity.launch(boss, source, lane.aim, true)) {
						Vec3 at = Vec3.atCenterOf(source);
						l.playSound(null, at.x, at.y, at.z, ModContent.STONE_COLLAPSE.get(), SoundSource.HOSTILE, 1.8F, 0.8F);
					}
				}
			}
			case STARFALL -> {
				// Mark i resolves at age 6 + 6i, so six marks land at ages 6 through 36, inside
				// the 44-tick active window.
				for (int i = 0; i < lane.marks.size(); i++) if (age == 6 + i * 6) {
					Vec3 mark = lane.marks.get(i);
					// 18.0625 is 4.25 squared, so the blast radius is 4.25 blocks from the mark.
					// An actor hit by one mark is spared by the later ones.
					for (LivingEntity actor : actors) if (actor.position().add(0.0, 1.0, 0.0).distanceToSqr(mark) <= 18.0625
						&& lane.hits.add(actor.getUUID())) EncounterDamage.hit(boss, actor, 0.36, 9.0F, true);
				}
			}
			case CINDER_SPIRAL -> {
				if (age % 10 == 0) {
					// Every 10 ticks six bolts fire 60 degrees apart. The ring turns 0.075 rad per
					// tick of age, which is 0.75 rad per volley.
					double angle = lane.angle + age * 0.075;
					for (int i = 0; i < 6; i++) {
						double a = angle + i * Math.PI / 3.0;
						Vec3 direction = new Vec3(Math.cos(a), 0.0, Math.sin(a));
						// Volleys at multiples of 20 fire level. The others rise to actor i's
						// height relative to the origin, clamped to 0 through 48. Example: origin
						// y 67 and actor y 70 give a lift of 4.
						double lift = age % 20 == 0 ? 0.0
							: actors.isEmpty() ? 6.0
							: Math.max(0.0, Math.min(48.0, actors.get(i % actors.size()).getY() + 1.0 - lane.origin.y));
						ArchitectBoltEntity.launch(boss, lane.origin.add(0.0, lift, 0.0), direction, 1.45);
					}
				}
			}
			case ASHEN_VOLLEY, HELLFIRE_SALVO -> {
				if (age % 14 == 0) {
					// Bolts follow the target while it stays a valid actor; otherwise they fall
					// back to the aim fixed at spawn.
					LivingEntity tracked = actors.stream().filter(a -> a.getUUID().equals(lane.target)).findFirst().orElse(null);
					Vec3 target = tracked == null ? lane.aim : boss.combat().aimFor(tracked, lane.origin, 1.65);
					Vec3 d = target.subtract(lane.origin).normalize();
					// Three bolts every 14 ticks, the outer two turned 0.14 rad about the vertical
					// axis.
					for (double s : new double[]{-0.14, 0.0, 0.14}) ArchitectBoltEntity.launch(boss, lane.origin,
						d.yRot((float) s), 1.65, ShieldRules.Hit.LIGHT_VOLLEY);
				}
			}
			default -> {
			}
		}
	}

	private static CinematicMath.Point point(Vec3 v) {
		return new CinematicMath.Point(v.x, v.y, v.z);
	}

	/**
	 * Target and hits are not written. BodyId repeats the boss's entity id on every entry.
	 */
	public ListTag snapshot() {
		ListTag out = new ListTag();
		for (Lane l : lanes) {
			CompoundTag n = new CompoundTag();
			n.putString("Attack", l.attack.name());
			n.putLong("Start", l.start);
			n.putInt("BodyId", boss.getId());
			n.putInt("Windup", l.timing.windup());
			n.putInt("Active", l.timing.active());
			n.putDouble("Angle", l.angle);
			n.putBoolean("Barrage", l.barrage);
			vector(n, "Origin", l.origin);
			vector(n, "Aim", l.aim);
			ListTag marks = new ListTag();
			for (Vec3 p : l.marks) {
				CompoundTag q = new CompoundTag();
				vector(q, "At", p);
				marks.add(q);
			}
			n.put("Marks", marks);
			out.add(n);
		}
		return out;
	}

	public static void vector(CompoundTag n, String key, Vec3 v) {
		CompoundTag q = new CompoundTag();
		q.putDouble("X", v.x);
		q.putDouble("Y", v.y);
		q.putDouble("Z", v.z);
		n.put(key, q);
	}

	/**
	 * A missing key or component reads as zero.
	 */
	public static Vec3 vector(CompoundTag n, String key) {
		CompoundTag q = n.getCompoundOrEmpty(key);
		return new Vec3(q.getDoubleOr("X", 0), q.getDoubleOr("Y", 0), q.getDoubleOr("Z", 0));
	}

}
