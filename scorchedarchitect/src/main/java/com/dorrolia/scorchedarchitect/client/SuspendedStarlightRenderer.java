/*
 * Renders the suspended starlight block entity as one baked model: a central cube plus three
 * tapering ray segments along each of the six axis directions, drawn with a solid entity render
 * type at full brightness. extractRenderState computes a per-block clock from game time and a seed
 * taken from the block position. submit uses that clock to spin the model about the vertical axis
 * and bob it inside the block.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.world.SuspendedStarlightBlock;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Full-bright star that slowly turns and bobs inside its block. */
public final class SuspendedStarlightRenderer implements BlockEntityRenderer<SuspendedStarlightBlock.Core, SuspendedStarlightRenderer.State> {
	/**
	 * clock carries the phase from extraction to submission, so submit never touches the block
	 * entity.
	 */
	public static final class State extends BlockEntityRenderState { float clock; }
	private static final int TURN_TICKS = 480;
	private static final int BOB_TICKS = 120;
	private static final int FULL_BRIGHT = 0x00F000F0;
	private static final RenderType MATERIAL = RenderTypes.entitySolid(Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/block/suspended_starlight.png"));
	private final ModelPart star;

	public SuspendedStarlightRenderer(BlockEntityRendererProvider.Context context) {
		MeshDefinition mesh = new MeshDefinition();
		// The 3.2-unit core is centered on the model origin, which position later moves to the
		// block center.
		CubeListBuilder cubes = CubeListBuilder.create()
						.texOffs(2, 2).addBox(-1.6F, -1.6F, -1.6F, 3.2F, 3.2F, 3.2F);
		// Each of the 6 directions gets three segments from 1.6 out to 4.5 with half-widths 1.13,
		// 0.63 and 0.27, so every ray narrows to a point; 18 boxes in all.
		for (int axis = 0; axis < 3; axis++) for (int sign : new int[]{-1, 1}) {
			ray(cubes, axis, sign, 1.6F, 2.75F, 1.13F);
			ray(cubes, axis, sign, 2.75F, 3.64F, 0.63F);
			ray(cubes, axis, sign, 3.64F, 4.5F, 0.27F);
		}
		mesh.getRoot().addOrReplaceChild("star", cubes, PartPose.ZERO);
		this.star = LayerDefinition.create(mesh, 16, 16).bakeRoot().getChild("star");
	}

	private static void ray(CubeListBuilder cubes, int axis, int sign, float inner, float outer, float radius) {
		// A negative sign mirrors the segment to start at -outer: axis 1, sign -1, span 1.6 to
		// 2.75 gives a box from y -2.75, height 1.15, 2.26 wide.
		float begin = sign < 0 ? -outer : inner, length = outer - inner, width = radius * 2;
		cubes.texOffs(4, 5).addBox(axis == 0 ? begin : -radius, axis == 1 ? begin : -radius,
						axis == 2 ? begin : -radius, axis == 0 ? length : width, axis == 1 ? length : width, axis == 2 ? length : width);
	}

	private static float clock(SuspendedStarlightBlock.Core core, float partial) {
		long seed = Mth.getSeed(core.getBlockPos());
		long tick = core.getLevel().getGameTime();
		// Both terms are reduced modulo 480 so the float stays small on long-running worlds, and
		// the seed gives each block its own phase. The sum can approach 960, which is harmless
		// because turn repeats every 480 ticks and bob every 120.
		return Math.floorMod(tick, TURN_TICKS) + Math.floorMod(seed, TURN_TICKS) + partial;
	}

	private static void position(PoseStack pose, float clock) {
		float turn = 360F * clock / TURN_TICKS;
		// The bob swings by 0.055 of a block with a 120-tick period, four cycles per full turn.
		double bob = 0.055 * Math.sin(clock * Math.PI * 2 / BOB_TICKS);
		pose.translate(0.5F, (float) (0.5 + bob), 0.5F);
		pose.rotateDegrees(Axis.YP, turn);
	}

	public int getViewDistance() {
		return 192;
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(SuspendedStarlightBlock.Core core, State state, float partialTick, Vec3 cameraPosition, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
		BlockEntityRenderer.super.extractRenderState(core, state, partialTick, cameraPosition, crumblingOverlay);
		state.clock = clock(core, partialTick);
	}

	@Override
	public void submit(State state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
		// Push and pop keep this block's translation and rotation from leaking into later draws on
		// the same pose stack.
		pose.pushPose();
		position(pose, state.clock);
		nodes.submitModelPart(star, pose, MATERIAL, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, null);
		pose.popPose();
	}
}
