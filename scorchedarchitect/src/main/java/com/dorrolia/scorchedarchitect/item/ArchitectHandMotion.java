/*
 * Runs the Hand's movement utilities on the server: a tether that anchors to an entity or block
 * and can reel or pull, a charged jump, a dash and a blink teleport. Per-player state lives in a
 * Motion stored in a static map by UUID. That state is created on first need and dropped on a
 * dimension change, on forget or on clear. controls receives five-bit input flags and triggers
 * activate, and tick reads those flags back each server tick to reel, pull, advance dashes and
 * publish rope data through syncRope.
 */
package com.dorrolia.scorchedarchitect.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ArchitectHandMotion {
	/**
	 * anchor is the tether point and is null when untethered, end is the tick the tether expires,
	 * dash counts down dash ticks, inputAt is when controls last arrived, charge is the tick a
	 * jump charge began or -1, and ready holds the cooldown-until tick for each of the four
	 * bodies.
	 */
	private static final class Motion {
		ServerLevel world; Vec3 anchor, previous, burst;
		BlockPos block; double length; long end; int age,dash; UUID entity; boolean entityPulled;
		int controls; long inputAt=-100, lastInput=-1;
		boolean spentDash, spentJump, spentBlink; long charge=-1; final long[] ready = new long[4];
	}

	private static final Map<UUID, Motion> ACTIVE = new HashMap<>();

	private static Motion state(ServerPlayer p) {
		return ACTIVE.computeIfAbsent(p.getUUID(), id -> {
			Motion s = new Motion(); s.world = p.level(); s.previous = p.position(); return s;
		});
	}

	private static boolean allowed(ServerPlayer p) {
		return ArchitectHandService.holds(p) && ArchitectHandService.capable(p);
	}

	public static void activate(ServerPlayer p, int id) {
		if (!allowed(p)) return;
		Motion s = state(p); long now = p.level().getGameTime();
		// Ids 12 to 15 map to body 0 tether, 1 charged jump, 2 dash and 3 blink; other ids, and
		// any body whose ready tick is still ahead, are ignored.
		int body = id - 12;
		if (body < 0 || body > 3 || now < s.ready[body]) return;
		if (body == 0) {
			if (s.anchor != null) return;
			Vec3 eye = p.getEyePosition(), end = eye.add(p.getLookAngle().scale(28));
			Entity entity = ArchitectHandTelekinesis.target(p, 28);
			BlockHitResult hit = p.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
			s.entity = entity == null ? null : entity.getUUID(); s.entityPulled = false;
			// An entity on the 28-block ray wins over a block; with neither, the anchor is the
			// ray's end point in open air.
			s.block = entity == null && hit.getType() == HitResult.Type.BLOCK ? hit.getBlockPos() : null;
			s.anchor = entity != null ? entity.getBoundingBox().getCenter() : s.block != null
					? hit.getLocation().add(Vec3.atLowerCornerOf(new Vec3i(hit.getDirection().getStepX(), hit.getDirection().getStepY(), hit.getDirection().getStepZ())).scale(0.08)) : end;
			// Anchors closer than 3 blocks to the eye, in unloaded chunks or outside the world
			// border are rejected.
			if (eye.distanceTo(s.anchor) < 3 || !p.level().hasChunkAt(BlockPos.containing(s.anchor)) || !p.level().getWorldBorder().isWithinBounds(BlockPos.containing(s.anchor))) { s.anchor = null; return; }
			// The tether lasts 2,400 ticks, and the launch adds 0.75 toward the anchor plus 0.75
			// upward from the ground, or 0.2 in the air.
			s.length = eye.distanceTo(s.anchor); s.previous = p.position(); s.age = 0; s.end = now + 2_400; Vec3 launch = s.anchor.subtract(eye).normalize().scale(0.75).add(0, p.onGround() ? 0.75 : 0.2, 0); velocity(p, p.getDeltaMovement().add(launch)); sound(p, SoundEvents.CROSSBOW_SHOOT, 0.65F, 1.6F);
		} else if (body == 1) {
			s.charge = now;
			p.startUsingItem(InteractionHand.MAIN_HAND);
			sound(p, SoundEvents.FIRECHARGE_USE, 0.3F, 0.7F);
		} else if (body == 2) {
			Vec3 direction = p.getLookAngle().normalize();
			Vec3 v = direction.scale(2.8);
			// Vertical speed is clamped to -0.7..1.2 before the ground bonus: looking straight up
			// gives 2.8, clamped to 1.2, plus 0.3 on the ground for 1.5.
			v = new Vec3(v.x, Math.max(-0.7, Math.min(1.2, v.y)) + (p.onGround() ? 0.3 : 0), v.z);
			if (!clear(p, v.normalize().scale(0.5))) return;
			// Velocity is not applied here; with dash at 6, tick applies burst on its second run
			// (stage 1).
			s.ready[2] = now + 80; s.anchor = null; s.burst = v; s.dash = 6; s.previous = p.position(); sound(p, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8F, 1.2F);
		} else {
			Vec3 eye = p.getEyePosition(), end = eye.add(p.getLookAngle().scale(32));
			BlockHitResult hit = p.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
			// A block hit lands 0.8 out from the hit face; a miss uses the ray end lowered by eye
			// height, so the feet arrive where the eye ray ended.
			Vec3 destination = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().add(Vec3.atLowerCornerOf(new Vec3i(hit.getDirection().getStepX(), hit.getDirection().getStepY(), hit.getDirection().getStepZ())).scale(0.8)) : end.add(0, -p.getEyeHeight(), 0);
			Vec3 target = null, route = destination.subtract(p.position());
			// Steps back from the full distance in 0.25 steps down to 0.5 and takes the farthest
			// loaded, in-border, collision-free spot; a 10-block route tries 39 candidates, from
			// 10 down to 0.5.
			for (double distance = route.length(); distance >= 0.5; distance -= 0.25) { Vec3 candidate = p.position().add(route.normalize().scale(distance)); AABB box = p.getBoundingBox().move(candidate.subtract(p.position())); if (p.level().hasChunkAt(BlockPos.containing(candidate)) && p.level().getWorldBorder().isWithinBounds(box) && p.level().noCollision(p, box)) { target = candidate; break; } }
			// With no spot found, nothing moves and no cooldown starts.
			if (target == null) return;
			s.ready[3] = now + 80; Vec3 from = p.position(); p.teleportTo(p.level(), target.x, target.y, target.z, Set.of(), p.getYRot(), p.getXRot(), false); velocity(p, Vec3.ZERO); s.anchor = null; s.previous = target; p.fallDistance = 0; for (int i = 0; i < 12; ++i) { Vec3 at = from.lerp(target, i / 11.0); p.level().sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y + 0.6, at.z, 3, 0.2, 0.2, 0.2, 0.01); } sound(p, SoundEvents.ENDERMAN_TELEPORT, 0.6F, 1.3F);
		}
	}

	public static void controls(ServerPlayer p, int flags) {
		// Only values 0 to 31 are accepted, and HandAscendance sees them before the holding check.
		if (flags < 0 || flags > 31) return;
		HandAscendance.controls(p, flags);
		if (!allowed(p)) return;
		int mode = ArchitectHandService.selected(p);
		if (mode == 6) return;
		// Linked storage and blueprints get first claim on the input; if either consumes it,
		// motion ignores it.
		if (HandLinkedStorage.controls(p, flags) || HandBlueprints.controls(p, flags)) return;
		if (mode != 2 && mode != 12) return;
		if (!ArchitectHandService.available(p, mode)) return;
		Motion s = state(p); long now = p.level().getGameTime(); int previous = s.controls;
		s.lastInput = now;
		s.inputAt = now;
		s.controls = flags;
		// In tether mode, bit 4 drops the tether and clears bit 1, so a held reel stops and the
		// next press counts as new.
		if (mode == 12 && (flags & 4) != 0) {
			if (s.anchor != null) detach(p, s, false);
			s.controls = flags & ~1; return;
		}
		// Actions fire only on rising edges, compared against the previously stored flags.
		if (mode == 2 && (flags & 2) != 0 && (previous & 2) == 0) ArchitectHandTelekinesis.throwHeld(p);
		if ((flags & 1) != 0 && (previous & 1) == 0) {
			if (mode == 2) ArchitectHandTelekinesis.use(p);
			else activate(p, 12);
		}
	}

	public static int flags(ServerPlayer p) {
		// Input older than 8 ticks reads as 0, so held flags must be resent; input at tick 100 is
		// still seen at 108 but not at 109.
		Motion s = ACTIVE.get(p.getUUID()); return s == null || p.level().getGameTime() - s.inputAt > 8 ? 0 : s.controls;
	}
	public static void releaseJump(ServerPlayer p) {
		Motion s = ACTIVE.get(p.getUUID()); if (s == null || s.charge < 0) return;
		long held = p.level().getGameTime() - s.charge; s.charge = -1;
		if (!allowed(p) || held < 2) return;
		// Strength ramps over 2 to 16 ticks held: 9 ticks gives 0.5, a height of 1.45 and a
		// horizontal push of 0.29, while 16 or more gives 1.85 and 0.40.
		double strength = Math.max(0, Math.min(1, (held - 2) / 14.0)), height = 1.05 + 0.80 * strength;
		Vec3 horizontal = p.getLookAngle().multiply(1, 0, 1).normalize().scale(0.18 + 0.22 * strength);
		// Needs 1.2 blocks of free space above; otherwise the charge is already spent and no jump
		// happens.
		if (!clear(p, new Vec3(0, 1.2, 0))) return;
		// Keeps 75% of horizontal speed, replaces vertical speed and starts an 80-tick cooldown.
		velocity(p, p.getDeltaMovement().multiply(0.75, 0, 0.75).add(horizontal).add(0, height, 0)); s.spentJump = false; s.ready[1] = p.level().getGameTime() + 80; s.previous = p.position(); p.fallDistance = 0; p.level().sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 0.1, p.getZ(), 16, 0.4, 0.05, 0.4, 0.05); sound(p, SoundEvents.FIRECHARGE_USE, 0.7F, 1.5F);
	}

	private static boolean clear(ServerPlayer p, Vec3 movement) {
		// The box is swept along the movement and widened 0.02 horizontally, and both corner
		// chunks must be loaded.
		AABB box = p.getBoundingBox().expandTowards(movement).inflate(0.02, 0, 0.02);
		ServerLevel w = p.level();
		return w.hasChunkAt(BlockPos.containing(box.minX, box.minY, box.minZ)) && w.hasChunkAt(BlockPos.containing(box.maxX, box.maxY, box.maxZ)) && w.getWorldBorder().isWithinBounds(box) && w.noCollision(p, box);
	}

	private static void velocity(ServerPlayer p, Vec3 v) {
		p.setDeltaMovement(v); p.syncVelocity = true;
	}
	private static void sound(ServerPlayer p, SoundEvent sound, float volume, float pitch) {
		p.level().playSound(null, p.blockPosition(), sound, SoundSource.PLAYERS, volume, pitch);
	}

	private static void detach(ServerPlayer p, Motion s, boolean sound) {
		// A living entity that was actually pulled gets 100 ticks of slow falling on release.
		if (s.entityPulled && s.entity != null && s.world.getEntity(s.entity) instanceof LivingEntity mob) mob.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100));
		// Resetting ready[0] to 0 lets a new tether start at once.
		syncRope(p, null, 0, false, 0); s.anchor = null; s.entity = null; s.ready[0] = 0;
		if (sound) sound(p, SoundEvents.CROSSBOW_LOADING_END.value(), 0.45F, 1.5F);
	}

	public static void tick(ServerPlayer p) {
		HandAscendance.tick(p);
		Motion s = ACTIVE.get(p.getUUID());
		if (s == null) return;
		long now = p.level().getGameTime();
		// Positions and UUIDs belong to the old level, so the entry is dropped.
		if (s.world != p.level()) {
			ACTIVE.remove(p.getUUID());
			return;
		}
		if (!allowed(p)) {
			s.anchor = null; s.dash = 0; s.charge = -1;
			if (p.onGround()) { s.spentDash = false; s.spentJump = false; s.spentBlink = false; }
			return;
		}
		// Spent flags reset only when grounded, not charging, not dashing and not rising faster
		// than 0.08.
		if (p.onGround() && s.charge < 0 && s.dash == 0 && p.getDeltaMovement().y <= 0.08)
			s.spentDash = s.spentJump = s.spentBlink = false;
		if (s.charge >= 0 && p.isUsingItem() && now % 4 == 0)
			p.level().sendParticles(ParticleTypes.FLAME, p.getX(), p.getY() + 0.1, p.getZ(), 2, 0.3, 0.02, 0.3, 0.005);
		if (s.dash > 0) {
			int stage = 6 - s.dash--;
			if (stage == 1) { velocity(p, s.burst); p.fallDistance = 0; }
			if (stage >= 1 && stage <= 4)
				p.level().sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 0.7, p.getZ(), 3, 0.14, 0.25, 0.14, 0.01);
		}
		if (s.anchor != null && s.entity != null) {
			Entity attached = s.world.getEntity(s.entity);
			// An entity anchor follows the entity's centre each tick and detaches once the entity
			// is gone or no longer movable.
			if (attached == null || !ArchitectHandTelekinesis.movable(attached, p)) detach(p, s, false);
			else s.anchor = attached.getBoundingBox().getCenter();
		}
		if (s.anchor != null) {
			s.age++;
			Vec3 eye = p.getEyePosition();
			double distance = eye.distanceTo(s.anchor);
			// Detaches on expiry, beyond 50 blocks, while sneaking, or when the anchored block is
			// unloaded or has lost its collision shape.
			if (now >= s.end
					|| distance > 50 || p.isShiftKeyDown()
					|| (s.block != null && (!p.level().hasChunkAt(s.block)
					|| p.level().getBlockState(s.block).getCollisionShape(p.level(), s.block).isEmpty()))) {
				detach(p, s, false); s.previous = p.position(); return;
			}
			BlockHitResult sight = p.level().clip(new ClipContext(eye, s.anchor,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
			// Any block in the line of sight other than the anchored block breaks the tether.
			if (sight.getType() == HitResult.Type.BLOCK && (s.block == null || !sight.getBlockPos().equals(s.block))) {
				detach(p, s, false); s.previous = p.position(); return;
			}
			boolean pullingEntity = (flags(p) & 2) != 0 && s.entity != null;
			boolean reel = (flags(p) & 1) != 0 && !pullingEntity;
			// Reeling shortens the rope by 0.22 per tick down to 2.5, so from 10 it reaches that
			// floor in 35 ticks.
			if (reel) s.length = Math.max(2.5, s.length - 0.22);
			if (pullingEntity) {
				s.length = distance;
				Entity attached = s.world.getEntity(s.entity);
				// The entity moves toward a point 0.4 below the eye at (gap - 2.5) * 0.2 per tick,
				// capped at 1.5: at 7.5 blocks it moves 1.0, and within 2.5 blocks it stays put.
				if (attached != null) { Vec3 toward = p.getEyePosition().add(0, -0.4, 0).subtract(attached.position()); Vec3 ev = toward.normalize().scale(Math.min(1.5, Math.max(0, (toward.length() - 2.5) * 0.2))); attached.move(MoverType.SELF, ev); attached.setDeltaMovement(Vec3.ZERO); attached.syncVelocity = true; attached.fallDistance = 0; s.entityPulled = true; }
			}
			// Rope data goes out on the first tick and then on every even age.
			if (s.age == 1 || s.age % 2 == 0) syncRope(p, s.anchor, s.length, pullingEntity, now);
			p.fallDistance = 0;
		}
		s.previous = p.position();
	}

	public static void cancel(ServerPlayer p) {
		// Stops every motion but keeps the entry, unlike forget.
		Motion s = ACTIVE.get(p.getUUID()); if (s == null) return; detach(p, s, false); s.dash = 0; s.charge = -1;
	}
	public static void forget(ServerPlayer p) {
		ACTIVE.remove(p.getUUID());
	}
	public static void clear() {
		ACTIVE.clear();
	}
	public static boolean tethered(ServerPlayer p) {
		// Turns false as soon as the end tick passes, even before tick detaches.
		Motion s = ACTIVE.get(p.getUUID()); return s != null && s.anchor != null && allowed(p) && s.end > p.level().getGameTime();
	}

	public static String ropeData(ItemStack item) {
		return item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr("HandRope", "");
	}

	private static void syncRope(ServerPlayer p, Vec3 anchor, double length, boolean pulling, long now) {
		if (!ArchitectHandService.holds(p)) return;
		ItemStack item = p.getMainHandItem();
		// Format is x,y,z,length,pulling,tick,entityId, with -1 when no anchored entity is loaded;
		// a null anchor writes the empty string.
		String value = anchor == null ? "" : anchor.x + "," + anchor.y + "," + anchor.z + ","
				+ length + "," + (pulling ? 1 : 0) + "," + now + "," + (state(p).entity == null ? -1
				: state(p).world.getEntity(state(p).entity) == null ? -1
				: state(p).world.getEntity(state(p).entity).getId());
		CompoundTag tag = item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		tag.putString("HandRope", value); item.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		p.inventoryMenu.broadcastChanges();
	}

	private ArchitectHandMotion() {
	}
}
