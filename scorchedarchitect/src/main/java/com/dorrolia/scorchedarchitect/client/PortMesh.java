/*
 * Records geometry written through a VertexConsumer into one int array per render type, plus
 * deferred item and block submissions, and replays them each frame. Builder.getBuffer hands out
 * one Vertices writer per RenderType, and freeze copies each non-empty writer into an immutable
 * Batch and snapshots the attachments. submit sends each batch as custom geometry, or lets
 * LateSceneEffects take it, and then runs the attachments in the order they were added. extents
 * returns bounding-box corners built from the stored positions. item and block work only when the
 * source unwraps to a Builder, and they capture the pose matrix at call time.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Immutable vertex batches plus item/block attachments, re-submitted each frame without owning GPU buffers. */
final class PortMesh {
    /**
     * Has no batches and no attachments, so submitting it draws nothing and extents returns only
     * the origin.
     */
    static final PortMesh EMPTY = new PortMesh(List.of(), List.of());

    private final List<Batch> batches;
    private final List<Attachment> attachments;

    /**
     * data holds 14 ints per vertex: x, y, z as float bits, packed color, u and v as float bits,
     * overlay, light, the normal as three float bits, line width as float bits, and uv3 as two
     * float bits.
     */
    private record Batch(RenderType type, int[] data) {}
    /**
     * A deferred item or block submission, replayed under the caller's pose after every batch has
     * been submitted.
     */
    private interface Attachment { void submit(PoseStack pose, SubmitNodeCollector collector); }

    private PortMesh(List<Batch> batches, List<Attachment> attachments) {
        this.batches = batches;
        this.attachments = attachments;
    }

    /**
     * Passes 0 for light and overlay, so any -1 placeholder stored in the mesh becomes 0.
     */
    void submit(PoseStack pose, SubmitNodeCollector collector) {
        submit(pose, collector, 0, 0);
    }

    /**
     * Each batch gets a submit order from TelegraphRenderTypes.order. Inside the geometry
     * callback, if LateSceneEffects.defer returns true it has taken the emit callback and will
     * supply its own pose and consumer, so the batch is not emitted now.
     */
    void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay) {
        for (Batch batch : batches) collector.order(TelegraphRenderTypes.order(batch.type()))
                .submitCustomGeometry(pose, batch.type(), (local, out) -> {
            if (LateSceneEffects.defer(batch.type(), local,
                    (late, lateOut) -> emit(batch.data(), late, lateOut, light, overlay))) return;
            emit(batch.data(), local, out, light, overlay);
        });
        for (Attachment attachment : attachments) attachment.submit(pose, collector);
    }

    /**
     * Walks the array in 14-int strides. Positions and normals pass through the given transform,
     * so the mesh stays in local space until it is submitted.
     */
    private static void emit(int[] d, PoseStack.Pose transform, VertexConsumer out,
                             int light, int overlay) {
        // A stored overlay or light of -1 takes the value passed to submit. For example, a vertex
        // stored with light -1 and submitted with 0xF000F0 gets 0xF000F0, while a stored 0 stays
        // 0.
        for (int i = 0; i < d.length; i += 14) out.addVertex(transform,
                Float.intBitsToFloat(d[i]), Float.intBitsToFloat(d[i + 1]), Float.intBitsToFloat(d[i + 2]))
                .setColor(d[i + 3]).setUv(Float.intBitsToFloat(d[i + 4]), Float.intBitsToFloat(d[i + 5]))
                .setOverlay(d[i + 6] == -1 ? overlay : d[i + 6]).setLight(d[i + 7] == -1 ? light : d[i + 7])
                .setNormal(transform, Float.intBitsToFloat(d[i + 8]),
                        Float.intBitsToFloat(d[i + 9]), Float.intBitsToFloat(d[i + 10]))
                .setLineWidth(Float.intBitsToFloat(d[i + 11]))
                .setUv3(Float.intBitsToFloat(d[i + 12]), Float.intBitsToFloat(d[i + 13]));
    }

    /**
     * Bounds are taken over every vertex position in every batch, in the mesh's own space before
     * any pose is applied.
     */
    Vector3fc[] extents() {
        float mnx = Float.POSITIVE_INFINITY, mny = mnx, mnz = mnx;
        float mxx = Float.NEGATIVE_INFINITY, mxy = mxx, mxz = mxx;
        for (Batch batch : batches) { int[] d = batch.data(); for (int i = 0; i < d.length; i += 14) {
            float x = Float.intBitsToFloat(d[i]), y = Float.intBitsToFloat(d[i + 1]),
                    z = Float.intBitsToFloat(d[i + 2]);
            mnx = Math.min(mnx, x); mny = Math.min(mny, y); mnz = Math.min(mnz, z);
            mxx = Math.max(mxx, x); mxy = Math.max(mxy, y); mxz = Math.max(mxz, z);
        } }
        // With no vertices the minimum is still +infinity, so the method returns a single origin
        // point instead of 8 corners. PortRelicItemModel checks for a length of 8 to tell these
        // cases apart.
        if (!Float.isFinite(mnx)) return new Vector3fc[]{ new Vector3f() };
        Vector3fc[] result = new Vector3fc[8];
        // Bit 0 of i picks x, bit 1 picks y and bit 2 picks z. For example, i = 5 (binary 101)
        // gives (mxx, mny, mxz).
        for (int i = 0; i < 8; i++) result[i] = new Vector3f(
                (i & 1) == 0 ? mnx : mxx, (i & 2) == 0 ? mny : mxy, (i & 4) == 0 ? mnz : mxz);
        return result;
    }

    /** Growable vertex writer that records geometry into per-render-type batches. */
    static final class Builder implements PortVertexSource {
        /**
         * LinkedHashMap keeps render types in the order they were first requested, and freeze and
         * submit follow that order.
         */
        private final Map<RenderType, Vertices> buffers = new LinkedHashMap<>();
        private final List<Attachment> attachments = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Repeated calls with the same type return the same writer, so its vertices accumulate
            // in one batch.
            return buffers.computeIfAbsent(type, ignored -> new Vertices());
        }

        /**
         * Drops types with no vertices and trims each array to the size actually used.
         */
        PortMesh freeze() {
            List<Batch> list = new ArrayList<>();
            buffers.forEach((type, v) -> { if (v.size > 0)
                    list.add(new Batch(type, Arrays.copyOf(v.data, v.size))); });
            return new PortMesh(List.copyOf(list), List.copyOf(attachments));
        }
    }

    /**
     * Resolves the item model into a new render state now. On replay it pushes the caller's pose,
     * applies the captured matrix, submits with the given light and overlay, and pops the pose
     * even if the submit throws.
     */
    static void item(PortVertexSource source, PoseStack pose, ItemStack item,
                     ItemDisplayContext context, int light, int overlay, Level level, int seed) {
        if (TelegraphRenderTypes.unwrap(source) instanceof Builder builder) {
            ItemStackRenderState state = new ItemStackRenderState();
            Minecraft.getInstance().getItemModelResolver().updateForTopItem(
                    state, item, context, level, null, seed);
            // Copies the current top matrix, so later changes the caller makes to its PoseStack do
            // not move this attachment.
            Matrix4f local = new Matrix4f(pose.last().pose());
            builder.attachments.add((transform, collector) -> {
                transform.pushPose();
                try { transform.mulPose(local); state.submit(transform, collector, light, overlay, 0
                ); } finally { transform.popPose(); }
            });
            return;
        }
        throw new IllegalArgumentException("Item extraction requires a frame geometry builder");
    }

    /**
     * Builds a MovingBlockRenderState from the level at pos and replays it through
     * submitMovingBlock under the captured matrix.
     */
    static void block(PortVertexSource source, PoseStack pose, BlockState block,
                      Level level, BlockPos pos) {
        if (TelegraphRenderTypes.unwrap(source) instanceof Builder builder) {
            // The guide state is read once, at extraction, so the built state keeps that lighting
            // for its whole lifetime.
            boolean guide = SovereignConstructionGuide.active();
            // While the construction guide is active, the block renders at full brightness.
            MovingBlockRenderState state = guide
                    ? new MovingBlockRenderState() { @Override public int getBrightness(
                    LightLayer layer, BlockPos at) { return 15; } @Override public int getRawBrightness(
                    BlockPos at, int darken) { return 15; } } : new MovingBlockRenderState();
            state.blockState = block;
            state.blockPos = pos;
            state.randomSeedPos = pos;
            state.biome = level.getBiome(pos);
            // Only a ClientLevel supplies cardinal lighting; other levels leave the state's
            // default.
            if (level instanceof ClientLevel client) state.cardinalLighting = client.cardinalLighting();
            state.lightEngine = level.getLightEngine();
            // Fixed per-face shading constants replace the level's cardinal lighting while the
            // guide is active.
            if (guide) state.cardinalLighting = new CardinalLighting(
                    0.8f, 1f, 0.92f, 0.92f, 0.85f, 0.85f);
            Matrix4f local = new Matrix4f(pose.last().pose());
            builder.attachments.add((transform, collector) -> {
                transform.pushPose();
                try { transform.mulPose(local); collector.submitMovingBlock(transform, state, 0); }
                finally { transform.popPose(); }
            });
            return;
        }
        throw new IllegalArgumentException("Block extraction requires a frame geometry builder");
    }

    /**
     * at points to the start of the current vertex record. It begins at -14 so that attribute
     * setters fail until addVertex has been called.
     */
    private static final class Vertices implements VertexConsumer {
        /**
         * The initial capacity is 256 vertices.
         */
        int[] data = new int[14 * 256];
        int size;
        int at = -14;

        private VertexConsumer put(int offset, int value) {
            if (at < 0) throw new IllegalStateException("Vertex attributes before position");
            data[at + offset] = value;
            return this;
        }

        private VertexConsumer number(int offset, float value) { return put(offset, Float.floatToRawIntBits(value)); }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Doubling keeps the length a multiple of 14, so every record fits. For example, 3584
            // ints grow to 7168 when the 257th vertex is added.
            if (size + 14 > data.length) data = Arrays.copyOf(data, data.length * 2);
            at = size; size += 14;
            number(0, x); number(1, y); number(2, z);
            // The uv, overlay, light, x and z normal, and uv3 slots are not written here and stay
            // 0 unless set.
            put(3, -1); number(9, 1f); number(11, 1f); // defaults: white, upward normal, unit line width
            return this;
        }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            // Packs the channels as ARGB. For example, r=255, g=128, b=0, a=255 gives 0xFFFF8000.
            return setColor(((a & 255) << 24) | ((r & 255) << 16) | ((g & 255) << 8) | (b & 255));
        }
        @Override public VertexConsumer setColor(int color) { return put(3, color); }
        @Override public VertexConsumer setUv(float u, float v) { number(4, u); return number(5, v); }
        /**
         * setUv1 fills the overlay slot and setUv2 the light slot, with u in the low 16 bits and v
         * in the high 16 bits. With u = v = 0xffff the result is -1, the placeholder that emit
         * replaces.
         */
        @Override public VertexConsumer setUv1(int u, int v) { return put(6, (u & 0xffff) | ((v & 0xffff) << 16)); }
        @Override public VertexConsumer setUv2(int u, int v) { return put(7, (u & 0xffff) | ((v & 0xffff) << 16)); }
        @Override public VertexConsumer setUv3(float u, float v) { number(12, u); return number(13, v); }
        /**
         * The normal is stored untransformed; emit applies the pose when the mesh is submitted.
         */
        @Override public VertexConsumer setNormal(float x, float y, float z) {
            number(8, x); number(9, y); return number(10, z);
        }
        @Override public VertexConsumer setLineWidth(float lineWidth) { return number(11, lineWidth); }
    }
}
