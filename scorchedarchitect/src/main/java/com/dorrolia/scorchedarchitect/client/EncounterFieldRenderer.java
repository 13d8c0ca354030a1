/*
 * Turns the synced state compound of an encounter field into client-side effects: attack
 * telegraphs, per-player cues, the boss eye flare and sword previews, contact shadows, the
 * exposed-core seals and fire maze, and the finale rays. draw reads the compound each frame and
 * takes one shared clock from the interpolated server time. It shifts the pose by minus the entity
 * position so every helper works in world coordinates, then calls the topic helpers in a fixed
 * order. Helpers that need live pose data look up the boss entity from BodyId, and all geometry is
 * built from a few primitives (vertex, quad, ribbon, ring, magicCircle) writing into buffers from
 * the PortVertexSource. Flares and lance sheaths go to GlowQueue instead of vertices when
 * ShaderPackCompat is off. The only mutable state is the static PARTICLE_TICKS map, which limits
 * fire-maze particles to one burst per game tick per owner.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.combat.ParallelAssault;
import com.dorrolia.scorchedarchitect.core.AscensionRules;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.BodyMotion;
import com.dorrolia.scorchedarchitect.core.CelestialHazards;
import com.dorrolia.scorchedarchitect.core.Choreography;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.ColossusMath;
import com.dorrolia.scorchedarchitect.core.FinaleMath;
import com.dorrolia.scorchedarchitect.core.FireStorm;
import com.dorrolia.scorchedarchitect.core.GroundHandMath;
import com.dorrolia.scorchedarchitect.core.HandRebirth;
import com.dorrolia.scorchedarchitect.core.MotionCurves;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.PartShape;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.PostureMath;
import com.dorrolia.scorchedarchitect.core.PyrePattern;
import com.dorrolia.scorchedarchitect.core.RageMath;
import com.dorrolia.scorchedarchitect.core.RiftSequence;
import com.dorrolia.scorchedarchitect.core.RigScale;
import com.dorrolia.scorchedarchitect.core.SweepMotion;
import com.dorrolia.scorchedarchitect.core.SwordAction;
import com.dorrolia.scorchedarchitect.core.SwordMotion;
import com.dorrolia.scorchedarchitect.core.SwordRules;
import com.dorrolia.scorchedarchitect.entity.EncounterFieldEntity;
import com.dorrolia.scorchedarchitect.entity.PyreCountersealEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectPart;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Entity renderer whose draw pass turns the field's synced state into telegraphs and effects; the
 * texture, culling and shadow overrides only adapt the base class.
 */
public final class EncounterFieldRenderer
	extends PortMeshEntityRenderer<EncounterFieldEntity> {
	/**
	 * Builds an identifier under textures/effect/ in the mod namespace, so id("beam_core.png")
	 * resolves to scorchedarchitect:textures/effect/beam_core.png.
	 */
	private static Identifier id(String name) {
		return Identifier.fromNamespaceAndPath(
			"scorchedarchitect", "textures/effect/" + name);
	}

	/**
	 * The membrane texture backs the WALL render type used for ring walls, rift lanes, sweep fans
	 * and other translucent hazard sheets; getTextureLocation also reports it.
	 */
	private static final Identifier MEMBRANE =
		id("sundering_membrane.png");
	private static final Identifier WHITE = id("sundering_white.png");
	/**
	 * SEAL is the decal texture that seal() lays under every circle drawn through ambientCircle.
	 */
	private static final Identifier SEAL =
		id("crucible_sigil.png");
	private static final Identifier TARGET =
		id("crucible_sigil.png");
	/**
	 * Render types are built once per class load. GLOW carries almost every ribbon stroke, FIRE
	 * the flame curtains, SOFT the camera-facing flare quads when shader compatibility is on, BEAM
	 * the lance panels and SHADOW the contact shadows.
	 */
	private static final RenderType WALL =
		TelegraphRenderTypes.light(MEMBRANE);
	private static final RenderType GLOW =
		TelegraphRenderTypes.light(WHITE);
	private static final RenderType FIRE =
		TelegraphRenderTypes.light(id("pyre_lattice.png"));
	private static final RenderType SOFT =
		CrownRenderType.soft(id("soft_shadow.png"));
	private static final RenderType BEAM =
		TelegraphRenderTypes.light(id("beam_core.png"));
	private static final RenderType SHADOW =
		RenderTypes.entityTranslucent(id("soft_shadow.png"));
	/**
	 * Last game tick at which fireMaze spawned particles, keyed by field owner and shared by every
	 * renderer instance. Insertion order lets fireMaze drop the oldest owner once more than eight
	 * are tracked; re-putting an existing key keeps its original position in a LinkedHashMap.
	 */
	private static final Map<UUID, Long> PARTICLE_TICKS =
		new LinkedHashMap<>();
	/**
	 * Packed light with block and sky light both at 15, so every vertex written by vertex() is
	 * full-bright whatever the world lighting.
	 */
	private static final int LIGHT = 0x00F000F0;

	public EncounterFieldRenderer(
		EntityRendererProvider.Context context
	) {
		super(context);
		// The vanilla round shadow is turned off; contactShadows draws its own per-part floor
		// shadows instead.
		shadowRadius = 0.0F;
	}

	@Override
	public Identifier getTextureLocation(
		EncounterFieldEntity entity
	) {
		return MEMBRANE;
	}

	@Override
	protected AABB getBoundingBoxForCulling(
		EncounterFieldEntity entity, float partialTicks
	) {
		// Culling asks the entity for its culling box, so the entity side decides how far the
		// drawn effects reach.
		return entity.getBoundingBoxForCulling();
	}

	/**
	 * RGBA colour with each channel in 0..1, passed straight to setColor by vertex().
	 */
	private record Ink(float r, float g, float b, float a) {}
	/**
	 * Fixed colours: SAFE marks safe zones and completed steps, while JUMP and CROUCH tag strikes
	 * by the dodge they need, chosen through dodgeInk.
	 */
	private static final Ink SAFE =
		new Ink(0.4F, 1.0F, 0.82F, 0.9F);
	private static final Ink JUMP =
		new Ink(1.0F, 0.78F, 0.23F, 0.9F);
	private static final Ink CROUCH =
		new Ink(0.42F, 0.62F, 1.0F, 0.9F);

	/**
	 * Maps a dodge height code to a colour: 1 gives JUMP, 2 gives CROUCH, and any other value,
	 * including 0, keeps the caller's fallback.
	 */
	private static Ink dodgeInk(int height, Ink fallback) {
		return height == 1 ? JUMP
			: height == 2 ? CROUCH : fallback;
	}

	/**
	 * Reads a vector stored under key through ParallelAssault.vector, the same decoder the combat
	 * code uses for these compounds.
	 */
	private static Vec3 vec(CompoundTag n, String key) {
		return ParallelAssault.vector(n, key);
	}

	/**
	 * Copies the colour with a new alpha clamped to 0..1, so callers can pass raw fade formulas:
	 * an opacity of 1.3 becomes 1 and -0.2 becomes 0.
	 */
	private static Ink alpha(Ink c, double opacity) {
		return new Ink(c.r, c.g, c.b,
			(float) Math.max(0, Math.min(1, opacity)));
	}

	@Override
	protected boolean drawsInShadow() {
		return false;
	}

	@Override
	public void draw(
		EncounterFieldEntity entity,
		float yr,
		float pt,
		PoseStack p,
		PortVertexSource buffers,
		int light
	) {
		// An empty state means nothing has been synced yet, so the frame draws nothing, not even
		// the ground warnings.
		CompoundTag state = entity.state();
		if (state.isEmpty()) return;
		// Server time interpolated by the partial tick. Every animation, fade and age in this pass
		// is measured against this one clock, so client ages line up with server timestamps.
		double now = entity.serverTime(pt);
		Vec3 arena = vec(state, "Arena");
		// Blue selects the cool palette; otherwise ember orange is used as the base colour c for
		// hazards, flares and cues.
		Ink c = state.getBooleanOr("Blue", false)
			? new Ink(0.30F, 0.78F, 1.0F, 0.95F)
			: new Ink(1.0F, 0.55F, 0.18F, 0.95F);
		// The pose is shifted by minus the entity position so all helpers below can take plain
		// world coordinates. The finally block pops it even if a helper throws.
		p.pushPose();
		p.translate(
			-entity.getX(), -entity.getY(), -entity.getZ());
		try {
			// Ground warnings and the reference attack overlay are drawn first, through the
			// unwrapped buffers, before any field-specific cue.
			GroundWarningRenderer.renderEntity(p, buffers, pt);
			if (entity.level().getEntity(
				state.getIntOr("BodyId", 0)
			) instanceof ScorchedArchitectEntity boss) {
				ReferenceAttackRenderer.render(
					boss, p, buffers, pt);
			}
			// The readable wrapper is used for the local player's cleansing cues below.
			PortVertexSource readable =
				TelegraphRenderTypes.readable(buffers);
			// Cleansing entries are drawn only for the local player. orElseThrow requires every
			// entry to carry a Player UUID.
			ListTag cleansing =
				state.getListOrEmpty("Cleansing");
			for (int i = 0; i < cleansing.size(); i++) {
				CompoundTag n =
					cleansing.getCompoundOrEmpty(i);
				if (Minecraft.getInstance().player != null
					&& n.read("Player", UUIDUtil.CODEC)
						.orElseThrow()
						.equals(Minecraft.getInstance()
							.player.getUUID())
				) {
					// The spot is raised 0.06 so the circles sit just above the floor.
					Vec3 at = vec(n, "At")
						.add(0, 0.06, 0);
					cueBackdrop(p, readable, at, 2.7, 0.52);
					magicCircle(
						p, readable, at, 2.5, SAFE, now, 0.8);
					// Channel counts up to 24 and becomes a fill fraction: Channel 12 gives 0.5,
					// which lights segments 0 to 32 of chargeRim's 64.
					chargeRim(p, readable.getBuffer(GLOW),
						at, 2.5, n.getIntOr("Channel", 0) / 24.0, SAFE);
					VertexConsumer glow =
						readable.getBuffer(GLOW);
					// While the core is exposed, a two-layer column, a thin bright core inside a
					// wide faint halo, runs from 9 to 20 blocks above the spot.
					if (state.getStringOr("Phase", "")
						.equals("CORE_EXPOSED"))
					{
						ribbon(p, glow, at.add(0, 9, 0),
							at.add(0, 20, 0), 0.07,
							alpha(SAFE, 0.38));
						ribbon(p, glow, at.add(0, 9, 0),
							at.add(0, 20, 0), 0.20,
							alpha(SAFE, 0.07));
					}
					// A diamond outline floats 11 blocks up, billboarded: normal points at the
					// camera, right is normal crossed with world up, and up completes the frame.
					// With the camera straight above or below the cross product vanishes and right
					// falls back to +X.
					Vec3 top = at.add(0, 11, 0);
					Vec3 camera = Minecraft.getInstance()
						.gameRenderer.mainCamera()
						.position();
					Vec3 normal =
						camera.subtract(top).normalize();
					Vec3 right = normal.cross(
						new Vec3(0, 1, 0));
					if (right.lengthSqr() < 1e-6) {
						right = new Vec3(1, 0, 0);
					}
					right = right.normalize();
					Vec3 up = right.cross(normal)
						.normalize();
					// Corners sit 2.0 along up and 1.6 along right, so the diamond is 4 blocks
					// tall and 3.2 wide.
					Vec3[] corners = {
						top.add(up.scale(2.0)),
						top.add(right.scale(1.6)),
						top.subtract(up.scale(2.0)),
						top.subtract(right.scale(1.6)),
					};
					// (edge + 1) % 4 joins the last corner back to the first to close the outline.
					for (int edge = 0; edge < 4; edge++) {
						ribbon(p, glow, corners[edge],
							corners[(edge + 1) % 4],
							0.095, alpha(SAFE, 0.95));
					}
					// A smaller circle marks the column's base, 9 blocks above the spot.
					magicCircle(p, readable,
						at.add(0, 9, 0), 1.4, SAFE, now, 0.75);
				}
			}
			// Tithe entries, like cleansing ones, belong to one player and are skipped for
			// everyone else.
			ListTag tithe = state.getListOrEmpty("Tithe");
			for (int i = 0; i < tithe.size(); i++) {
				CompoundTag n = tithe.getCompoundOrEmpty(i);
				Minecraft minecraft = Minecraft.getInstance();
				if (minecraft.player == null || !n.read(
					"Player", UUIDUtil.CODEC).orElseThrow().equals(
						minecraft.player.getUUID())) {
					continue;
				}
				// A bolt is shown until its BoltAt time passes, as three ribbons fanned at -0.18,
				// 0 and 0.18 radians of yaw around the From-to-To direction.
				if (n.contains("BoltAt") && now
					<= n.getLongOr("BoltAt", 0L)) {
					Vec3 start = vec(n, "BoltFrom");
					Vec3 end = vec(n, "BoltTo");
					Vec3 direction = end.subtract(start);
					for (float yaw : new float[]{-0.18F, 0, 0.18F}) {
						ribbon(p, buffers.getBuffer(GLOW),
							start, start.add(direction.yRot(yaw)),
							0.055, new Ink(1.0F, 0.50F, 0.13F, 0.80F));
					}
				}
				// Each point gets a floor circle, a thin vertical guide and a spinning fire-charge
				// model.
				ListTag points = n.getListOrEmpty("Points");
				for (int point = 0; point < points.size(); point++) {
					// Mask holds one bit per point index and a set bit hides that point; Mask
					// 0b101 leaves only point 1 visible among the first three.
					if ((n.getIntOr("Mask", 0) & (1 << point)) != 0) {
						continue;
					}
					Vec3 at = vec(points.getCompoundOrEmpty(point), "At");
					// The circle drops to the arena floor under the point, while the model stays
					// at the point's own height.
					magicCircle(p, buffers,
						new Vec3(at.x, arena.y + 0.07, at.z),
						0.65, SAFE, now, 0.75);
					ribbon(p, buffers.getBuffer(GLOW),
						at.add(0, -0.65, 0), at.add(0, 1.9, 0),
						0.018, alpha(SAFE, 0.50));
					p.pushPose();
					// Bob and spin both add the point index as a phase so neighbouring points do
					// not move in step; the bob is ±0.15 blocks.
					p.translate(at.x, at.y
						+ Math.sin(now * 0.07 + point) * 0.15,
						at.z);
					p.rotate(Axis.YP.rotation(
						(float) (now * 0.045 + point)));
					p.scale(1.6F, 1.6F, 1.6F);
					// The point index serves as the item model seed.
					PortMesh.item(buffers, p,
						new ItemStack(Items.FIRE_CHARGE),
						ItemDisplayContext.GROUND, LIGHT,
						OverlayTexture.NO_OVERLAY,
						minecraft.level, point);
					p.popPose();
				}
			}
			// Each artillery entry is either a muzzle, a flare pulsing between 0.65 and 1.35 of
			// 1.1 blocks with a phase offset of 2.1 per index, or a shot, drawn as a From-to-To
			// ribbon with a circle at From.
			ListTag artillery = state.getListOrEmpty("Artillery");
			for (int i = 0; i < artillery.size(); i++) {
				CompoundTag raw = artillery.getCompoundOrEmpty(i);
				if (raw.getBooleanOr("Muzzle", false)) {
					double pulse =
						1.0 + 0.35 * Math.sin(now * 1.1 + i * 2.1);
					flare(
						p,
						buffers,
						vec(raw, "From"),
						1.1 * pulse,
						alpha(c, 0.75)
					);
					continue;
				}
				ribbon(
					p,
					buffers.getBuffer(GLOW),
					vec(raw, "From"),
					vec(raw, "To"),
					0.035,
					alpha(c, 0.50)
				);
				sphere(
					p,
					buffers,
					vec(raw, "From"),
					0.38,
					alpha(c, 0.75),
					now
				);
			}
			// Ground hands come straight from the state list and need no boss entity.
			groundHands(
				state.getListOrEmpty("GroundHands"),
				now,
				p,
				buffers
			);
			// contactShadows, rebirthForge, eyeFlare and swordTells each resolve the boss from
			// BodyId themselves and return when it is not loaded.
			contactShadows(state, arena, pt, p, buffers);
			rebirthForge(state, pt, c, p, buffers);
			eyeFlare(state, pt, c, p, buffers, now);
			swordTells(state, pt, c, p, buffers);
			// With shader compatibility on, blade trails are drawn here in the entity stage into
			// the crown beam buffer.
			if (com.dorrolia.scorchedarchitect
				.client.ShaderPackCompat.active()
				&& Minecraft.getInstance().level != null
				&& Minecraft.getInstance().level.getEntity(
					state.getIntOr("BodyId", 0))
					instanceof ScorchedArchitectEntity body) {
				BladeTrailRenderer.renderEntityStage(body, p,
					buffers.getBuffer(CrownRenderType.BEAM), pt);
			}
			meleeOpenings(state, arena, now, pt, p, buffers);
			// The primary hazard is drawn with primary set, which some cases use to anchor at core
			// height or choose different timing; at most eight parallel hazards follow.
			if (state.contains("Primary")) {
				drawHazard(
					state.getCompoundOrEmpty("Primary"),
					true,
					state.getDoubleOr("Radius", 0.0),
					arena,
					now,
					c,
					p,
					buffers
				);
			}
			ListTag parallel = state.getListOrEmpty("Parallel");
			for (int i = 0; i < Math.min(8, parallel.size()); i++) {
				drawHazard(
					parallel.getCompoundOrEmpty(i),
					false,
					state.getDoubleOr("Radius", 0.0),
					arena,
					now,
					c,
					p,
					buffers
				);
			}
			// Per-hand tells. age is the synced Age plus the ticks since At, so a hand keeps
			// ageing between syncs. Mode 6 uses a 32-tick windup, sword modes their own timing,
			// and other modes 22.
			ListTag hands = state.getListOrEmpty("Hands");
			for (int i = 0; i < hands.size(); i++) {
				CompoundTag hand =
					hands.getCompoundOrEmpty(i);
				int mode = hand.getIntOr("Mode", 0);
				double age = hand.getDoubleOr("Age", 0.0)
					+ now - hand.getLongOr("At", 0L);
				int windup = mode == 6
					? 32
					: SwordAction.sword(mode)
						? SwordAction.timing(mode).windup()
						: 22;
				// The circle shows over the last 14 ticks before contact, for mode 6 or sword
				// modes only; for mode 6 that is ages 18 to 32, at radius 3.7. A sword circle
				// takes the dodge colour of its height at the contact tick.
				if (age >= windup - 14 && age <= windup
					&& (mode == 6 || SwordAction.sword(mode)))
				{
					Vec3 at = vec(hand, "Aim");
					Ink ink = SwordAction.sword(mode)
						? dodgeInk(SwordRules.height(
							mode, SwordAction.contactTick(mode)), c)
						: c;
					sphere(
						p,
						buffers,
						at,
						mode == 6 ? 3.7 : 1.7,
						alpha(ink, 0.65),
						now
					);
				}
			}
			// phaseAge is interpolated by the partial tick on the entity side and drives the fire
			// maze timeline.
			String phase = state.getStringOr("Phase", "");
			double phaseAge = entity.phaseAge(pt);
			if (phase.equals("CORE_EXPOSED")) {
				ListTag checks = state.getListOrEmpty("MazeChecks");
				Ink brightGold =
					new Ink(1.0F, 0.91F, 0.58F, 1.0F);
				// Defaults for a local player with no MazeChecks entry: no seals done, no broken
				// seal, no active cue, and a flash age of 1000, far past coreSeals' 36-tick break
				// fade.
				int seals = 0;
				double flashAge = 1000.0;
				int trialSeal = -1;
				int cue = -1;
				for (int i = 0; i < checks.size(); i++) {
					CompoundTag n =
						checks.getCompoundOrEmpty(i);
					// Only the entry whose PlayerId matches the local player is read; the seal
					// masks keep the low six bits, one per seal.
					if (Minecraft.getInstance().player != null
						&& n.getIntOr("PlayerId", 0)
							== Minecraft.getInstance().player
								.getId()) {
						// Prefer the synced trial mask when present.
						seals = n.contains("TrialMask")
							? n.getIntOr("TrialMask", 0) & 0b111111
							: PyrePattern.completedSeals(
								n.getIntOr("Seals", 0),
								n.getIntOr("Tempered", 0));
						trialSeal = n.contains("LastTrialSeal")
							? n.getIntOr("LastTrialSeal", 0) : -1;
						// cue is the seal index of the skill now running, or -1 when SkillStart is
						// absent.
						cue = n.contains("SkillStart")
							? PyrePattern.sealIndex(
								n.getIntOr("SkillKind", 0)) : -1;
						flashAge = n.contains("SealBrokenAt")
							? now - n.getLongOr("SealBrokenAt", 0L)
							: 1000.0;
						// A fan of three gold ribbons at ±0.22 radians, shown until BoltAt.
						if (n.contains("BoltAt") && now
							<= n.getLongOr("BoltAt", 0L)) {
							Vec3 start = vec(n, "BoltFrom");
							Vec3 end = vec(n, "BoltTo");
							Vec3 delta = end.subtract(start);
							for (double yaw
							: new double[]{-0.22, 0, 0.22}) {
								ribbon(p, buffers.getBuffer(GLOW),
									start,
									start.add(delta.yRot((float) yaw)),
									0.035, alpha(brightGold, 0.50));
							}
						}
						if (n.contains("SkillStart")) {
							pyreCheck(n, arena, now,
								brightGold, p, buffers);
						}
					}
				}
				// The core orb sits RigScale.world(10.5) above the body position.
				coreCharge(
					vec(state, "Body").add(0, RigScale.world(10.5), 0),
					now,
					c,
					p,
					buffers
				);
				coreSeals(
					vec(state, "Body"),
					arena,
					state.getDoubleOr("Radius", 0.0),
					now,
					seals,
					trialSeal,
					cue,
					flashAge,
					p,
					buffers
				);
				// The fire maze and storm draw for the whole CORE_EXPOSED phase, timed by
				// phaseAge.
				fireMaze(
					entity,
					arena,
					state.getDoubleOr("Radius", 0.0),
					phaseAge,
					now,
					p,
					buffers
				);
			}
			// After the curse breaks, the finale age comes from EncounterPostEffects keyed by the
			// Owner UUID, so the rays keep time with the post effects; the state must carry Owner.
			if (phase.equals("CURSE_BROKEN")) {
				double finaleAge = EncounterPostEffects
					.finaleAge(state.read("Owner", UUIDUtil.CODEC)
						.orElseThrow(), state.getLongOr("PhaseStart", 0L),
						phaseAge, pt);
				finalRays(vec(state, "Body"), finaleAge, p, buffers);
			}
		} finally {
			p.popPose();
		}
	}

	/** Eye flare that swells with attack anticipation. */
	private static void eyeFlare(
		CompoundTag state, float pt, Ink c,
		PoseStack p, PortVertexSource buffers, double now
	) {
		// Returns when the world or the boss entity is not loaded.
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || !(mc.level
			.getEntity(state.getIntOr("BodyId", 0))
			instanceof ScorchedArchitectEntity boss)) {
			return;
		}
		Phase visual = boss.visualPhase();
		// No flare while the boss is dormant, in a finale or intro phase, or retaliating.
		if (boss.dormant() || visual.finale() || visual == Phase.INTRO || boss.retaliating()) return;
		double age = boss.attackAge(pt);
		Attack.Timing timing =
			boss.attackTiming();
		Attack attack =
			boss.attack();
		// brief is the body lift sampled for the current attack, so the flare rises and falls with
		// the body.
		double brief =
			BodyMotion.sample(attack, age, timing, boss.tickCount + pt, visual.stage()).lift();
		// hang and commit are zero when there is no attack; commit is measured from the end of the
		// windup.
		double hang = attack == Attack.NONE
			? 0
			: Choreography.hang(age, timing);
		double commit = attack == Attack.NONE
			? 0
			: Choreography.bodyCommit(
				Choreography.of(attack), age - timing.windup());
		// The anchor is the point 18.625 + lift up the rig's local axis, scaled by RigScale and
		// then turned by the render yaw and offset into world space.
		CinematicMath.Point bodyLocal = RigScale.world(new CinematicMath.Point(0,
			18.625 + brief, 0));
		CinematicMath.Point bodyPoint =
			CinematicMath.localToWorld(bodyLocal,
				boss.renderOrigin(pt), Math.toRadians(boss.renderYaw(pt)));
		Vec3 anchor = new Vec3(
			bodyPoint.x(),
			bodyPoint.y(),
			bodyPoint.z()
		);
		Vec3 away = mc.gameRenderer.mainCamera().position()
			.subtract(anchor);
		// With the camera within 2 blocks of the anchor (squared distance under 4) the flare is
		// skipped; otherwise it is pushed 2.4 blocks toward the camera so it draws on the near
		// side.
		if (away.lengthSqr() < 4) {
			return;
		}
		anchor = anchor.add(away.normalize().scale(2.4));
		// pulse spans -0.25 to 1.25: a slow wave plus a faster, smaller one.
		double pulse = 0.5 + 0.5 * Math.sin(now * 0.11)
			+ 0.25 * Math.sin(now * 0.37);
		// collapse is nonzero only while staggered. collapseWave dims and flickers the alphas: at
		// collapse 0 it is 1, and at collapse 1 it swings around 0.28 by up to 0.22.
		double collapse = boss.staggered()
			? PostureMath.collapse(boss.staggerAge(pt)) : 0;
		double collapseWave = 1.0 - 0.72 * collapse
			+ 0.16 * collapse * Math.sin(now * 1.90)
			+ 0.06 * collapse * Math.sin(now * 5.30);
		double rage = boss.enraged()
			? RageMath.heat(boss.enrageAge(pt)) : 0;
		// Worked size: with pulse 0.5 and no hang, commit, collapse or rage, scale is 2.0 + 0.175
		// = 2.175. Full hang adds 2.2, and full rage multiplies by about 1.45.
		double scale = (2.0 + 0.35 * pulse + 2.2 * hang + 1.4 * commit)
			* (1 - 0.45 * collapse)
			* (1 + 0.45 * rage + 0.10 * rage * Math.sin(now * 1.30));
		// Rage blends the flame toward (1, 0.16, 0.03) and the white core toward (1, 0.47, 0.18);
		// at rage 0 both keep their base colours.
		Ink flame = rage <= 0 ? c : new Ink(
			(float) (c.r + (1 - c.r) * rage),
			(float) (c.g + (0.16 - c.g) * rage),
			(float) (c.b + (0.03 - c.b) * rage), c.a);
		Ink white = new Ink(1, (float) (0.97 - 0.5 * rage),
			(float) (0.88 - 0.7 * rage), 1);
		// With shader compatibility a single bright flare is drawn and the method returns;
		// otherwise three nested flares follow.
		if (com.dorrolia.scorchedarchitect
			.client.ShaderPackCompat.active()) {
			flare(p, buffers, anchor,
				(0.9 + 0.5 * hang + 0.4 * commit)
					* (1 - 0.45 * collapse) * (1 + 0.3 * rage),
				alpha(white, (0.7 + 0.3 * hang) * collapseWave));
			return;
		}
		// Without shaders: an outer halo at 2.2 times scale, a middle flame at scale and a white
		// core at 0.42 times scale, each alpha raised by hang and commit.
		flare(p, buffers, anchor, scale * 2.2,
			alpha(flame, (0.16 + 0.14 * hang
				+ 0.10 * commit + 0.08 * rage) * collapseWave));
		flare(p, buffers, anchor, scale,
			alpha(flame, (0.55 + 0.30 * hang + 0.25 * commit)
				* collapseWave));
		flare(
			p,
			buffers,
			anchor,
			scale * 0.42,
			alpha(white, (0.55 + 0.35 * hang + 0.35 * commit
				+ 0.15 * rage) * collapseWave)
		);
	}

	/** Blade-path previews ahead of sword strikes. */
	private static void swordTells(
		CompoundTag state, float pt, Ink c,
		PoseStack p, PortVertexSource buffers
	) {
		// Previews need a loaded boss that is awake, not retaliating and in a combat phase whose
		// rules allow swords.
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || !(mc.level.getEntity(
			state.getIntOr("BodyId", 0))
			instanceof ScorchedArchitectEntity boss)
			|| boss.dormant() || boss.retaliating()
			|| !boss.visualPhase().combat()
			|| !AscensionRules.swords(boss.visualPhase())) return;
		CinematicMath.Point serverOrigin = boss.renderOrigin(pt);
		double yaw = Math.toRadians(boss.renderYaw(pt));
		VertexConsumer out = buffers.getBuffer(GLOW);
		// Hands 0 and 1 map to Part.values()[1] and [2]; a broken hand shows no preview.
		for (int hand = 0; hand < 2; hand++) {
			if (boss.isPartBroken(Part.values()[1 + hand])) continue;
			// A hand previews either as part of the main attack or through its own granted sword
			// mode while that is within its total timing; when granted, the hand's mode, timing
			// and age replace the attack's.
			boolean main = SwordAction.main(boss.attack());
			double raw = boss.handAge(hand, pt);
			boolean granted = SwordAction.sword(boss.handMode(hand))
				&& raw >= 0 && raw < SwordAction
					.timing(boss.handMode(hand)).total();
			if (!main && !granted) continue;
			int action = granted ? boss.handMode(hand)
				: SwordAction.forHand(boss.attack(), hand);
			Attack.Timing timing = granted
				? SwordAction.timing(action)
				: boss.attackTiming();
			double raw2 = granted ? raw : boss.attackAge(pt);
			// A negative age means the action has not begun.
			if (raw2 < 0) continue;
			double atkAge = raw2 - timing.windup();
			double from;
			double to;
			double envelope;
			// Action 10 previews one turn at a time. Turn 0 samples blade ticks 2 to 21 and fades
			// in over the windup; turn 1 samples 26 to 47 and fades in over atkAge 15 to 23.
			if (action == 10) {
				// Preview only the path of the current turn.
				int turn = SwordRules.previewTurn(atkAge);
				if (turn < 0) continue;
				from = turn == 0 ? 2 : 26;
				to = turn == 0 ? 21 : 47;
				envelope = turn == 0
					? MotionCurves.ease(raw2
						/ Math.max(1, timing.windup()))
					: MotionCurves.ease((atkAge - 15) / 8.0);
			} else {
				// Other actions preview only during their windup, along the span the strike will
				// cut.
				if (raw2 >= timing.windup()) continue;
				from = SwordMotion.strikeBegin(action);
				to = SwordMotion.strikeEnd(action);
				envelope = MotionCurves.ease(raw2
					/ Math.max(1, timing.windup()));
			}
			Vec3 previous = null;
			// The tip is sampled every 1.5 ticks at windup + t. The 1e-6 tolerance keeps the last
			// sample when the span is an exact multiple of 1.5, as 26 to 47 in 14 steps; a span of
			// 2 to 21 stops at 20.
			for (double t = from; t <= to + 1e-6; t += 1.5) {
				Vec3 tip = bladePoint(boss.aimedSword(
					hand, timing.windup() + t, timing,
					granted, action).tip(), serverOrigin, yaw);
				if (previous != null) {
					// Each segment takes the dodge colour of the height at its own tick, so a
					// swing that changes height changes colour along the path; alpha rises from
					// 0.35 to 0.85 with the envelope.
					ribbon(p, out, previous, tip, 0.090,
						alpha(dodgeInk(SwordRules.height(
							action, t), c), 0.35 + 0.50 * envelope));
				}
				previous = tip;
			}
		}
	}

	/**
	 * Converts a rig-local blade point to world space: scale by RigScale first, then rotate by yaw
	 * and offset by the origin.
	 */
	private static Vec3 bladePoint(
		CinematicMath.Point local,
		CinematicMath.Point origin, double yaw
	) {
		CinematicMath.Point sized = RigScale.world(local);
		CinematicMath.Point world =
			CinematicMath.localToWorld(sized, origin, yaw);
		return new Vec3(world.x(), world.y(), world.z());
	}

	/** Soft floor shadows under each unbroken part. */
	private static void contactShadows(
		CompoundTag state, Vec3 arena, float pt,
		PoseStack p, PortVertexSource buffers
	) {
		// Skipped while the boss is missing, dormant or in a finale phase.
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || !(mc.level
			.getEntity(state.getIntOr("BodyId", 0))
			instanceof ScorchedArchitectEntity boss)
			|| boss.visualPhase().finale() || boss.dormant())
		{
			return;
		}
		boolean shader =
			com.dorrolia.scorchedarchitect
				.client.ShaderPackCompat.active();
		// Shader compatibility turns contact shadows off.
		if (shader) return;
		VertexConsumer out = buffers.getBuffer(SHADOW);
		// The quads sit 0.035 above the arena floor.
		double floorY = arena.y + 0.035;
		for (ScorchedArchitectPart part : boss.getParts()) {
			// Broken limbs cast nothing; non-limb parts keep their shadow even when broken.
			if (part.part().isLimb()
				&& boss.isPartBroken(part.part())
			) continue;
			AABB box = part.getBoundingBox();
			// The centre is interpolated between the old and current positions by the partial
			// tick, so shadows track moving parts smoothly.
			double cx = Mth.lerp(pt, part.xOld, part.getX());
			double cz = Mth.lerp(pt, part.zOld, part.getZ());
			// Shadows widen 0.07 per block of lift and fade to zero at 24 blocks for limbs, 44 for
			// other parts. Example: a limb 4 wide lifted 12 gives radius 2.64 + 0.84 = 3.48 and
			// opacity 0.72 × 0.5 = 0.36.
			double lift = Math.max(0, box.minY - floorY);
			boolean limb = part.part().isLimb();
			double base = limb
				? box.getXsize() * 0.66 : box.getXsize() * 0.60;
			double radius = base + lift * 0.07;
			double opacity = limb ? 0.72 : 0.55;
			opacity *= Math.max(0, 1 - lift
				/ (limb ? 24.0 : 44.0));
			// Nearly invisible shadows are dropped.
			if (opacity <= 0.02) continue;
			Vec3 center = new Vec3(cx, floorY, cz);
			Vec3 normal = new Vec3(0, 1, 0);
			Ink dark = new Ink(0, 0, 0,
				(float) opacity);
			// The UVs stretch the whole soft_shadow texture across the square.
			vertex(p, out, center.add(-radius, 0, radius),
				0, 1, dark, normal);
			vertex(p, out, center.add(radius, 0, radius),
				1, 1, dark, normal);
			vertex(p, out, center.add(radius, 0, -radius),
				1, 0, dark, normal);
			vertex(p, out, center.add(-radius, 0, -radius),
				0, 0, dark, normal);
		}
	}

	/** Empty-hand rebirth flash and release ring. */
	private static void rebirthForge(
		CompoundTag state, float pt, Ink c,
		PoseStack p, PortVertexSource buffers
	) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || !(mc.level
			.getEntity(state.getIntOr("BodyId", 0))
			instanceof ScorchedArchitectEntity boss)) return;
		// A negative hand index means no hand is regrowing.
		int hand = boss.regeneratingHand();
		if (hand < 0) {
			return;
		}
		double age = boss.regenerationAge(pt);
		double flash = HandRebirth.flash(age);
		Vec3 palm = boss.regenerationPalm(hand);
		// While flash is positive: a white core flare growing from 1.5 to 7 blocks and a wider
		// coloured halo from 3 to 12, both scaled by flash.
		if (flash > 0) {
			flare(p, buffers, palm, 1.5 + 5.5 * flash,
				new Ink(1, 0.97F, 0.90F,
					(float) (0.90 * flash)));
			flare(p, buffers, palm, 3.0 + 9.0 * flash,
				alpha(c, 0.55 * flash));
		}
		// From age 46 to 64 a horizontal shock ring grows from 2 to 11 blocks while its alpha
		// falls with the square of progress; at forged 9, shock is 0.5 and alpha 0.2.
		double forged = age - 46.0;
		if (forged >= 0 && forged < 18.0) {
			double shock = forged / 18.0;
			ringFacing(p, buffers.getBuffer(GLOW), palm,
				new Vec3(0, 1, 0),
				2.0 + 9.0 * MotionCurves.ease(shock),
				alpha(c, (1.0 - shock) * (1.0 - shock) * 0.80));
		}
	}

	private static void flare(
		PoseStack p,
		PortVertexSource pool,
		Vec3 at,
		double radius,
		Ink ink
	) {
		// Without shader compatibility the flare is handed to GlowQueue as a disc and no geometry
		// is written here.
		if (!com.dorrolia.scorchedarchitect
			.client.ShaderPackCompat.active())
		{
			com.dorrolia.scorchedarchitect
				.client.GlowQueue.disc(at, radius, ink.r, ink.g, ink.b, ink.a);
			return;
		}
		// Otherwise a camera-facing quad with half-size radius goes to SOFT. With the camera
		// exactly on the point there is no facing, so nothing draws; straight above or below,
		// right falls back to +X.
		VertexConsumer out = pool.getBuffer(SOFT);
		Vec3 camera = Minecraft.getInstance().gameRenderer
			.mainCamera().position();
		Vec3 n = camera.subtract(at);
		if (n.lengthSqr() < 1e-6) return;
		n = n.normalize();
		Vec3 right = n.cross(new Vec3(0, 1, 0));
		if (right.lengthSqr() < 1e-6) right = new Vec3(1, 0, 0);
		right = right.normalize().scale(radius);
		Vec3 up = right.cross(n).normalize().scale(radius);
		vertex(p, out, at.subtract(right).subtract(up),
			0, 1, ink, n);
		vertex(p, out, at.add(right).subtract(up),
			1, 1, ink, n);
		vertex(p, out, at.add(right).add(up),
			1, 0, ink, n);
		vertex(p, out, at.subtract(right).add(up),
			0, 0, ink, n);
	}

	/** Expanding ground shock ring. */
	private static void shock(
		PoseStack p, PortVertexSource pool, Vec3 floor,
		double age, double radius, Ink ink, double now
	) {
		// Lives for 14 ticks from age 0. The radius eases out to full while alpha falls with (1 -
		// t)²; at age 7 that is a quarter of the ink's alpha.
		if (age < 0 || age >= 14) return;
		double t = age / 14.0;
		double current = radius * MotionCurves.ease(t);
		Ink glow = alpha(ink, (1 - t) * (1 - t) * ink.a);
		VertexConsumer out = pool.getBuffer(GLOW);
		// 48 steps of π/24 close a full circle; an inner ring at 0.82 of the radius is thinner and
		// half as bright.
		for (int step = 0; step < 48; step++) {
			double a = step * Math.PI / 24, b = (step + 1) * Math.PI / 24;
			ribbon(p, out, polar(floor, current, a, 0.06),
				polar(floor, current, b, 0.06), 0.16 * (1 - t * 0.5), glow);
			ribbon(p, out, polar(floor, current * 0.82, a, 0.04),
				polar(floor, current * 0.82, b, 0.04), 0.06, alpha(glow, glow.a * 0.5));
		}
		// A central flare shrinks from half the radius to nothing.
		flare(p, pool, floor.add(0, 0.4, 0), radius * 0.5 * (1 - t),
			alpha(ink, (1 - t) * 0.8 * ink.a));
	}

	/** A ring in the plane orthogonal to {@code axis}. */
	private static void ringFacing(PoseStack p, VertexConsumer out,
		Vec3 center, Vec3 axis, double radius, Ink ink) {
		// Builds a basis around axis: right is axis crossed with world up, falling back to +X for
		// a vertical axis, and up completes it. For axis (0,1,0), right is +X and up is -Z, which
		// gives a flat floor ring; 32 segments of π/16 close it.
		Vec3 right = axis.cross(new Vec3(0, 1, 0));
		if (right.lengthSqr() < 1e-6) right = new Vec3(1, 0, 0);
		right = right.normalize();
		Vec3 up = axis.cross(right).normalize();
		Vec3 previous = center.add(right.scale(radius));
		for (int i = 1; i <= 32; i++) {
			double a = Math.PI * i / 16;
			Vec3 next = center.add(right.scale(Math.cos(a) * radius))
				.add(up.scale(Math.sin(a) * radius));
			ribbon(p, out, previous, next, 0.07, ink);
			previous = next;
		}
	}

	/** Four crossed sheets along the beam axis. */
	private static void beamPanels(
		PoseStack p, VertexConsumer out, Vec3 start,
		Vec3 end, double radius, Ink ink, double animation
	) {
		// A zero-length axis draws nothing.
		Vec3 axis = end.subtract(start);
		if (axis.lengthSqr() < 1e-6) return;
		axis = axis.normalize();
		Vec3 right = axis.cross(new Vec3(0, 1, 0));
		if (right.lengthSqr() < 1e-6) right = new Vec3(1, 0, 0);
		right = right.normalize();
		Vec3 up = axis.cross(right).normalize();
		// Four sheets at 0°, 45°, 90° and 135° around the axis, each 2 × radius wide; the
		// per-sheet offset of 23 staggers their texture scroll.
		for (int sheet = 0; sheet < 4; sheet++) {
			double angle = Math.PI * sheet / 4.0;
			Vec3 offset = right.scale(Math.cos(angle) * radius)
				.add(up.scale(Math.sin(angle) * radius));
			quad(p, out, start.subtract(offset),
				end.subtract(offset), end.add(offset),
				start.add(offset), ink, animation * 4.0 + sheet * 23);
		}
	}

	/** Eclipse lance: a thin tell while charging, then the live beam. */
	private static void lanceBeam(
		PoseStack p, VertexConsumer mesh, VertexConsumer glow,
		PortVertexSource buffers, Vec3 start, Vec3 end,
		boolean ready, double charge, double age, int active,
		Ink ink, double now
	) {
		// Beams shorter than 0.01 are skipped; direction is the unit ray.
		Vec3 ray = end.subtract(start);
		double length = ray.length();
		if (length < 0.01) return;
		Vec3 direction = ray.scale(1.0 / length);
		// ready is the tell: a thin line that thickens with charge, a flare at the source, and a
		// ring at the end facing along the beam.
		if (ready) {
			ribbon(p, glow, start, end,
				0.045 + 0.06 * charge,
				alpha(ink, 0.30 + 0.45 * charge));
			flare(p, buffers, start,
				1.4 + 2.8 * charge
					* (1.0 + 0.12 * Math.sin(now * 0.9)),
				alpha(ink, 0.5 + 0.45 * charge));
			ringFacing(p, glow, end, direction,
				1.1 + 1.3 * charge, alpha(ink, 0.55));
			return;
		}
		// life falls from 1 to 0 over the active ticks and emergence from 1 to 0 over the first 5.
		// Radius at age 0 is 2.4 + 1.1 = 3.5; halfway through a long beam it is 2.4 × 0.775 =
		// 1.86.
		double life = Math.max(0,
			1 - age / Math.max(1, active));
		double emergence = Math.max(0, 1 - age / 5.0);
		double radius = 2.4 * (0.55 + 0.45 * life)
			+ 1.1 * emergence;
		// The shader path draws two panel sets, a faint sheath at 1.7 times radius and a bright
		// inner one; the other path asks GlowQueue for the same two sheaths.
		if (com.dorrolia.scorchedarchitect
			.client.ShaderPackCompat.active())
		{
			beamPanels(p, buffers.getBuffer(BEAM), start, end, radius * 1.70,
				alpha(ink, 0.22 * life + 0.18 * emergence), now * 0.60);
			beamPanels(p, buffers.getBuffer(BEAM), start, end, radius,
				alpha(ink, 0.85 * life + 0.50 * emergence), now);
		} else {
			// Without shaders the glow queue draws the beam sheaths.
			com.dorrolia.scorchedarchitect
				.client.GlowQueue.sheath(start, end, radius * 1.70, ink.r,
					ink.g, ink.b, (float) (0.30 * life + 0.25 * emergence));
			com.dorrolia.scorchedarchitect
				.client.GlowQueue.sheath(start, end, radius, ink.r, ink.g,
					ink.b, (float) (0.90 * life + 0.60 * emergence));
		}
		// White-hot cores plus emissive axial ribbons.
		ribbon(p, glow, start, end,
			radius * 0.55 * (0.6 + 0.4 * life)
				+ 0.7 * emergence,
			alpha(ink, 0.55 * life + 0.25 * emergence));
		// The near-white core ribbon keeps at least 0.15 alpha as life reaches 0.
		ribbon(p, glow, start, end,
			0.45 + 0.5 * emergence,
			new Ink(1.0F, 0.97F, 0.92F,
				(float) (0.85 * life + 0.15)));
		flare(p, buffers, start, 3.2 + 2.6 * emergence,
			alpha(ink, 0.90));
		flare(p, buffers, end, 2.6 + 4.0 * emergence,
			new Ink(1.0F, 0.96F, 0.88F,
				(float) (0.75 * life + 0.25)));
		ClientLevel level = Minecraft.getInstance().level;
		// While more than 2 active ticks remain, each call adds three flame particles within ±0.75
		// of the end, drifting back along the beam and upward.
		if (level != null && age < active - 2) {
			for (int i = 0; i < 3; i++) {
				level.addParticle(ParticleTypes.FLAME,
					end.x + (level.getRandom()
						.nextDouble() - 0.5) * 1.5, end.y
						+ (level.getRandom().nextDouble() - 0.5)
							* 1.5,
					end.z + (level.getRandom()
						.nextDouble() - 0.5) * 1.5,
					-direction.x * 0.25
						+ (level.getRandom()
							.nextDouble() - 0.5) * 0.2, 0.15
						+ level.getRandom().nextDouble() * 0.2,
					-direction.z * 0.25
						+ (level.getRandom()
							.nextDouble() - 0.5) * 0.2);
			}
		}
	}

	/** Markers over parts that are open to melee hits. */
	private static void meleeOpenings(
		CompoundTag state, Vec3 arena, double now, float pt,
		PoseStack p, PortVertexSource buffers
	) {
		// No markers during ECLIPSE_LOCK, whose case in drawHazard draws its own marker.
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || !(mc.level
			.getEntity(state.getIntOr("BodyId", 0))
			instanceof ScorchedArchitectEntity boss)
			|| boss.attack() == Attack.ECLIPSE_LOCK) return;
		ListTag openings = state.getListOrEmpty("MeleeOpenings");
		VertexConsumer glow = buffers.getBuffer(GLOW);
		// At most four openings. Ordinals outside 1 to the part count minus one are ignored, so
		// index 0 never gets a marker.
		for (int i = 0; i < Math.min(4, openings.size()); i++) {
			CompoundTag n = openings.getCompoundOrEmpty(i);
			int ordinal = n.getIntOr("Part", 0);
			if (ordinal < 1 || ordinal >= boss.getParts().length) continue;
			ScorchedArchitectPart part = boss.getParts()[ordinal];
			if (boss.isPartBroken(part.part())) continue;
			// Parts flagged by meleeOpening get a pale pulsing marker; others show only when the
			// entry is a Joint, in unpulsed orange.
			boolean drowsing = boss.meleeOpening(part.part(), pt);
			if (!drowsing && !n.getBooleanOr("Joint", false)) continue;
			Ink c = drowsing ? new Ink(1.0F, 0.94F, 0.68F, 0.95F)
				: new Ink(1.0F, 0.47F, 0.14F, 0.65F);
			// The marker is a camera-facing reticle pushed toward the camera by 0.85 of the box's
			// mean edge length, so it clears the part.
			Vec3 anchor = part.getBoundingBox().getCenter();
			Vec3 toCamera = mc.gameRenderer.mainCamera().position()
				.subtract(anchor).normalize();
			Vec3 side = toCamera.cross(new Vec3(0, 1, 0))
				.normalize();
			Vec3 up = side.cross(toCamera).normalize();
			anchor = anchor.add(toCamera.scale(
				part.getBoundingBox().getSize() * 0.85));
			double pulse = drowsing
				? 0.85 + 0.15 * Math.sin(now * 0.45) : 1.0;
			// Three chevrons 120° apart turn at 0.02 rad per tick; each is two ribbons from outer
			// ± span meeting at the inner point, so they point at the centre.
			for (int arm = 0; arm < 3; arm++) {
				double theta = -Math.PI / 2 + arm * Math.PI * 2 / 3
					+ now * 0.020;
				Vec3 direction = side.scale(Math.cos(theta))
					.add(up.scale(Math.sin(theta)));
				Vec3 outer = anchor.add(direction.scale(3.4 * pulse));
				Vec3 inner = anchor.add(direction.scale(2.2 * pulse));
				Vec3 span = up.scale(Math.cos(theta))
					.subtract(side.scale(Math.sin(theta))).scale(0.75);
				ribbon(p, glow, outer.add(span), inner, 0.150, c);
				ribbon(p, glow, outer.subtract(span), inner, 0.150, c);
			}
			// Drowsing parts also get a full rim on the floor under the part and a flare at the
			// marker.
			if (drowsing) {
				Vec3 ring = new Vec3(part.getX(), arena.y + 0.12,
					part.getZ());
				chargeRim(p, glow, ring, 3.2, 1.0, alpha(c, 0.65));
				flare(p, buffers, anchor,
					1.6 * pulse, alpha(c, 0.50));
			}
		}
	}

	/** Six trial seals arranged in front of the exposed core. */
	private static void coreSeals(
		Vec3 body, Vec3 arena, double radius, double now,
		int seals, int brokenSeal, int activeSeal, double brokenAge,
		PoseStack p, PortVertexSource buffers
	) {
		// Seal cues use the readable buffers.
		buffers = TelegraphRenderTypes.readable(buffers);
		VertexConsumer glow = buffers.getBuffer(GLOW);
		Vec3 view = Minecraft.getInstance()
			.gameRenderer.mainCamera().position();
		// facing is the horizontal direction from body to camera, falling back to +Z when the
		// camera is straight above; right is facing turned 90° in the floor plane.
		Vec3 facing = view.subtract(body).multiply(1, 0, 1)
			.normalize();
		if (facing.lengthSqr() < 0.01) {
			facing = new Vec3(0, 0, 1);
		}
		Vec3 right = new Vec3(facing.z, 0, -facing.x);
		// Until all six bits are set, a faint red ring marks FireStorm.flightRadius on the floor.
		if (seals != 0b111111) {
			ring(p, buffers.getBuffer(WALL), glow,
				arena.add(0, 0.09, 0),
				FireStorm.flightRadius(radius),
				0.10, 6.0, 0, 0,
				new Ink(0.75F, 0.12F, 0.04F, 0.13F), now);
		}
		// Seal strength is 1 for an unsealed seal, fades over 36 ticks for the one just broken,
		// and is 0 for other completed seals, which are skipped. Example: brokenAge 18 gives 1 -
		// ease(0.5).
		for (int i = 0; i < 6; i++) {
			boolean sealed = (seals & (1 << i)) != 0;
			boolean active = i == activeSeal;
			double seal = sealed && brokenSeal == i
				? 1.0 - MotionCurves.ease(brokenAge / 36.0)
				: sealed ? 0 : 1;
			if (seal <= 0) continue;
			// Seals ride an ellipse 15 wide and 12 tall in a plane 12 blocks in front of the body
			// toward the camera, centred at core height and turning 0.004 rad per tick.
			double angle = Math.PI * 2 * i / 6 + now * 0.004;
			Vec3 center = body.add(facing.scale(12.0))
				.add(right.scale(Math.cos(angle) * 15.0))
				.add(0, RigScale.world(10.5) + Math.sin(angle) * 12.0, 0);
			p.pushPose();
			p.translate(center.x, center.y, center.z);
			// Turning to facing and then 90° about X stands the helpers' floor plane upright,
			// facing the camera.
			p.rotate(Axis.YP.rotation(
				(float) Math.atan2(facing.x, facing.z)));
			p.rotate(Axis.XP.rotationDegrees(90));
			// Colours: fading SAFE for the breaking seal, bright for the active cue, warm gold for
			// the rest. A breaking seal also grows to 1.7 times its size as it fades.
			Ink color = sealed ? alpha(SAFE, seal)
				: active ? new Ink(1.0F, 0.97F, 0.78F, 1.0F)
					: new Ink(1.0F, 0.84F, 0.48F, 0.98F);
			double scale =
				sealed ? 1.0 + (1.0 - seal) * 0.7 : 1.0;
			cueBackdrop(p, buffers, Vec3.ZERO,
				3.65 * scale, 0.72 * seal);
			// Odd seals pass negated age, which reverses the drift of their inner dashes.
			magicCircle(p, buffers, Vec3.ZERO, 3.4 * scale,
				color, now * (i % 2 == 0 ? 1 : -1),
				(active ? 0.95 : 0.85) * seal);
			if (active || sealed) {
				chargeRim(p, glow, new Vec3(0, 0.08, 0),
					3.7 * scale, 1.0, sealed ? alpha(SAFE, seal)
					: alpha(color, 0.65
						+ 0.20 * Math.sin(now * 0.12)));
			}
			trialSealGlyph(p, glow,
				PyrePattern.sealKind(i), color);
			// A breaking seal throws eight rays outward, from radius 3.5 at the break to 6.5 as it
			// fades.
			if (sealed) {
				for (int ray = 0; ray < 8; ray++) {
					double a = ray * Math.PI / 4;
					double inner = 3.5 + 3.0 * (1 - seal);
					ribbon(p, glow,
						new Vec3(
							Math.cos(a) * inner, 0.10,
							Math.sin(a) * inner),
						new Vec3(
							Math.cos(a) * (inner + 0.6),
							0.10,
							Math.sin(a) * (inner + 0.6)),
						0.07, alpha(SAFE, seal));
				}
			}
			p.popPose();
		}
	}

	/** Glyph drawn inside a seal for its skill kind. */
	private static void trialSealGlyph(
		PoseStack p, VertexConsumer glow, int kind, Ink ink
	) {
		// Glyphs are drawn in the local XZ plane. Kinds 3 to 8 each have a shape; any other kind
		// leaves only the circle around it.
		switch (kind) {
			case 3 -> {
				glyphRing(p, glow, -1.10, 0.35, 0.65, ink);
				glyphRing(p, glow, 1.10, 0.35, 0.65, ink);
				glyphRing(p, glow, 0, -1.00, 0.65, ink);
				glyphLine(p, glow, -0.50, 0.35, 0.50, 0.35, 0.07, ink);
			}
			case 4 -> {
				// Kind 4: a 20-step half-ellipse from -90° to 90° around x = -0.65, closed by a
				// straight chord, with a horizontal shaft ending in a two-stroke arrowhead at x =
				// 1.55.
				double sx = -0.65;
				double sz = -1.45;
				for (int step = 1; step <= 20; step++) {
					double angle = -Math.PI / 2
						+ Math.PI * step / 20.0;
					double x = -0.65 + Math.cos(angle) * 1.10;
					double z = Math.sin(angle) * 1.45;
					glyphLine(p, glow, sx, sz, x, z, 0.10, ink);
					sx = x;
					sz = z;
				}
				glyphLine(p, glow, -0.65, -1.45, -0.65, 1.45, 0.05, ink);
				glyphLine(p, glow, -1.40, 0, 1.55, 0, 0.09, ink);
				glyphLine(p, glow, 1.10, -0.40, 1.55, 0, 0.10, ink);
				glyphLine(p, glow, 1.10, 0.40, 1.55, 0, 0.10, ink);
			}
			case 5 -> {
				glyphLine(p, glow, -1.20, 0.40, 0.00, -1.10, 0.14, ink);
				glyphLine(p, glow, 0.00, -1.10, 1.20, 0.40, 0.14, ink);
				glyphLine(p, glow, -0.70, 1.00, 0.00, 1.60, 0.10, ink);
				glyphLine(p, glow, 0.00, 1.60, 0.70, 1.00, 0.10, ink);
			}
			case 6 -> {
				glyphLine(p, glow, 0.45, -0.25, 1.20, 0.50, 0.13, ink);
				glyphLine(p, glow, 1.20, 0.50, 0.45, 1.25, 0.13, ink);
				glyphLine(p, glow, 0.45, 1.25, -0.30, 0.50, 0.13, ink);
				glyphLine(p, glow, -0.30, 0.50, 0.45, -0.25, 0.13, ink);
				for (int shaft = 0; shaft < 3; shaft++) {
					glyphLine(p, glow, -1.60 + shaft * 0.5,
						-1.50, -0.55 + shaft * 0.5, -0.45, 0.09, ink);
				}
				glyphLine(p, glow, -1.10, 1.10, -0.60, 1.40, 0.09, ink);
				glyphLine(p, glow, 1.25, -0.40, 1.50, -0.10, 0.09, ink);
			}
			case 7 -> {
				for (int hex = 0; hex < 6; hex++) {
					double a = Math.PI * hex / 3.0 - Math.PI / 2;
					glyphRing(p, glow, Math.cos(a) * 1.25,
						Math.sin(a) * 1.25, 0.24, ink);
				}
				glyphLine(p, glow, -0.28, -0.55, -0.28, 0.70, 0.12, ink);
				glyphLine(p, glow, -0.28, -0.55, 0.65, 0.30, 0.12, ink);
				glyphLine(p, glow, 0.65, 0.30, -0.28, 0.70, 0.12, ink);
			}
			case 8 -> {
				// hook takes -1 and then 1, mirroring the same four strokes left and right.
				for (int hook = -1; hook <= 1; hook += 2) {
					glyphLine(p, glow, -hook * 1.10, 1.35,
						hook * 1.05, -1.25, 0.14, ink);
					glyphLine(p, glow, hook * 1.05, -1.25,
						hook * 0.90, -0.65, 0.10, ink);
					glyphLine(p, glow, hook * 1.05, -1.25,
						hook * 0.45, -1.00, 0.10, ink);
					glyphLine(p, glow, -hook * 1.15, 0.45,
						-hook * 0.25, 1.20, 0.13, ink);
				}
			}
			default -> {
			}
		}
	}

	/**
	 * Glyph strokes sit 0.10 above the local plane.
	 */
	private static void glyphLine(
		PoseStack p, VertexConsumer glow,
		double ax, double az, double bx, double bz,
		double width, Ink ink
	) {
		ribbon(p, glow, new Vec3(ax, 0.10, az),
			new Vec3(bx, 0.10, bz), width, ink);
	}

	/**
	 * Twenty segments of π/10 close a small circle.
	 */
	private static void glyphRing(
		PoseStack p, VertexConsumer glow,
		double cx, double cz, double radius, Ink ink
	) {
		for (int seg = 0; seg < 20; seg++) {
			double a = Math.PI * seg / 10.0;
			double b = Math.PI * (seg + 1) / 10.0;
			glyphLine(p, glow,
				cx + Math.cos(a) * radius,
				cz + Math.sin(a) * radius,
				cx + Math.cos(b) * radius,
				cz + Math.sin(b) * radius,
				0.09, ink);
		}
	}

	/**
	 * Draws the local player's running pyre skill cue. t is ticks since SkillStart, and nothing
	 * draws before the start or after PyrePattern.duration(kind).
	 */
	private static void pyreCheck(
		CompoundTag n, Vec3 arena, double now, Ink gold,
		PoseStack p, PortVertexSource buffers
	) {
		buffers = TelegraphRenderTypes.readable(buffers);
		int kind = n.getIntOr("SkillKind", 0);
		double t = now - n.getLongOr("SkillStart", 0L);
		if (t < 0 || t > PyrePattern.duration(kind)) return;
		Vec3 at = vec(n, "SkillAt").add(0, 0.07, 0);
		VertexConsumer glow = buffers.getBuffer(GLOW);
		VertexConsumer mesh = buffers.getBuffer(WALL);
		// Kind 5: four sweeping blades. Each strike shows from 12 ticks after the previous impact
		// (0 for the first) until 12 ticks after its own; span is its progress toward impact.
		if (kind == 5) {
			for (int strike = 0; strike < 4; strike++) {
				double end = PyrePattern.impact(kind, strike);
				double begin = strike == 0 ? 0
					: PyrePattern.impact(kind, strike - 1) + 12;
				if (t < begin || t > end + 12) continue;
				// Crouch order comes from the synced field, 10 when absent.
				boolean bare = PyrePattern.crouch(strike,
					n.contains("CrouchOrder")
						? n.getIntOr("CrouchOrder", 0) : 10);
				// A strike flagged by crouch is violet and rides 1.52 high; the others are gold at
				// 0.35.
				Ink c = bare ? new Ink(
					0.80F, 0.50F, 1.00F, 0.95F) : gold;
				double span = Math.max(0, Math.min(1,
					(t - begin) / (end - begin)));
				// lateral is perpendicular to travel in the floor plane; the 12.8-wide blade moves
				// along travel by sweepOffset.
				Vec3 lateral = new Vec3(
					-Math.sin(n.getDoubleOr("SkillAngle", 0)),
					0, Math.cos(n.getDoubleOr("SkillAngle", 0)));
				Vec3 travel = new Vec3(
					Math.cos(n.getDoubleOr("SkillAngle", 0)),
					0, Math.sin(n.getDoubleOr("SkillAngle", 0)));
				Vec3 blade = at
					.add(travel.scale(
						PyrePattern.sweepOffset(t, strike)))
					.add(0, bare ? 1.52 : 0.35, 0);
				ribbon(p, glow, blade.add(lateral.scale(-6.4)),
					blade.add(lateral.scale(6.4)), 0.16, c);
				magicCircle(p, buffers, at, 5.6,
					alpha(c, 0.50), now, 0.7);
				chargeRim(p, glow, at, 5.6, span, c);
			}
		} else if (kind == 6) {
			// Kind 6 needs a launch time. Before launch (age < 0) a warning line and target circle
			// show, with the rim filling over the last 18 ticks: age -18 gives 0 and age 0 gives
			// 1.
			if (!n.contains("FragmentLaunch")) return;
			Vec3 from = vec(n, "FragmentFrom");
			Vec3 to = vec(n, "FragmentTo");
			double age = now - n.getLongOr("FragmentLaunch", 0L);
			Ink warn = new Ink(1.0F, 0.55F, 0.20F, 0.95F);
			if (age < 0) {
				ribbon(p, glow, from, to, 0.07, warn);
				magicCircle(p, buffers,
					new Vec3(to.x, arena.y + 0.09, to.z),
					1.6, warn, now, 0.9);
				chargeRim(p, glow, new Vec3(to.x,
					arena.y + 0.12, to.z), 1.9,
					(age + 18) / 18.0, warn);
			}
			// Up to age 16 the fragment block is drawn. It waits at From before launch, flies to
			// To over 12 ticks and spins; the -0.5 translate centres the unit block model on the
			// point.
			if (age <= 16) {
				Vec3 veil = from.lerp(to,
					Math.max(0, Math.min(1, age / 12.0)));
				p.pushPose();
				p.translate(veil.x, veil.y, veil.z);
				p.rotate(Axis.YP.rotation((float) (now * 0.035)));
				p.rotate(Axis.ZP.rotation(0.35F));
				p.scale(1.7F, 1.7F, 1.7F);
				p.translate(-0.5, -0.5, -0.5);
				PortMesh.block(buffers, p,
					Blocks.CRYING_OBSIDIAN.defaultBlockState(),
					Minecraft.getInstance().level,
					BlockPos.containing(veil));
				p.popPose();
				sphere(
					p,
					buffers,
					veil,
					1.08,
					alpha(warn, 0.30),
					now
				);
				// After launch a trail follows the block, starting 2 ticks behind it.
				if (age > 0) {
					ribbon(
						p,
						glow,
						from.lerp(to, Math.max(0,
							(age - 2) / 12.0)),
						veil,
						0.22,
						warn
					);
				}
			}
		} else if (kind == 8) {
			// Kind 8: the rim empties over the skill's duration.
			chargeRim(p, glow, at, 5.5,
				Math.max(0, 1 - t / PyrePattern.duration(kind)),
				gold);
		} else if (kind == 2) {
			// Kind 2: the rim fills over 60 ticks.
			magicCircle(p, buffers, at, 2.5, gold, now, 0.65);
			chargeRim(p, glow, at, 2.5, t / 60.0, gold);
		} else if (kind <= 1) {
			// Follow the local player's interpolated position.
			LocalPlayer self = Minecraft.getInstance().player;
			// The circle follows the local player, interpolated by the fractional part of now.
			double frame = now - Math.floor(now);
			at = new Vec3(
				Mth.lerp(frame, self.xo, self.getX()),
				arena.y + 0.07,
				Mth.lerp(frame, self.zo, self.getZ()));
			for (int strike = 0; strike
				< PyrePattern.strikes(kind); strike++) {
				// Strikes start every 30 ticks. A strike shows until 3 ticks past jumpClose(0)
				// from its own start, and a later strike waits until t reaches jumpClose of the
				// one before.
				double since = t - strike * 30;
				if (since < 0 || since >= PyrePattern.jumpClose(0) + 3
					|| strike > 0
					&& t < PyrePattern.jumpClose(
						strike - 1)) continue;
				// From 35 ticks the cue turns SAFE and becomes a stack of five rising, shrinking
				// circles that dissipate from since 44 to 54. Before that a centre circle shrinks;
				// since 21 gives radius 1.6, never below 0.30.
				boolean spike = since >= 35;
				Ink c = spike ? SAFE : new Ink(1, 0.34F, 0.08F, 0.85F);
				magicCircle(p, buffers, at, 3.2, c, now, 0.55);
				chargeRim(p, glow, at, 3.2,
					since / 42.0, c);
				if (spike) {
					// Stack of rising circles once the jump window opens.
					for (int cloud = 0; cloud < 5; cloud++) {
						double dissipate = 1
							- MotionCurves.ease((since - 42.0 - 2.0) / 10.0);
						magicCircle(p, buffers,
							at.add(0, PyrePattern.jumpStackHeight(
								since, cloud), 0),
							3.2 - cloud * 0.24,
							alpha(SAFE, dissipate * (0.76 - cloud * 0.10)),
							now, 0.7);
					}
				} else {
					magicCircle(p, buffers, at,
						Math.max(0.30, 3.2 * (1 - since / 42.0)),
						c, now, 0.7);
				}
				// A 3-tick gold ring marks the jump window closing.
				if (since >= PyrePattern.jumpClose(0)
					&& since < PyrePattern.jumpClose(0) + 3)
				{
					ring(p, mesh, glow, at, 3.3, 0.15, 1.05,
						0, 0,
						alpha(gold, 0.55), now);
				}
			}
		} else {
			// sideways is perpendicular to SkillAngle; kind 3 lays its wards along it.
			double player = n.getDoubleOr("SkillAngle", 0);
			Vec3 sideways =
				new Vec3(-Math.sin(player), 0,
					Math.cos(player));
			if (kind == 3) {
				// Each ward shows until 8 ticks after its impact. The live one from activeWard is
				// SAFE, the rest dim gold. Its rim fills over 45 ticks for the first ward and over
				// 40 after the previous impact otherwise, and i + 1 small dots label it.
				for (int i = 0; i < PyrePattern.strikes(kind); i++) {
					double end = PyrePattern.impact(kind, i);
					if (t > end + 8) continue;
					boolean upper = n.getBooleanOr("SecondLayer", false);
					double radius = PyrePattern.wardRadius(upper);
					Vec3 mark = at.add(sideways.scale(
						PyrePattern.wardOffset(i, upper)));
					boolean live = i == PyrePattern.activeWard(t);
					Ink c = live ? SAFE : alpha(gold, 0.24);
					magicCircle(p, buffers, mark, radius, c, now, 0.8);
					chargeRim(p, glow, mark, radius,
						Math.max(0, (t - (i == 0 ? 0
							: PyrePattern.impact(kind, i - 1)))
							/ (i == 0 ? 45 : 40)), c);
					for (int puzzle = 0; puzzle <= i; puzzle++) {
						magicCircle(p, buffers,
							mark.add((puzzle - i * 0.5) * 0.7, 0.03, 0),
							0.23, c, 0);
					}
				}
			} else if (kind == 4 || kind == 7) {
				// Kinds 4 and 7 centre on the Warden entity, found by UUID among rendered
				// entities; count is its hit total when it is a PyreCountersealEntity and 0
				// otherwise.
				ClientLevel level = Minecraft.getInstance().level;
				if (level == null || !n.read(
					"Warden", UUIDUtil.CODEC).isPresent()) {
					return;
				}
				for (Entity candidate : level.entitiesForRendering()) {
					if (!candidate.getUUID().equals(
						n.read("Warden", UUIDUtil.CODEC)
							.orElseThrow())) {
						continue;
					}
					int count = candidate instanceof PyreCountersealEntity
						seal ? seal.hits() : 0;
					// The position uses the fractional part of now as the partial tick and aims at
					// half the entity's height.
					double frame = now - Math.floor(now);
					Vec3 focus = new Vec3(
						Mth.lerp(frame, candidate.xo, candidate.getX()),
						Mth.lerp(frame, candidate.yo, candidate.getY())
							+ candidate.getBbHeight() / 2,
						Mth.lerp(frame, candidate.zo, candidate.getZ()));
					boolean duel = kind == 7;
					// Kind 7: a small camera-facing reticle with six dots that turn SAFE as hits
					// land. Drawing stops after the first matching entity.
					if (duel) {
						p.pushPose();
						p.translate(focus.x, focus.y, focus.z);
						// The camera rotation followed by 90° about X makes the helpers' floor
						// plane face the viewer.
						p.rotate(Minecraft.getInstance()
							.gameRenderer.mainCamera().rotation());
						p.rotate(Axis.XP.rotationDegrees(90));
						Ink focused = new Ink(
							0.60F, 1.00F, 0.90F, 0.98F);
						cueBackdrop(
							p, buffers, Vec3.ZERO, 0.60, 0.80);
						magicCircle(p, buffers, Vec3.ZERO,
							0.50, focused, now, 0.95);
						for (int point = 0; point < 4; point++) {
							double a = point * Math.PI / 2 + Math.PI / 4;
							Vec3 one = new Vec3(
								Math.cos(a) * 0.38, 0.06, Math.sin(a) * 0.38);
							Vec3 two = new Vec3(
								Math.cos(a + Math.PI / 2) * 0.38,
								0.06,
								Math.sin(a + Math.PI / 2) * 0.38);
							ribbon(p, glow, one, two, 0.11, focused);
						}
						for (int dot = 0; dot < 6; dot++) {
							magicCircle(p, buffers,
								new Vec3((dot - 2.5) * 0.16, 0.04, 0.66),
								0.045, dot < count ? SAFE : gold, 0, 1);
						}
						p.popPose();
						return;
					}
					// Kind 4: the reticle turns SAFE while bowWindow is open. The rim fills from
					// the previous window's close (0 before any hit) to the next window's open,
					// clamped to 0..1, and three dots count hits.
					boolean open = PyrePattern.bowWindow(t, count);
					Ink ink = open ? SAFE : gold;
					ribbon(p, glow,
						new Vec3(focus.x, arena.y + 0.08, focus.z),
						focus, 0.025, alpha(ink, 0.55));
					p.pushPose();
					p.translate(focus.x, focus.y, focus.z);
					p.rotate(Minecraft.getInstance().gameRenderer
						.mainCamera().rotation());
					p.rotate(Axis.XP.rotationDegrees(90));
					cueBackdrop(p, buffers, Vec3.ZERO, 2.35, 0.86);
					magicCircle(p, buffers, Vec3.ZERO, 1.8, ink, now, 0.95);
					double start = count == 0 ? 0
						: PyrePattern.bowClose(count - 1);
					double finish = PyrePattern.bowOpen(count);
					chargeRim(p, glow, Vec3.ZERO, 2.05,
						Math.max(0, Math.min(1,
							(t - start) / (finish - start))), ink);
					// Four petal chevrons, with tips at 1.95 and bases wobbling around 2.60, form
					// the reticle's outer shape.
					for (int petal = 0; petal < 4; petal++) {
						double a = petal * Math.PI / 2;
						double wobble = 2.60
							+ 0.18 * Math.sin(now * 0.12);
						Vec3 tip = new Vec3(
							Math.cos(a) * 1.95, 0.06, Math.sin(a) * 1.95);
						ribbon(p, glow,
							new Vec3(Math.cos(a - 0.13) * wobble, 0.06,
								Math.sin(a - 0.13) * wobble),
							tip, 0.10, ink);
						ribbon(p, glow, tip,
							new Vec3(Math.cos(a + 0.13) * wobble, 0.06,
								Math.sin(a + 0.13) * wobble), 0.10, ink);
					}
					for (int dot = 0; dot < 3; dot++) {
						magicCircle(p, buffers,
							new Vec3((dot - 1) * 0.68, 0.04, 2.0), 0.22,
							dot < count ? SAFE : gold, 0, 0.90);
					}
					ribbon(p, glow, new Vec3(-0.60, 0.05, 0),
						new Vec3(0.60, 0.05, 0), 0.055, ink);
					ribbon(p, glow, new Vec3(0, 0.05, -0.60),
						new Vec3(0, 0.05, 0.60), 0.055, ink);
					p.popPose();
					return;
				}
			}
		}
	}

	/**
	 * Draws one hazard compound; unknown Attack names are ignored. start counts ticks since Start
	 * and age ticks since the windup ended, so age < 0 is the tell, and the hazard vanishes once
	 * age reaches Active. Example: Windup 40, Active 20, 30 ticks after Start gives age -10, a
	 * tell with charge ease(0.75).
	 */
	private static void drawHazard(
		CompoundTag h,
		boolean primary,
		double radius,
		Vec3 arena,
		double now,
		Ink c,
		PoseStack p,
		PortVertexSource buffers
	) {
		Attack attack;
		try {
			attack = Attack.valueOf(
				h.getStringOr("Attack", ""));
		} catch (IllegalArgumentException ignored) {
			return;
		}
		double start = now - h.getLongOr("Start", 0L);
		double age = start - h.getIntOr("Windup", 0);
		if (start < 0 || age
			>= h.getIntOr("Active", 0)) return;
		Vec3 origin = vec(h, "Origin");
		// floor drops the origin to just above the arena floor.
		Vec3 floor = new Vec3(
			origin.x,
			arena.y + 0.045,
			origin.z
		);
		Vec3 aim = vec(h, "Aim");
		double direction =
			h.getDoubleOr("Angle", 0.0);
		boolean tell = age < 0;
		double charge = MotionCurves
			.ease(start / Math.max(
				1,
				h.getIntOr("Windup", 0)
			));
		// Wall alpha climbs from 0.18 to 0.43 with charge during the tell and holds at 0.85 once
		// live.
		Ink wall = alpha(
			c,
			tell ? 0.18 + 0.25 * charge : 0.85
		);
		VertexConsumer mesh =
			buffers.getBuffer(WALL);
		VertexConsumer glow =
			buffers.getBuffer(GLOW);
		switch (attack) {
			// Three blades 120° apart reach from 4 blocks out to the arena edge; spiralAngle turns
			// them, with age held at 0 during the tell.
			case EXTINCTION_SPIRAL -> {
				double spiral =
					CelestialHazards.spiralAngle(
						direction,
						Math.max(0, age)
					);
				for (int arm = 0; arm < 3; arm++)
					blade(
						p,
						buffers,
						mesh,
						glow,
						floor,
						spiral + arm * Math.PI * 2 / 3,
						4,
						radius,
						2,
						22,
						wall,
						now
					);
			}
			case WORLD_BREAKER -> {
				// Three waves 56 ticks apart. The tell shows only wave 0; once live, each wave
				// appears 28 ticks before its start, so wave 1 appears at age 28 and expands from
				// 56. A wave not yet started sits at radius 8 in dim ink, and rings under 3 or
				// past the arena edge are skipped.
				for (int wave = 0; wave < 3; wave++) {
					double elapsed = age - wave * 56;
					if (tell && wave != 0
						|| !tell && elapsed < -28)
						continue;
					double edge = elapsed < 0 ? 8
						: CelestialHazards
							.breakerRadius(age, wave);
					double gap =
						CelestialHazards
							.breakerGapAngle(
								wave,
								direction,
								h.getLongOr("Seed", 0L)
							);
					if (edge < 3
						|| edge > radius + 2)
						continue;
					Ink ink = new Ink(0.24F, 0.68F, 1,
						elapsed < 0 ? 0.24F : wall.a);
					// openHalf 0.42 cuts two opposite gaps, centred on gap and gap + π.
					ring(
						p,
						mesh,
						glow,
						floor,
						edge,
						1.6,
						elapsed < 0 ? 2 : 52,
						gap,
						0.42,
						ink,
						now
					);
					if (elapsed < 0) {
						// Mark the edges of both safe gaps.
						for (int side = 0; side < 2; side++) {
							for (double edgeSign : new double[]{-1, 1}) {
								// Each safe edge is a spoke from radius 8 to the arena edge at gap
								// ± 0.42 or gap + π ± 0.42.
								double a = gap + side * Math.PI
									+ edgeSign * 0.42;
								ribbon(
									p,
									glow,
									polar(floor, 8, a, 0.12),
									polar(floor, radius, a, 0.12),
									0.10,
									new Ink(0.24F, 1, 0.80F, 0.9F)
								);
							}
						}
					}
				}
			}
			// Four lanes at right angles around the beat's centre angle, built in 1.5-block radial
			// steps.
			case RIFT_CROSS -> {
				int beat = RiftSequence.shownBeat(age);
				double shown = -RiftSequence.until(age);
				double fill = RiftSequence.charge(age,
					h.getIntOr("Windup", 0));
				Ink gold =
					new Ink(1, 0.72F, 0.18F, 1);
				Ink flash =
					new Ink(1, 0.97F, 0.78F, 1);
				// strong's alpha rises with fill before the beat shows and fades over 8 ticks
				// after it.
				Ink strong = alpha(gold,
					shown < 0
						? 0.28 + 0.25 * fill
						: 0.95 * (1
							- MotionCurves.ease(
								shown / 8)));
				double center = RiftSequence.angle(
					direction, beat);
				for (int lane = 0; lane < 4; lane++) {
					for (double r0 = 0; r0 < radius;
						r0 += 1.5)
					{
						double r1 = Math.min(
							radius,
							r0 + 1.5
						);
						// A lane's half-angle at r is asin(halfWidth/r), capped at 45° so
						// neighbouring lanes never overlap; at r 0 the cap applies directly.
						// Example: halfWidth 1.5 at r 3 gives 30°.
						double h0 = r0 == 0
							? Math.PI / 4
							: Math.min(
								Math.PI / 4,
								Math.asin(Math.min(
									1,
									RiftSequence
										.halfWidth(r0)
										/ r0
								))
							);
						double h1 = Math.min(
							Math.PI / 4,
							Math.asin(Math.min(
								1,
								RiftSequence
									.halfWidth(r1)
									/ r1
							))
						);
						double a = center
							+ lane * Math.PI / 2;
						quad(
							p,
							mesh,
							polar(floor, r0, a - h0, 0.02),
							polar(floor, r1, a - h1, 0.02),
							polar(floor, r1, a + h1, 0.02),
							polar(floor, r0, a + h0, 0.02),
							strong,
							now
						);
						// Edge lines begin beyond 2 blocks.
						if (r0 > 2) {
							for (int side : new int[]{-1, 1})
								ribbon(
									p,
									glow,
									polar(floor, r0, a + side * h0, 0.10),
									polar(floor, r1, a + side * h1, 0.10),
									0.13,
									alpha(
										gold,
										shown < 0
											? 0.95
											: strong.a
									)
								);
						}
						// Before the beat, the step containing radius × fill draws a bright
						// 12-segment arc across the lane, marking the charge front.
						if (shown < 0
							&& r0 <= radius * fill
							&& r1 >= radius * fill)
						{
							double flashR = Math.max(
								0.3,
								radius * fill
							);
							double flashHalf =
								Math.min(
									Math.PI / 4,
									Math.asin(Math.min(
										1,
										RiftSequence
											.halfWidth(flashR)
											/ flashR
									))
								);
							Vec3 last = polar(
								floor,
								flashR,
								a - flashHalf,
								0.16
							);
							for (int seg = 1; seg <= 12;
								seg++)
							{
								Vec3 next = polar(
									floor,
									flashR,
									a - flashHalf
										+ 2 * flashHalf * seg
											/ 12,
									0.16
								);
								ribbon(
									p,
									glow,
									last,
									next,
									0.20,
									flash
								);
								last = next;
							}
						}
						// For 7 ticks after the beat, a sheet 16 high stands on each lane's centre
						// line.
						if (shown >= 0 && shown < 7)
							quad(
								p,
								mesh,
								polar(floor, r0, a, 0),
								polar(floor, r1, a, 0),
								polar(floor, r1, a, 16),
								polar(floor, r0, a, 16),
								alpha(c, strong.a * 0.65),
								now
							);
					}
				}
			}
			case ECLIPSE_LANCE -> {
				// A primary lance starts at core height above the origin. If the hazard names a
				// loaded body, the start follows the body's interpolated position instead, using
				// the fractional part of now as the partial tick.
				Vec3 lanceOrigin = primary
					? origin.add(0,
						RigScale.world(10.5), 0)
					: origin;
				ClientLevel level =
					Minecraft.getInstance().level;
				if (h.contains("BodyId")
					&& level != null
					&& level.getEntity(h.getIntOr(
						"BodyId", 0)) instanceof
						ScorchedArchitectEntity body)
				{
					double pt = now - Math.floor(now);
					lanceOrigin = new Vec3(
						Mth.lerp(pt, body.xo,
							body.getX()),
						Mth.lerp(pt, body.yo,
							body.getY())
							+ RigScale.world(10.5),
						Mth.lerp(pt, body.zo,
							body.getZ()));
				}
				lanceBeam(
					p, mesh, glow, buffers,
					lanceOrigin, aim, tell, charge,
					age, h.getIntOr("Active", 0),
					c, now);
			}
			case SEARING_LANCE -> {
				// A single blade from the origin to the arena edge along Angle.
				blade(p, buffers, mesh, glow, floor,
					direction, 0, radius, 2.5, 6,
					wall, now);
			}
			case FURNACE_PURGE -> {
				// A wall ring at 9. The tell grows a core flare with charge squared; once live, a
				// shock of radius 11.5 spreads for 14 ticks.
				ring(p, mesh, glow, floor, 9, 0.12, 12,
					0, 0, wall, now);
				if (tell) {
					flare(
						p,
						buffers,
						origin.add(0,
							RigScale.world(10.5),
							0),
						1.5 + 5.0 * charge * charge
							* (1 + 0.10 * Math.sin(now * 1.3)),
						alpha(c, 0.30 + 0.60 * charge)
					);
				} else {
					shock(p, buffers, floor, age, 11.5,
						c, now);
				}
			}
			case FRACTURE_TRIAL, SEISMIC_RING -> {
				// The fracture radius comes from AscensionRules.pulseRadius, while the seismic
				// ring grows 0.65 per tick, reaching 13 at age 20. Both are at least 1.
				boolean fracture =
					attack == Attack.FRACTURE_TRIAL;
				double shown =
					fracture
						? Math.max(
							1,
							AscensionRules.pulseRadius(
								Math.max(0, age)
							)
						)
						: Math.max(
							1,
							Math.max(0, age) * 0.65
						);
				Ink ink = fracture
					? new Ink(0.85F, 0.23F, 1, wall.a)
					: new Ink(1, 0.78F, 0.23F, wall.a);
				// Tell: one ring (seismic) or two (fracture) at 3 and 5, with charge rims. Live:
				// the front ring draws while within radius + 2, and fracture adds 48 zig-zag
				// teeth.
				if (tell) {
					for (int i = 0;
						i < (fracture ? 2 : 1);
						i++)
					{
						double r = 3 + i * 2;
						ring(
							p,
							mesh,
							glow,
							floor,
							r,
							0.10,
							0.2,
							0,
							0,
							ink,
							now
						);
						chargeRim(
							p,
							glow,
							floor,
							r,
							charge,
							ink
						);
					}
				} else if (shown <= radius + 2) {
					ring(
						p,
						mesh,
						glow,
						floor,
						shown,
						fracture ? 2.1 : 1.3,
						1.05,
						0,
						0,
						ink,
						now
					);
					if (fracture) {
						// Zig-zag teeth along the wave front.
						for (int i = 0; i < 48; i++) {
							double a = Math.PI * i / 24;
							Vec3 top = polar(
								floor,
								shown,
								a,
								1.05
							);
							ribbon(p, glow, polar(
								floor,
								shown - 1,
								a,
								0
							), top, 0.075, ink);
							ribbon(p, glow, top, polar(
								floor,
								shown + 1,
								a,
								0
							), 0.075, ink);
						}
					}
				}
			}
			case EMBER_EDICT -> {
				ListTag points =
					h.getListOrEmpty("Marks");
				// stage restarts at ages 4 and 40, reading age - 36 and age - 72, so pulses land
				// at 0, 36 and 72. Before each pulse the rim refills from stage -32; age 20 gives
				// stage -16 and fill 0.5.
				double stage = tell
					? age
					: age < 4
						? age
						: age < 40
							? age - 36
							: age - 72;
				double fill = tell
					? charge
					: stage < 0
						? Math.max(
							0,
							1 + stage / 32
						)
						: 1;
				for (int i = 0; i < points.size(); i++) {
					Vec3 at = vec(
						points.getCompoundOrEmpty(i),
						"At"
					).add(0, 0.06, 0);
					magicCircle(
						p,
						buffers,
						at,
						6.5,
						c,
						now,
						0.55
					);
					chargeRim(
						p,
						glow,
						at,
						6.5,
						fill,
						c
					);
					// For 5 ticks after each pulse a ring drops from 8 high to nothing.
					if (stage >= 0 && stage < 5) {
						ring(
							p,
							mesh,
							glow,
							at,
							6.5,
							0.15,
							8 * (1 - stage / 5),
							0,
							0,
							alpha(c, 0.6 * (1 - stage / 5)),
							now
						);
					}
				}
			}
			case STILLNESS_EDICT -> {
				// A faint arena-wide circle, a circle RigScale.world(17) above the origin, and a
				// floor rim of at most 10 that fills during the tell and then empties over 32 live
				// ticks.
				Ink gold = new Ink(1, 0.83F, 0.36F, 0.9F);
				magicCircle(p, buffers, floor,
					radius, gold, now, 0.32);
				double closed = tell ? 1 - charge
					: Math.min(1, age / 32);
				magicCircle(p, buffers, origin.add(
					0, RigScale.world(17), 0), 3.2,
					gold, now, 0.9);
				chargeRim(p, glow, floor,
					Math.min(radius, 10),
					tell ? charge : 1 - closed, gold);
			}
			case ECLIPSE_LOCK -> {
				ClientLevel level =
					Minecraft.getInstance().level;
				// Needs the loaded body. The marker hangs off the part whose ordinal equals
				// RangedPart, unless that part is broken.
				if (level == null || !(level.getEntity(
					h.getIntOr("BodyId", 0))
					instanceof ScorchedArchitectEntity body))
				{
					break;
				}
				for (ScorchedArchitectPart limb
					: body.getParts())
				{
					if (limb.part().ordinal()
						== h.getIntOr("RangedPart", 0)
						&& !body.isPartBroken(
							limb.part()))
					{
						Vec3 bolt = limb
							.getBoundingBox()
							.getCenter();
						ClientEncounter.Entry
							encounter =
								ClientEncounter
									.primary();
						// The marker turns SAFE once the primary encounter has at least one trial
						// recorded.
						boolean trialDone =
							encounter != null
							&& TrialProgress
								.count(encounter)
								> 0;
						Ink gold = trialDone ? SAFE
							: new Ink(1, 0.92F,
								0.30F, 1);
						Vec3 view =
							Minecraft.getInstance()
								.gameRenderer
								.mainCamera()
								.position();
						Vec3 n = view
							.subtract(bolt)
							.normalize();
						Vec3 rightVec = n.cross(
							new Vec3(0, 1, 0))
							.normalize();
						Vec3 upVec = rightVec
							.cross(n)
							.normalize();
						// Push the marker out in front of the part.
						double partSize = Math.sqrt(
							limb.getBoundingBox()
								.getXsize()
								* limb
									.getBoundingBox()
									.getXsize()
								+ limb
									.getBoundingBox()
									.getYsize()
									* limb
										.getBoundingBox()
										.getYsize()
								+ limb
									.getBoundingBox()
									.getZsize()
									* limb
										.getBoundingBox()
										.getZsize())
							* 0.5;
						// partSize is half the box diagonal, so this pushes the marker just past
						// the part's bounding sphere toward the camera.
						bolt = bolt.add(n.scale(
							partSize + 0.30));
						// Two 64-segment circles of radius 2.8 and 3.4 in the camera-facing plane,
						// followed by a cross through the centre.
						for (double r : new double[]{
							2.8,
							3.4
						}) {
							for (int seg = 0;
								seg < 64;
								seg++)
							{
								double a = Math.PI
									* seg / 32;
								double b = Math.PI
									* (seg + 1)
									/ 32;
								Vec3 p0 = bolt.add(
									rightVec.scale(
										Math.cos(a) * r
									))
									.add(upVec.scale(
										Math.sin(a) * r
									));
								Vec3 p1 = bolt.add(
									rightVec.scale(
										Math.cos(b) * r
									))
									.add(upVec.scale(
										Math.sin(b) * r
									));
								ribbon(
									p,
									glow,
									p0,
									p1,
									0.14,
									gold
								);
							}
						}
						ribbon(
							p,
							glow,
							bolt.add(rightVec.scale(
								-1.8)),
							bolt.add(rightVec.scale(
								1.8)),
							0.16,
							gold
						);
						ribbon(
							p,
							glow,
							bolt.add(upVec.scale(
								-1.8)),
							bolt.add(upVec.scale(
								1.8)),
							0.16,
							gold
						);
						// A shaft from 5.5 down to 3.8 above the centre and two barbs from 3.8 to
						// 4.6 high, 0.7 out to each side, form an arrow pointing down at the
						// rings.
						ribbon(
							p,
							glow,
							bolt.add(upVec.scale(
								5.5)),
							bolt.add(upVec.scale(
								3.8)),
							0.20,
							gold
						);
						ribbon(
							p,
							glow,
							bolt.add(upVec.scale(
								3.8)),
							bolt.add(upVec.scale(
								4.6)).add(
									rightVec.scale(
										0.7
									)),
							0.16,
							gold
						);
						ribbon(
							p,
							glow,
							bolt.add(upVec.scale(
								3.8)),
							bolt.add(upVec.scale(
								4.6)).add(
									rightVec.scale(
										-0.7
									)),
							0.16,
							gold
						);
					}
				}
			}
			case GRAVITIC_GRASP, HORIZON_SNARE -> {
				// Only the tell draws: a capture circle of 4.25 (snare) or 4.0, and six guides
				// rising from the floor under the aim, at least 12 tall or reaching 8 above the
				// aim.
				if (tell) {
					double captureRadius =
						attack
							== Attack
								.HORIZON_SNARE
							? 4.25
							: 4.0;
					sphere(
						p,
						buffers,
						aim,
						captureRadius,
						c,
						now
					);
					// Pillar guides rising from the ground below the target.
					locator(
						p,
						glow,
						new Vec3(
							aim.x,
							arena.y,
							aim.z
						),
						3.0,
						Math.max(
							12,
								aim.y - arena.y
									+ 8
						),
						c,
						now
					);
				}
			}
			case HORIZON_SWEEP -> {
				Ink gold =
					new Ink(1.0F, 0.62F, 0.18F, 1.0F);
				ClientLevel level =
					Minecraft.getInstance().level;
				// sweeper is the loaded body, or null, in which case the sweep falls back to
				// origin and the Angle field in degrees.
				ScorchedArchitectEntity sweeper =
					level != null
					&& level.getEntity(h.getIntOr(
						"BodyId", 0))
						instanceof
						ScorchedArchitectEntity body
						? body : null;
				float pt = (float) (now -
					Math.floor(now));
				double bx = sweeper == null
					? origin.x
					: Mth.lerp(pt,
						sweeper.xo, sweeper.getX());
				double bz = sweeper == null
					? origin.z
					: Mth.lerp(pt,
						sweeper.zo, sweeper.getZ());
				Vec3 center = new Vec3(bx,
					arena.y + 0.045, bz);
				double heading = sweeper == null
					? Math.toRadians(
						h.getDoubleOr("Angle", 0.0))
					: Math.toRadians(
						sweeper.renderYaw(pt));
				// With a body, its render yaw is turned a further quarter turn to give the fan
				// heading; the stored Angle is used as it stands.
				heading += sweeper == null ? 0.0
					: Math.PI / 2.0;
				// Tell: a fan of 28 quads across ±SWEEP_ARC from 4.5 to 24 blocks, two edge lines,
				// and a SAFE inner ring at 4.5.
				if (tell) {
					double innerRadius = 4.5;
					double outerRadius = 24.0;
					int steps = 28;
					Ink fan = alpha(gold,
						0.10 + 0.22 * charge);
					for (int step = 0; step < steps;
						step++)
					{
						double a0 = heading
							- ColossusMath.SWEEP_ARC
							+ 2 * ColossusMath.SWEEP_ARC
								* step / steps;
						double a1 = heading
							- ColossusMath.SWEEP_ARC
							+ 2 * ColossusMath.SWEEP_ARC
								* (step + 1) / steps;
						quad(p, mesh,
							polar(center, innerRadius,
								a0, 0.02),
							polar(center,
								outerRadius, a0, 0.02),
							polar(center,
								outerRadius, a1, 0.02),
							polar(center, innerRadius,
								a1, 0.02),
							fan, now);
					}
					for (double edge : new double[]{
						-1.0, 1.0
					}) {
						double a = heading
							+ edge
								* ColossusMath
									.SWEEP_ARC;
						ribbon(p, glow,
							polar(center,
								innerRadius, a, 0.08),
							polar(center,
								outerRadius, a, 0.08),
							0.09, alpha(gold, 0.50
								+ 0.40 * charge));
					}
					ring(p, mesh, glow, center,
						4.5, 0.08, 0.30, 0, 0,
						alpha(SAFE, 0.25
							+ 0.35 * charge), now);
				} else {
					// Live: pass picks the sweep half. Broken lower arms set bits 4 and 8 so
					// limbFor can choose a remaining limb, with -1 meaning none.
					int pass =
						ColossusMath.sweep(age);
					if (pass >= 0 && sweeper != null) {
						int mask =
							(sweeper.isPartBroken(
								Part.LEFT_LOWER)
								? 4 : 0)
								| (sweeper.isPartBroken(
									Part.RIGHT_LOWER)
									? 8 : 0);
						int limb =
							SweepMotion
								.limbFor(
									pass, mask);
						if (limb >= 0) {
							Vec3 tip = sweeper
								.handMuzzle(
									limb, pt);
							double along =
								Math.atan2(
									tip.z - bz,
									tip.x - bx);
							double length =
								Math.hypot(
									tip.x - bx,
									tip.z - bz);
							// The blade runs from 4.5 to the limb muzzle's distance when that
							// exceeds 5.5. Ten trail arcs of 0.05 rad, 0.5 rad in all, spread to
							// one side, thinning and fading; pass 1 and limb 2 each flip that
							// side.
							if (length > 5.5) {
								blade(p, buffers, mesh, glow,
									center, along, 4.5,
									length, 2.6, 1.15,
									alpha(gold, 0.85), now);
								double sweep = pass == 0
									? 1.0 : -1.0;
								if (limb == 2) {
									sweep = -sweep;
								}
								double span = 0.05;
								for (int trail = 0;
									trail < 10; trail++)
								{
									double a0 = along
										+ sweep * trail * span;
									double a1 = along
										+ sweep * (trail + 1) * span;
									ribbon(p, glow,
										polar(center,
											length * 0.92,
											a0, 0.12),
										polar(center,
											length * 0.92,
											a1, 0.12),
										0.12 * (1 - trail
											/ 10.0),
										alpha(gold, 0.60
											* (1 - trail / 10.0)));
								}
							}
						}
					}
					// The SAFE inner ring stays through the whole live sweep.
					ring(p, mesh, glow, center,
						4.5, 0.08, 0.30, 0, 0,
						alpha(SAFE, 0.45), now);
				}
			}
			case TERRAIN_RUPTURE -> {
				// Up to six marks, each a radius-3 circle with a charge rim and six spikes that
				// rise with charge, leaning inward from 0.82 to 0.7 of the radius; PILLAR_HURL
				// below leans further, to 0.52.
				ListTag fractures = h.getListOrEmpty("Marks");
				for (int i = 0; i < Math.min(6, fractures.size());
					i++)
				{
					Vec3 point = vec(fractures.getCompoundOrEmpty(i),
						"At");
					Vec3 ground = new Vec3(point.x,
						arena.y + 0.09, point.z);
					magicCircle(p, buffers, ground, 3, c, now);
					chargeRim(p, glow, ground, 3, charge, c);
					for (int wave = 0; wave < 6; wave++) {
						double a = Math.PI * wave / 3;
						Vec3 near = polar(ground, 3 * 0.82, a, 0.06);
						Vec3 far = polar(ground, 3 * 0.7, a,
							0.35 + 1.5 * charge);
						ribbon(p, glow, near, far,
							0.065,
							alpha(c, 0.35 + 0.45 * charge));
					}
				}
			}
			case PILLAR_HURL -> {
				ListTag throwing = h.getListOrEmpty("Marks");
				for (int i = 0; i < Math.min(6, throwing.size());
					i++)
				{
					Vec3 target = vec(throwing.getCompoundOrEmpty(i), "At");
					Vec3 ground = new Vec3(target.x,
						arena.y + 0.09, target.z);
					magicCircle(p, buffers, ground, 3, c, now);
					chargeRim(p, glow, ground, 3, charge, c);
					for (int rib = 0; rib < 6; rib++) {
						double a = Math.PI * rib / 3;
						Vec3 base = polar(ground, 3 * 0.82, a, 0.06);
						Vec3 lift = polar(ground, 3 * 0.52, a,
							0.35 + 1.5 * charge);
						ribbon(p, glow, base, lift, 0.065,
							alpha(c, 0.35 + 0.45 * charge));
					}
				}
			}
			case STARFALL -> {
				// Primary stars land at markImpact(i) and parallel ones 6 + 6i ticks after the
				// windup; a landed star shows a shock of 5.25.
				ListTag stars = h.getListOrEmpty("Marks");
				for (int i = 0; i < Math.min(6, stars.size()); i++) {
					Vec3 target = vec(stars.getCompoundOrEmpty(i), "At");
					double targetTime = primary
						? CelestialHazards.markImpact(i) : 6 + i * 6;
					if (age >= targetTime) {
						shock(p, buffers,
							new Vec3(target.x, arena.y + 0.05,
								target.z),
							age - targetTime, 5.25, c, now);
						continue;
					}
					magicCircle(p, buffers, target, 4.25, c, now);
					chargeRim(p, glow, target, 4.25, charge, c);
					// The comet falls from 21 to 3 blocks above its mark as start nears windup
					// plus its impact time, trailing four streaks 7 blocks upward.
					double descend = MotionCurves
						.ease(start / (h.getIntOr("Windup", 0)
							+ targetTime));
					Vec3 comet = target.add(0,
						3.0 + 18.0 * (1.0 - descend), 0);
					for (int streak = 0; streak < 4; streak++) {
						double a = streak * Math.PI / 2 + now * 0.018;
						Vec3 tail = polar(comet, 0.28, a, 0);
						ribbon(p, glow, tail,
							tail.add(Math.cos(a) * 0.9, 7.0,
								Math.sin(a) * 0.9),
							0.04, alpha(c, 0.38 + 0.40 * charge));
					}
				}
			}
			case CINDER_SPIRAL -> {
				// Rotation speed is 0.024 rad per tick for the primary and 0.075 otherwise.
				// Primary arms start 5 blocks out and switch between heights 2.4 and 8.0 every 16
				// ticks; every arm reaches at most 24 blocks.
				double rotation =
					direction
						+ Math.max(0, age)
							* (primary
								? 0.024
								: 0.075);
				int arms = primary ? 5 : 6;
				for (int i = 0; i < arms; i++) {
					double angle = rotation
						+ i * Math.PI * 2 / arms;
					Vec3 spiralOrigin = primary
						? origin.add(
							Math.cos(angle) * 5.0,
							(int) Math.max(0, age)
								/ 16
								% 2
								== 0
								? 2.4
								: 8.0,
							Math.sin(angle) * 5.0
						)
						: origin;
					Vec3 spiralTip =
						spiralOrigin.add(
							Math.cos(angle)
								* Math.min(
									radius,
									24
								),
							0,
							Math.sin(angle)
								* Math.min(
									radius,
									24
								)
						);
					ribbon(
						p,
						glow,
						spiralOrigin,
						spiralTip,
						0.08,
						alpha(
							c,
							tell ? 0.65 : 0.30
						)
					);
				}
				sphere(
					p,
					buffers,
					origin.add(0, primary ? 4 : 0, 0),
					3.5,
					alpha(c, 0.5),
					now
				);
			}
			case ASHEN_VOLLEY -> {
				if (primary) {
					ListTag volley =
						h.getListOrEmpty("Marks");
					// The primary volley's launch point flips side every 24 ticks, with lines to
					// each mark; a parallel volley shows a 10-block tube toward the aim.
					double side =
						(int) Math.max(0, age)
							/ 24 % 2 == 0
							? 1
							: -1;
					Vec3 spawn = origin.add(
						side * 6,
						12,
						1
					);
					for (int i = 0;
						i < volley.size();
						i++)
					{
						ribbon(p, glow, spawn, vec(
							volley.getCompoundOrEmpty(i),
							"At"
						), 0.04,
							alpha(
								c,
								tell ? 0.65 : 0.25
							));
					}
					break;
				}
				tube(
					p,
					mesh,
					glow,
					origin,
					origin.add(
						aim.subtract(origin)
							.normalize()
							.scale(10)
					),
					0.48,
					alpha(c, 0.3),
					now
				);
			}
			case HELLFIRE_SALVO -> {
				ListTag salvo = h.getListOrEmpty("Marks");
				for (int i = 0; i < Math.min(6, salvo.size()); i++) {
					Vec3 target = vec(salvo.getCompoundOrEmpty(i), "At");
					// The muzzle flips between ±4 every 28 ticks, and each mark gets a three-line
					// fan at ±0.22 rad.
					Vec3 muzzle = origin.add(
						(int)Math.max(0, age) / 28 % 2 == 0 ? 4 : -4,
						14.0, 1.0);
					Vec3 path = target.subtract(muzzle);
					for (double sway : new double[]{-0.22, 0, 0.22}) {
						ribbon(p, glow, muzzle,
							muzzle.add(path.yRot((float)sway)),
							0.035, alpha(c, tell ? 0.55 : 0.20));
					}
				}
			}
			case COLOSSUS_LEAP -> {
				Vec3 where = new Vec3(
					aim.x,
					arena.y + 0.05,
					aim.z
				);
				Ink gold =
					new Ink(1, 0.78F, 0.23F, 1);
				// Tell: a target circle, locator guides and a ring around the body's floor sized
				// to the core. The first 36 live ticks close an outer ring from 19 to 9 and
				// shorten the guides; after landing, a shock of 12 and the leapRingRadius wave
				// follow.
				if (tell) {
					magicCircle(
						p,
						buffers,
						where,
						9,
						c,
						now,
						0.60
					);
					chargeRim(p, glow, where, 9, charge, c);
					locator(p, glow, where, 2.5, 14, alpha(c, 0.4 + 0.5 * charge), now);
					ring(p, mesh, glow, floor, PartShape.width(Part.CORE) * 0.5 + 2.0,
						0.12, 0.6, 0, 0, alpha(c, 0.35 * charge), now);
				} else if (age < 36) {
					double u = age / 36;
					magicCircle(
						p,
						buffers,
						where,
						9,
						c,
						now,
						0.90
					);
					chargeRim(p, glow, where, 9, u, c);
					ring(
						p,
						mesh,
						glow,
						where,
						9 + 10 * (1 - u),
						0.6,
						0.4,
						0,
						0,
						alpha(c, 0.25 + 0.50 * u),
						now
					);
					locator(p, glow, where, 2.5, 14 + 20 * (1 - u), alpha(c, 0.7), now);
				} else {
					double since = age - 36;
					shock(
						p,
						buffers,
						where,
						since,
						12,
						c,
						now
					);
					double edge = ColossusMath
						.leapRingRadius(age);
					if (edge > 1 && edge <= radius + 2)
						ring(
							p,
							mesh,
							glow,
							where,
							edge,
							1.3,
							1.05,
							0,
							0,
							alpha(
								gold,
								wall.a
							),
							now
						);
				}
			}
			case CATACLYSM_DASH -> {
				ListTag marks =
					h.getListOrEmpty("Marks");
				// Needs two marks. The band runs from the first to the second, DASH_HIT_HALF_WIDTH
				// to each side, with the side found by turning the flat direction 90°.
				if (marks.size() >= 2) {
					Vec3 first = vec(
						marks.getCompoundOrEmpty(0),
						"At"
					).add(0, 0.09, 0);
					Vec3 last = vec(
						marks.getCompoundOrEmpty(1),
						"At"
					).add(0, 0.09, 0);
					Vec3 side =
						last.subtract(first)
							.multiply(1, 0, 1)
							.normalize()
							.yRot((float) Math.PI / 2)
							.scale(AscensionRules.DASH_HIT_HALF_WIDTH);
					quad(
						p,
						mesh,
						first.subtract(side),
						last.subtract(side),
						last.add(side),
						first.add(side),
						alpha(c, 0.3),
						now
					);
					for (int sign : new int[]{-1, 1}) {
						ribbon(
							p,
							glow,
							first.add(side.scale(sign)),
							last.add(side.scale(sign)),
							0.12,
							alpha(c, 0.95)
						);
					}
				}
			}
			case INVERSION_PROTOCOL -> {
				ListTag marks = h.getListOrEmpty("Marks");
				// Up to six wards at floor level, radius 3.25, with 56-high guides.
				for (int i = 0; i < Math.min(6, marks.size()); i++) {
					Vec3 anchor = vec(marks.getCompoundOrEmpty(i), "At");
					if (attack == Attack.INVERSION_PROTOCOL) {
						anchor = new Vec3(anchor.x, arena.y + 0.08,
							anchor.z);
						ward(p, buffers, anchor, 3.25, 56, now);
					} else {
						anchor = anchor.add(0, -0.94, 0);
						ward(p, buffers, anchor, 2.45, 12, now);
					}
				}
			}
			case RUNE_RECKONING -> {
				ListTag marks = h.getListOrEmpty("Marks");
				// The highlighted kind is 0 during the tell, 1 for the first 30 live ticks and 2
				// afterwards; the live rim refills every 30 ticks.
				int target = tell ? 0 : Math.min(2,
					1 + (int)(age / 30.0));
				for (int i = 0; i < Math.min(18, marks.size()); i++) {
					Vec3 at = vec(marks.getCompoundOrEmpty(i),
						"At").add(0, -0.94, 0);
					// Mark kinds cycle 0, 1, 2 by index. Each mark carries kind + 1 bars, and
					// kinds 0 and 1 draw a link to the next mark.
					int kind = i % 3;
					Ink color = kind == 0
						? new Ink(0.30F, 1, 0.78F, 0.9F)
						: kind == 1
							? new Ink(1, 0.75F, 0.20F, 0.9F)
							: new Ink(0.78F, 0.45F, 1, 0.9F);
					Ink c2 = alpha(color,
						kind == target ? 0.90 : 0.20);
					if (kind == target) {
						magicCircle(p, buffers, at, 2.45, c2, now, 0.95);
						locator(p, glow, at, 2.45, 12, c2, now);
						chargeRim(p, glow, at, 2.45,
							tell ? charge
								: Math.min(1, (age % 30) / 30), c2);
					} else {
						magicCircle(p, buffers, at, 2.45, c2, now, 0.32);
					}
					for (int bar = 0; bar <= kind; bar++) {
						double x = (bar - kind * 0.5) * 0.45;
						ribbon(p, glow, at.add(x, 0.10, -0.70),
							at.add(x, 0.10, 0.70), 0.09, c2);
					}
					if (kind < 2 && i + 1 < marks.size()) {
						ribbon(p, glow, at.add(0, 0.10, 0),
							vec(marks.getCompoundOrEmpty(i + 1), "At")
								.add(0, -0.84, 0),
							0.035, alpha(c2, 0.35));
					}
				}
			}
			case HAND_CRUSH, DUAL_SMASH -> {
				// Tell: grasp discs at GrabA and, for a dual smash, GrabB. Live: from age 54 to 66
				// a growing, fading flare marks the grip, using hand 0 for a dual smash and
				// CrushSide otherwise.
				if (tell) {
					Vec3 left = vec(h, "GrabA");
					graspTell(p, buffers,
						left.add(0, 0.05, 0), 3.25, c, now, charge);
					if (attack == Attack.DUAL_SMASH) {
						Vec3 right = vec(h, "GrabB");
						graspTell(p, buffers,
							right.add(0, 0.05, 0), 3.25, c, now, charge);
					}
				} else {
					double crush = age - 54;
					ClientLevel level = Minecraft.getInstance().level;
					if (crush >= 0 && crush < 12 && level != null
						&& level.getEntity(h.getIntOr("BodyId", 0))
							instanceof ScorchedArchitectEntity grabber) {
						Vec3 hand = grabber.gripWorld(
							attack == Attack.DUAL_SMASH
								? 0 : h.getIntOr("CrushSide", 0), start);
						flare(p, buffers, hand,
							2.5 + 6.0 * crush / 12.0,
							alpha(c, (1 - crush / 12.0) * 0.9));
					}
				}
			}
			case SOLAR_COLLAPSE -> {
				Ink sun = new Ink(1, 0.95F, 0.80F, 1);
				Vec3 core = origin.add(0, RigScale.world(10.5), 0);
				// Tell: an outer ring at 13, a converging ring, a rim and a core flare growing
				// with charge squared.
				if (tell) {
					ring(p, mesh, glow, floor, 13, 0.25, 2.2, 0, 0,
						alpha(c, 0.25 + 0.60 * charge), now);
					ring(p, mesh, glow, floor,
						ColossusMath.convergeRadius(charge), 0.10, 0.5, 0, 0,
						alpha(c, 0.18 + 0.30 * charge), now);
					chargeRim(p, glow, floor, 13, charge, c);
					flare(p, buffers, core,
						2.0 + 5.0 * charge * charge,
						alpha(c, 0.30 + 0.50 * charge));
				} else if (age < 40) {
					double u = age / 40;
					ring(p, mesh, glow, floor, 13, 0.30, 2.6, 0, 0,
						alpha(c, 0.85), now);
					for (int ray = 0; ray < 12; ray++) {
						double angle = Math.PI * ray / 6 + now * 0.050;
						// Twelve rays crawl inward: each cycles its phase at 0.045 per tick,
						// moving from 34 blocks toward the centre, and is dropped inside 4.55.
						double phase = (now * 0.045 + ray * 0.083) % 1.0;
						double inner = (1 - phase) * 34.0;
						if (inner < 4.55) continue;
						ribbon(p, glow, polar(floor, inner, angle, 0.25),
							polar(floor, Math.max(4.55, inner - 4),
								angle + 0.09, 0.25),
							0.08, alpha(c, 0.55));
					}
					flare(p, buffers, core, 6 + 8 * u, alpha(sun, 0.4 + 0.5 * u));
				} else {
					// From age 40 a shock of 16 spreads and the sun flare shrinks away over 10
					// ticks.
					double since = age - 40;
					shock(p, buffers, floor, since, 16, c, now);
					if (since < 10) {
						flare(p, buffers, core, 14 * (1 - since / 10),
							alpha(sun, 0.9 * (1 - since / 10)));
					}
				}
			}
			default -> {
			}
		}
	}

	private static void groundHands(
		ListTag hands,
		double now,
		PoseStack p,
		PortVertexSource buffers
	) {
		// At most twelve hands. age counts from Start and holdAge from Caught, or is -1 when not
		// caught. Uncaught hands vanish at 230 ticks; caught ones stay.
		for (int i = 0; i < Math.min(12, hands.size());
			i++)
		{
			CompoundTag n =
				hands.getCompoundOrEmpty(i);
			double age = now
				- n.getLongOr("Start", 0L);
			Vec3 ground = vec(n, "At");
			double holdAge = n.contains("Caught")
				? now - n.getLongOr("Caught", 0L)
				: -1.0;
			if (age < 0
				|| holdAge < 0 && age >= 230)
			{
				continue;
			}
			// Caught hands are fully risen. grip uses min(20, holdAge), so closing stops at 20
			// ticks, and uncaught hands pass -1.
			double rise = holdAge >= 0
				? 1
				: GroundHandMath.emerge(age);
			double grip = GroundHandMath
				.close(Math.min(20, holdAge));
			// Dismissed fades the rise and the circle out over 16 ticks.
			double publicHold = 1.0;
			if (n.contains("Dismissed")) {
				publicHold *= 1 - MotionCurves.ease(
					(now - n.getLongOr("Dismissed", 0L)) / 16.0);
			}
			// A caught hand slides from its ground spot to HeldAt over 7 ticks.
			Vec3 anchor = holdAge >= 0
				? ground.lerp(vec(n, "HeldAt"),
					CinematicMath.smooth(holdAge / 7.0))
				: ground;
			magicCircle(
				p,
				buffers,
				anchor.add(0, 0.04, 0),
				1.65,
				new Ink(0.18F, 0.60F, 1, 1),
				now,
				rise * publicHold
			);
			p.pushPose();
			// The model starts 3.4 below the anchor and rises by 4.8 × rise + 0.35 × grip; fully
			// risen, open and undismissed, it sits 1.4 above.
			p.translate(
					anchor.x,
					anchor.y - 3.4
						+ (rise * 4.8 + grip * 0.35)
							* publicHold,
					anchor.z
				);
			p.rotate(Axis.YP.rotationDegrees(
				n.getFloatOr("Yaw", 0)
			));
			// Flip the hand model upside down.
			p.rotate(Axis.ZP.rotationDegrees(180));
			p.scale(0.72F, 0.72F, 0.72F);
			Minecraft minecraft =
				Minecraft.getInstance();
			// first is true when the local player is the caught victim and views in first person;
			// RecallHandMesh then gets 3.5 instead of 0.0.
			boolean first = holdAge >= 0
				&& n.read(
					"Victim",
					UUIDUtil.CODEC
				).isPresent()
				&& minecraft.player != null
				&& n.read(
					"Victim",
					UUIDUtil.CODEC
				).orElseThrow().equals(
					minecraft.player.getUUID()
				)
				&& minecraft.options
					.getCameraType()
					.isFirstPerson();
			RecallHandMesh.render(
					p,
					buffers,
					grip,
					true,
					first
						? 3.5
						: 0.0
				);
			p.popPose();
		}
	}

	/**
	 * Writes one vertex through the pose matrix with full-bright LIGHT and no overlay; the normal
	 * goes through the pose's normal matrix.
	 */
	private static void vertex(
		PoseStack p,
		VertexConsumer out,
		Vec3 position,
		float u,
		float v,
		Ink ink,
		Vec3 normal
	) {
		out.addVertex(
				p.last().pose(),
				(float) position.x,
				(float) position.y,
				(float) position.z
			)
			.setColor(ink.r, ink.g, ink.b, ink.a)
			.setUv(u, v)
			.setOverlay(OverlayTexture.NO_OVERLAY)
			.setLight(LIGHT)
			.setNormal(
				p.last(),
				(float) normal.x,
				(float) normal.y,
				(float) normal.z
			);
	}

	/**
	 * The normal is (b - a) × (d - a), falling back to +Y for degenerate quads. V scrolls by age ×
	 * 0.005 mod 1, so age 300 shifts it by 0.5.
	 */
	private static void quad(PoseStack p, VertexConsumer out, Vec3 a, Vec3 b,
		Vec3 c, Vec3 d, Ink ink, double age) {
		Vec3 normal = b.subtract(a).cross(d.subtract(a));
		normal = normal.lengthSqr() < 1e-9
			? new Vec3(0, 1, 0)
			: normal.normalize();
		float scroll = (float)((age * 0.005) % 1.0);
		vertex(p, out, a, 0, 1 + scroll, ink, normal);
		vertex(p, out, b, 1, 1 + scroll, ink, normal);
		vertex(p, out, c, 1, scroll, ink, normal);
		vertex(p, out, d, 0, scroll, ink, normal);
	}

	/**
	 * A line of the given half-width, drawn as two crossed quads so it reads from any angle. The
	 * first quad widens horizontally, or along +X for a vertical line; the second is perpendicular
	 * to both the line and the first.
	 */
	private static void ribbon(PoseStack p, VertexConsumer out, Vec3 start,
		Vec3 end, double halfWidth, Ink ink) {
		Vec3 axis = end.subtract(start);
		Vec3 side = axis.cross(new Vec3(0, 1, 0));
		if (side.lengthSqr() < 1e-9) {
			side = new Vec3(1, 0, 0);
		}
		side = side.normalize().scale(halfWidth);
		quad(p, out, start.subtract(side), end.subtract(side),
			end.add(side), start.add(side), ink, 0);
		Vec3 cross = axis.normalize().cross(side).normalize().scale(halfWidth);
		quad(p, out, start.subtract(cross), end.subtract(cross),
			end.add(cross), start.add(cross), ink, 0);
	}

	/**
	 * Point at angle on a horizontal circle around center, raised by y; angle 0 is +X and π/2 is
	 * +Z.
	 */
	private static Vec3 polar(Vec3 center, double radius, double angle,
		double y) {
		return center.add(Math.cos(angle) * radius, y,
			Math.sin(angle) * radius);
	}

	/**
	 * A floor ring made of an inner and an outer wall at radius ± half (at least 0.05), 96
	 * segments each, height tall, with a glow line at the base. With openHalf > 0 it draws two
	 * arcs of π - 2·openHalf, leaving gaps centred on openCenter and openCenter + π; openHalf 0.42
	 * leaves arcs of about 2.30 rad.
	 */
	private static void ring(PoseStack p, VertexConsumer mesh, VertexConsumer glow,
		Vec3 center, double radius, double half, double height, double openCenter,
		double openHalf, Ink ink, double age) {
		int segments = 96;
		boolean gap = openHalf > 0;
		for (int pass = 0; pass < (gap ? 2 : 1); pass++) {
			for (int i = 0; i < segments; i++) {
				double a0 = gap ? openCenter + openHalf + pass * Math.PI : 0;
				double span = gap ? Math.PI - openHalf * 2 : Math.PI * 2;
				double a = a0 + span * i / segments;
				double b = a0 + span * (i + 1) / segments;
				for (int side : new int[]{-1, 1}) {
					double r = Math.max(0.05, radius + side * half);
					Vec3 a1 = polar(center, r, a, 0);
					Vec3 b1 = polar(center, r, b, 0);
					quad(p, mesh, a1, b1, b1.add(0, height, 0),
						a1.add(0, height, 0), ink, age);
					ribbon(p, glow, a1.add(0, 0.08, 0),
						b1.add(0, 0.08, 0), 0.065, alpha(ink, 0.90));
				}
			}
		}
		// Each gap edge gets a SAFE post 4 blocks above the wall and a radial tick reaching 3
		// blocks to each side of the ring.
		if (gap) {
			for (double a : new double[]{openCenter - openHalf,
				openCenter + openHalf,
				openCenter + Math.PI - openHalf,
				openCenter + Math.PI + openHalf}) {
				Vec3 edge = polar(center, radius, a, 0);
				ribbon(p, glow, edge, edge.add(0, height + 4, 0),
					0.18, SAFE);
				ribbon(p, glow, polar(center, Math.max(1, radius - 3), a, 0.09),
					polar(center, radius + 3, a, 0.09), 0.10, SAFE);
			}
		}
	}

	/**
	 * A flame blade from start to length along angle: each edge gets a flame curtain and a base
	 * line, and three helical strands 120° apart crawl along it as age advances.
	 */
	private static void blade(PoseStack p, PortVertexSource buffers,
		VertexConsumer mesh, VertexConsumer glow, Vec3 origin, double angle,
		double start, double length, double halfWidth, double height,
		Ink ink, double age) {
		Vec3 forward = new Vec3(Math.cos(angle), 0, Math.sin(angle));
		Vec3 side = new Vec3(-Math.sin(angle) * halfWidth, 0,
			Math.cos(angle) * halfWidth);
		Vec3 tail = origin.add(forward.scale(start));
		Vec3 tip = origin.add(forward.scale(length));
		for (int sign : new int[]{-1, 1}) {
			Vec3 s = side.scale(sign);
			Vec3 bottom0 = tail.add(s);
			Vec3 bottom1 = tip.add(s);
			flameCurtain(p, buffers.getBuffer(FIRE),
				glow, bottom0, bottom1, height, ink, age);
			ribbon(p, glow, bottom0, bottom1, 0.075,
				alpha(ink, 0.9));
		}
		// Three helical guide strands along the blade.
		for (int strand = 0; strand < 3; strand++) {
			for (int segment = 0; segment < 24; segment++) {
				double u0 = segment / 24.0;
				double u1 = (segment + 1) / 24.0;
				// Twelve radians of phase along the blade give about two turns; strands swing 0.55
				// of halfWidth sideways and between 10% and 50% of height.
				double h0 = u0 * 12 - age * 0.100
					+ strand * Math.PI * 2 / 3;
				double h1 = u1 * 12 - age * 0.100
					+ strand * Math.PI * 2 / 3;
				Vec3 a0 = tail.lerp(tip, u0)
					.add(side.scale(0.55 * Math.sin(h0)))
					.add(0, height * (0.30 + 0.20 * Math.cos(h0)), 0);
				Vec3 a1 = tail.lerp(tip, u1)
					.add(side.scale(0.55 * Math.sin(h1)))
					.add(0, height * (0.30 + 0.20 * Math.cos(h1)), 0);
				ribbon(p, glow, a0, a1,
					0.035 + 0.035 * ink.a,
					alpha(ink, ink.a * 0.75));
			}
		}
	}

	private static void flameCurtain(
		PoseStack p, VertexConsumer fire,
		VertexConsumer glow, Vec3 a, Vec3 b,
		double height, Ink ink, double age
	) {
		// The edge is split into bays of at most 3.6 blocks, so a 10-block edge gives 3. Crest
		// height wavers between 88% and 100% of height, phased by time and position.
		int bays = Math.max(1,
			(int) Math.ceil(a.distanceTo(b) / 3.6));
		for (int bay = 0; bay < bays; bay++) {
			Vec3 start = a.lerp(b, (double) bay / bays);
			Vec3 end = a.lerp(b, (double) (bay + 1) / bays);
			// Flame panel with a wavering crest.
			double phase = age * 0.13 + start.x * 0.31
				+ start.z * 0.27;
			double crest = height
				* (0.88 + 0.12 * Math.sin(phase));
			quad(p, fire, start, end, end.add(0, crest, 0),
				start.add(0,
					height * (0.90 + 0.10 * Math.sin(phase + 1)), 0),
				new Ink(ink.r, ink.g, ink.b, ink.a),
				age * 3.0 + bay * 37);
			// Even bays also get a glowing tongue up to 2.6 high.
			if (bay % 2 == 0) {
				Vec3 rootCenter = start.lerp(end, 0.5);
				ribbon(p, glow, rootCenter,
					rootCenter.add(
						Math.sin(phase) * 0.35,
						1.8 + 0.8 * Math.sin(phase * 0.7),
						Math.cos(phase) * 0.35),
					0.045, alpha(ink, 0.7 * ink.a));
			}
		}
	}

	private static void fireMaze(
		EncounterFieldEntity entity,
		Vec3 arena,
		double radius,
		double phaseAge,
		double now,
		PoseStack p,
		PortVertexSource buffers
	) {
		Ink fire = new Ink(1, 0.31F, 0.065F, 0.82F);
		// Walls rise over phaseAge 55 to 150; the arena circle fades in over the first 50 ticks.
		double rise = MotionCurves.ease((phaseAge - 55.0) / 95.0);
		Vec3 floor = arena.add(0, 0.09, 0);
		ambientCircle(
			p,
			buffers,
			floor,
			radius,
			fire,
			now,
			MotionCurves.ease(phaseAge / 50.0)
		);
		VertexConsumer mesh =
			buffers.getBuffer(FIRE);
		VertexConsumer glow =
			buffers.getBuffer(GLOW);
		// The storm clock starts 240 ticks into the phase; innerRadius is the tide line from
		// FireStorm.tide.
		double stormAge = Math.max(
			0, phaseAge - 240.0);
		double innerRadius =
			FireStorm.tide(stormAge, radius);
		for (
			int wall = 0;
			wall < 4;
			wall++
		) {
			double outerRadius =
				FireStorm.radius(
					wall,
					radius
				);
			double opening = FireStorm.gapAngle(wall, stormAge);
			double halfGap = FireStorm.gapHalf(wall, radius);
			// A wall stands only once the tide is beyond it: 0 when the tide equals the wall
			// radius, 1 three blocks further out.
			double wallStanding = Math.max(0,
				Math.min(1, (innerRadius - outerRadius) / 3.0));
			if (wallStanding <= 0) continue;
			// Walls 2 and 3 have two opposite gaps, walls 0 and 1 a single gap. Segments are about
			// 3.6 blocks each, at least 18.
			int gaps = wall >= 2 ? 2 : 1;
			int segments = Math.max(18,
				(int) Math.ceil(((Math.PI * 2 / gaps) - halfGap * 2)
					* outerRadius / 3.6));
			for (int side = 0; side < gaps; side++) {
				// Each arc runs from one gap edge to the next; with one gap, from opening +
				// halfGap to opening + 2π - halfGap.
				double startAngle = opening + halfGap + side * Math.PI;
				double endAngle = opening
					+ Math.PI * 2 * (side + 1) / gaps - halfGap;
				for (int segment = 0; segment < segments; segment++) {
					for (int band : new int[]{0}) {
						double a = startAngle + (endAngle - startAngle)
							* segment / segments;
						double b = startAngle + (endAngle - startAngle)
							* (segment + 1) / segments;
						Vec3 inner = polar(floor,
							outerRadius + band * 1.5, a, 0);
						Vec3 outer = polar(floor,
							outerRadius + band * 1.5, b, 0);
						flameCurtain(p, mesh, glow, inner, outer,
							16.0 * rise,
							alpha(fire, 0.40 * rise * wallStanding),
							now + wall * 31);
						ribbon(p, glow, inner.add(0, 0.25, 0),
							outer.add(0, 0.25, 0),
							0.28,
							alpha(fire, wallStanding
								* 0.70 * rise));
					}
				}
			}
			// Gap posts appear only on fully standing walls.
			if (wallStanding < 1) continue;
			// Safe-colored posts mark the edges of each gap.
			for (double a : gaps >= 2
				? new double[]{opening - halfGap, opening + halfGap,
					opening + Math.PI - halfGap,
					opening + Math.PI + halfGap}
				: new double[]{opening - halfGap,
					opening + halfGap})
			{
				Vec3 gap0 = polar(floor, outerRadius,
					a, 0);
				ribbon(p, glow, gap0, gap0.add(0,
					16.0 * rise + 1, 0),
					0.13, SAFE);
			}
		}
		// The flame sea beyond the tide, which pulses while FireStorm reports the tide moving.
		stormSea(p, mesh, glow, floor,
			innerRadius, radius, rise, fire, now,
			FireStorm.tideMoving(stormAge, radius));
		// While the storm runs, echo ticks replay WORLD_BREAKER-style waves whose gap angles come
		// from a seed built from the owner and the storm tick.
		if (phaseAge >= 240
			&& FireStorm.echo((int) stormAge, radius))
		{
			double echoAge = FireStorm.echoAge((int) stormAge)
				+ (stormAge - Math.floor(stormAge));
			UUID owner = entity.state().read(
				"Owner", UUIDUtil.CODEC).orElseThrow();
			long seed = FireStorm.echoSeed(
				owner, (int) stormAge);
			for (int wave = 0; wave < 3; wave++) {
				double elapsed = echoAge - wave * 56;
				if (echoAge < 0 && wave != 0
					|| echoAge >= 0 && elapsed < -28) continue;
				double edge = elapsed < 0 ? 8
					: CelestialHazards.breakerRadius(echoAge, wave);
				if (edge < 3 || edge > radius + 2) continue;
				ring(p, buffers.getBuffer(WALL), glow,
					floor.add(0, 0.06, 0), edge, 0.60, 1.05,
					CelestialHazards.breakerGapAngle(wave, 0, seed),
					0.42, new Ink(1, 0.75F, 0.20F, 0.8F), now);
			}
		}
		// A SAFE circle marks FireStorm.flightRadius.
		ambientCircle(p, buffers, floor.add(0, 0.01, 0),
			FireStorm.flightRadius(radius), SAFE, now, 0.85);
		long tick = entity.level().getGameTime();
		UUID trackedOwner = entity.state().read(
			"Owner", UUIDUtil.CODEC).orElseThrow();
		// put returns this owner's previous tick, so particles spawn at most once per game tick
		// per owner however high the frame rate. Past eight tracked owners, the earliest inserted
		// is removed.
		if (rise > 0.10 && !Objects.equals(
			PARTICLE_TICKS.put(trackedOwner, tick), tick))
		{
			if (PARTICLE_TICKS.size() > 8) {
				PARTICLE_TICKS.remove(PARTICLE_TICKS.keySet()
					.iterator().next());
			}
			RandomSource random = entity.level().getRandom();
			LocalPlayer viewer = Minecraft.getInstance().player;
			// Every other tick, ten ash or flame particles fall within 16 blocks of the viewer,
			// kept inside the arena plus 2.
			if (viewer != null && tick % 2L == 0L) {
				for (int particle = 0; particle < 10; particle++) {
					double x = viewer.getX()
						+ (random.nextDouble() - 0.5) * 32.0;
					double z = viewer.getZ()
						+ (random.nextDouble() - 0.5) * 32.0;
					if (Math.hypot(x - arena.x,
						z - arena.z) > radius + 2) continue;
					double y = arena.y + 3
						+ random.nextDouble() * 15.0;
					entity.level().addParticle(
						particle < 7
							? ParticleTypes.ASH
							: ParticleTypes.SMALL_FLAME,
						x, y, z, 0.03,
						-0.03 - random.nextDouble() * 0.045,
						0.025);
				}
			}
			// Twenty tries on random walls and angles, skipping walls that are not standing and
			// points inside a gap.
			for (int particle = 0; particle < 20; particle++) {
				int wall = random.nextInt(4);
				double a = random.nextDouble()
					* Math.PI * 2.0;
				if (!FireStorm.standing(wall, stormAge, radius)
					|| FireStorm.opening(wall, a, stormAge, radius))
				{
					continue;
				}
				double r = FireStorm.radius(wall, radius)
					+ (random.nextDouble() - 0.5) * 2.0;
				Vec3 point = polar(floor, r, a,
					random.nextDouble() * 1.8 * rise);
				entity.level().addParticle(
					ParticleTypes.FLAME,
					point.x, point.y, point.z,
					-Math.sin(a) * 0.08,
					0.10 + random.nextDouble() * 0.20,
					Math.cos(a) * 0.08);
			}
			// Fourteen flame and lava particles rise from a 4-block band beyond the tide.
			for (int particle = 0; particle < 14;
				particle++)
			{
				double a = random.nextDouble()
					* Math.PI * 2.0;
				double forward = innerRadius
					+ random.nextDouble() * 4.0;
				Vec3 point = polar(floor, forward, a,
					random.nextDouble() * 2.5 * rise);
				entity.level().addParticle(
					particle < 10
						? ParticleTypes.FLAME
						: ParticleTypes.LAVA,
					point.x, point.y, point.z,
					-Math.cos(a) * 0.06,
					0.12 + random.nextDouble() * 0.25,
					-Math.sin(a) * 0.06);
			}
		}
	}

	/** Layered flame sea beyond the tide line, with a glowing shore. */
	private static void stormSea(
		PoseStack p, VertexConsumer mesh,
		VertexConsumer glow, Vec3 floor,
		double inner, double radius, double rise,
		Ink fire, double now, boolean moving
	) {
		// Nothing draws before the walls start rising. Three layers sit 0, 3.5 and 7.5 beyond the
		// tide, each taller and fainter than the last, and a layer past radius + 14 is skipped.
		if (rise <= 0) return;
		double[] depth = {0.0, 3.5, 7.5};
		double[] height = {1.0, 1.15, 1.30};
		double[] alpha = {0.70, 0.45, 0.28};
		Ink shore = new Ink(1.0F, 0.46F, 0.10F,
			(float) (rise * 0.80));
		for (int layer = 0; layer < 3; layer++) {
			double tike = inner + depth[layer];
			if (tike > radius + 14) continue;
			// Segments are about 3.6 blocks, at least 24.
			int segments = Math.max(24,
				(int) Math.ceil(Math.PI * 2 * tike / 3.6));
			for (int segment = 0; segment < segments; segment++) {
				double a = Math.PI * 2 * segment / segments;
				double b = Math.PI * 2
					* (segment + 1) / segments;
				Vec3 start = polar(floor, tike, a, 0);
				Vec3 end = polar(floor, tike, b, 0);
				flameCurtain(p, mesh, glow, start, end,
					20.0 * height[layer] * rise,
					alpha(fire, alpha[layer] * rise),
					now * 1.3 + layer * 53);
				// The first layer also gets a bright base line and two shore bands 1.1 and 2.5
				// blocks out.
				if (layer == 0) {
					ribbon(p, glow, start.add(0, 0.25, 0),
						end.add(0, 0.25, 0), 0.42,
						alpha(fire, rise * 0.85));
					for (double band : new double[]{1.1, 2.5}) {
						ribbon(p, glow,
							polar(floor, tike + band, a, 0.10),
							polar(floor, tike + band, b, 0.10),
							0.72, shore);
					}
				}
			}
		}
		// The tide edge pulses while the tide is moving.
		double pulse = moving ? 0.75 + 0.25 * Math.sin(now * 0.60)
			: 0.45;
		Ink brokenLight = new Ink(1.0F, 0.62F, 0.18F,
			(float) (rise * pulse));
		// The tide edge line sits 0.35 inside the tide, in segments of about 2.4 blocks, at least
		// 48.
		int seaSegments = Math.max(48,
			(int) Math.ceil(Math.PI * 2 * inner / 2.4));
		for (int segment = 0; segment < seaSegments;
			segment++)
		{
			double a = Math.PI * 2 * segment / seaSegments;
			double b = Math.PI * 2
				* (segment + 1) / seaSegments;
			ribbon(p, glow,
				polar(floor, inner - 0.35, a, 0.12),
				polar(floor, inner - 0.35, b, 0.12),
				0.22, brokenLight);
		}
	}

	/**
	 * Fades in over 24 ticks and out between 95 and 150. A down-facing textured square, 2 × span
	 * wide and breathing between 50 and 58, floats RigScale.world(102) above the body.
	 */
	private static void arrivalAbyss(
		Vec3 body,
		double arrivalAge,
		double now,
		PoseStack p,
		PortVertexSource buffers
	) {
		double fade = MotionCurves.ease(arrivalAge / 24.0)
			* (1
				- MotionCurves.ease(
					(arrivalAge - 95.0) / 55.0
				));
		if (fade <= 0) return;
		Vec3 center = body.add(0, RigScale.world(102.0), 0);
		double span = 25 + 4 * Math.sin(now * 0.009);
		// The texture cycles through four frames, each held 50 ticks; floorMod keeps the index in
		// 0..3 even for negative now.
		Identifier hole = Identifier.fromNamespaceAndPath("scorchedarchitect",
			"textures/environment/black_hole_"
				+ Math.floorMod((int) (now / 50.0), 4) + ".png");
		VertexConsumer out = buffers
			.getBuffer(RenderTypes.entityTranslucentEmissive(hole));
		Ink luminous = new Ink(1, 1, 1, (float) fade);
		Vec3 normal = new Vec3(0, -1, 0);
		vertex(p, out, center.add(-span, 0, -span), 0, 0, luminous, normal);
		vertex(p, out, center.add(span, 0, -span), 1, 0, luminous, normal);
		vertex(p, out, center.add(span, 0, span), 1, 1, luminous, normal);
		vertex(p, out, center.add(-span, 0, span), 0, 1, luminous, normal);
		// Three faint rings hang below it, at radii 12, 15 and 18.
		for (int i = 0; i < 3; i++) {
			ring(p, buffers.getBuffer(WALL), buffers.getBuffer(GLOW),
				center.add(0, -2 - i * 2, 0), 12 + i * 3, 0.10,
				0.14, 0, 0, new Ink(1, 0.20F, 0.06F, (float) (fade * 0.28)), now);
		}
	}

	/**
	 * Skips near-zero axes. Draws a faint 20-sided sleeve and three helical strands at 0.7 of the
	 * radius that crawl with age.
	 */
	private static void tube(PoseStack p, VertexConsumer mesh, VertexConsumer glow,
		Vec3 a, Vec3 b, double radius, Ink ink, double age) {
		Vec3 axis = b.subtract(a);
		if (axis.lengthSqr() < 1e-3) return;
		Vec3 x = axis.cross(new Vec3(0, 1, 0));
		if (x.lengthSqr() < 1e-3) x = new Vec3(1, 0, 0);
		x = x.normalize();
		Vec3 y = axis.normalize().cross(x).normalize();
		for (int i = 0; i < 20; i++) {
			double a0 = Math.PI * i / 10;
			double a1 = Math.PI * (i + 1) / 10;
			Vec3 p0 = x.scale(Math.cos(a0) * radius).add(y.scale(Math.sin(a0) * radius));
			Vec3 p1 = x.scale(Math.cos(a1) * radius).add(y.scale(Math.sin(a1) * radius));
			quad(p, mesh, a.add(p0), b.add(p0), b.add(p1), a.add(p1), alpha(ink, ink.a * 0.28), age);
		}
		for (int strand = 0; strand < 3; strand++) {
			for (int i = 0; i < 32; i++) {
				double t0 = i / 32.0;
				double t1 = (i + 1) / 32.0;
				double a0 = t0 * 16 - age * 0.13 + strand * Math.PI * 2 / 3;
				double a1 = t1 * 16 - age * 0.13 + strand * Math.PI * 2 / 3;
				Vec3 s0 = a.lerp(b, t0).add(x.scale(Math.cos(a0) * radius * 0.7))
					.add(y.scale(Math.sin(a0) * radius * 0.7));
				Vec3 s1 = a.lerp(b, t1).add(x.scale(Math.cos(a1) * radius * 0.7))
					.add(y.scale(Math.sin(a1) * radius * 0.7));
				ribbon(p, glow, s0, s1, 0.045, alpha(ink, ink.a * 0.9));
			}
		}
	}

	/**
	 * Draws a flat magic circle of the given radius at center; no 3D shape is built.
	 */
	private static void sphere(PoseStack p, PortVertexSource buffers, Vec3 center,
		double radius, Ink ink, double age) {
		magicCircle(p, buffers, center, radius, ink, age);
	}

	/** Six vertical guide ribbons around a point. */
	private static void locator(
		PoseStack p,
		VertexConsumer out,
		Vec3 center,
		double radius,
		double height,
		Ink ink,
		double age
	) {
		// Six ribbons at 0.82 of the radius, 60° apart, with alpha set to 0.68 whatever the ink's
		// alpha.
		for (int i = 0; i < 6; i++) {
			double angle = i * Math.PI / 3;
			Vec3 anchor = polar(
				center,
				radius * 0.82,
				angle,
				0.08
			);
			ribbon(
				p,
				out,
				anchor,
				anchor.add(0, height, 0),
				0.055,
				alpha(ink, 0.68)
			);
		}
	}

	/**
	 * Full-life overload of magicCircle.
	 */
	private static void magicCircle(PoseStack p, PortVertexSource pool,
		Vec3 center, double radius, Ink ink, double age) {
		magicCircle(p, pool, center, radius, ink, age, 1.0);
	}

	/**
	 * Routes through the readable buffers before drawing.
	 */
	private static void magicCircle(PoseStack p, PortVertexSource pool,
		Vec3 center, double radius, Ink ink, double age, double life) {
		ambientCircle(p,
			TelegraphRenderTypes.readable(pool),
			center, radius, ink, age, life);
	}

	private static void ambientCircle(PoseStack p, PortVertexSource pool,
		Vec3 center, double radius, Ink ink, double age, double life) {
		// life is multiplied by the ink alpha, so either one fades the whole circle; the decal
		// breathes between 0.75 and 0.95 of that.
		life *= ink.a;
		// Textured sigil decal under the drawn rim.
		seal(p, pool, center, radius, SEAL,
			alpha(ink, (0.85 + 0.10 * Math.sin(age * 0.06)) * life));
		VertexConsumer glow = pool.getBuffer(GLOW);
		// 48 rim segments of π/24.
		for (int segment = 0; segment < 48; segment++) {
			double a0 = Math.PI * segment / 24;
			double a1 = Math.PI * (segment + 1) / 24;
			ribbon(
				p,
				glow,
				polar(
					center,
					radius,
					a0,
					0.012
				),
				polar(
					center,
					radius,
					a1,
					0.012
				),
				0.045,
				alpha(ink, 0.88 * life)
			);
		}
		// Radial ticks plus a slowly drifting inner ring of dashes.
		for (int arm = 0; arm < 12; arm++) {
			double angle = arm * Math.PI / 6;
			double drift = angle + age * 0.009;
			Vec3 outer = polar(center, radius * 0.88, angle, 0.04);
			Vec3 inner = polar(center, radius * 0.73, angle, 0.04);
			ribbon(p, glow, inner, outer, 0.026, alpha(ink, 0.75 * life));
			ribbon(p, glow, inner, polar(center, radius * 0.77, angle + 0.05, 0.04),
				0.019, alpha(ink, 0.55 * life));
			ribbon(p, glow, polar(center, radius * 0.56, drift, 0.06),
				polar(center, radius * 0.56, drift + 0.13, 0.06), 0.026,
				alpha(ink, 0.50 * life));
		}
	}

	private static void chargeRim(PoseStack p, VertexConsumer out, Vec3 center,
		double radius, double fraction, Ink ink) {
		// Segment i lights when i / 64 ≤ fraction: 0 lights one segment, 0.5 lights 33, 1 or more
		// lights all 64, and a negative value lights none.
		for (int i = 0; i < 64; i++) {
			if (i / 64.0 <= fraction) {
				double a0 = Math.PI * i / 32;
				double a1 = Math.PI * (i + 1) / 32;
				ribbon(p, out, polar(center, radius * 0.94, a0, 0.075),
					polar(center, radius * 0.94, a1, 0.075), 0.045,
					alpha(ink, ink.a * 0.92));
			}
		}
	}

	/** A closing disc with five fingers that curl in as the charge fills. */
	private static void graspTell(
		PoseStack p, PortVertexSource buffers, Vec3 center,
		double radius, Ink ink, double age, double fraction
	) {
		magicCircle(p, buffers, center, radius, ink, age);
		VertexConsumer glow = buffers.getBuffer(GLOW);
		chargeRim(p, glow, center, radius, fraction, ink);
		// Five fingers 72° apart with seven joints each, rising to 2.8. A joint at height fraction
		// f sits at radius × (1 - close·f²), and close goes from 0.30 to 0.85, so a full charge
		// brings the fingertips to 0.15 of the radius.
		for (int finger = 0; finger < 5; finger++) {
			for (int joint = 0; joint < 7; joint++) {
				double radial = Math.PI * 2 * finger / 5;
				double near = (double) joint / 7;
				double far = (double) (joint + 1) / 7;
				double close = 0.30 + 0.55 * fraction;
				Vec3 a = polar(center, radius * (1 - close * near * near),
					radial, near * 2.8);
				Vec3 b = polar(center, radius * (1 - close * far * far),
					radial, far * 2.8);
				ribbon(p, glow, a, b, 0.042 * (1 - near * 0.5),
					alpha(ink, 0.35 + 0.50 * fraction));
			}
		}
	}

	private static void ward(PoseStack p, PortVertexSource buffers, Vec3 center,
		double radius, double guideHeight, double age) {
		// A SAFE circle with locator guides capped at 56 blocks.
		magicCircle(p, buffers, center, radius, SAFE, age);
		locator(p, buffers.getBuffer(GLOW), center, radius,
			Math.min(56.0, guideHeight), SAFE, age);
	}

	/** Dark disc with a soft edge drawn behind a cue. */
	private static void cueBackdrop(
		PoseStack p,
		PortVertexSource buffers,
		Vec3 center,
		double radius,
		double opacity
	) {
		// Each of 48 wedges is two quads: a solid triangle, with the centre repeated, out to 0.92
		// of the radius, and a band fading to clear at the full radius. The UV stays at 0.5.
		VertexConsumer out =
			buffers.getBuffer(
				TelegraphRenderTypes.backdrop()
			);
		Ink c = new Ink(0.012F, 0.020F, 0.032F,
			(float) opacity);
		Ink clear = alpha(c, 0);
		Vec3 normal = new Vec3(0, 1, 0);
		Vec3 coreCenter = center.add(0, 0.001, 0);
		for (int step = 0; step < 48; step++) {
			double a = Math.PI * step / 24;
			double b = Math.PI * (step + 1) / 24;
			Vec3 p0 = polar(center, radius * 0.92, a, 0.001);
			Vec3 p1 = polar(center, radius * 0.92, b, 0.001);
			vertex(p, out, coreCenter, 0.5F, 0.5F, c, normal);
			vertex(p, out, p0, 0.5F, 0.5F, c, normal);
			vertex(p, out, p1, 0.5F, 0.5F, c, normal);
			vertex(p, out, coreCenter, 0.5F, 0.5F, c, normal);
			vertex(p, out, p0, 0.5F, 0.5F, c, normal);
			vertex(p, out, polar(center, radius, a, 0.001), 0.5F, 0.5F, clear, normal);
			vertex(p, out, polar(center, radius, b, 0.001), 0.5F, 0.5F, clear, normal);
			vertex(p, out, p1, 0.5F, 0.5F, c, normal);
		}
	}

	/** A flat textured floor decal. */
	private static void seal(
		PoseStack p,
		PortVertexSource buffers,
		Vec3 center,
		double radius,
		Identifier texture,
		Ink color
	) {
		// A square decal 2 × radius on a side, drawn with the light render type of texture.
		VertexConsumer out =
			buffers.getBuffer(
				TelegraphRenderTypes.light(texture)
			);
		quad(p, out,
			center.add(-radius, 0, radius),
			center.add(radius, 0, radius),
			center.add(radius, 0, -radius),
			center.add(-radius, 0, -radius), color, 0);
	}

	private static void coreCharge(Vec3 center, double age, Ink c, PoseStack p,
		PortVertexSource pool) {
		// Eight spokes turn at 0.07 rad per tick in the vertical XY plane, reaching from 3 to 9
		// out and leaning along Z.
		sphere(p, pool, center, 2.7, alpha(c, 0.9), age);
		for (int i = 0; i < 8; i++) {
			double angle = age * 0.07 + i * Math.PI / 4;
			ribbon(p, pool.getBuffer(GLOW), center.add(Math.cos(angle) * 3,
				Math.sin(angle) * 3, 0), center.add(Math.cos(angle) * 9,
				Math.sin(angle) * 9, Math.sin(angle) * 5), 0.08, alpha(c, 0.8));
		}
	}

	private static void finalRays(Vec3 center, double age, PoseStack p,
		PortVertexSource pool) {
		// No rays while FinaleMath.rays is 0 or less. Thirty rays are spread by steps of 2.399963
		// rad, reaching 120 out and 15% to 115% of 150 up, with widths cycling through four sizes.
		double amount = FinaleMath.rays(age);
		if (amount <= 0) return;
		Vec3 core = center.add(0, RigScale.world(10.5), 0);
		VertexConsumer out = pool.getBuffer(GLOW);
		for (int i = 0; i < 30; i++) {
			double angle = i * 2.399963 + age * 0.004;
			double height = 0.15 + Math.abs(Math.sin(i * 1.27));
			Vec3 far = core.add(Math.cos(angle) * 120, 150 * height, Math.sin(angle) * 120);
			ribbon(p, out, core, far, (0.45 + (i % 4) * 0.18) * amount,
				new Ink(0.75F, 0.94F, 1, (float)(amount * 0.88)));
		}
	}
}
