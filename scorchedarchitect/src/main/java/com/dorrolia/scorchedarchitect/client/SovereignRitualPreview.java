/*
 * Holds, in static fields, the client-side playback of the sovereign ritual. The playback is
 * either a live copy resynced from the world through syncLive or a local preview placed by
 * startAt. tick must run once per client tick: it advances ticks, fires mode-0 sound cues and
 * impact particles, attunes the four offerings at a set tick, and freezes at the mode's duration.
 * Renderers read the state through the getters. reset clears it, though origin, orientation and
 * worldStructure keep their last values.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.SovereignRitualBlueprint;
import com.dorrolia.scorchedarchitect.core.SovereignRitualMotion;
import com.dorrolia.scorchedarchitect.item.SovereignAttunement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class SovereignRitualPreview {
	private static boolean live;
	/**
	 * Kept as Object and compared by identity with mc.level, so a world change makes tick reset
	 * the preview.
	 */
	private static Object level;
	private static Vec3 origin = Vec3.ZERO;
	/**
	 * -1 means inactive, and active() tests mode >= 0. startAt clamps the mode to 0..2, and
	 * syncLive always uses 0.
	 */
	private static int mode = -1;
	private static int ticks;
	private static boolean playing;
	private static boolean worldStructure;
	private static int orientation;
	/**
	 * Every cue sound that is played goes here, so stopSound can stop them all when playback ends
	 * or resets.
	 */
	private static final List<SoundInstance> ritualSounds = new ArrayList<>();
	public static boolean live() {
		return live;
	}

	public static void endLive() {
		if (live) reset();
	}

	/**
	 * Expects actual to hold at least four stacks. A turn outside 0..3 or an age outside 0..359 is
	 * ignored. The preview restarts only when it is not live, the level changed, or the base moved
	 * more than 0.1 blocks (squared distance .01). Otherwise ticks is pulled to age only when the
	 * two drift more than 4 apart, so small jitter does not make the animation jump.
	 */
	public static void syncLive(BlockPos base, int turn, int age, ItemStack[] actual) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null || turn < 0 || turn > 3 || age < 0 || age >= 360) return;
		Vec3 at = new Vec3(base.getX() + .5, base.getY(), base.getZ() + .5);
		if (!live || level != mc.level || origin.distanceToSqr(at) > .01) {
			reset();
			live = true;
			level = mc.level;
			origin = at;
			mode = 0;
			orientation = turn;
			worldStructure = true;
			ticks = age;
			playing = true;
			for (int i = 0; i < 4; i++) {
				offerings[i] = actual[i].copy();
				// From age 272 the copies are attuned at once, so a live ritual joined at that
				// point or later shows attuned offerings from the first frame.
				if (age >= 272) SovereignAttunement.apply(offerings[i], mc.level);
			}
			if (SovereignConstructionGuide.anchor != null && SovereignConstructionGuide.anchor.equals(base)) SovereignConstructionGuide.clear();
		} else if (Math.abs(ticks - age) > 4) ticks = age;
	}

	public static int orientation() {
		return orientation;
	}

	public static double authoredAge() {
		return SovereignRitualMotion.authoredTime(mode, ticks);
	}

	/**
	 * Applies (x, z) -> (pivot - z, x) once per quarter turn, where pivot is 1 in mode 0 (rotation
	 * about the block centre) and 0 otherwise. Example: in mode 0, block x=2, z=0 with one turn
	 * gives x = 1 - 0 = 1 and z = 2, so base + (1, y, 2).
	 */
	public static BlockPos rotatedBlock(BlockPos base, SovereignRitualBlueprint.Block b, int turns) {
		int x = b.x();
		int z = b.z();
		for(int j = 0; j < turns; j++) {
			int nx = (mode == 0 ? 1 : 0) - z;
			z = x;
			x = nx;
		}
		return base.offset(x, b.y(), z);
	}

	public static boolean soundActive() {
		return ritualSounds.stream().anyMatch(s -> Minecraft.getInstance().getSoundManager().isActive(s));
	}

	private static void stopSound() {
		for (SoundInstance s : ritualSounds) Minecraft.getInstance().getSoundManager().stop(s);
		ritualSounds.clear();
	}

	public static boolean worldStructure() {
		return worldStructure;
	}

	public static int mode() {
		return mode;
	}

	public static int ticks() {
		return ticks;
	}

	public static Vec3 origin() {
		return origin;
	}

	public static boolean playing() {
		return playing;
	}

	public static ItemStack item(int i) {
		// Null for every slot after reset and before the first start.
		return offerings[i];
	}
	private static final ItemStack[] offerings = new ItemStack[4];

	public static boolean active() {
		return mode >= 0;
	}

	public static void start(int which) {
		startAt(which, null);
	}

	/**
	 * Does nothing while a devouring scene or cinematic camera is running. With requested null,
	 * the origin is the block centre 20 blocks ahead of the player horizontally, one block below
	 * the player's feet.
	 */
	public static void startAt(int which, Vec3 requested) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null || DevouringScene.active() || CinematicCamera.active()) return;
		reset();
		mode = Math.max(0, Math.min(2, which));
		ticks = 0;
		playing = true;
		level = mc.level;
		Vec3 forward = mc.player.getViewVector(1).multiply(1, 0, 1).normalize();
		// Looking straight up or down leaves almost no horizontal component, so the preview falls
		// back to facing +Z.
		if (forward.lengthSqr() < .1) forward = new Vec3(0, 0, 1);
		Vec3 p = mc.player.position().add(forward.scale(20));
		origin = new Vec3(Math.floor(p.x) + .5, Math.floor(mc.player.getY()) - 1, Math.floor(p.z) + .5);
		if (requested != null) origin = requested;
		Item[] defaults = { Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS };
		EquipmentSlot[] slots = { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };
		for (int i = 0; i < 4; i++) {
			ItemStack held = mc.player.getItemBySlot(slots[i]);
			offerings[i] = held.isEmpty() ? new ItemStack(defaults[i]) : held.copy();
		}
		// In mode 1, a non-empty main-hand item replaces the helmet slot.
		if (mode == 1 && !mc.player.getMainHandItem().isEmpty()) offerings[0] = mc.player.getMainHandItem().copy();
		worldStructure = false;
		orientation = 0;
		// Each quarter turn is tried in order against the world blocks, with each expected state
		// rotated by the same turn. The first turn where every blueprint block matches sets
		// orientation and marks worldStructure. With no match, orientation stays 0.
		if (requested != null) {
			BlockPos base = BlockPos.containing(origin);
			for (int turn = 0; turn < 4; turn++) {
				boolean matches = true;
				for (SovereignRitualBlueprint.Block b : SovereignRitualBlueprint.blocks(mode)) {
					BlockState expected = SovereignRitualRenderer.state(b.material()).rotate(Rotation.values()[turn]);
					if (!SovereignConstructionGuide.matches(mc.level.getBlockState(rotatedBlock(base, b, turn)), expected)) { matches = false; break; }
				}
				if (matches) { orientation = turn; worldStructure = true; break; }
			}
		}
	}

	public static void tick() {
		if (!active()) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level != level || mc.player == null || !mc.player.isAlive()) { reset(); return; }
		// Pausing freezes ticks, so cues, particles and attunement wait until play resumes.
		if (mc.isPaused() || !playing) return;
		ticks++;
		soundCue();
		// Particles fire on the rounded playback tick of authored time 325, while attunement uses
		// the ceiling, so the two can land one tick apart.
		if (mode == 0 && ticks == (int) Math.round(SovereignRitualMotion.playbackTime(325.0))) impactParticles();
		if (ticks == (mode == 0 ? (int) Math.ceil(SovereignRitualMotion.playbackTime(325.0)) : 350))
			for (ItemStack stack : offerings) if (stack != null) SovereignAttunement.apply(stack, mc.level);
		// Ticks is clamped to the duration so the final frame stays shown after playback stops.
		if (ticks >= SovereignRitualMotion.duration(mode)) { playing = false; stopSound(); ticks = SovereignRitualMotion.duration(mode); }
	}

	/**
	 * Rotates the local offset about (0.5, 0.5) by orientation quarter turns and adds it to origin
	 * plus 0.5. Example: orientation 1 gives c ≈ 0 and s = 1, so local (-8, y, -13) maps to origin
	 * + (14, y, -8).
	 */
	private static Vec3 localToWorld(double x, double y, double z) {
		double a = orientation * Math.PI / 2, c = Math.cos(a), s = Math.sin(a);
		return origin.add(.5 + (x - .5) * c - (z - .5) * s, y, .5 + (x - .5) * s + (z - .5) * c);
	}

	private static void impactParticles() {
		Minecraft mc = Minecraft.getInstance();
		int[][] basins = {{ -8, -13 }, { 9, -13 }, { -8, 14 }, { 9, 14 }};
		for (int basin = 0; basin < 4; basin++) {
			Vec3 at = localToWorld(basins[basin][0], 3.2, basins[basin][1]);
			// Places 16 particles per basin on a 0.9-block ring, with the angle advancing 2.399963
			// radians per particle and offset by the basin index. Every third particle is large
			// smoke and the rest are flames. Upward speed cycles from .28 to .67 with j % 4.
			for (int j = 0; j < 16; j++) {
				double a = j * 2.399963 + basin;
				mc.level.addParticle(j % 3 == 0 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.FLAME, at.x + Math.cos(a) * .9, at.y, at.z + Math.sin(a) * .9, Math.cos(a) * .15, .28 + (j % 4) * .13, Math.sin(a) * .15);
			}
		}
		Vec3 center = localToWorld(.5, 14.2, .5);
		mc.level.addParticle(ParticleTypes.EXPLOSION, center.x, center.y, center.z, 0, 0, 0);
	}

	private static void soundCue() {
		if (mode != 0) return;
		Minecraft mc = Minecraft.getInstance();
		for (SovereignRitualMotion.SoundCue cue : SovereignRitualMotion.SOUND_CUES) {
			if (cue.tick() != ticks) continue;
			// Cue positions use the same rotation as localToWorld.
			double a = orientation * Math.PI / 2, c = Math.cos(a), s = Math.sin(a);
			Vec3 at = origin.add(.5 + (cue.x() - .5) * c - (cue.z() - .5) * s, cue.y(), .5 + (cue.x() - .5) * s + (cue.z() - .5) * c);
			SimpleSoundInstance sound = new SimpleSoundInstance(Identifier.fromNamespaceAndPath("scorchedarchitect", "ritual_" + cue.name()),
					SoundSource.BLOCKS, cue.volume(), cue.pitch(), SoundInstance.createUnseededRandom(), false, 0,
					SoundInstance.Attenuation.LINEAR, at.x, at.y, at.z, false);
			ritualSounds.add(sound);
			mc.getSoundManager().play(sound);
		}
	}
	/**
	 * Leaves origin, orientation and worldStructure untouched; the next start or sync sets them
	 * again.
	 */
	public static void reset() {
		live = false;
		stopSound();
		mode = -1;
		playing = false;
		ticks = 0;
		level = null;
		Arrays.fill(offerings, null);
	}
}
