/*
 * Overrides humanoid model poses for any actor whose render state has a PortActorFrame. Depending
 * on the frame, it applies a ritual pose, a star reach, a relic-bearing pose, a bow aim or a
 * captive grab pose. The TAIL hook writes rotations after setupAnim has run, then
 * architect$connect moves every part around the rotated torso and saves the old positions. The
 * HEAD hook of the next setupAnim call undoes those positions, the lowered head height and the
 * body and leg rotations. The three fields and the origins array are per-model state shared
 * between the two hooks, so each pose relies on the reset that comes before it.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.ItemRitualPoses;
import com.dorrolia.scorchedarchitect.client.PortActorFrame;
import com.dorrolia.scorchedarchitect.core.CaptiveMotion;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.HandArticulation;
import com.dorrolia.scorchedarchitect.core.HumanoidJoints;
import com.dorrolia.scorchedarchitect.core.MotionCurves;
import com.dorrolia.scorchedarchitect.core.RelicMotion;
import com.dorrolia.scorchedarchitect.core.RigTransforms;
import com.dorrolia.scorchedarchitect.core.RitualMotion;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class CaptivePoseMixin {
	/**
	 * Set by every branch that writes body or leg rotations, so the next reset zeroes them; the
	 * bow branch never sets it.
	 */
	@Unique private boolean architect$posed;
	/**
	 * Set only for a ground-arrival ritual, telling the reset to put the head back at
	 * architect$headY.
	 */
	@Unique private boolean architect$loweredHead;
	/**
	 * Head height saved before the ground-arrival offset is added.
	 */
	@Unique private float architect$headY;
	/** The rig's part positions, saved before this frame moves them; {@code null} while nothing was moved. */
	@Unique private float[] architect$origins;

	/**
	 * Fixed order: body, head, right arm, left arm, right leg, left leg. Index times three
	 * addresses architect$origins, so architect$connect and architect$reset depend on this same
	 * order.
	 */
	@Unique
	private static ModelPart[] architect$parts(HumanoidModel<?> m) {
		return new ModelPart[]{m.body, m.head, m.rightArm, m.leftArm, m.rightLeg, m.leftLeg};
	}

	/**
	 * Carries every part onto the posed torso so the limbs stay attached to it. Legs are re-based from the body's origin
	 * at their hip offset. The previous positions are saved for the next reset.
	 */
	@Unique
	private void architect$connect(HumanoidModel<?> m) {
		var parts = architect$parts(m);
		// A new array on each call, three floats per part, written before any part moves.
		architect$origins = new float[parts.length * 3];
		var torso = new HandArticulation.Rotation(m.body.xRot, m.body.yRot, m.body.zRot);
		var bodyOrigin = new CinematicMath.Point(m.body.x, m.body.y, m.body.z);
		for (int i = 0; i < parts.length; i++) {
			var part = parts[i];
			architect$origins[i * 3] = part.x;
			architect$origins[i * 3 + 1] = part.y;
			architect$origins[i * 3 + 2] = part.z;
			var origin = new CinematicMath.Point(part.x, part.y, part.z);
			if (part == m.leftLeg || part == m.rightLeg) origin = HumanoidJoints.legOrigin(bodyOrigin, part.x);
			// Each origin is passed through HumanoidJoints.pivot with the torso rotation, and the
			// part is placed at the result.
			var p = HumanoidJoints.pivot(origin, torso);
			part.setPos((float) p.x(), (float) p.y(), (float) p.z());
		}
	}

	/** Sets one posed limb's rotation, blended by {@code weight} along the shortest arc from its current rotation. */
	@Unique
	private static void architect$limb(ModelPart part, HandArticulation.Rotation pose, double weight) {
		var from = new HandArticulation.Rotation(part.xRot, part.yRot, part.zRot);
		// Weight 0 keeps the current rotation and 1 takes the pose; 0.5 lands halfway along the
		// arc.
		var r = RigTransforms.slerp(from, pose, weight);
		part.xRot = (float) r.pitch();
		part.yRot = (float) r.yaw();
		part.zRot = (float) r.roll();
	}

	/** Undoes the positions and rotations left over from the previous frame's pose. */
	@Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V", at = @At("HEAD"))
	private void architect$reset(HumanoidRenderState actor, CallbackInfo ci) {
		// Positions are restored first; null means the previous frame moved nothing.
		if (architect$origins != null) {
			var parts = architect$parts((HumanoidModel<?>) (Object) this);
			for (int i = 0; i < parts.length; i++) {
				parts[i].setPos(architect$origins[i * 3], architect$origins[i * 3 + 1], architect$origins[i * 3 + 2]);
			}
			architect$origins = null;
		}
		if (architect$loweredHead) {
			var m = (HumanoidModel<?>) (Object) this;
			m.head.y = architect$headY;
			architect$loweredHead = false;
		}
		if (architect$posed) {
			var m = (HumanoidModel<?>) (Object) this;
			// Only body rotations and leg yaw and roll are zeroed here; arm and head rotations and
			// leg pitch are not touched by this reset.
			m.body.zRot = m.body.yRot = m.body.xRot = 0F;
			m.leftLeg.yRot = m.rightLeg.yRot = m.rightLeg.zRot = m.leftLeg.zRot = 0F;
			architect$posed = false;
		}
	}

	@Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V", at = @At("TAIL"))
	private void architect$captive(HumanoidRenderState actor, CallbackInfo ci) {
		var frame = PortActorFrame.get(actor);
		// Without a frame the model keeps the pose setupAnim gave it.
		if (frame == null) return;
		float age = actor.ageInTicks;
		float swing = actor.walkAnimationPos;
		float amount = actor.walkAnimationSpeed;
		ItemRitualPoses.Frame ritual = frame.ritual();
		if (ritual != null) {
			var m = (HumanoidModel<?>) (Object) this;
			architect$posed = true;
			RitualMotion.Pose pose = ritual.pose();
			boolean right = frame.ritualRight();
			// The side sign mirrors yaw and roll for the left hand. For example, spread 0.3 gives
			// the bearer zRot 0.3 when right-handed and -0.3 when left-handed, with the support
			// arm opposite.
			float side = right ? 1F : -1F;
			var bearer = right ? m.rightArm : m.leftArm;
			var support = right ? m.leftArm : m.rightArm;
			bearer.xRot = (float) pose.bearer();
			bearer.yRot = side * (float) pose.bearerYaw();
			bearer.zRot = side * (float) pose.spread();
			support.xRot = (float) pose.support();
			support.yRot = side * (float) pose.supportYaw();
			support.zRot = -side * (float) pose.spread();
			m.body.xRot = (float) pose.body();
			m.head.xRot = (float) pose.head();
			m.head.yRot = 0F;
			if (ritual.kind() == CinematicKind.GROUND_ARRIVAL) {
				architect$headY = m.head.y;
				architect$loweredHead = true;
				// The ease argument is 0 at ritual age 88 and 1 at age 118, so the upward offset
				// is 8 times one minus the eased value over those 30 ticks.
				m.head.y += 8.0 * (1.0 - MotionCurves.ease((ritual.age() - 88.0) / 30.0)); // the head starts lowered and eases back up
			}
			m.leftLeg.xRot = (float) pose.leftLeg();
			m.rightLeg.xRot = (float) pose.rightLeg();
			architect$connect(m);
			return;
		}
		if (frame.starAge() >= 0) {
			var m = (HumanoidModel<?>) (Object) this;
			architect$posed = true;
			double t = frame.starAge();
			// Both arms lift, hold, then fall back.
			double reach = MotionCurves.ease((t - 20) / 35.0) * (1.0 - MotionCurves.ease((t - 112) / 35.0));
			// At full reach the right arm pitches to -1.32 and the left arm only to -0.45.
			m.rightArm.xRot = (float) (-1.32 * reach);
			m.rightArm.yRot = (float) (-0.18 * reach);
			m.leftArm.xRot = (float) (-0.45 * reach);
			m.leftArm.zRot = (float) (-0.18 * reach);
			m.head.xRot = (float) (-0.22 * reach);
			m.body.xRot = (float) (-0.04 * reach);
			architect$connect(m);
			return;
		}
		if (frame.relicAge() >= 0) {
			var m = (HumanoidModel<?>) (Object) this;
			architect$posed = true;
			var pose = RelicMotion.actor(frame.relicAge());
			// The used hand bears the relic, the other arm supports it.
			boolean right = frame.useRight();
			float side = right ? 1F : -1F;
			var bearer = right ? m.rightArm : m.leftArm;
			var support = right ? m.leftArm : m.rightArm;
			bearer.xRot = (float) pose.bearer();
			// Fixed yaws are used here, unlike the ritual branch, which takes its yaws from the
			// pose.
			bearer.yRot = -side * 0.13F; // shallow inward convergence on the held object
			bearer.zRot = side * (float) (pose.spread() * 0.5);
			support.xRot = (float) pose.support();
			support.yRot = side * 0.36F;
			support.zRot = -side * (float) pose.spread();
			m.body.xRot = (float) pose.body();
			m.body.yRot = (float) pose.twist();
			m.head.xRot = (float) pose.head();
			m.leftLeg.xRot = (float) pose.crouch();
			m.rightLeg.xRot = (float) -pose.crouch();
			m.leftLeg.zRot = (float) -pose.stance();
			m.rightLeg.zRot = (float) pose.stance();
			architect$connect(m);
			return;
		}
		// With no grab, only the bow blend can apply. It writes arm rotations alone, so it neither
		// sets architect$posed nor moves parts.
		if (frame.grabKind() == null) {
			if (frame.bowWeight() > 0) {
				double weight = frame.bowWeight();
				boolean right = frame.bowRight();
				// Blends the arms from the walk swing toward the bow aim by the bow weight.
				var m = (HumanoidModel<?>) (Object) this;
				float w = (float) weight;
				// The aim points the arm forward at the head's pitch: -π/2 plus head xRot.
				float aim = -1.5707964F + m.head.xRot;
				// A walk swing built from walkAnimationPos and speed, with the two arms in
				// opposite phase. Weight 0 keeps this swing, 1 gives the full aim, and 0.5 lands
				// midway.
				float idleRight = (float) Math.cos(swing * 0.6662 + Math.PI) * amount;
				float idleLeft = (float) Math.cos(swing * 0.6662) * amount;
				m.rightArm.xRot = idleRight + (aim - idleRight) * w;
				m.leftArm.xRot = idleLeft + (aim - idleLeft) * w;
				// The drawing side's arm takes a 0.1 yaw offset and the other arm 0.5, both
				// following head yaw and scaled by the weight.
				m.rightArm.yRot = (m.head.yRot - (right ? 0.1F : 0.5F)) * w;
				m.leftArm.yRot = (m.head.yRot + (right ? 0.5F : 0.1F)) * w;
			}
			return;
		}
		var m = (HumanoidModel<?>) (Object) this;
		architect$posed = true;
		double t = frame.grabAge();
		// The body eases into the captive pose over the first ticks.
		double weight = MotionCurves.ease(t / 5.0);
		// All six parts are slerped toward the sampled pose and then re-based by
		// architect$connect.
		var pose = CaptiveMotion.sample(frame.grabKind(), t);
		architect$limb(m.body, pose.body(), weight);
		architect$limb(m.head, pose.head(), weight);
		architect$limb(m.leftArm, pose.leftArm(), weight);
		architect$limb(m.rightArm, pose.rightArm(), weight);
		architect$limb(m.leftLeg, pose.leftLeg(), weight);
		architect$limb(m.rightLeg, pose.rightLeg(), weight);
		architect$connect(m);
	}
}
