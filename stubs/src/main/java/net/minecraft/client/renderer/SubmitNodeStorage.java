// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeStorage, written from the mod's callers.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;

/**
 * Keeps every submission with a copy of its pose; FeatureRenderDispatcher plays them back later
 * (custom geometry runs its callback, models and parts emit their boxes).
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
    /** One submission: its order, the pose at submit time, the type, and the work to run. */
    public record Submission(int order, PoseStack.Pose pose, RenderType type, String kind, Playback playback) {}

    @FunctionalInterface
    public interface Playback { void play(PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer consumer); }

    private final List<Submission> submissions = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();

    public List<Submission> submissions() { return Collections.unmodifiableList(submissions); }
    public List<String> texts() { return Collections.unmodifiableList(texts); }
    public void clear() { submissions.clear(); texts.clear(); }

    @Override public OrderedSubmitNodeCollector order(int order) { return new Ordered(order); }

    private Ordered base() { return new Ordered(0); }
    @Override public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) { base().submitCustomGeometry(pose, type, renderer); }
    @Override public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay, int outline) {
        base().submitModel(model, state, pose, type, light, overlay, outline);
    }
    @Override public void submitModelPart(ModelPart part, PoseStack pose, RenderType type, int light, int overlay, TextureAtlasSprite sprite) {
        base().submitModelPart(part, pose, type, light, overlay, sprite);
    }
    @Override public void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int outline) { base().submitMovingBlock(pose, state, outline); }
    @Override public void submitBlockModel(PoseStack pose, RenderType type, java.util.List<net.minecraft.client.renderer.block.dispatch.BlockStateModelPart> parts, int[] tints, int light, int overlay, int outline) {
        base().submitBlockModel(pose, type, parts, tints, light, overlay, outline);
    }
    /**
     * Only the text's string is kept, and its position and color are dropped with nothing drawn,
     * unlike Minecraft, which draws the text.
     */
    @Override public void submitText(PoseStack pose, float x, float y, Component text, int color) { texts.add(text.getString()); }

    private final class Ordered implements OrderedSubmitNodeCollector {
        private final int order;

        Ordered(int order) { this.order = order; }

        private void add(PoseStack pose, RenderType type, String kind, Playback playback) {
            submissions.add(new Submission(order, pose.last().copy(), type, kind, playback));
        }

        @Override public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
            add(pose, type, "custom", renderer::render);
        }
        /**
         * The state and outline arguments go unused and the model is drawn with the pose its parts
         * already hold, while Minecraft sets the model up from the state before drawing it.
         */
        @Override public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay, int outline) {
            add(pose, type, "model", (p, out) -> {
                PoseStack stack = new PoseStack();
                stack.last().set(p);
                model.renderToBuffer(stack, out, light, overlay);
            });
        }
        @Override public void submitModelPart(ModelPart part, PoseStack pose, RenderType type, int light, int overlay, TextureAtlasSprite sprite) {
            add(pose, type, "part", (p, out) -> {
                PoseStack stack = new PoseStack();
                stack.last().set(p);
                part.render(stack, out, light, overlay);
            });
        }
        @Override public void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int outline) {
            // A moving block is recorded with no render type and a playback that draws nothing,
            // unlike Minecraft, which draws the block.
            add(pose, null, "block", (p, out) -> {});
        }
        @Override public void submitBlockModel(PoseStack pose, RenderType type, java.util.List<net.minecraft.client.renderer.block.dispatch.BlockStateModelPart> parts, int[] tints, int light, int overlay, int outline) {
            add(pose, type, "block_model", (p, out) -> {
                com.mojang.blaze3d.vertex.QuadInstance quad = new com.mojang.blaze3d.vertex.QuadInstance();
                quad.setLightCoords(light);
                quad.setOverlayCoords(overlay);
                for (net.minecraft.client.renderer.block.dispatch.BlockStateModelPart part : parts) {
                    for (net.minecraft.core.Direction side : net.minecraft.core.Direction.values())
                        for (var q : part.getQuads(side)) out.putBakedQuad(p, q, quad);
                    for (var q : part.getQuads(null)) out.putBakedQuad(p, q, quad);
                }
            });
        }
        @Override public void submitText(PoseStack pose, float x, float y, Component text, int color) { texts.add(text.getString()); }
    }
}
