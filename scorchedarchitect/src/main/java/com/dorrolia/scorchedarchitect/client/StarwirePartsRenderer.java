/*
 * Renders a starwire parts block entity. The parts' layout is built into a mesh by
 * StarwireSurface.build, the vertices are grouped by texture into batches, and the batches are
 * cached per layout. extractRenderState copies the batches and the fixture block's model parts
 * into the render state; submit draws the fixture as cutout and the batches as solid custom
 * geometry. cover draws the same batches straight into a given buffer source. Parts that report
 * chunkRendered get no batches.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dorrolia.scorchedarchitect.world.StarwireAssembly;
import com.dorrolia.scorchedarchitect.world.StarwireLane;
import com.dorrolia.scorchedarchitect.world.StarwireMount;
import com.dorrolia.scorchedarchitect.world.StarwirePiece;
import com.dorrolia.scorchedarchitect.world.StarwireSteps;
import com.dorrolia.scorchedarchitect.world.StarwireSurface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class StarwirePartsRenderer implements BlockEntityRenderer<StarwireAssembly.Parts, StarwirePartsRenderer.State> {
	public StarwirePartsRenderer(BlockEntityRendererProvider.Context context) {
	}

	/**
	 * Cache key: record equality compares every component, so equal layouts share one built mesh.
	 */
	private record Layout(List<BlockState> states,
			List<StarwireSurface.Join> corners, List<StarwireLane> lanes,
			StarwireMount mount, List<StarwireSteps.Step> steps,
			List<StarwireSteps.Trim> trims) {}

	/**
	 * Access-ordered map that drops the least recently used layout once more than 256 are stored.
	 */
	private final Map<Layout, List<Batch>> cache = new LinkedHashMap<>(128, .75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Layout, List<Batch>> entry) {
			return size() > 256;
		}
	};

	private List<Batch> batches(StarwireAssembly.Parts parts) {
		if (parts.chunkRendered()) return List.of();
		return cache.computeIfAbsent(new Layout(parts.models(), parts.joints(), parts.lanes(), parts.mount(), parts.steps(), parts.trims()),
				key -> group(StarwireSurface.build(key.states, key.corners, key.lanes, key.mount, key.steps, key.trims), StarwireMount.FULL));
	}

	private List<Batch> group(List<StarwireSurface.Vertex> mesh, StarwireMount mount) {
		LinkedHashMap<String, List<StarwireSurface.Vertex>> groups = new LinkedHashMap<>();
		for (StarwireSurface.Vertex original : mesh) {
			// A mount code of 0 keeps vertices as built; any other code remaps each axis through
			// mount.at.
			StarwireSurface.Vertex v = mount.code() == 0 ? original : new StarwireSurface.Vertex(
					mount.at(0, original.x()), mount.at(1, original.y()), mount.at(2, original.z()),
					original.u(), original.v(), original.paint(), original.nx(), original.ny(), original.nz());
			// Paint above materials (ink count times 6) marks a panel surface. (paint - 1) %
			// materials splits into band (code % 3: ceramic, brass or ink) and palette (code / 3:
			// ink palette / 2, unlit when odd). Example: paint 6 gives code 5, band 2 and palette
			// 1, which is the first ink's unlit ribbon; paint materials + 6 gives its unlit panel
			// surface.
			int materials = StarwirePiece.Ink.values().length * 6;
			boolean panelSurface = v.paint() > materials;
			int code = (v.paint() - 1) % materials;
			int band = code % 3;
			int palette = code / 3;
			String name = switch (band) {
				case 0 -> "starwire_ceramic";
				case 1 -> "celestial_brass";
				default -> "starwire_" + StarwirePiece.Ink.values()[palette / 2].name().toLowerCase(Locale.ROOT)
								+ (panelSurface ? "_panel_surface" : "_ribbon")
								+ (palette % 2 == 0 ? "" : "_unlit");
			};
			groups.computeIfAbsent(name, ignored -> new ArrayList<>()).add(v);
		}
		ArrayList<Batch> result = new ArrayList<>();
		// Batches keep the order in which each texture was first met.
		groups.forEach((name, vertices) -> result.add(
				new Batch(Identifier.fromNamespaceAndPath("scorchedarchitect", "block/" + name), List.copyOf(vertices))));
		return List.copyOf(result);
	}

	@Override
	public int getViewDistance() {
		return 256;
	}

	private static void draw(Batch batch, PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay) {
		TextureAtlasSprite sprite = Minecraft.getInstance().getAtlasManager()
				.getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(batch.sprite());
		for (StarwireSurface.Vertex v : batch.vertices()) {
			// Vertex u and v in 0..1 are scaled into the sprite's region of the block atlas.
			float u = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * v.u();
			float vv = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * v.v();
			// Grey shade comes from the squared normal components weighted 0.6 for x, 0.8 for z,
			// and 1 up or 0.5 down. A unit normal facing up gives 255, x-facing 153, z-facing 204,
			// and down 128.
			int shade = Math.round(255 * (v.nx() * v.nx() * 0.6f + v.nz() * v.nz() * 0.8f
					+ v.ny() * v.ny() * (v.ny() < 0 ? 0.5f : 1f)));
			buffer.addVertex(pose.pose(), v.x(), v.y(), v.z()).setColor(shade, shade, shade, 255)
					.setUv(u, vv).setLight(light).setNormal(pose, v.nx(), v.ny(), v.nz());
		}
	}

	public void cover(StarwireAssembly.Parts parts, PoseStack pose, PortVertexSource buffers, int light) {
		for (Batch batch : batches(parts))
			draw(batch, pose.last(), buffers.getBuffer(RenderTypes.solidMovingBlock()), light, OverlayTexture.NO_OVERLAY);
	}

	private record Batch(Identifier sprite, List<StarwireSurface.Vertex> vertices) {}

	public static final class State extends BlockEntityRenderState {
		/**
		 * Empty lists by default, so submit draws nothing until extraction fills them.
		 */
		private List<Batch> batches = List.of();
		private List<BlockStateModelPart> fixture = List.of();
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(StarwireAssembly.Parts parts, State state, float partial, Vec3 camera,
			ModelFeatureRenderer.CrumblingOverlay damage) {
		BlockEntityRenderer.super.extractRenderState(parts, state, partial, camera, damage);
		state.batches = batches(parts);
		// Cleared every frame so that a fixture which became air stops drawing.
		state.fixture = List.of();
		if (!parts.fixture().isAir()) {
			ArrayList<BlockStateModelPart> faces = new ArrayList<>();
			BlockStateModel model = Minecraft.getInstance().getModelManager()
					.getBlockStateModelSet().get(parts.fixture());
			// The random is seeded from the fixture state at this position, so the same model
			// variant is picked each frame.
			model.collectParts(RandomSource.create(parts.fixture().getSeed(parts.getBlockPos())), faces);
			state.fixture = faces;
		}
	}

	@Override
	public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
		if (!state.fixture.isEmpty())
			collector.order(0).submitBlockModel(pose, RenderTypes.cutoutMovingBlock(), state.fixture,
					new int[] {-1}, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
		if (!state.batches.isEmpty())
			collector.order(0).submitCustomGeometry(pose, RenderTypes.solidMovingBlock(), (submitted, buffer) -> {
				for (Batch batch : state.batches)
					draw(batch, submitted, buffer, state.lightCoords, OverlayTexture.NO_OVERLAY);
			});
	}

}
