/*
 * Runs a multipart boss whose fight logic stays on the server, and copies into synched entity data
 * what clients need to pose and animate it: the phase, the current attack and its timing, the
 * broken-limb mask, hand tasks, hand rebirth and fragment data. Each server tick advances the
 * encounter state and hands work to helper objects built around this entity, such as combat,
 * locomotion, hands, artillery and presentation. It then maps logical health onto the vanilla
 * health value and moves the five hitbox parts. Damage enters through hurtPart, which filters,
 * scales and deduplicates a hit before EncounterState applies it. Phase changes go through
 * phaseChanged, and saves nest the encounter in one compound that is checked on load and replaced
 * by a fresh INTRO state if any runtime exception occurs.
 */
package com.dorrolia.scorchedarchitect.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;
import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.combat.ArenaBindings;
import com.dorrolia.scorchedarchitect.combat.ArenaSurvival;
import com.dorrolia.scorchedarchitect.combat.ArmorEscrowService;
import com.dorrolia.scorchedarchitect.combat.AscendantCombat;
import com.dorrolia.scorchedarchitect.combat.AugmentCombat;
import com.dorrolia.scorchedarchitect.combat.BossDamageItems;
import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.combat.EncounterCombat;
import com.dorrolia.scorchedarchitect.combat.EncounterDamage;
import com.dorrolia.scorchedarchitect.combat.EncounterLocomotion;
import com.dorrolia.scorchedarchitect.combat.EncounterPresentation;
import com.dorrolia.scorchedarchitect.combat.EncounterRecovery;
import com.dorrolia.scorchedarchitect.combat.EncounterReinforcements;
import com.dorrolia.scorchedarchitect.combat.EndgameGear;
import com.dorrolia.scorchedarchitect.combat.FireStormTrial;
import com.dorrolia.scorchedarchitect.combat.FragmentArtillery;
import com.dorrolia.scorchedarchitect.combat.GroundHands;
import com.dorrolia.scorchedarchitect.combat.IndependentHands;
import com.dorrolia.scorchedarchitect.combat.InfinityProjectileDamage;
import com.dorrolia.scorchedarchitect.combat.InversionMarks;
import com.dorrolia.scorchedarchitect.combat.ParallelAssault;
import com.dorrolia.scorchedarchitect.combat.PlayerControlService;
import com.dorrolia.scorchedarchitect.combat.RangedTrial;
import com.dorrolia.scorchedarchitect.combat.ReferenceAttacks;
import com.dorrolia.scorchedarchitect.combat.RetaliationController;
import com.dorrolia.scorchedarchitect.combat.SoloSupport;
import com.dorrolia.scorchedarchitect.combat.SoulFractureService;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.AnimationTimings;
import com.dorrolia.scorchedarchitect.core.AscensionRules;
import com.dorrolia.scorchedarchitect.core.AshfallRules;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.CombatMath;
import com.dorrolia.scorchedarchitect.core.EncounterRules;
import com.dorrolia.scorchedarchitect.core.EncounterState;
import com.dorrolia.scorchedarchitect.core.FinaleDelivery;
import com.dorrolia.scorchedarchitect.core.FragmentMotion;
import com.dorrolia.scorchedarchitect.core.GrabPose;
import com.dorrolia.scorchedarchitect.core.GroundRendMotion;
import com.dorrolia.scorchedarchitect.core.HandRebirth;
import com.dorrolia.scorchedarchitect.core.HandTaskMath;
import com.dorrolia.scorchedarchitect.core.HandTransitions;
import com.dorrolia.scorchedarchitect.core.IdleMotion;
import com.dorrolia.scorchedarchitect.core.PalmStrike;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.PartPose;
import com.dorrolia.scorchedarchitect.core.PartShape;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.ReferenceAttackMotion;
import com.dorrolia.scorchedarchitect.core.ReleaseEdition;
import com.dorrolia.scorchedarchitect.core.RetaliationMotion;
import com.dorrolia.scorchedarchitect.core.RigScale;
import com.dorrolia.scorchedarchitect.core.RollingDamageWindow;
import com.dorrolia.scorchedarchitect.core.RubbleMotion;
import com.dorrolia.scorchedarchitect.core.StaggerMotion;
import com.dorrolia.scorchedarchitect.core.SwordAction;
import com.dorrolia.scorchedarchitect.core.SwordFlow;
import com.dorrolia.scorchedarchitect.core.SwordMotion;
import com.dorrolia.scorchedarchitect.core.ThroneMath;
import com.dorrolia.scorchedarchitect.core.WeaponAim;
import com.dorrolia.scorchedarchitect.core.WeaponDiscipline;
import com.dorrolia.scorchedarchitect.core.WeaponRig;
import com.dorrolia.scorchedarchitect.event.ArchitectEvent;
import com.dorrolia.scorchedarchitect.event.CommandOrigin;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.item.CinderwakeItem;
import com.dorrolia.scorchedarchitect.item.EncounterEquipment;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.SnapshotPacket;
import com.dorrolia.scorchedarchitect.port.PortEntityData;
import com.dorrolia.scorchedarchitect.port.TagSnapshot;
import com.dorrolia.scorchedarchitect.world.ArenaAftermath;
import com.dorrolia.scorchedarchitect.world.ArenaBuildLedger;
import com.dorrolia.scorchedarchitect.world.ArenaProtection;
import com.dorrolia.scorchedarchitect.world.EncounterScenery;
import com.dorrolia.scorchedarchitect.world.ThroneSanctum;
import com.dorrolia.scorchedarchitect.world.VictoryLedger;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class ScorchedArchitectEntity extends Monster implements GeoEntity {
	/**
	 * Rebirth record with keys Hand, Start, Broken and P0 to P11, the twelve fragment start
	 * positions. An empty tag means no hand is being rebuilt. It is written by
	 * startHandRegeneration and cleared when the rebuild ends or is cancelled.
	 */
	private static final EntityDataAccessor<CompoundTag> REBIRTH = SynchedEntityData
			.defineId(ScorchedArchitectEntity.class, PortEntityData.COMPOUND.get());
	/**
	 * Rebirths waiting to start. This count lives on the server only and is never synched. It is
	 * saved as QueuedRebirths and clamped to 0 to 1024 on load.
	 */
	private int queuedRebirths;
	/**
	 * Holds one entry per broken limb, keyed F plus the limb index, with the world point and tick
	 * where the hand broke; fragmentPosition orbits its rocks from there. rememberFragment writes
	 * an entry and tickHandRegeneration removes it once the hand is rebuilt.
	 */
	private static final EntityDataAccessor<CompoundTag> FRAGMENTS = SynchedEntityData
			.defineId(ScorchedArchitectEntity.class, PortEntityData.COMPOUND.get());
	/**
	 * Holds one entry per busy limb, keyed H plus the limb index, with Start, Mode and an X/Y/Z
	 * aim. syncHands replaces it as a whole, and a missing entry makes handAge return -1.
	 */
	private static final EntityDataAccessor<CompoundTag> HAND_TASKS = SynchedEntityData
			.defineId(ScorchedArchitectEntity.class, PortEntityData.COMPOUND.get());
	/**
	 * Holds the decaying pose correction from bridgeHandMotion: Start, Duration and, per hand, an
	 * offset X/Y/Z and a per-tick velocity VX/VY/VZ. partMotion adds this on top of the raw pose.
	 */
	private static final EntityDataAccessor<CompoundTag> HAND_TRANSITIONS = SynchedEntityData
			.defineId(ScorchedArchitectEntity.class, PortEntityData.COMPOUND.get());
	private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(ScorchedArchitectEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> ATTACK = SynchedEntityData.defineId(ScorchedArchitectEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Long> ATTACK_START = SynchedEntityData
			.defineId(ScorchedArchitectEntity.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Integer> WINDUP = SynchedEntityData
			.defineId(ScorchedArchitectEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> ACTIVE_DURATION = SynchedEntityData
			.defineId(ScorchedArchitectEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> RECOVERY_DURATION = SynchedEntityData
			.defineId(ScorchedArchitectEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Long> PHASE_START = SynchedEntityData
			.defineId(ScorchedArchitectEntity.class, EntityDataSerializers.LONG);
	/**
	 * Bit n is set while limb n is broken. The server copies this from state.brokenMask() every
	 * tick and after each hit, so clients can test isPartBroken without the encounter state.
	 */
	private static final EntityDataAccessor<Integer> BROKEN = SynchedEntityData.defineId(ScorchedArchitectEntity.class,
			EntityDataSerializers.INT);
	/**
	 * Aim point in the body's local frame. beginAttack rotates the world delta by yaw and divides
	 * it by 1.65, while referenceAim stores the localTarget result as it is.
	 */
	private static final EntityDataAccessor<Float> AIM_X = SynchedEntityData.defineId(ScorchedArchitectEntity.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> AIM_Z = SynchedEntityData.defineId(ScorchedArchitectEntity.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Boolean> RETALIATING = SynchedEntityData
			.defineId(ScorchedArchitectEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<CompoundTag> REFERENCE_ATTACK = SynchedEntityData
			.defineId(ScorchedArchitectEntity.class, PortEntityData.COMPOUND.get());
	private static final EntityDataAccessor<CompoundTag> GROUND_REND = SynchedEntityData
			.defineId(ScorchedArchitectEntity.class, PortEntityData.COMPOUND.get());
	private static final EntityDataAccessor<Long> RETALIATION_START = SynchedEntityData
			.defineId(ScorchedArchitectEntity.class, EntityDataSerializers.LONG);
	/**
	 * Two capture points in authored local units: side 0 uses the A fields and side 1 the B
	 * fields. The defaults set in defineSynchedData are (8, 0.5, 8) and (-8, 0.5, 8).
	 */
	private static final EntityDataAccessor<Float> CAPTURE_AX = SynchedEntityData.defineId(ScorchedArchitectEntity.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> CAPTURE_AY = SynchedEntityData.defineId(ScorchedArchitectEntity.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> CAPTURE_AZ = SynchedEntityData.defineId(ScorchedArchitectEntity.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> CAPTURE_BX = SynchedEntityData.defineId(ScorchedArchitectEntity.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> CAPTURE_BY = SynchedEntityData.defineId(ScorchedArchitectEntity.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> CAPTURE_BZ = SynchedEntityData.defineId(ScorchedArchitectEntity.class,
			EntityDataSerializers.FLOAT);
	/**
	 * Chooses which lower hand performs a single HAND_CRUSH: 0 or 1, where 1 selects RIGHT_LOWER
	 * in authoredPartMotion.
	 */
	private static final EntityDataAccessor<Integer> CRUSH_SIDE = SynchedEntityData
			.defineId(ScorchedArchitectEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> STAGGERED = SynchedEntityData
			.defineId(ScorchedArchitectEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Long> STAGGER_START = SynchedEntityData
			.defineId(ScorchedArchitectEntity.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Float> POSTURE = SynchedEntityData.defineId(ScorchedArchitectEntity.class,
			EntityDataSerializers.FLOAT);

	public boolean staggered() {
		return entityData.get(STAGGERED);
	}

	public long staggerStart() {
		return entityData.get(STAGGER_START);
	}

	/**
	 * Ticks since the stagger began, including the partial tick, or -1 when not staggered. For
	 * example, a start of 1000 at game time 1010 with partial 0.5 gives 10.5.
	 */
	public double staggerAge(double partial) {
		return staggered() ? level().getGameTime() + partial - staggerStart() : -1.0;
	}

	public float postureFraction() {
		return entityData.get(POSTURE);
	}

	public void setPostureFraction(float fraction) {
		entityData.set(POSTURE, Math.max(0.0F, Math.min(1.0F, fraction)));
	}

	/**
	 * The hand pose is captured before STAGGERED flips. bridgeHandMotion can then measure the jump
	 * caused by switching limbs to StaggerMotion and ease it out over 6 ticks, which avoids a
	 * visible snap. Calling this twice does nothing the second time.
	 */
	public void beginStagger() {
		if (staggered()) {
			return;
		}
		var before = snapshotHandMotion();
		entityData.set(STAGGER_START, level().getGameTime());
		entityData.set(STAGGERED, true);
		setPostureFraction(1.0F);
		bridgeHandMotion(before, 6);
	}

	/**
	 * The return to normal motion is bridged over 10 ticks, longer than the 6-tick entry. Posture
	 * drops back to 0.
	 */
	public void endStagger() {
		if (!staggered()) {
			return;
		}
		var before = snapshotHandMotion();
		entityData.set(STAGGERED, false);
		setPostureFraction(0.0F);
		bridgeHandMotion(before, 10);
	}

	private static final EntityDataAccessor<Boolean> ENRAGED = SynchedEntityData
			.defineId(ScorchedArchitectEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Long> ENRAGE_START = SynchedEntityData
			.defineId(ScorchedArchitectEntity.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Float> RAGE = SynchedEntityData.defineId(ScorchedArchitectEntity.class,
			EntityDataSerializers.FLOAT);

	public boolean enraged() {
		return entityData.get(ENRAGED);
	}

	public long enrageStart() {
		return entityData.get(ENRAGE_START);
	}

	public double enrageAge(double partial) {
		return enraged() ? level().getGameTime() + partial - enrageStart() : -1.0;
	}

	public float rageFraction() {
		return entityData.get(RAGE);
	}

	public void setRageFraction(float fraction) {
		entityData.set(RAGE, Math.max(0.0F, Math.min(1.0F, fraction)));
	}

	/**
	 * Enrage cannot begin while staggered. Unlike stagger it bridges no hand motion, because it
	 * only sets the flag, its start tick and a full rage fraction.
	 */
	public void beginEnrage() {
		if (enraged() || staggered()) {
			return;
		}
		entityData.set(ENRAGE_START, level().getGameTime());
		entityData.set(ENRAGED, true);
		setRageFraction(1.0F);
	}

	public void endEnrage() {
		if (!enraged()) {
			return;
		}
		entityData.set(ENRAGED, false);
		setRageFraction(0.0F);
	}

	private static final EntityDataAccessor<Integer> SWORD_FLOW = SynchedEntityData
			.defineId(ScorchedArchitectEntity.class, EntityDataSerializers.INT);

	public SwordFlow swordFlow() {
		return SwordFlow.decode(entityData.get(SWORD_FLOW));
	}

	/**
	 * A null flow is stored as 0, the same value clearAttack writes when an attack ends.
	 */
	public void setSwordFlow(SwordFlow flow) {
		entityData.set(SWORD_FLOW, flow == null ? 0 : flow.encode());
	}

	public int crushSide() {
		return entityData.get(CRUSH_SIDE);
	}

	/**
	 * Any value other than 1 is stored as 0, so the synched side is always 0 or 1.
	 */
	public void crushSide(int side) {
		entityData.set(CRUSH_SIDE, side == 1 ? 1 : 0);
	}

	private static final RawAnimation IDLE = animation("idle", true);
	private static final Map<String, RawAnimation> CLIPS = buildClips();

	/**
	 * Builds the clip table used by the animation controller. idle loops, and every Attack except
	 * NONE plays its own clip once, as do the five scene clips. Attacks sharing a clip name end up
	 * with one entry. The result is an immutable copy.
	 */
	private static Map<String, RawAnimation> buildClips() {
		Map<String, RawAnimation> clips = new HashMap<>();
		clips.put("idle", IDLE);
		for (Attack clipAttack : Attack.values()) {
			if (clipAttack != Attack.NONE) {
				clips.put(clipAttack.clip(), animation(clipAttack.clip(), false));
			}
		}
		for (String name : new String[] { "intro", "thermal_inversion", "desperation", "death", "retaliation" }) {
			clips.put(name, animation(name, false));
		}
		return Map.copyOf(clips);
	}

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/**
	 * Not final: resetForVanillaTest, resetForEndgame, resetEncounter and readAdditionalSaveData
	 * each replace this with a new EncounterState.
	 */
	private EncounterState state;
	private final EncounterCombat combat;
	private final GroundHands groundHands = new GroundHands(this);

	public ListTag artilleryWarnings() {
		return fragmentArtillery.snapshot();
	}

	public GroundHands groundHands() {
		return groundHands;
	}

	private final ReferenceAttacks referenceAttacks = new ReferenceAttacks(this);

	public ReferenceAttacks referenceAttacks() {
		return referenceAttacks;
	}

	/**
	 * After the state heals, projectHealth is needed so the vanilla health value and the boss bar
	 * show the new logical health.
	 */
	public void healConduits(double fraction) {
		state.healConduits(fraction);
		projectHealth();
	}

	/**
	 * These readers decode the REFERENCE_ATTACK tag that beginAttack fills. A missing key reads as
	 * 0 or false, for example before the first attack.
	 */
	public int referenceCrystalCount() {
		return entityData.get(REFERENCE_ATTACK).getIntOr("Crystals", 0);
	}

	public int referenceHand() {
		return entityData.get(REFERENCE_ATTACK).getIntOr("Hand", 0);
	}

	public int referenceSecond() {
		return entityData.get(REFERENCE_ATTACK).getIntOr("Second", 0);
	}

	public boolean referenceInterrupted() {
		return entityData.get(REFERENCE_ATTACK).getBooleanOr("Interrupted", false);
	}

	/**
	 * The tag is copied before editing. Synched data only sends a value that is not equal to the
	 * stored one, so editing the stored tag in place and setting it back would never reach
	 * clients.
	 */
	public void referenceInterrupted(boolean value) {
		CompoundTag n = entityData.get(REFERENCE_ATTACK).copy();
		n.putBoolean("Interrupted", value);
		entityData.set(REFERENCE_ATTACK, n);
	}

	private final AscendantCombat ascendant = new AscendantCombat(this);
	private final EncounterLocomotion locomotion;
	private final RetaliationController retaliation;

	public AscendantCombat ascendant() {
		return ascendant;
	}

	private final IndependentHands independentHands = new IndependentHands(this);
	private final EncounterPresentation presentation;
	private boolean finaleRehearsal;

	public IndependentHands independentHands() {
		return independentHands;
	}

	public int activeMainTimelines() {
		return parallel.count();
	}

	/**
	 * An identical tag returns at once. The hands are marked changed only when a hand's task
	 * appears, disappears or gets a new Start, and only then are they bridged; a change to Mode or
	 * aim alone is not bridged. The snapshot must come before the set, because partMotion reads
	 * HAND_TASKS through jobPresence and authoredPartMotion.
	 */
	public void syncHands(CompoundTag tag) {
		if (entityData.get(HAND_TASKS).equals(tag)) {
			return;
		}
		boolean changed = false;
		CompoundTag old = entityData.get(HAND_TASKS);
		for (int h = 0; h < 4; h++) {
			if (old.contains("H" + h) != tag.contains("H" + h)
					|| old.getCompoundOrEmpty("H" + h).getLongOr("Start", 0L) != tag.getCompoundOrEmpty("H" + h)
							.getLongOr("Start", 0L)) {
				changed = true;
			}
		}
		var before = changed ? snapshotHandMotion() : null;
		entityData.set(HAND_TASKS, tag.copy());
		if (changed) {
			bridgeHandMotion(before, 6);
		}
	}

	public double handAge(int limb, double partial) {
		CompoundTag t = entityData.get(HAND_TASKS);
		return t.contains("H" + limb)
				? level().getGameTime() + partial - t.getCompoundOrEmpty("H" + limb).getLongOr("Start", 0L)
				: -1.0;
	}

	public int handMode(int limb) {
		return entityData.get(HAND_TASKS).getCompoundOrEmpty("H" + limb).getIntOr("Mode", 0);
	}

	public Vec3 handAim(int limb) {
		CompoundTag t = entityData.get(HAND_TASKS).getCompoundOrEmpty("H" + limb);
		return new Vec3(t.getDoubleOr("X", 0.0), t.getDoubleOr("Y", 0.0), t.getDoubleOr("Z", 0.0));
	}

	/**
	 * Converts a world point into the body's frame: translated to the current position, rotated by
	 * the current yaw, then scaled from world units to authored units by RigScale.authored.
	 */
	public CinematicMath.Point localTarget(Vec3 point) {
		return RigScale.authored(CinematicMath.worldToLocal(new CinematicMath.Point(point.x, point.y, point.z),
				new CinematicMath.Point(getX(), getY(), getZ()), Math.toRadians(getYRot())));
	}

	/**
	 * Independent hand jobs aim at their own task aim. Main-attack swords aim at the capture point
	 * for that hand, raised 0.9 blocks.
	 */
	public CinematicMath.Point swordCorrection(int hand, double age, Attack.Timing t, boolean independent, int mode) {
		Vec3 target = independent ? handAim(hand) : captureWorld(hand).add(0.0, 0.9, 0.0);
		return WeaponAim.correction(hand, age, t, independent, mode, localTarget(target));
	}

	public SwordMotion.Segment aimedSword(int hand, double age, Attack.Timing t, boolean independent, int mode) {
		return WeaponAim.shift(SwordMotion.segment(hand, age, t, independent, mode,
				independent ? SwordFlow.NONE : swordFlow()), swordCorrection(hand, age, t, independent, mode));
	}

	/**
	 * Returns -1 when REBIRTH is empty; otherwise it returns the stored hand, which defaults to 0
	 * if the key is missing.
	 */
	public int regeneratingHand() {
		CompoundTag n = entityData.get(REBIRTH);
		return n.isEmpty() ? -1 : n.getIntOr("Hand", 0);
	}

	public double regenerationAge(double partial) {
		return level().getGameTime() + partial - entityData.get(REBIRTH).getLongOr("Start", 0L);
	}

	public boolean regenerationPending() {
		return regeneratingHand() >= 0 || queuedRebirths > 0;
	}

	/**
	 * Part.values()[hand + 1] assumes CORE is the first constant and the limbs follow in limbIndex
	 * order. Hands 0 and 1 use an authored height of 15.375 and hands 2 and 3 use 8.25, plus the
	 * pose offset at partial 0.
	 */
	public Vec3 regenerationPalm(int hand) {
		Part part = Part.values()[hand + 1];
		var base = PartPose.base(part);
		var off = partMotion(part, 0.0);
		return authoredWorld(new CinematicMath.Point(base.x() + off.x(),
				(hand < 2 ? 15.375 : 8.25) + off.y(), base.z() + off.z()));
	}

	/**
	 * Rebirth is allowed only in stages of 0 or more, never in CORE_EXPOSED, and not during
	 * FIRE_STORM. tickHandRegeneration drops the queue and any rebirth in progress as soon as this
	 * turns false.
	 */
	public boolean canRegenerateHand() {
		return state.phase().stage() >= 0 && state.phase() != Phase.CORE_EXPOSED
				&& attack() != Attack.FIRE_STORM;
	}

	/**
	 * Server only. Each call adds one rebirth to the queue. A rebirth starts at once only when
	 * none is running; otherwise tickHandRegeneration starts the next one after the current one
	 * finishes.
	 */
	public void queueHandRegeneration() {
		if (level().isClientSide() || !canRegenerateHand()) {
			return;
		}
		queuedRebirths++;
		if (regeneratingHand() < 0) {
			startHandRegeneration();
		}
	}

	private void startHandRegeneration() {
		if (queuedRebirths <= 0 || regeneratingHand() >= 0) {
			return;
		}
		queuedRebirths--;
		fragmentArtillery.reset();
		// Picks the limb with the least health. The strict comparison gives ties to the lower
		// index, so limb healths of [0, 0, 50, 0] choose hand 0.
		int hand = 0;
		for (int i = 1; i < 4; i++) {
			if (state.limbHealth(i) < state.limbHealth(hand)) {
				hand = i;
			}
		}
		// The core-exposed phase keeps its running attack.
		if (state.phase() != Phase.CORE_EXPOSED) {
			combat.cancelAttack(20);
			independentHands.clear();
			parallel.clear();
		}
		// The twelve fragment start points are computed before REBIRTH is set. At that moment
		// regeneratingHand() is still -1, so fragmentPosition returns the current orbit positions,
		// and the rocks fly from where they were shown.
		CompoundTag n = new CompoundTag();
		n.putInt("Hand", hand);
		n.putLong("Start", level().getGameTime());
		n.putBoolean("Broken", isPartBroken(Part.values()[hand + 1]));
		for (int i = 0; i < 12; i++) {
			Vec3 at = fragmentPosition(hand, i, 0.0);
			CompoundTag p = new CompoundTag();
			p.putDouble("X", at.x);
			p.putDouble("Y", at.y);
			p.putDouble("Z", at.z);
			n.put("P" + i, p);
		}
		entityData.set(REBIRTH, n);
		if (level() instanceof ServerLevel server) {
			server.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.0F, 0.65F);
		}
		for (ServerPlayer p : combat.activePlayers()) {
			p.sendOverlayMessage(Component.literal(
					"A fallen soul rebuilds the Architect's hand. Break it to expose the core."));
		}
	}

	/**
	 * Runs every server tick. If no rebirth is active it tries to start one from the queue and
	 * returns. Otherwise it emits soul-fire particles every fourth tick and, after 60 ticks,
	 * restores the hand. It then clears that hand's fragment entry and the rebirth record, resyncs
	 * health, parts and a snapshot, and chains straight into the next queued rebirth.
	 */
	public void tickHandRegeneration() {
		if (!canRegenerateHand()) {
			queuedRebirths = 0;
			entityData.set(REBIRTH, new CompoundTag());
			return;
		}
		if (regeneratingHand() < 0) {
			startHandRegeneration();
			return;
		}
		int hand = regeneratingHand();
		double age = regenerationAge(0.0);
		Vec3 at = regenerationPalm(hand);
		if (level() instanceof ServerLevel server && (int) age % 4 == 0) {
			server.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y, at.z, 8, 1.8, 2.0, 1.8, 0.025);
		}
		// The rebuild lasts 60 ticks counted from Start. The load code clamps Start to at most 60
		// ticks in the past, so a restored rebirth finishes on its next tick at the latest.
		if (age < 60.0) {
			return;
		}
		state.restoreHand(hand);
		CompoundTag fragments = entityData.get(FRAGMENTS).copy();
		fragments.remove("F" + hand);
		entityData.set(FRAGMENTS, fragments);
		entityData.set(BROKEN, state.brokenMask());
		entityData.set(REBIRTH, new CompoundTag());
		projectHealth();
		updateParts();
		if (level() instanceof ServerLevel server) {
			server.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1), at.x, at.y, at.z, 1, 0, 0, 0, 0);
			server.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.0F, 0.7F);
		}
		ArchitectNetwork.tracking(this, SnapshotPacket.of(this));
		startHandRegeneration();
	}

	/**
	 * Works in two modes. While this limb is being rebuilt from a broken state, each rock moves
	 * via HandRebirth from its saved P entry toward the palm. Otherwise the rocks orbit the arena
	 * anchor via FragmentMotion. With no saved entry, the orbit starts 12 authored units above the
	 * anchor, 100 ticks in the past, and stages below 0 count as 0.
	 */
	public Vec3 fragmentPosition(int limb, int rock, double partial) {
		var rebirth = entityData.get(REBIRTH);
		if (regeneratingHand() == limb && rebirth.getBooleanOr("Broken", false)) {
			var from = rebirth.getCompoundOrEmpty("P" + rock);
			Vec3 to = regenerationPalm(limb);
			var p = HandRebirth.fragment(
					new CinematicMath.Point(from.getDoubleOr("X", 0.0), from.getDoubleOr("Y", 0.0),
							from.getDoubleOr("Z", 0.0)),
					new CinematicMath.Point(to.x, to.y, to.z), rock, regenerationAge(partial));
			return new Vec3(p.x(), p.y(), p.z());
		}
		var saved = entityData.get(FRAGMENTS).getCompoundOrEmpty("F" + limb);
		double now = level().getGameTime() + partial;
		Vec3 anchor = arenaAnchor();
		var center = new CinematicMath.Point(anchor.x, anchor.y, anchor.z);
		var origin = saved.isEmpty() ? center.add(0.0, RigScale.world(12.0), 0.0)
				: new CinematicMath.Point(saved.getDoubleOr("X", 0.0), saved.getDoubleOr("Y", 0.0),
						saved.getDoubleOr("Z", 0.0));
		long when = saved.isEmpty() ? (long) now - 100L : saved.getLongOr("Start", 0L);
		var p = FragmentMotion.position(limb, rock, Math.max(0, visualPhase().stage()), now, center, origin, when);
		return new Vec3(p.x(), p.y(), p.z());
	}

	/**
	 * hurtPart calls this before it updates BROKEN. handMuzzle therefore still sees the hand as
	 * intact and returns the real palm point instead of a fragment position. Non-limb parts are
	 * ignored.
	 */
	private void rememberFragment(Part part) {
		if (!part.isLimb()) {
			return;
		}
		Vec3 at = handMuzzle(part.limbIndex, 0.0);
		var all = entityData.get(FRAGMENTS).copy();
		var n = new CompoundTag();
		n.putDouble("X", at.x);
		n.putDouble("Y", at.y);
		n.putDouble("Z", at.z);
		n.putLong("Start", level().getGameTime());
		all.put("F" + part.limbIndex, n);
		entityData.set(FRAGMENTS, all);
	}

	/**
	 * The server uses the current position. The client interpolates from the previous position
	 * with the partial tick clamped to 0 to 1.
	 */
	public CinematicMath.Point renderOrigin(double partial) {
		if (!level().isClientSide()) {
			return new CinematicMath.Point(getX(), getY(), getZ());
		}
		double p = Math.max(0.0, Math.min(1.0, partial));
		return new CinematicMath.Point(Mth.lerp(p, xOld, getX()), Mth.lerp(p, yOld, getY()),
				Mth.lerp(p, zOld, getZ()));
	}

	public float renderYaw(double partial) {
		return level().isClientSide() ? Mth.rotLerp((float) Math.max(0.0, Math.min(1.0, partial)), yBodyRotO, yBodyRot)
				: getYRot();
	}

	/**
	 * Authored units are scaled to world units by RigScale.world, then rotated by the current yaw
	 * about the current position. No partial tick is applied.
	 */
	public Vec3 authoredWorld(CinematicMath.Point local) {
		var p = CinematicMath.localToWorld(RigScale.world(local),
				new CinematicMath.Point(getX(), getY(), getZ()), Math.toRadians(getYRot()));
		return new Vec3(p.x(), p.y(), p.z());
	}

	/**
	 * A broken hand fires from its first fragment rock. An intact hand uses its palm point pushed
	 * 1.8 authored units forward on local z, with the same heights as regenerationPalm.
	 */
	public Vec3 handMuzzle(int limb, double partial) {
		if (isPartBroken(Part.values()[limb + 1])) {
			return fragmentPosition(limb, 0, partial);
		}
		Part p = Part.values()[limb + 1];
		var base = PartPose.base(p);
		var offset = partMotion(p, partial);
		var at = CinematicMath.localToWorld(RigScale.world(new CinematicMath.Point(
				base.x() + offset.x(),
				(limb < 2 ? 15.375 : 8.25) + offset.y(),
				base.z() + offset.z() + 1.8)),
				new CinematicMath.Point(getX(), getY(), getZ()), Math.toRadians(getYRot()));
		return new Vec3(at.x(), at.y(), at.z());
	}

	private final ServerBossEvent bar = new ServerBossEvent(UUID.randomUUID(),
			Component.translatable("entity.scorchedarchitect.scorched_architect"), BossEvent.BossBarColor.RED,
			BossEvent.BossBarOverlay.PROGRESS);
	/**
	 * The parts are built in Part order, CORE first, so parts[i] has Part.values()[i] and entity
	 * id root + i + 1.
	 */
	public final ScorchedArchitectPart corePart, leftArm1, rightArm1, leftArm2, rightArm2;
	private final ScorchedArchitectPart[] parts;
	private Vec3 arena;
	private static final EntityDataAccessor<CompoundTag> ARENA_FRAME = SynchedEntityData
			.defineId(ScorchedArchitectEntity.class, PortEntityData.COMPOUND.get());
	private double radius;
	/**
	 * False until the first updateParts. That first pass sets each part's previous position equal
	 * to its new one, so the parts do not interpolate in from the origin.
	 */
	private boolean partsPlaced;
	/**
	 * Guard against re-entry. It is set for the length of one hit's processing, so a nested
	 * hurtPart call from an event handler is rejected.
	 */
	private boolean handlingHit;
	/**
	 * Once true, vanilla death runs: die and tickDeath act, setHealth writes straight through, and
	 * projectHealth and hurtPart stop working.
	 */
	private boolean allowVanillaDeath;
	/**
	 * Set by finishDefeat or loaded from the save. A body with this flag but without
	 * allowVanillaDeath discards itself on its next server tick.
	 */
	private boolean rewardsClaimed;
	private boolean experienceIssued;

	private void syncArena() {
		if (arena == null) {
			return;
		}
		CompoundTag tag = new CompoundTag();
		tag.putDouble("X", arena.x);
		tag.putDouble("Y", arena.y);
		tag.putDouble("Z", arena.z);
		entityData.set(ARENA_FRAME, tag);
	}

	public Vec3 coreStrikePoint() {
		return authoredWorld(new CinematicMath.Point(0.0, 10.5, 0.0));
	}

	public boolean coreIsOpen() {
		return visualPhase() == Phase.CORE_EXPOSED
				&& Integer.bitCount(entityData.get(BROKEN)) == 4
				&& regeneratingHand() < 0;
	}

	/**
	 * The same-tick hit filter. acceptedSources holds the keys of hits accepted during the tick in
	 * dedupeTick and is cleared when the tick changes.
	 */
	private long dedupeTick = Long.MIN_VALUE;
	private long lastRetaliation = Long.MIN_VALUE;
	private final Set<String> acceptedSources = new HashSet<>();
	private DamageSource lastSource;
	private UUID creditedPlayer;
	private Vec3 lootPlatform;

	/**
	 * Set only once per encounter, at 0.25 above the current position, and not during a finale
	 * rehearsal. spawnAtLocation then moves dropped items onto it.
	 */
	public void formLootPlatform() {
		if (lootPlatform == null && !finaleRehearsal) {
			lootPlatform = position().add(0.0, 0.25, 0.0);
		}
	}

	/**
	 * Animation bookkeeping on the client: the controller is reset only when the clip name or its
	 * start epoch changes.
	 */
	private String lastAnimation = "";
	private long lastAnimationEpoch = Long.MIN_VALUE;
	/**
	 * Always raised to max(previous + 1, game time), so each awaken or reset yields a value that
	 * is larger than the last and not below the current tick.
	 */
	private long encounterEpoch;
	private boolean bladesPlanted;
	private boolean sceneryToRemnant;

	public long encounterEpoch() {
		return encounterEpoch;
	}

	/**
	 * Clients build state from the default rules with party health 1.0 and a radius of 46. Servers
	 * read the config. In the arena dimension the radius is forced to 46 either way.
	 */
	public ScorchedArchitectEntity(EntityType<? extends ScorchedArchitectEntity> type, Level level) {
		super(type, level);
		state = new EncounterState(level.isClientSide() ? EncounterRules.defaults() : ArchitectConfig.rules(),
				level.isClientSide() ? 1.0 : ArchitectConfig.PARTY_HEALTH.get());
		combat = new EncounterCombat(this);
		locomotion = new EncounterLocomotion(this);
		retaliation = new RetaliationController(this);
		presentation = new EncounterPresentation(this);
		radius = level.isClientSide() ? 46.0 : ArchitectConfig.ARENA_RADIUS.get();
		if (level.dimension().equals(WorldContent.ARENA)) {
			radius = 46.0;
		}
		parts = new ScorchedArchitectPart[] {
				new ScorchedArchitectPart(this, Part.CORE, PartShape.width(Part.CORE), PartShape.height(Part.CORE)),
				new ScorchedArchitectPart(this, Part.LEFT_UPPER, PartShape.width(Part.LEFT_UPPER),
						PartShape.height(Part.LEFT_UPPER)),
				new ScorchedArchitectPart(this, Part.RIGHT_UPPER, PartShape.width(Part.RIGHT_UPPER),
						PartShape.height(Part.RIGHT_UPPER)),
				new ScorchedArchitectPart(this, Part.LEFT_LOWER, PartShape.width(Part.LEFT_LOWER),
						PartShape.height(Part.LEFT_LOWER)),
				new ScorchedArchitectPart(this, Part.RIGHT_LOWER, PartShape.width(Part.RIGHT_LOWER),
						PartShape.height(Part.RIGHT_LOWER)) };
		corePart = parts[0];
		leftArm1 = parts[1];
		rightArm1 = parts[2];
		leftArm2 = parts[3];
		rightArm2 = parts[4];
		// Reserve a run of consecutive ids so each part can take the id after the root.
		if (level instanceof ServerLevel serverLevel) {
			int first = serverLevel.getNextEntityId();
			int last = first;
			// Draws ids until the root and its five parts have a run of consecutive values. If a
			// draw skips a value, the run restarts at the new id. For example, draws of 10, 11, 13
			// move first to 13, and five more consecutive ids are then needed after 13.
			for (int reserved = 1; reserved < parts.length + 1; reserved++) {
				int next = serverLevel.getNextEntityId();
				if (next != last + 1) {
					first = next;
					reserved = 0;
				}
				last = next;
			}
			setId(first);
		}
		// AI, gravity and step height are fixed here; the locomotion and tick code set position
		// and motion directly instead.
		setPersistenceRequired();
		setNoAi(true);
		setNoGravity(true);
		getAttribute(Attributes.STEP_HEIGHT).setBaseValue(3.0);
		xpReward = AshfallRules.VICTORY_XP;
		if (!level.isClientSide()) {
			entityData.set(PHASE_START, level.getGameTime());
		}
	}

	/**
	 * The 100 max health is a placeholder; projectHealth overwrites the base value from the
	 * encounter state.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 100.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.0)
				.add(Attributes.FOLLOW_RANGE, 128.0).add(Attributes.ARMOR, 0.0);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(REBIRTH, new CompoundTag());
		builder.define(ARENA_FRAME, new CompoundTag());
		builder.define(FRAGMENTS, new CompoundTag());
		builder.define(HAND_TASKS, new CompoundTag());
		builder.define(HAND_TRANSITIONS, new CompoundTag());
		builder.define(PHASE, Phase.INTRO.ordinal());
		builder.define(ATTACK, Attack.NONE.ordinal());
		builder.define(ATTACK_START, 0L);
		builder.define(WINDUP, 0);
		builder.define(ACTIVE_DURATION, 0);
		builder.define(RECOVERY_DURATION, 0);
		builder.define(PHASE_START, 0L);
		builder.define(BROKEN, 0);
		builder.define(AIM_X, 0.0F);
		builder.define(AIM_Z, 0.0F);
		builder.define(RETALIATING, false);
		builder.define(RETALIATION_START, 0L);
		builder.define(REFERENCE_ATTACK, new CompoundTag());
		builder.define(GROUND_REND, new CompoundTag());
		builder.define(CAPTURE_AX, 8.0F);
		builder.define(CAPTURE_AY, 0.5F);
		builder.define(CAPTURE_AZ, 8.0F);
		builder.define(CAPTURE_BX, -8.0F);
		builder.define(CAPTURE_BY, 0.5F);
		builder.define(CAPTURE_BZ, 8.0F);
		builder.define(CRUSH_SIDE, 0);
		builder.define(STAGGERED, false);
		builder.define(STAGGER_START, 0L);
		builder.define(POSTURE, 0.0F);
		builder.define(ENRAGED, false);
		builder.define(ENRAGE_START, 0L);
		builder.define(RAGE, 0.0F);
		builder.define(SWORD_FLOW, 0);
	}

	// Parts take the ids directly following the root entity.
	@Override
	public void setId(int id) {
		super.setId(id);
		// The null check covers any call made before the constructor has built the parts array.
		if (parts != null) {
			for (int i = 0; i < parts.length; i++) {
				parts[i].setId(id + i + 1);
			}
		}
	}

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public ScorchedArchitectPart[] getParts() {
		return parts;
	}

	@Override
	public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity serverEntity) {
		return super.getAddEntityPacket(serverEntity);
	}

	/**
	 * Eye height is 18.5 authored units, converted to world units.
	 */
	@Override
	protected EntityDimensions getDefaultDimensions(Pose pose) {
		return super.getDefaultDimensions(pose).withEyeHeight((float) RigScale.world(18.5));
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		return false;
	}

	/**
	 * Compares squared distance, so the body renders out to 384 blocks.
	 */
	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		return distance < 384.0 * 384.0;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	/**
	 * Pushes from other entities and collisions are ignored, so only this class moves the body.
	 */
	@Override
	public void push(double x, double y, double z) {
	}

	@Override
	public boolean canBeCollidedWith(Entity other) {
		return false;
	}

	@Override
	protected void registerGoals() {
	}

	@Override
	public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
		return false;
	}

	/**
	 * The culling box is inflated by 64 authored units horizontally. Vertically it is inflated by
	 * 112 in INTRO, 48 in THERMAL_INVERSION, 36 in any finale phase and 12 otherwise, all scaled
	 * by RigScale.world.
	 */
	@Override
	public AABB getBoundingBoxForCulling() {
		double vertical = visualPhase() == Phase.INTRO ? 112.0
				: visualPhase() == Phase.THERMAL_INVERSION ? 48.0 : visualPhase().finale() ? 36.0 : 12.0;
		return getBoundingBox().inflate(RigScale.world(64.0), RigScale.world(vertical), RigScale.world(64.0));
	}

	public boolean dormant() {
		return visualPhase() == Phase.DORMANT;
	}

	/**
	 * Puts the body into the dormant pose at the fixed anchor (0, 177, 0) facing yaw 180, and
	 * syncs the phase, the anchor and health for clients.
	 */
	public void prepareDormant() {
		state.debugPhase(Phase.DORMANT);
		arena = new Vec3(0.0, 177.0, 0.0);
		entityData.set(PHASE, Phase.DORMANT.ordinal());
		entityData.set(PHASE_START, level().getGameTime());
		syncArena();
		face(180.0F);
		projectHealth();
		if (level() instanceof ServerLevel server) {
			ArenaAftermath.dormant(server);
		}
	}

	public void face(float yaw) {
		setYRot(yaw);
		setYBodyRot(yaw);
		setYHeadRot(yaw);
		yHeadRotO = yaw;
		yBodyRotO = yaw;
		yRotO = yaw;
	}

	/**
	 * Refuses while any live remnant remains within x and z of -100 to 100 across the full world
	 * height, or while the arena build ledger is not ready. When an initiator is given, it is told
	 * why. On success it clears the death flags and forfeits, raises the epoch, resets the
	 * subsystems and forces INTRO through phaseChanged.
	 */
	public boolean awaken(ServerPlayer initiator) {
		if (!dormant()) {
			return false;
		}
		if (level() instanceof ServerLevel remnantLevel
				&& !remnantLevel.getEntitiesOfClass(ArchitectRemnantEntity.class,
						new AABB(-100.0, remnantLevel.getMinY(), -100.0, 100.0, remnantLevel.getMaxY() + 1, 100.0),
						r -> !r.isRemoved()).isEmpty()) {
			if (initiator != null) {
				initiator.sendSystemMessage(Component.literal(
						"Gather the previous Architect's spoils and let its remains settle before awakening another."));
			}
			return false;
		}
		if (level() instanceof ServerLevel ledgerLevel && !ArenaBuildLedger.ready(ledgerLevel)) {
			if (initiator != null) {
				initiator.sendSystemMessage(Component.literal(ArenaBuildLedger.status(ledgerLevel)));
			}
			return false;
		}
		allowVanillaDeath = false;
		rewardsClaimed = false;
		experienceIssued = false;
		dead = false;
		deathTime = 0;
		hurtTime = 0;
		setInvulnerableTime(0);
		damageCooldownTime = 0;
		setPermanentlyInvulnerable(false);
		ArenaBindings.clearForfeits(this);
		encounterEpoch = Math.max(encounterEpoch + 1, level().getGameTime());
		combat.reset();
		independentHands.clear();
		ascendant.reset();
		acceptedSources.clear();
		dedupeTick = Long.MIN_VALUE;
		face(180.0F);
		Phase old = state.phase();
		state.debugPhase(Phase.INTRO);
		phaseChanged(old, state.phase());
		// Binds each valid player standing within the arena radius plus 8 blocks horizontally of
		// the anchor.
		for (ServerPlayer player : ((ServerLevel) level()).players()) {
			if (EncounterDamage.valid(player)
					&& player.position().subtract(arenaAnchor()).horizontalDistanceSqr() < (arenaRadius() + 8.0)
							* (arenaRadius() + 8.0)) {
				ArenaBindings.bind(this, player);
			}
		}
		return true;
	}

	/**
	 * A number of 1 or less performs a full reset. Larger numbers break number - 1 limbs, capped
	 * at 4, then enter the transition scene for that count. For example, 3 breaks limbs 2 and 3
	 * and ends in Phase.transitionFor(2). Overall health is kept.
	 */
	public void previewStage(int number) {
		if (number <= 1) {
			resetEncounter();
			return;
		}
		InversionMarks.clear(this);
		clearPlantedBlades();
		fragmentArtillery.reset();
		parallel.clear();
		combat.cancelAttack(0);
		presentation.reset();
		CinematicService.releaseOwner(this);
		if (level().dimension().equals(WorldContent.ARENA)) {
			setPos(0.0, 177.0, 0.0);
		}
		Phase combatPhase = Phase.forBroken(Math.min(4, number - 1));
		state.debugPhase(combatPhase);
		double[] limbs = state.limbs();
		Arrays.fill(limbs, state.rules().limbHealth());
		// Limbs break in the order 2, 3, 0, 1.
		int[] order = { 2, 3, 0, 1 };
		for (int i = 0; i < Math.min(4, number - 1); i++) {
			limbs[order[i]] = 0.0;
		}
		state.restore(state.health(), limbs, combatPhase, 0);
		Phase previous = state.phase();
		state.debugPhase(Phase.transitionFor(number - 1));
		phaseChanged(previous, state.phase());
		entityData.set(BROKEN, state.brokenMask());
	}

	public EncounterState encounter() {
		return state;
	}

	public EncounterCombat combat() {
		return combat;
	}

	public ServerBossEvent bossEvent() {
		return bar;
	}

	/**
	 * Clients read the synched ARENA_FRAME, and the server uses its own field. Either falls back
	 * to the current position when no anchor has been set yet.
	 */
	public Vec3 arenaAnchor() {
		if (level().isClientSide()) {
			CompoundTag n = entityData.get(ARENA_FRAME);
			if (!n.isEmpty()) {
				return new Vec3(n.getDoubleOr("X", 0.0), n.getDoubleOr("Y", 0.0), n.getDoubleOr("Z", 0.0));
			}
		}
		return arena == null ? position() : arena;
	}

	public double arenaRadius() {
		return radius;
	}

	public Phase visualPhase() {
		return Phase.safe(entityData.get(PHASE));
	}

	public Attack attack() {
		return Attack.safe(entityData.get(ATTACK));
	}

	public long attackStart() {
		return entityData.get(ATTACK_START);
	}

	public int windup() {
		return entityData.get(WINDUP);
	}

	public Attack.Timing attackTiming() {
		return new Attack.Timing(windup(), entityData.get(ACTIVE_DURATION), entityData.get(RECOVERY_DURATION));
	}

	public long phaseStart() {
		return entityData.get(PHASE_START);
	}

	public float aimLocalX() {
		return entityData.get(AIM_X);
	}

	public float aimLocalZ() {
		return entityData.get(AIM_Z);
	}

	/**
	 * The source and target are stored in the body's authored local frame. authoredPartMotion can
	 * then replay the rubble path along with the hand pose.
	 */
	public void groundRendPath(Vec3 source, Vec3 target, int flight) {
		CompoundTag tag = new CompoundTag();
		var s = localTarget(source);
		var t = localTarget(target);
		ParallelAssault.vector(tag, "Source", new Vec3(s.x(), s.y(), s.z()));
		ParallelAssault.vector(tag, "Target", new Vec3(t.x(), t.y(), t.z()));
		tag.putInt("Flight", flight);
		entityData.set(GROUND_REND, tag);
	}

	public boolean isPartBroken(Part part) {
		return part.isLimb() && (entityData.get(BROKEN) & (1 << part.limbIndex)) != 0;
	}

	public double attackAge(double partial) {
		return Math.max(0.0, level().getGameTime() + partial - attackStart());
	}

	public boolean retaliating() {
		return entityData.get(RETALIATING);
	}

	public long retaliationStart() {
		return entityData.get(RETALIATION_START);
	}

	/**
	 * When retaliation ends, PHASE_START is moved back by the server's phase ticks. The phase
	 * clock was not advanced during retaliation, so this keeps the client's phase age equal to the
	 * server's.
	 */
	public void setRetaliating(boolean value, long tick) {
		entityData.set(RETALIATING, value);
		entityData.set(RETALIATION_START, tick);
		if (!value) {
			entityData.set(PHASE_START, level().getGameTime() - state.phaseTicks());
		}
	}

	public CinematicMath.Point captureLocal(int side) {
		return side == 0
				? new CinematicMath.Point(entityData.get(CAPTURE_AX), entityData.get(CAPTURE_AY),
						entityData.get(CAPTURE_AZ))
				: new CinematicMath.Point(entityData.get(CAPTURE_BX), entityData.get(CAPTURE_BY),
						entityData.get(CAPTURE_BZ));
	}

	/**
	 * Converts a world point to authored local coordinates and stores them as floats in the A or B
	 * fields. Any side other than 0 writes B.
	 */
	public void setCapture(int side, Vec3 world) {
		var p = RigScale.authored(CinematicMath.worldToLocal(
				new CinematicMath.Point(world.x, world.y, world.z),
				new CinematicMath.Point(getX(), getY(), getZ()),
				Math.toRadians(getYRot())));
		if (side == 0) {
			entityData.set(CAPTURE_AX, (float) p.x());
			entityData.set(CAPTURE_AY, (float) p.y());
			entityData.set(CAPTURE_AZ, (float) p.z());
		} else {
			entityData.set(CAPTURE_BX, (float) p.x());
			entityData.set(CAPTURE_BY, (float) p.y());
			entityData.set(CAPTURE_BZ, (float) p.z());
		}
	}

	public Vec3 captureWorld(int side) {
		var p = CinematicMath.localToWorld(RigScale.world(captureLocal(side)),
				new CinematicMath.Point(getX(), getY(), getZ()),
				Math.toRadians(getYRot()));
		return new Vec3(p.x(), p.y(), p.z());
	}

	/**
	 * DUAL_SMASH grips use the dual-smash cinematic curve, and every other attack uses HAND_CRUSH.
	 */
	public Vec3 gripWorld(int side, double age) {
		var kind = attack() == Attack.DUAL_SMASH
				? CinematicKind.DUAL_SMASH
				: CinematicKind.HAND_CRUSH;
		var p = CinematicMath.gripFeet(kind, side, captureLocal(side),
				age, attackTiming());
		var w = CinematicMath.localToWorld(RigScale.world(p), new CinematicMath.Point(getX(), getY(), getZ()),
				Math.toRadians(getYRot()));
		return new Vec3(w.x(), w.y(), w.z());
	}

	/**
	 * For limbs in combat outside retaliation, this adds the decaying bridge offset from
	 * HAND_TRANSITIONS to the raw pose. That is the same condition bridgeHandMotion uses to write
	 * hand entries.
	 */
	public PartPose.Offset partMotion(Part part, double partial) {
		var pose = rawPartMotion(part, partial);
		if (part.isLimb() && visualPhase().combat() && !retaliating()) {
			CompoundTag tag = entityData.get(HAND_TRANSITIONS);
			CompoundTag h = tag.getCompoundOrEmpty("H" + part.limbIndex);
			if (h.isEmpty()) {
				return pose;
			}
			double age = level().getGameTime() + partial - tag.getLongOr("Start", 0L);
			var shift = HandTransitions.bridge(
					new PartPose.Offset(h.getDoubleOr("X", 0.0), h.getDoubleOr("Y", 0.0), h.getDoubleOr("Z", 0.0)),
					new PartPose.Offset(h.getDoubleOr("VX", 0.0), h.getDoubleOr("VY", 0.0), h.getDoubleOr("VZ", 0.0)),
					age, tag.getIntOr("Duration", 0));
			return new PartPose.Offset(pose.x() + shift.x(), pose.y() + shift.y(), pose.z() + shift.z());
		}
		return pose;
	}

	/**
	 * Takes two samples 0.01 ticks apart. bridgeHandMotion uses them to estimate each hand's
	 * velocity as well as its position.
	 */
	private PartPose.Offset[][] snapshotHandMotion() {
		var values = new PartPose.Offset[4][2];
		for (int h = 0; h < 4; h++) {
			values[h][0] = partMotion(Part.values()[h + 1], 0.0);
			values[h][1] = partMotion(Part.values()[h + 1], 0.01);
		}
		return values;
	}

	/**
	 * Stores, per hand, how far the visible pose is from the new raw pose, plus the velocity
	 * difference. Dividing by the 0.01-tick sample spacing, done here as a multiply by 100, turns
	 * the velocity into a per-tick value. For example, an old hand at x 2 then 2.01 and a new one
	 * at 0 then 0 give X = 2 and VX = 1. The snapshot includes any earlier bridge, so chained
	 * transitions start from what was on screen.
	 */
	private void bridgeHandMotion(PartPose.Offset[][] before, int duration) {
		CompoundTag tag = new CompoundTag();
		tag.putLong("Start", level().getGameTime());
		tag.putInt("Duration", duration);
		// Outside combat or during retaliation, no hand entries are written, so partMotion adds
		// nothing.
		if (visualPhase().combat() && !retaliating()) {
			for (int h = 0; h < 4; h++) {
				var now = rawPartMotion(Part.values()[h + 1], 0.0);
				var next = rawPartMotion(Part.values()[h + 1], 0.01);
				var a = before[h][0];
				var b = before[h][1];
				CompoundTag v = new CompoundTag();
				v.putDouble("X", a.x() - now.x());
				v.putDouble("Y", a.y() - now.y());
				v.putDouble("Z", a.z() - now.z());
				v.putDouble("VX", (b.x() - a.x() - next.x() + now.x()) * 100.0);
				v.putDouble("VY", (b.y() - a.y() - next.y() + now.y()) * 100.0);
				v.putDouble("VZ", (b.z() - a.z() - next.z() + now.z()) * 100.0);
				tag.put("H" + h, v);
			}
		}
		entityData.set(HAND_TRANSITIONS, tag);
	}

	/**
	 * Reference attacks keep their authored pose unchanged. Other attacks first apply the
	 * weapon-lowering rule, then add idle drift to limbs, scaled by the idle weight and reduced by
	 * however much an independent hand job is active.
	 */
	private PartPose.Offset rawPartMotion(Part part, double partial) {
		var pose = authoredPartMotion(part, partial);
		if (visualPhase().combat() && !retaliating()) {
			if (ReferenceAttackMotion.owns(attack())) {
				return pose;
			}
			pose = WeaponDiscipline.lowerAfterWeaponAttack(part, attack(), attackAge(partial), attackTiming(), pose);
			if (part.isLimb()) {
				double weight = IdleMotion.weight(attack(), attackAge(partial), attackTiming())
						* (1.0 - jobPresence(part.limbIndex, partial));
				if (weight > 0) {
					var drift = IdleMotion.hand(part.limbIndex, level().getGameTime() + partial, visualPhase().stage());
					pose = new PartPose.Offset(pose.x() + drift.x() * weight, pose.y() + drift.y() * weight,
							pose.z() + drift.z() * weight);
				}
			}
			return pose;
		}
		return pose;
	}

	/**
	 * Returns how much a hand job is in force, from 0 to 1. Sword modes on hands 0 and 1 last
	 * their timing total, mode 6 on hands 0 and 1 lasts 100 ticks, and any other task lasts 44
	 * ticks.
	 */
	private double jobPresence(int limb, double partial) {
		double age = handAge(limb, partial);
		if (age < 0) {
			return 0.0;
		}
		int mode = handMode(limb);
		if (limb < 2 && SwordAction.sword(mode) && age < SwordAction.timing(mode).total()) {
			return HandTransitions.jobWeight(age, SwordAction.timing(mode).total(), mode);
		}
		if (limb < 2 && mode == 6 && age < 100.0) {
			return HandTransitions.jobWeight(age, 100, mode);
		}
		if (age < 44.0) {
			return HandTransitions.jobWeight(age, 44, mode);
		}
		return 0.0;
	}

	/**
	 * Checks pose sources in priority order: retaliation, the dormant throne at age 0, the intro
	 * throne, stagger for limbs, the discard motion of hands 0 and 1 in THERMAL_INVERSION,
	 * reference attacks, main sword attacks on the upper hands, then ground rend. Anything left
	 * uses the grab pose, blended with any independent hand job.
	 */
	private PartPose.Offset authoredPartMotion(Part part, double partial) {
		if (retaliating()) {
			return RetaliationMotion.offset(part, captureLocal(0), level().getGameTime() + partial - retaliationStart());
		}
		if (dormant()) {
			return ThroneMath.hand(part, 0.0);
		}
		if (visualPhase() == Phase.INTRO) {
			return ThroneMath.hand(part, level().getGameTime() + partial - phaseStart());
		}
		if (staggered() && part.isLimb()) {
			return StaggerMotion.hand(part.limbIndex, staggerAge(partial), level().getGameTime() + partial);
		}
		if (retaliating()) {
			return new PartPose.Offset(0, 0, 0);
		}
		if (visualPhase() == Phase.THERMAL_INVERSION && part.isLimb() && part.limbIndex < 2) {
			return WeaponRig.discardHand(part.limbIndex, level().getGameTime() + partial - phaseStart());
		}
		if (part.isLimb() && ReferenceAttackMotion.owns(attack())) {
			return ReferenceAttackMotion.offset(part.limbIndex, attack(), attackAge(partial), attackTiming(),
					new CinematicMath.Point(aimLocalX(), 0, aimLocalZ()), referenceHand(), referenceSecond());
		}
		if (SwordAction.main(attack()) && (part == Part.LEFT_UPPER || part == Part.RIGHT_UPPER)) {
			return WeaponAim.shift(SwordMotion.offset(part.limbIndex, attackAge(partial), attackTiming(), false,
					SwordAction.forHand(attack(), part.limbIndex), swordFlow()), swordCorrection(part.limbIndex,
							attackAge(partial), attackTiming(), false, SwordAction.forHand(attack(), part.limbIndex)));
		}
		if (part.isLimb() && GroundRendMotion.attack(attack())) {
			CompoundTag path = entityData.get(GROUND_REND);
			if (path.isEmpty()) {
				return GroundRendMotion.hand(part.limbIndex, attackAge(partial), attackTiming());
			}
			Vec3 s = ParallelAssault.vector(path, "Source");
			Vec3 t = ParallelAssault.vector(path, "Target");
			return GroundRendMotion.hand(part.limbIndex, attackAge(partial), attackTiming(),
					new CinematicMath.Point(s.x, s.y, s.z), new CinematicMath.Point(t.x, t.y, t.z),
					path.getIntOr("Flight", 0));
		}
		PartPose.Offset primary = GrabPose.motion(part, attack(), attackAge(partial), attackTiming(),
				captureLocal(0), captureLocal(1), aimLocalX(), aimLocalZ());
		// In a single crush, the lower hand not chosen by crushSide starts from a zero offset, so
		// only the chosen hand reaches for its target.
		if (attack() == Attack.HAND_CRUSH && part.isLimb() && part.limbIndex >= 2
				&& part.limbIndex - 2 != crushSide()) {
			primary = new PartPose.Offset(0, 0, 0);
		}
		if (part.isLimb()) {
			double age = handAge(part.limbIndex, partial);
			if (part.limbIndex < 2 && SwordAction.sword(handMode(part.limbIndex)) && age >= 0
					&& age < SwordAction.timing(handMode(part.limbIndex)).total()) {
				var job = WeaponAim.shift(SwordMotion.offset(part.limbIndex, age,
						SwordAction.timing(handMode(part.limbIndex)), true,
						handMode(part.limbIndex)), swordCorrection(part.limbIndex, age,
								SwordAction.timing(handMode(part.limbIndex)), true, handMode(part.limbIndex)));
				return HandTransitions.mix(primary, job, HandTransitions.jobWeight(age,
						SwordAction.timing(handMode(part.limbIndex)).total(), handMode(part.limbIndex)));
			}
			if (part.limbIndex < 2 && handMode(part.limbIndex) == 6 && age >= 0
					&& age < 100.0) {
				return HandTransitions.mix(primary, PalmStrike.offset(part.limbIndex, age,
						localTarget(handAim(part.limbIndex))), HandTransitions.jobWeight(age, 100, 6));
			}
			if (age >= 0 && age < 44.0
					&& HandTaskMath.free(part.limbIndex, attack(), entityData.get(BROKEN))) {
				return HandTransitions.mix(primary, HandTaskMath.motion(part.limbIndex, age),
						HandTransitions.jobWeight(age, 44, handMode(part.limbIndex)));
			}
		}
		if (attack() == Attack.HAND_CRUSH && (part == Part.LEFT_LOWER || part == Part.RIGHT_LOWER)) {
			boolean useRight = crushSide() == 1;
			if (part == Part.RIGHT_LOWER != useRight) {
				return new PartPose.Offset(0, 0, 0);
			}
		}
		return primary;
	}

	/**
	 * Reads the server's state phase rather than the synched phase. The body is exposed when idle,
	 * during a ground rend opening, or inside the attack's exposed window, and never during
	 * retaliation.
	 */
	public boolean exposed() {
		return !retaliating() && state.phase().combat() && (attack() == Attack.NONE
				|| GroundRendMotion.attack(attack()) && GroundRendMotion.opening(attackAge(0.0), attackTiming())
				|| CombatMath.exposed(attack(), attackAge(0.0), attackTiming()));
	}

	/**
	 * Decides when a limb can be punished in melee; a broken limb, retaliation or a non-combat
	 * phase never qualifies. Stagger always opens it. SEISMIC_RING and FRACTURE_TRIAL open from
	 * windup + 10 up to total - 20: a windup of 20 with a total of 100 gives ages 30 to 79.
	 */
	public boolean meleeOpening(Part part, double partial) {
		if (!part.isLimb() || isPartBroken(part) || retaliating() || !visualPhase().combat()) {
			return false;
		}
		if (staggered()) {
			return true;
		}
		double age = attackAge(partial);
		double hand = handAge(part.limbIndex, partial);
		return ReferenceAttackMotion.opening(attack(), part.limbIndex, referenceHand(),
				age - attackTiming().windup())
				|| !ReferenceAttackMotion.owns(attack())
						&& WeaponDiscipline.recoveryOpening(attack(), age, attackTiming())
				|| GroundRendMotion.attack(attack()) && GroundRendMotion.opening(age, attackTiming())
				|| handMode(part.limbIndex) == 6 && hand >= 40 && hand < 78
				|| (attack() == Attack.SEISMIC_RING || attack() == Attack.FRACTURE_TRIAL)
						&& age >= attackTiming().windup() + 10
						&& age < attackTiming().total() - 20;
	}

	/**
	 * If kill protection is off in the config, the body is removed outright. Otherwise it either
	 * starts a retaliation against the command's origin or broadcasts the protected message.
	 */
	public void rejectCommandKill(CommandOrigin.Origin origin) {
		if (!ArchitectConfig.PROTECT_KILL.get()) {
			adminRemove();
			return;
		}
		if (ArchitectConfig.RETALIATION.get()) {
			retaliation.start(origin, null, false);
		} else if (level() instanceof ServerLevel server) {
			server.getServer().getPlayerList()
					.broadcastSystemMessage(Component.translatable("message.scorchedarchitect.protected"), false);
		}
	}

	public void previewRetaliation(ServerPlayer actor) {
		retaliation.start(new CommandOrigin.Origin(actor.getUUID(), false), actor, true);
	}

	/**
	 * Finalized bodies are left alone. resetEncounter keeps the test-rule state only if
	 * rehearsalProfile holds for it; otherwise it replaces it with the config rules.
	 */
	public void resetForVanillaTest() {
		if (allowVanillaDeath || rewardsClaimed) {
			return;
		}
		state = new EncounterState(EncounterRules.testing());
		resetEncounter();
	}

	/**
	 * Resets without a broadcast, then sets CONSTRUCTION and sends one snapshot at the end, so
	 * clients never see the brief INTRO state.
	 */
	public void resetForEndgame() {
		if (allowVanillaDeath || rewardsClaimed) {
			return;
		}
		state = new EncounterState(ArchitectConfig.combatRules(), ArchitectConfig.PARTY_HEALTH.get());
		radius = level().dimension().equals(WorldContent.ARENA) ? 46.0 : ArchitectConfig.ARENA_RADIUS.get();
		resetEncounter(false);
		state.debugPhase(Phase.CONSTRUCTION);
		if (level().dimension().equals(WorldContent.ARENA)) {
			setPos(0.0, 177.0, 0.0);
		}
		entityData.set(PHASE, Phase.CONSTRUCTION.ordinal());
		entityData.set(PHASE_START, level().getGameTime());
		presentation.reset();
		combat.cancelAttack(20);
		projectHealth();
		ArenaAftermath.awaken((ServerLevel) level());
		ArchitectNetwork.tracking(this, SnapshotPacket.of(this));
	}

	/**
	 * Checks run in order and the first match wins, so a finalized body or a shielded stage-4 core
	 * takes precedence over player-specific messages.
	 */
	public String damageStatus(ServerPlayer p) {
		if (allowVanillaDeath || rewardsClaimed) {
			return "Finalized entity \u2014 summon a fresh body.";
		}
		if (visualPhase().stage() == 4
				&& (Integer.bitCount(entityData.get(BROKEN)) < 4 || regeneratingHand() >= 0)) {
			return "CORE SHIELDED - destroy the regenerated hands first.";
		}
		if (coreIsOpen()) {
			return "CORE OPEN: strike only the exposed reactor at " + coreStrikePoint()
					+ ". Outer body is not a final-hit target.";
		}
		if (retaliating()) {
			return "Retaliation immunity is active.";
		}
		if (!state.phase().combat()) {
			return "Protected scene: " + state.phase() + " (" + state.phaseTicks() + "/" + state.phase().duration
					+ " ticks). Awaken a dormant body first.";
		}
		if (p != null && ArenaBindings.excluded(this, p)) {
			return "You forfeited this encounter. Reset or /architect rejoin to restore eligibility.";
		}
		if (p != null && (p.level() != level() || AscensionRules.outside(true,
				p.getX() - arenaAnchor().x, p.getY() - arenaAnchor().y, p.getZ() - arenaAnchor().z, radius))) {
			return "Outside encounter bounds.";
		}
		if (combat.coreShielded()) {
			return "Opening of Desperation: complete the first Extinction Spiral to unshield the core.";
		}
		if (state.phase().stage() < 4) {
			return "CORE SEALED through Phases I-IV. Hit INTACT hands; each distinct break advances the phase. Fragments are not limb targets.";
		}
		return "Damage accepted by encounter state; global damage cap and other mods' Forge damage hooks still apply.";
	}

	/**
	 * Counts as a rehearsal when logical max health is at most 100 and limb health at most 10.
	 */
	public boolean rehearsalProfile() {
		return state.maxHealth() <= 100.0 && state.rules().limbHealth() <= 10.0;
	}

	public boolean vanillaProfile() {
		return ReleaseEdition.VANILLA_FRIENDLY || rehearsalProfile();
	}

	/**
	 * Jumps to CURSE_BROKEN with finaleRehearsal set. When COMPLETE is reached, tick then resets
	 * the encounter instead of calling finishDefeat, so no loot platform, experience or victory
	 * record is produced.
	 */
	public void previewFinale() {
		if (allowVanillaDeath || rewardsClaimed) {
			return;
		}
		retaliation.stop();
		combat.cancelAttack(0);
		if (level().dimension().equals(WorldContent.ARENA)) {
			setPos(0.0, 177.0, 0.0);
		}
		finaleRehearsal = true;
		Phase old = state.phase();
		state.debugPhase(Phase.CURSE_BROKEN);
		phaseChanged(old, state.phase());
	}

	public boolean finaleRehearsal() {
		return finaleRehearsal;
	}

	public boolean finaleViewer(ServerPlayer player) {
		Vec3 delta = player.position().subtract(arenaAnchor());
		boolean participant = player.getUUID().equals(creditedPlayer)
				|| combat.participantIds().contains(player.getUUID());
		return FinaleDelivery.viewer(player.isAlive(), player.isSpectator(), player.level() == level(), participant,
				FinaleDelivery.nearby(delta.x, delta.y, delta.z, arenaRadius()));
	}

	public String presentationStatus() {
		return presentation.status();
	}

	/**
	 * The origin is locked and the hand pose captured before any synched field changes, so the
	 * 6-tick bridge measures the real jump into the new attack. The reference hands are chosen
	 * from the current broken mask, and the crystal count from the number of player actors.
	 */
	public void beginAttack(Attack attack, Attack.Timing timing, Vec3 aim, double angle) {
		combat.lockOrigin();
		var before = snapshotHandMotion();
		CompoundTag ref = new CompoundTag();
		int chosen = ReferenceAttackMotion.first(state.brokenMask(), attack == Attack.SOVEREIGNS_RECALL);
		ref.putInt("Crystals", ReferenceAttackMotion
				.crystalCount((int) combat.actors().stream().filter(p -> p instanceof ServerPlayer).count()));
		ref.putInt("Hand", chosen);
		ref.putInt("Second", ReferenceAttackMotion.second(state.brokenMask(), chosen));
		entityData.set(REFERENCE_ATTACK, ref);
		float yaw = getYRot();
		entityData.set(GROUND_REND, new CompoundTag());
		// The ground rend source is the center of the block just below the anchor's height under
		// the authored source point. The target is the first mark, or the aim when there are no
		// marks.
		if (GroundRendMotion.attack(attack)) {
			Vec3 at = authoredWorld(GroundRendMotion.source());
			Vec3 source = Vec3.atCenterOf(BlockPos.containing(at.x, arenaAnchor().y - 1.0, at.z));
			Vec3 target = combat.marks().isEmpty() ? aim : combat.marks().get(0);
			groundRendPath(source, target, RubbleMotion.groundFlight(source.distanceTo(target)));
		}
		// Rotates the aim delta into the local frame and divides by 1.65. At yaw 0, an aim 3.3
		// blocks east gives AIM_X 2 and AIM_Z 0.
		double rad = Math.toRadians(yaw);
		double dx = aim.x - getX();
		double dz = aim.z - getZ();
		entityData.set(AIM_X, (float) ((dx * Math.cos(rad) + dz * Math.sin(rad)) / 1.65));
		entityData.set(AIM_Z, (float) ((-dx * Math.sin(rad) + dz * Math.cos(rad)) / 1.65));
		entityData.set(ATTACK_START, level().getGameTime());
		entityData.set(WINDUP, timing.windup());
		entityData.set(ACTIVE_DURATION, timing.active());
		entityData.set(RECOVERY_DURATION, timing.recovery());
		entityData.set(ATTACK, attack.ordinal());
		bridgeHandMotion(before, 6);
	}

	public void referenceAim(Vec3 aim) {
		if (level().isClientSide())
			return;
		var local = localTarget(aim);
		entityData.set(AIM_X, (float) local.x());
		entityData.set(AIM_Z, (float) local.z());
	}

	public void nextFlank() {
		locomotion.nextFlank();
	}

	/**
	 * Switches the attack to HAND_CRUSH and keeps ATTACK_START and WINDUP, so the crush continues
	 * on the current attack clock. The 12-tick bridge is longer than the usual 6.
	 */
	public void singleCrush(int side, Attack.Timing timing) {
		var before = snapshotHandMotion();
		crushSide(side);
		entityData.set(ATTACK, Attack.HAND_CRUSH.ordinal());
		entityData.set(ACTIVE_DURATION, timing.active());
		entityData.set(RECOVERY_DURATION, timing.recovery());
		bridgeHandMotion(before, 12);
	}

	public void retaliationMovement(long age) {
		locomotion.retaliationBurst(age);
	}

	/**
	 * ATTACK_START is left as it was; with ATTACK at NONE, the animation controller keys off
	 * phaseStart instead.
	 */
	public void clearAttack() {
		var before = snapshotHandMotion();
		entityData.set(ATTACK, Attack.NONE.ordinal());
		entityData.set(WINDUP, 0);
		entityData.set(ACTIVE_DURATION, 0);
		entityData.set(RECOVERY_DURATION, 0);
		entityData.set(SWORD_FLOW, 0);
		bridgeHandMotion(before, 10);
	}

	/**
	 * The server runs the whole encounter; clients only align body and head yaw and place the
	 * parts.
	 */
	@Override
	public void tick() {
		super.tick();
		if (isRemoved()) {
			return;
		}
		if (!level().isClientSide()) {
			// A body whose rewards were claimed but that is not in its vanilla death discards
			// itself, which covers finalized bodies loaded from a save.
			if (rewardsClaimed && !allowVanillaDeath) {
				discard();
				return;
			}
			// The anchor is set on the first server tick after construction: the fixed (0, 177, 0)
			// in the arena dimension, otherwise the current position. A loaded save has already
			// set it.
			if (arena == null) {
				arena = level().dimension().equals(WorldContent.ARENA) ? new Vec3(0.0, 177.0, 0.0) : position();
				if (!dormant()) {
					ArenaAftermath.awaken((ServerLevel) level());
				}
				entityData.set(PHASE_START, level().getGameTime() - state.phaseTicks());
			}
			// The anchor is re-sent every 20 ticks, and straight away whenever the synched frame
			// is empty.
			if (tickCount % 20 == 1
					|| entityData.get(ARENA_FRAME).isEmpty()) {
				syncArena();
			}
			// Armor is forced back to 0 every 20 ticks, whatever changed it in between.
			if (tickCount % 20 == 1) {
				AttributeInstance armor = getAttribute(Attributes.ARMOR);
				if (armor != null) {
					armor.setBaseValue(0.0);
				}
			}
			EncounterRecovery.track(this);
			groundHands.tick();
			setDeltaMovement(Vec3.ZERO);
			fallDistance = 0.0;
			// During INTRO in the arena, the body moves from z 28 toward z 6 as the departure
			// progress grows. A progress of 0.5 puts it at z 17.
			if (state.phase() == Phase.INTRO && level().dimension().equals(WorldContent.ARENA)) {
				double z = 28.0 - 22.0 * ThroneMath.departure(state.phaseTicks());
				setPos(0.0, 177.0, z);
			}
			// Scenery crumbles in every phase except the finale, DORMANT and the first 314 ticks
			// of INTRO.
			if (!state.phase().finale() && state.phase() != Phase.DORMANT
					&& (state.phase() != Phase.INTRO || state.phaseTicks() >= 314)) {
				EncounterScenery.crumble(this);
			}
			// Locomotion is paused while a hand is being rebuilt.
			if (regeneratingHand() < 0) {
				locomotion.advance();
			}
			if (!allowVanillaDeath) {
				// Retaliation replaces the whole encounter tick, so phase ticks, combat and
				// presentation all stop until it ends.
				if (retaliating()) {
					retaliation.tick();
				} else {
					Phase previous = state.phase();
					if (state.tick()) {
						phaseChanged(previous, state.phase());
					}
					if (tickCount % 40 == 0) {
						ThroneSanctum.remember(this);
					}
					SoloSupport.tick(this);
					EncounterReinforcements.tick(this);
					combat.tick();
					// Independent hands, artillery and parallel timelines pause during a rebirth
					// or a stagger. The ascendant layer pauses only during a rebirth.
					if (regeneratingHand() < 0) {
						if (!staggered()) {
							independentHands.tick();
							fragmentArtillery.tick();
							parallel.tick();
						}
						ascendant.tick();
					}
					presentation.tick();
					plantBlades();
				}
				projectHealth();
				entityData.set(PHASE, state.phase().ordinal());
				entityData.set(BROKEN, state.brokenMask());
				bar.setProgress((float) Math.max(0.0, state.health() / state.maxHealth()));
				// This runs every tick while the phase is COMPLETE. finishDefeat returns early
				// once rewardsClaimed is set, so the defeat is processed once.
				if (state.phase() == Phase.COMPLETE) {
					if (finaleRehearsal) {
						finaleRehearsal = false;
						resetEncounter();
					} else {
						finishDefeat();
					}
				}
			}
			if (!isRemoved()) {
				updateField();
			}
		}
		setYBodyRot(getYRot());
		setYHeadRot(getYRot());
		updateParts();
	}

	/**
	 * Places each hitbox part from its base pose plus its current motion, rotated by yaw.
	 */
	private void updateParts() {
		if (parts == null) {
			return;
		}
		double yaw = Math.toRadians(getYRot());
		double sin = Math.sin(yaw);
		double cos = Math.cos(yaw);
		for (ScorchedArchitectPart part : parts) {
			var base = PartPose.base(part.part());
			var motion = partMotion(part.part(), 0.0);
			double localX = RigScale.world(base.x() + motion.x());
			double localZ = RigScale.world(base.z() + motion.z());
			// Rotates local x and z by yaw: x = X + lx cos - lz sin and z = Z + lx sin + lz cos.
			double x = getX() + localX * cos - localZ * sin;
			double y = getY() + RigScale.world(base.y() + motion.y()) + PartShape.bottomPadding(part.part());
			double z = getZ() + localX * sin + localZ * cos;
			double oldX = partsPlaced ? part.getX() : x;
			double oldY = partsPlaced ? part.getY() : y;
			double oldZ = partsPlaced ? part.getZ() : z;
			// When the core is open, the core hitbox moves to the strike point, lowered 2.3
			// blocks, and the root's bounding box takes on the core's box.
			if (part.part() == Part.CORE) {
				part.refreshDimensions();
				if (coreIsOpen()) {
					var strike = coreStrikePoint();
					x = strike.x;
					y = strike.y - 2.3;
					z = strike.z;
				}
			}
			part.setPos(x, y, z);
			part.xo = part.xOld = oldX;
			part.yo = part.yOld = oldY;
			part.zo = part.zOld = oldZ;
		}
		if (coreIsOpen()) {
			setBoundingBox(corePart.getBoundingBox());
		} else {
			setBoundingBox(getDimensions(getPose()).makeBoundingBox(position()));
		}
		partsPlaced = true;
	}

	/**
	 * Not pickable during ECLIPSE_LOCK or any finale phase.
	 */
	@Override
	public boolean isPickable() {
		return attack() != Attack.ECLIPSE_LOCK && !visualPhase().finale() && super.isPickable();
	}

	/**
	 * Hits on the root count as core hits; limb hits arrive through the part entities calling
	 * hurtPart.
	 */
	@Override
	public boolean hurtServer(ServerLevel damageLevel, DamageSource source, float amount) {
		return hurtPart(Part.CORE, source, amount);
	}

	/**
	 * Turns a raw hit into encounter damage. It first rejects hits that cannot apply, then checks
	 * player eligibility, filters same-tick duplicates, scales the amount through equipment,
	 * openings, config and stagger, and passes it through the NeoForge damage hooks. Finally
	 * EncounterState applies the hit and the side effects run. It returns true only when damage
	 * was accepted or a rescue hit counted.
	 */
	public boolean hurtPart(Part part, DamageSource source, float amount) {
		source = InfinityProjectileDamage.normalize(source);
		// Rejects hits on the client, while already handling a hit, during vanilla death or
		// retaliation, during CINDER_TITHE, outside combat except CORE_EXPOSED, for NaN or
		// non-positive amounts, on broken parts, and on a shielded core.
		if (level().isClientSide() || handlingHit || allowVanillaDeath || retaliating()
				|| attack() == Attack.CINDER_TITHE || !state.phase().combat() && state.phase() != Phase.CORE_EXPOSED
				|| Float.isNaN(amount) || amount <= 0.0F || isPartBroken(part)
				|| part == Part.CORE && !coreIsOpen() && combat.coreShielded()) {
			return false;
		}
		// The core takes damage only once all four limbs are broken and no hand is being rebuilt.
		if (part == Part.CORE && (state.brokenCount() != 4 || regeneratingHand() >= 0)) {
			return false;
		}
		if (part.isLimb() && part.limbIndex == regeneratingHand()) {
			return false;
		}
		if (part == Part.CORE && state.phase() == Phase.CORE_EXPOSED
				&& !FireStormTrial.canFinish(this, source)) {
			return false;
		}
		// With legacy retaliation on, a hit above 1000 or one that bypasses invulnerability starts
		// a retaliation instead of dealing damage.
		if (ArchitectConfig.LEGACY_RETALIATION.get()
				&& (amount > 1_000.0F || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))) {
			retaliate(source);
			return false;
		}
		// A player hit needs an allowed item, arena survival eligibility, no forfeit, the same
		// level, and a position within radius + 8 horizontally and from 5 below to 64 above the
		// anchor. Passing these binds the player to the encounter.
		if (source.getEntity() instanceof ServerPlayer p) {
			if (!BossDamageItems.mayDamage(p, source)) {
				return false;
			}
			if (!ArenaSurvival.mayDamage(this, p)) {
				return false;
			}
			if (ArenaBindings.excluded(this, p) || p.level() != level()) {
				return false;
			}
			Vec3 origin = arenaAnchor();
			if (Math.hypot(p.getX() - origin.x, p.getZ() - origin.z) > arenaRadius() + 8.0
					|| p.getY() < origin.y - 5.0 || p.getY() > origin.y + 64.0) {
				return false;
			}
			ArenaBindings.bind(this, p);
		}
		RangedTrial.hit(this, part, source);
		long now = level().getGameTime();
		// The dedupe set is cleared on the first hit of each new tick.
		if (dedupeTick != now) {
			acceptedSources.clear();
			dedupeTick = now;
		}
		// The key joins the direct entity id, the causing entity id (-1 when absent) and the
		// damage type id or message id. The same projectile and owner with the same type therefore
		// counts at most once per tick.
		String key = (source.getDirectEntity() == null ? -1 : source.getDirectEntity().getId()) + ":"
				+ (source.getEntity() == null ? -1 : source.getEntity().getId()) + ":"
				+ source.typeHolder().unwrapKey().map(k -> k.identifier().toString()).orElse(source.getMsgId());
		// At most 256 distinct sources are accepted per tick; any more are dropped.
		if (acceptedSources.contains(key) || acceptedSources.size() >= 256) {
			return false;
		}
		// The guard is released in the finally block, so an exception cannot leave the body immune
		// to hits.
		handlingHit = true;
		try {
			// Attunement scales the raw amount before the damage cap is applied; endgame gear
			// scaling applies only outside the vanilla profile.
			double attunement = EncounterEquipment.attunement(this, source);
			float candidate = (float) Math.min(state.rules().damageCap(), amount * attunement);
			if (!vanillaProfile()) {
				candidate = EndgameGear.outgoing(source, candidate, state.rules().damageCap());
			}
			if (source.getDirectEntity() instanceof HorizonArrowEntity arrow) {
				candidate = (float) Math.min(candidate,
						state.rules().damageCap() * arrow.architectAllowance(getUUID()));
			}
			// Melee here means a player hitting directly with their own body as the direct entity
			// and no projectile tag.
			boolean melee = source.getEntity() instanceof ServerPlayer wielder
					&& source.getDirectEntity() == wielder
					&& !source.is(DamageTypeTags.IS_PROJECTILE);
			boolean opening = meleeOpening(part, 0.0) || exposed();
			// Outside rehearsal, the weapon discipline multiplier depends on melee, limb and
			// opening. In rehearsal only a missed opening is penalized. For example, a 20-point
			// core hit with no opening becomes 7, and then the config multipliers apply.
			if (!rehearsalProfile()) {
				candidate = (float) (candidate * WeaponDiscipline.multiplier(melee, part.isLimb(), opening));
			} else if (!opening) {
				candidate *= part.isLimb() ? 0.65F : 0.35F;
			}
			candidate = (float) (candidate * (melee ? ArchitectConfig.MELEE_DAMAGE.get()
					: ArchitectConfig.RANGED_DAMAGE.get()));
			if (staggered()) {
				candidate *= 1.5F;
			}
			// A cancelled incoming-damage event, or an amount scaled down to zero or NaN, ends the
			// hit with no effect.
			DamageContainer damage = new DamageContainer(source, candidate);
			if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, damage)).isCanceled()) {
				return false;
			}
			if (Float.isNaN(candidate) || candidate <= 0.0F) {
				return false;
			}
			candidate = CommonHooks.onLivingDamagePre(this, damage);
			// Outside rehearsal and with melee finishing enabled, WeaponDiscipline can cut limb
			// damage to zero, and the player then gets a hint. The hint is throttled to once per
			// 80 ticks through a timestamp in their persistent data.
			if (!rehearsalProfile() && part.isLimb() && ArchitectConfig.MELEE_FINISH.get()) {
				candidate = (float) WeaponDiscipline.permitted(candidate, melee, true, state.limbHealth(part.limbIndex),
						state.rules().limbHealth());
				if (candidate <= 0.0F && source.getEntity() instanceof ServerPlayer player) {
					var data = player.getPersistentData();
					if (ArchitectConfig.ATTACK_HINTS.get() && now >= data.getLongOr("ArchitectMeleeHintAfter", 0L)) {
						data.putLong("ArchitectMeleeHintAfter", now + 80L);
						player.sendOverlayMessage(
								Component.literal("ARMORED JOINT \u2014 dodge the strike, then break the lowered hand in melee."));
					}
				}
			}
			// A rescue hit marks the source as accepted even if the state then takes no damage,
			// and the method returns that rescue result.
			boolean rescue = combat.rescueHit(part, source.getEntity(), Math.min(state.rules().damageCap(), candidate));
			if (rescue) {
				acceptedSources.add(key);
			}
			// Side effects run only after the state accepts damage, and they use the accepted
			// amount rather than the candidate.
			EncounterState.Hit result = state.hit(part, candidate, now);
			if (result.accepted() <= 0.0) {
				return rescue;
			}
			damage.setNewDamage((float) result.accepted());
			CommonHooks.onLivingDamagePost(this, damage);
			acceptedSources.add(key);
			lastSource = source;
			if (source.getDirectEntity() instanceof HorizonArrowEntity arrow) {
				arrow.architectAccepted(getUUID());
			}
			if (source.getEntity() instanceof ServerPlayer attacker
					&& source.getDirectEntity() == attacker
					&& attacker.getMainHandItem().getItem() instanceof CinderwakeItem) {
				AugmentCombat.meleeHit(attacker, this, attacker.getMainHandItem());
			}
			referenceAttacks.onMelee(part, melee);
			combat.posture().hit(this, result.accepted(), melee, opening,
					part.isLimb() && part.limbIndex < 2 && AscensionRules.swords(state.phase()));
			combat.rage().hit(this, result.accepted(), melee, opening);
			if (!melee && source.getEntity() instanceof ServerPlayer player) {
				combat.noteDistantHit(player, result.accepted());
			}
			if (source.getEntity() instanceof ServerPlayer player) {
				if (source.getDirectEntity() == player) {
					EncounterEquipment.meleeHit(player);
				}
				creditedPlayer = player.getUUID();
				setLastHurtByPlayer(player, 100);
				setLastHurtByMob(player);
			}
			// The fragment point must be recorded before BROKEN is updated; see rememberFragment.
			if (result.limbBroken()) {
				rememberFragment(part);
			}
			entityData.set(BROKEN, state.brokenMask());
			projectHealth();
			if (result.limbBroken()) {
				CinematicService.releaseHand(this, part);
				NeoForge.EVENT_BUS.post(new ArchitectEvent.LimbBroken(this, part));
				((ServerLevel) level()).sendParticles(ParticleTypes.LAVA, getX(), getY() + 10.0, getZ(), 28,
						4.0, 4.0, 4.0, 0.05);
			}
			if (result.phaseChanged()) {
				if (result.next() == Phase.CURSE_BROKEN) {
					finaleRehearsal = false;
				}
				phaseChanged(result.previous(), result.next());
			}
			return true;
		} finally {
			// Runs even when the hit returned early or threw.
			handlingHit = false;
		}
	}

	/**
	 * Shared path for every phase change. It syncs the phase and its start tick, resets the
	 * ascendant layer and updates combat and presentation. Entering CURSE_BROKEN or CORE_EXPOSED
	 * also clears solo support, hand jobs, artillery, parallel timelines and any cinematic or
	 * player-control holds. It ends by placing the parts, posting the event and sending a
	 * snapshot.
	 */
	private void phaseChanged(Phase previous, Phase next) {
		if (next != Phase.CORE_EXPOSED) {
			groundHands.reset();
		}
		if (level() instanceof ServerLevel server
				&& next == Phase.INTRO) {
			ArenaAftermath.awaken(server);
		}
		entityData.set(PHASE, next.ordinal());
		entityData.set(PHASE_START, level().getGameTime());
		ascendant.reset();
		if (next == Phase.CURSE_BROKEN || next == Phase.CORE_EXPOSED) {
			SoloSupport.clear(this);
			independentHands.clear();
			fragmentArtillery.reset();
			parallel.clear();
			CinematicService.releaseOwner(this);
			PlayerControlService.releaseOwner(this);
		}
		combat.phaseChanged(previous, next);
		presentation.phaseChanged(next);
		// The finale start clears any vanilla death state and runs one presentation tick straight
		// away, so the finale opens on this tick.
		if (next == Phase.CURSE_BROKEN) {
			clearPlantedBlades();
			hurtTime = 0;
			deathTime = 0;
			dead = false;
			projectHealth();
			presentation.tick();
			ScorchedArchitectMod.LOGGER.info(
					"Architect finale started: boss={} rehearsal={} logicalHP={} epoch={}",
					getUUID(), finaleRehearsal, state.health(), phaseStart());
		}
		updateParts();
		NeoForge.EVENT_BUS.post(new ArchitectEvent.PhaseChanged(this, previous, next));
		ArchitectNetwork.tracking(this, SnapshotPacket.of(this));
	}

	/**
	 * Vanilla health is a scaled copy of logical health. Max health is capped at 1024, and health
	 * is proportional but never below 1, so vanilla code never sees the body at zero. For example,
	 * 1,875,000 of 3,750,000 shows as 512 of 1024.
	 */
	private void projectHealth() {
		if (state == null || allowVanillaDeath) {
			return;
		}
		double projection = Math.min(1_024.0, state.maxHealth());
		AttributeInstance attribute = getAttribute(Attributes.MAX_HEALTH);
		if (attribute != null && attribute.getBaseValue() != projection) {
			attribute.setBaseValue(projection);
		}
		super.setHealth((float) Math.max(1.0, projection * state.health() / state.maxHealth()));
	}

	/**
	 * On the server, while the encounter is live, any outside health write is replaced by the
	 * projection, so logical health stays the only source.
	 */
	@Override
	public void setHealth(float health) {
		if (state == null || level().isClientSide() || allowVanillaDeath) {
			super.setHealth(health);
		} else {
			projectHealth();
		}
	}

	/**
	 * Vanilla death is ignored until finishDefeat sets allowVanillaDeath.
	 */
	@Override
	public void die(DamageSource source) {
		if (allowVanillaDeath) {
			super.die(source);
		}
	}

	/**
	 * During vanilla death the body is removed as soon as deathTime reaches 1, without the usual
	 * death-animation delay.
	 */
	@Override
	protected void tickDeath() {
		if (allowVanillaDeath && !level().isClientSide()) {
			deathTime++;
			if (deathTime >= 1) {
				remove(RemovalReason.KILLED);
			}
		}
	}

	/**
	 * Only a kill that comes from a tracked command origin does anything, and it goes through
	 * rejectCommandKill; other kill calls are ignored.
	 */
	@Override
	public void kill(ServerLevel server) {
		if (!level().isClientSide()) {
			CommandOrigin.Origin origin = CommandOrigin.current();
			if (origin != null) {
				rejectCommandKill(origin);
			}
		}
	}

	private void retaliate(DamageSource source) {
		if (source.getEntity() instanceof ServerPlayer player) {
			rejectCommandKill(new CommandOrigin.Origin(player.getUUID(), false));
		}
	}

	/**
	 * Items spawned by this entity are moved onto the loot platform once it exists, given a small
	 * random horizontal drift and made permanently invulnerable.
	 */
	@Override
	public ItemEntity spawnAtLocation(ServerLevel server, ItemStack stack, float yOffset) {
		ItemEntity item = super.spawnAtLocation(server, stack, yOffset);
		if (item != null && lootPlatform != null) {
			item.setPos(lootPlatform.x, lootPlatform.y + 0.25, lootPlatform.z);
			item.setDeltaMovement(new Vec3(
					(getRandom().nextDouble() - 0.5) * 0.05, 0.12,
					(getRandom().nextDouble() - 0.5) * 0.05));
			item.setPermanentlyInvulnerable(true);
		}
		return item;
	}

	public boolean finalizingDefeat() {
		return allowVanillaDeath && !rewardsClaimed && state.phase() == Phase.COMPLETE && !finaleRehearsal;
	}

	public void sceneryTransferred() {
		sceneryToRemnant = true;
	}

	private final FragmentArtillery fragmentArtillery = new FragmentArtillery(this);
	private final ParallelAssault parallel = new ParallelAssault(this);
	private EncounterFieldEntity visualField;

	public ParallelAssault parallel() {
		return parallel;
	}

	/**
	 * After CURSE_BROKEN has run 144 ticks, outside a rehearsal, the arena clearing begins; this
	 * call repeats every tick after that. The visual field entity is created lazily and resynced
	 * every third tick.
	 */
	private void updateField() {
		if (level() instanceof ServerLevel server) {
			if (state.phase() == Phase.CURSE_BROKEN && state.phaseTicks() >= 144
					&& !finaleRehearsal) {
				ArenaAftermath.beginClearing(server);
			}
			if (visualField == null || visualField.isRemoved()) {
				visualField = (EncounterFieldEntity) EntityRegistry.ENCOUNTER_FIELD.get().create(server,
						EntitySpawnReason.TRIGGERED);
				if (visualField == null) {
					return;
				}
				visualField.sync(this);
				if (!server.addFreshEntity(visualField)) {
					visualField = null;
					return;
				}
			}
			if (tickCount % 3 == 0) {
				visualField.sync(this);
			}
		}
	}

	/**
	 * Blades are planted once per encounter, 92 ticks into THERMAL_INVERSION, one for each intact
	 * upper hand, 4 authored units below the anchor. The impact effect plays only if the blade
	 * entity was added. clearPlantedBlades allows planting again.
	 */
	private void plantBlades() {
		if (!bladesPlanted && state.phase() == Phase.THERMAL_INVERSION
				&& state.phaseTicks() >= 92) {
			bladesPlanted = true;
			for (int hand = 0; hand < 2; hand++) {
				if (!isPartBroken(Part.values()[hand + 1])) {
					var blade = (PlantedBladeEntity) EntityRegistry.PLANTED_BLADE.get().create((ServerLevel) level(),
							EntitySpawnReason.TRIGGERED);
					if (blade != null) {
						Vec3 pos = authoredWorld(WeaponRig.planted(hand).at());
						blade.setPos(pos.x, arenaAnchor().y - RigScale.world(4.0), pos.z);
						blade.setYRot(getYRot());
						blade.bind(this);
						if (level().addFreshEntity(blade)) {
							EncounterScenery.swordImpact(this, pos.x, pos.z);
						}
					}
				}
			}
		}
	}

	/**
	 * Discards blades owned by this body within 180 blocks of its box, and lets them be planted
	 * again.
	 */
	private void clearPlantedBlades() {
		if (level() instanceof ServerLevel server) {
			for (var blade : server.getEntitiesOfClass(PlantedBladeEntity.class,
					getBoundingBox().inflate(180.0), e -> e.ownedBy(getUUID()))) {
				blade.discard();
			}
		}
		bladesPlanted = false;
	}

	/**
	 * The vanilla experience path is routed to the guarded method, so experience drops at most
	 * once and only for a real defeat.
	 */
	@Override
	protected void dropExperience(ServerLevel server, Entity killer) {
		dropExperience();
	}

	/**
	 * Only a real COMPLETE death of a non-rehearsal body on the server issues experience, and only
	 * once. The flag is set before the mob-drops game rule is checked, so a disabled drop still
	 * counts as issued.
	 */
	private void dropExperience() {
		if (experienceIssued || !allowVanillaDeath || !dead || finaleRehearsal
				|| state.phase() != Phase.COMPLETE || !(level() instanceof ServerLevel xpLevel)) {
			return;
		}
		experienceIssued = true;
		if (!(boolean) xpLevel.getGameRules().get(GameRules.MOB_DROPS)) {
			return;
		}
		int xp = EventHooks.getExperienceDrop(this, getLastHurtByPlayer(), AshfallRules.VICTORY_XP);
		if (xp <= 0) {
			return;
		}
		// Splits the experience over 16 orbs, and the first xp % 16 orbs get one extra point: 100
		// gives four 7s and twelve 6s. The orbs sit on rings of radius 5, 7.5 and 10 in turn, one
		// block above the anchor.
		int orbs = 16;
		for (int i = 0; i < orbs; i++) {
			int share = xp / orbs + (i < xp % orbs ? 1 : 0);
			if (share == 0)
				continue;
			double angle = i * Math.PI * 2 / orbs;
			double r = 5.0 + (i % 3) * 2.5;
			ExperienceOrb.award(xpLevel, new Vec3(getX() + Math.cos(angle) * r,
					arenaAnchor().y + 1.0, getZ() + Math.sin(angle) * r), share);
		}
	}

	/**
	 * Order matters here. Holds are released and the attack is cancelled, credit is restored, the
	 * loot platform forms, and vanilla death is allowed before die runs, so drops land on the
	 * platform and credit the last hitting player.
	 */
	private void finishDefeat() {
		if (rewardsClaimed) {
			return;
		}
		CinematicService.releaseOwner(this);
		PlayerControlService.releaseOwner(this);
		combat.cancelAttack(0);
		if (creditedPlayer != null) {
			setLastHurtByPlayer(creditedPlayer, 100);
		}
		formLootPlatform();
		allowVanillaDeath = true;
		super.setHealth(0.0F);
		super.die(lastSource == null ? damageSources().generic() : lastSource);
		// If another handler cancelled the death, the body is discarded with rewardsClaimed set,
		// and no experience, ledger entry or advancement is given.
		if (!dead) {
			ScorchedArchitectMod.LOGGER
					.warn("Architect death was cancelled by another mod; removing without rewards: {}", getUUID());
			rewardsClaimed = true;
			discard();
			return;
		}
		rewardsClaimed = true;
		dropExperience();
		InversionMarks.clear(this);
		ArenaBindings.releaseOwner(this);
		ArmorEscrowService.releaseOwner(this);
		VictoryLedger.record(this);
		ArenaAftermath.markLiberated((ServerLevel) level());
		NeoForge.EVENT_BUS.post(new ArchitectEvent.Defeated(this));
		MinecraftServer server = ((ServerLevel) level()).getServer();
		AdvancementHolder advancement = server.getAdvancements()
				.get(Identifier.fromNamespaceAndPath("scorchedarchitect", "curse_broken"));
		// The advancement goes to every participant still online who did not forfeit.
		if (advancement != null) {
			for (UUID id : combat.participantIds()) {
				ServerPlayer player = server.getPlayerList().getPlayer(id);
				if (player != null && !ArenaBindings.excluded(this, player)) {
					player.getAdvancements().award(advancement, "defeated");
				}
			}
		}
		bar.removeAllPlayers();
	}

	/**
	 * Resets without a broadcast, then forces DORMANT, and sends a single snapshot of the final
	 * state.
	 */
	public void resetAfterWipe() {
		resetEncounter(false);
		state.debugPhase(Phase.DORMANT);
		entityData.set(PHASE, Phase.DORMANT.ordinal());
		entityData.set(PHASE_START, level().getGameTime());
		if (level() instanceof ServerLevel server && server.dimension().equals(WorldContent.ARENA)) {
			ArenaAftermath.dormant(server);
		}
		presentation.reset();
		updateParts();
		ArchitectNetwork.tracking(this, SnapshotPacket.of(this));
	}

	/**
	 * Server bodies get fresh config rules and radius (46 in the arena dimension), except under a
	 * rehearsal profile, which keeps its test rules.
	 */
	public void resetEncounter() {
		if (!level().isClientSide() && !allowVanillaDeath && !rewardsClaimed) {
			if (!rehearsalProfile()) {
				state = new EncounterState(ArchitectConfig.rules(), ArchitectConfig.PARTY_HEALTH.get());
			}
			radius = level().dimension().equals(WorldContent.ARENA) ? 46.0 : ArchitectConfig.ARENA_RADIUS.get();
		}
		resetEncounter(true);
	}

	/**
	 * The first block, covering rebirth, recovery tracking, scenery, marks, blades, artillery and
	 * parallel timelines, runs even for finalized bodies. Everything after the early return runs
	 * only on a live body.
	 */
	private void resetEncounter(boolean broadcast) {
		queuedRebirths = 0;
		entityData.set(REBIRTH, new CompoundTag());
		EncounterRecovery.forget(this);
		groundHands.reset();
		if (level() instanceof ServerLevel server) {
			EncounterScenery.release(server, getUUID());
		}
		sceneryToRemnant = false;
		InversionMarks.clear(this);
		clearPlantedBlades();
		fragmentArtillery.reset();
		parallel.clear();
		if (allowVanillaDeath || rewardsClaimed) {
			return;
		}
		ArenaBindings.clearForfeits(this);
		// A new epoch marks this as a new encounter, separate from earlier awakenings.
		encounterEpoch = Math.max(encounterEpoch + 1, level().getGameTime());
		setPermanentlyInvulnerable(false);
		dead = false;
		deathTime = 0;
		hurtTime = 0;
		setInvulnerableTime(0);
		damageCooldownTime = 0;
		handlingHit = false;
		dedupeTick = Long.MIN_VALUE;
		ArenaProtection.release(this);
		InversionMarks.clear(this);
		ArenaBindings.releaseOwner(this);
		ArmorEscrowService.releaseOwner(this);
		ascendant.reset();
		retaliation.stop();
		presentation.reset();
		CinematicService.releaseTableaus(this);
		SoulFractureService.releaseOwner(this);
		lootPlatform = null;
		finaleRehearsal = false;
		combat.reset();
		state.reset();
		acceptedSources.clear();
		lastSource = null;
		creditedPlayer = null;
		lastRetaliation = Long.MIN_VALUE;
		independentHands.clear();
		clearAttack();
		entityData.set(HAND_TASKS, new CompoundTag());
		setRetaliating(false, 0L);
		entityData.set(BROKEN, 0);
		entityData.set(FRAGMENTS, new CompoundTag());
		entityData.set(PHASE, Phase.INTRO.ordinal());
		entityData.set(PHASE_START, level().getGameTime());
		// In the arena dimension the body returns to z 28 facing yaw 180, the point where the
		// INTRO departure in tick starts.
		if (level().dimension().equals(WorldContent.ARENA)) {
			setPos(0.0, 177.0, 28.0);
			face(180.0F);
		}
		projectHealth();
		NeoForge.EVENT_BUS.post(new ArchitectEvent.Reset(this));
		if (broadcast) {
			ArchitectNetwork.tracking(this, SnapshotPacket.of(this));
		}
	}

	/**
	 * Finale phases and finalized bodies are refused. Other phases clear rebirths, marks, blades,
	 * artillery and parallel timelines, then go through phaseChanged like a natural transition.
	 */
	public void adminPhase(Phase phase) {
		if (phase.finale() || allowVanillaDeath) {
			return;
		}
		queuedRebirths = 0;
		entityData.set(REBIRTH, new CompoundTag());
		InversionMarks.clear(this);
		clearPlantedBlades();
		fragmentArtillery.reset();
		parallel.clear();
		if ((phase.combat() || phase == Phase.CORE_EXPOSED)
				&& level().dimension().equals(WorldContent.ARENA)) {
			setPos(0.0, 177.0, 0.0);
		}
		Phase old = state.phase();
		state.debugPhase(phase);
		entityData.set(BROKEN, state.brokenMask());
		phaseChanged(old, state.phase());
		projectHealth();
		updateParts();
	}

	/**
	 * Releases every hold this body has on players and the world before discarding it.
	 */
	public void adminRemove() {
		clearPlantedBlades();
		ArenaProtection.release(this);
		ascendant.reset();
		InversionMarks.clear(this);
		ArenaBindings.releaseOwner(this);
		ArmorEscrowService.releaseOwner(this);
		presentation.reset();
		SoulFractureService.releaseOwner(this);
		retaliation.stop();
		CinematicService.releaseOwner(this);
		PlayerControlService.releaseOwner(this);
		bar.removeAllPlayers();
		discard();
	}

	/**
	 * Both sides drop the visual field and parallel timelines. Blades, scenery, the sanctum record
	 * and the ascendant layer are released only on KILLED or DISCARDED, so other removal reasons
	 * leave them in place. Scenery handed to a remnant is kept.
	 */
	@Override
	public void remove(RemovalReason reason) {
		if (!level().isClientSide()) {
			FireStormTrial.clear(this);
			SoloSupport.clear(this);
		}
		if (groundHands != null && !level().isClientSide()) {
			groundHands.reset();
		}
		if (visualField != null) {
			visualField.discard();
		}
		if (parallel != null) {
			parallel.clear();
		}
		if (!level().isClientSide() && combat != null) {
			SoulFractureService.releaseOwner(this);
			CinematicService.releaseOwner(this);
			PlayerControlService.releaseOwner(this);
			bar.removeAllPlayers();
		}
		if (!level().isClientSide() && (reason == RemovalReason.KILLED || reason == RemovalReason.DISCARDED)) {
			clearPlantedBlades();
			if (!sceneryToRemnant && level() instanceof ServerLevel server) {
				EncounterScenery.release(server, getUUID());
			}
			ThroneSanctum.forget(this);
			if (ascendant != null)
				ascendant.reset();
		}
		super.remove(reason);
	}

	/**
	 * A newly tracking player gets a full snapshot at once rather than waiting for a broadcast.
	 */
	@Override
	public void startSeenByPlayer(ServerPlayer player) {
		super.startSeenByPlayer(player);
		ArchitectNetwork.send(player, SnapshotPacket.of(this));
	}

	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		super.stopSeenByPlayer(player);
		bar.removePlayer(player);
	}

	/**
	 * The encounter data is built as a plain CompoundTag and written through TagSnapshot into the
	 * vanilla output.
	 */
	@Override
	public void addAdditionalSaveData(ValueOutput value) {
		super.addAdditionalSaveData(value);
		CompoundTag nbt = new CompoundTag();
		addAdditionalSaveData(nbt);
		TagSnapshot.write(value, nbt);
	}

	/**
	 * Writes the top-level fields, then a versioned ArchitectEncounter compound with version 2.
	 * That compound holds the rules, health, limbs, phase, the damage window, the anchor, the
	 * radius, the finalize flags, the credited player and the combat data.
	 */
	public void addAdditionalSaveData(CompoundTag nbt) {
		nbt.putBoolean("BladesPlanted", bladesPlanted);
		nbt.putLong("EncounterEpoch", encounterEpoch);
		nbt.put("AccretionFragments", entityData.get(FRAGMENTS).copy());
		nbt.put("HandRebirth", entityData.get(REBIRTH).copy());
		nbt.putInt("QueuedRebirths", queuedRebirths);
		CompoundTag data = new CompoundTag();
		data.putInt("Version", 2);
		data.putString("Edition", ReleaseEdition.id());
		data.putDouble("MaxHealth", state.maxHealth());
		data.putDouble("LimbMax", state.rules().limbHealth());
		data.putInt("PartySize", state.partySize());
		data.putDouble("PartyHealthStep", state.partyHealthStep());
		data.putDouble("DamageCap", state.rules().damageCap());
		data.putDouble("Health", state.health());
		ListTag limbs = new ListTag();
		for (double hp : state.limbs()) {
			limbs.add(DoubleTag.valueOf(hp));
		}
		data.put("Limbs", limbs);
		data.putInt("Phase", state.phase().ordinal());
		data.putInt("PhaseTicks", state.phaseTicks());
		RollingDamageWindow.Snapshot history = state.window().snapshot(level().getGameTime());
		data.putLongArray("WindowTicks", history.ticks());
		ListTag amounts = new ListTag();
		for (double amount : history.amounts())
			amounts.add(DoubleTag.valueOf(amount));
		data.put("WindowAmounts", amounts);
		Vec3 anchor = arenaAnchor();
		data.putDouble("X", anchor.x);
		data.putDouble("Y", anchor.y);
		data.putDouble("Z", anchor.z);
		data.putDouble("Radius", radius);
		data.putBoolean("RewardsClaimed", rewardsClaimed);
		data.putBoolean("ExperienceIssued", experienceIssued);
		data.putBoolean("FinaleRehearsal", finaleRehearsal);
		if (creditedPlayer != null) {
			data.store("Credited", UUIDUtil.CODEC, creditedPlayer);
		}
		combat.save(data);
		nbt.put("ArchitectEncounter", data);
	}

	@Override
	public void readAdditionalSaveData(ValueInput value) {
		super.readAdditionalSaveData(value);
		readAdditionalSaveData(TagSnapshot.read(value));
	}

	/**
	 * Fragments are read first and kept only when finite, within 30,000,001 on x and z and 4096 on
	 * y. Their Start is clamped to no later than the current tick. Without an ArchitectEncounter
	 * compound, the state built in the constructor is kept.
	 */
	public void readAdditionalSaveData(CompoundTag nbt) {
		bladesPlanted = nbt.getBooleanOr("BladesPlanted", false);
		encounterEpoch = nbt.getLongOr("EncounterEpoch", 0L);
		CompoundTag fragments = new CompoundTag();
		CompoundTag rawFragments = nbt.getCompoundOrEmpty("AccretionFragments");
		for (int h = 0; h < 4; h++) {
			var n = rawFragments.getCompoundOrEmpty("F" + h);
			double x = n.getDoubleOr("X", 0.0), y = n.getDoubleOr("Y", 0.0), z = n.getDoubleOr("Z", 0.0);
			if (!n.isEmpty() && Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
					&& Math.abs(x) < 30_000_001.0 && Math.abs(z) < 30_000_001.0
					&& Math.abs(y) < 4_096.0) {
				CompoundTag valid = new CompoundTag();
				valid.putDouble("X", x);
				valid.putDouble("Y", y);
				valid.putDouble("Z", z);
				valid.putLong("Start", Math.min(level().getGameTime(), n.getLongOr("Start", 0L)));
				fragments.put("F" + h, valid);
			}
		}
		entityData.set(FRAGMENTS, fragments);
		if (!nbt.getCompound("ArchitectEncounter").isPresent()) {
			return;
		}
		CompoundTag data = nbt.getCompoundOrEmpty("ArchitectEncounter");
		// The finalize flags are read before the try block, so they survive a corrupt save and a
		// claimed body still discards itself.
		rewardsClaimed = data.getBooleanOr("RewardsClaimed", false);
		experienceIssued = data.getBooleanOr("ExperienceIssued", false) || rewardsClaimed;
		finaleRehearsal = data.getBooleanOr("FinaleRehearsal", false);
		try {
			// Only versions 1 and 2 are accepted; anything else falls through to the reset in the
			// catch block.
			if (data.getIntOr("Version", 0) != 1 && data.getIntOr("Version", 0) != 2) {
				throw new IllegalArgumentException("Unknown encounter save version");
			}
			double oldMax = data.getDoubleOr("MaxHealth", 0.0), oldLimb = data.getDoubleOr("LimbMax", 0.0);
			// A save that has these exact old numbers and no PartyHealthStep is rescaled to
			// 3,750,000 health and 750,000 per limb. A limb at 225,000 becomes 375,000, and health
			// of 500,000 becomes 1,875,000. Health of 1 or less is left as it is.
			boolean migrate = !data.contains("PartyHealthStep") && oldMax == 1_000_000.0
					&& oldLimb == 450_000.0 && data.getDoubleOr("DamageCap", 0.0) == 75_000.0;
			state = new EncounterState(
					new EncounterRules(migrate ? 3_750_000.0 : oldMax, migrate ? 750_000.0 : oldLimb,
							data.getDoubleOr("DamageCap", 0.0), 0.35, 2, true),
					data.contains("PartyHealthStep") ? data.getDoubleOr("PartyHealthStep", 0.0) : 1.0);
			ListTag limbs = data.getListOrEmpty("Limbs");
			if (limbs.size() != 4) {
				throw new IllegalArgumentException("Expected four saved limbs");
			}
			double[] hp = new double[4];
			for (int i = 0; i < 4; i++) {
				hp[i] = limbs.getDoubleOr(i, 0.0) * (migrate ? 750_000.0 / oldLimb : 1.0);
			}
			double savedHealth = data.getDoubleOr("Health", 0.0);
			if (migrate && savedHealth > 1.0) {
				savedHealth *= 3_750_000.0 / oldMax;
			}
			state.restore(savedHealth, hp, Phase.safe(data.getIntOr("Phase", 0)),
					data.getIntOr("PhaseTicks", 0), data.getIntOr("Version", 0) >= 2);
			state.restorePartySize(data.getIntOr("PartySize", 0));
			ListTag amounts = data.getListOrEmpty("WindowAmounts");
			double[] windowAmounts = new double[amounts.size()];
			for (int i = 0; i < windowAmounts.length; i++) {
				windowAmounts[i] = amounts.getDoubleOr(i, 0.0);
			}
			state.window().restore(new RollingDamageWindow.Snapshot(
					data.getLongArray("WindowTicks").orElseGet(() -> new long[0]), windowAmounts), level().getGameTime());
			"vanilla-friendly".equals(data.getStringOr("Edition", ""));
			// When the stored edition differs from the running one, outside a rehearsal, the state
			// is rebuilt from the current config rules scaled by the party factor. Limbs and
			// health keep their fractions, and health of 1 or less is left as it is.
			if (!ReleaseEdition.id().equals(data.getStringOr("Edition", "")) && !rehearsalProfile()) {
				EncounterState old = state;
				EncounterRules rules = ArchitectConfig.rules();
				int party = old.partySize();
				double scale = old.partyFactor(party);
				state = new EncounterState(new EncounterRules(rules.maxHealth() * scale,
						rules.limbHealth() * scale, rules.damageCap(), 0.35, 2, true), old.partyHealthStep());
				double[] converted = old.limbs();
				for (int i = 0; i < 4; i++) {
					converted[i] *= state.rules().limbHealth() / old.rules().limbHealth();
				}
				double convertedHealth = old.health() <= 1.0 ? old.health()
						: old.health() / old.maxHealth() * state.maxHealth();
				state.restore(convertedHealth, converted, old.phase(), old.phaseTicks(), true);
				state.restorePartySize(party);
			}
			Vec3 saved = new Vec3(data.getDoubleOr("X", 0.0), data.getDoubleOr("Y", 0.0),
					data.getDoubleOr("Z", 0.0));
			// A non-finite anchor, or one beyond 30,000,000 on x or z, is rejected and the whole
			// load resets.
			if (!Double.isFinite(saved.x) || !Double.isFinite(saved.y) || !Double.isFinite(saved.z)
					|| Math.abs(saved.x) > 30_000_000 || Math.abs(saved.z) > 30_000_000) {
				throw new IllegalArgumentException("Invalid anchor");
			}
			arena = saved;
			double savedRadius = data.getDoubleOr("Radius", 0.0);
			// The radius is clamped to 24 to 80, becomes 46 if it is non-finite, and is always 46
			// in the arena dimension.
			radius = Double.isFinite(savedRadius) ? Mth.clamp(savedRadius, 24.0, 80.0) : 46.0;
			if (level().dimension().equals(WorldContent.ARENA)) {
				radius = 46.0;
			}
			rewardsClaimed = data.getBooleanOr("RewardsClaimed", false);
			experienceIssued = data.getBooleanOr("ExperienceIssued", false) || rewardsClaimed;
			finaleRehearsal = data.getBooleanOr("FinaleRehearsal", false);
			if (data.read("Credited", UUIDUtil.CODEC).isPresent()) {
				creditedPlayer = data.read("Credited", UUIDUtil.CODEC).orElseThrow();
			}
			combat.load(data);
			CompoundTag rebirth = nbt.getCompoundOrEmpty("HandRebirth");
			// Queued rebirths are dropped in CORE_EXPOSED and otherwise clamped to 0 to 1024.
			queuedRebirths = state.phase() == Phase.CORE_EXPOSED ? 0
					: Math.max(0, Math.min(1_024, nbt.getIntOr("QueuedRebirths", 0)));
			if (!rebirth.isEmpty() && rebirth.getIntOr("Hand", 0) >= 0
					&& rebirth.getIntOr("Hand", 0) < 4 && state.phase().stage() >= 0
					&& state.phase() != Phase.CORE_EXPOSED) {
				// The rebirth Start is clamped to between 60 ticks ago and now. An old rebirth
				// therefore finishes on its next tick, and one with a future Start restarts from
				// now.
				rebirth.putLong("Start", Math.max(level().getGameTime() - 60L,
						Math.min(level().getGameTime(), rebirth.getLongOr("Start", 0L))));
				entityData.set(REBIRTH, rebirth);
			}
			entityData.set(PHASE, state.phase().ordinal());
			// PHASE_START is moved back by the saved phase ticks, so clients see the phase at the
			// age it had when saved.
			entityData.set(PHASE_START, level().getGameTime() - state.phaseTicks());
			entityData.set(BROKEN, state.brokenMask());
			projectHealth();
		} catch (RuntimeException ex) {
			ScorchedArchitectMod.LOGGER.error("Invalid Architect save {}; resetting safely", getUUID(), ex);
			state = new EncounterState(ArchitectConfig.rules(), ArchitectConfig.PARTY_HEALTH.get());
			arena = position();
			combat.reset();
			entityData.set(PHASE, Phase.INTRO.ordinal());
			entityData.set(PHASE_START, level().getGameTime());
			entityData.set(BROKEN, 0);
			projectHealth();
		}
	}

	private static RawAnimation animation(String name, boolean loop) {
		return loop ? RawAnimation.begin().thenLoop("animation.scorched_architect." + name)
				: RawAnimation.begin().thenPlay("animation.scorched_architect." + name);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// The 4-tick controller picks a clip from retaliation, the phase, or the current attack.
		// Its epoch is the start tick of whichever clock drives that clip, so a repeat of the same
		// attack still restarts the clip.
		controllers.add(new AnimationController<>("encounter", 4, event -> {
			Phase phase = visualPhase();
			String name = retaliating() ? "retaliation" : switch (phase) {
			case INTRO -> "intro";
			case FRACTURE_TRANSITION, THERMAL_INVERSION, UNRAVELING_TRANSITION -> "thermal_inversion";
			case DESPERATION_TRANSITION -> "desperation";
			case CURSE_BROKEN, COMPLETE -> "death";
			default -> attack() == Attack.NONE ? "idle" : attack().clip();
			};
			long epoch = retaliating() ? retaliationStart()
					: phase.combat() ? attack() == Attack.NONE ? phaseStart() : attackStart() : phaseStart();
			if (!lastAnimation.equals(name) || lastAnimationEpoch != epoch) {
				event.controller().reset();
				lastAnimation = name;
				lastAnimationEpoch = epoch;
			}
			// Playback speed is derived from the clip and the length it has to fill: 360 ticks for
			// retaliation, the attack's total in combat, and the phase duration otherwise. idle
			// during DESPERATION is fixed at 2.4.
			int duration = retaliating() ? 360
					: phase.combat() ? attackTiming().total() : phase.duration;
			event.controller().setAnimationSpeed(name.equals("idle") && phase == Phase.DESPERATION ? 2.4
					: AnimationTimings.playbackSpeed(name, duration));
			// A name missing from the clip table falls back to the looping idle.
			return event.setAndContinue(CLIPS.getOrDefault(name, IDLE));
		}));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}
}
