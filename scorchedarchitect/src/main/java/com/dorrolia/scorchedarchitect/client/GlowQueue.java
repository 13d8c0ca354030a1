/*
 * Collects translucent glow quads during a frame and draws them in one batch. quad, sheath and
 * disc add four-vertex position-color records to a shared static list. render, at the
 * after-particles stage, either discards the list or stores the view matrix and camera position
 * and sets a pending flag. flush then calls draw, which emits the records and empties the list.
 * When a shader pack is active, the emitters drop faint glows and thin their shapes, and render
 * discards the queue.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class GlowQueue {

    /**
     * Each record holds VERTS vertices of FLOATS values (x, y, z, r, g, b, alpha), so 28 floats
     * per quad.
     */
    private static final int VERTS = 4;
    private static final int FLOATS = 7;
    /**
     * Shared by every emitter and by draw; emitters stop adding once it holds more than 6,000
     * records.
     */
    private static final List<float[]> QUADS = new ArrayList<>();

    /**
     * A holder class, so the pipeline and render type are built on first use of TYPE in draw
     * rather than when GlowQueue loads; culling is off, so both windings that draw emits are
     * rasterized.
     */
    private static final class Light {
        private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("scorchedarchitect", "pipeline/soft_glow"))
                .withVertexShader("core/rendertype_lightning")
                .withFragmentShader("core/rendertype_lightning")
                .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withCull(false)
                .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
                .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                .build();
        static final RenderType TYPE = RenderType.create("architect_glow_light",
                RenderSetup.builder(PIPELINE).createRenderSetup());
    }

    /**
     * Packs four corners sharing one color; a1 to a4 set per-corner alpha, which lets callers fade
     * an edge to zero.
     */
    private static float[] quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            float r, float g, float bl, float a1, float a2, float a3, float a4) {
        return new float[]{(float) a.x, (float) a.y, (float) a.z, r, g, bl, a1,
                (float) b.x, (float) b.y, (float) b.z, r, g, bl, a2,
                (float) c.x, (float) c.y, (float) c.z, r, g, bl, a3,
                (float) d.x, (float) d.y, (float) d.z, r, g, bl, a4};
    }

    private GlowQueue() {}

    static boolean packMode() {
        return ShaderPackCompat.active();
    }

    public static void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            float r, float g, float bl, float alpha) {
        if (alpha <= 0.002 || QUADS.size() > 6_000) return;
        if (packMode() && alpha < 0.5f) return;
        QUADS.add(quad(a, b, c, d, r, g, bl, alpha, alpha, alpha, alpha));
    }

    /**
     * Builds a soft tube from eight fins radiating from the a-to-b axis. Angles of 0, 45, 90 and
     * 135 degrees, each used with +s and -s, give eight directions 45 degrees apart. Each fin is
     * opaque along the axis and transparent at its outer edge. The cap is checked once, so one
     * call can add eight records past it.
     */
    public static void sheath(Vec3 a, Vec3 b, double radius,
            float r, float g, float bl, float alpha) {
        if (alpha <= 0.002 || QUADS.size() > 6_000) return;
        boolean pack = packMode();
        if (pack) {
            if (alpha < 0.5f) return;
            radius *= 0.45;
        }
        Vec3 axis = b.subtract(a);
        if (axis.lengthSqr() < 1.0e-6) return;
        axis = axis.normalize();
        // When the axis is nearly vertical, its cross product with world up vanishes, so world X
        // serves as the perpendicular.
        Vec3 right = axis.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 1.0e-6) right = new Vec3(1.0, 0.0, 0.0);
        right = right.normalize();
        Vec3 up = axis.cross(right).normalize();
        for (int k = 0; k < 4; k++) {
            double ang = Math.PI * k / 4.0;
            Vec3 s = right.scale(Math.cos(ang) * radius).add(up.scale(Math.sin(ang) * radius));
            QUADS.add(quad(a, b, b.add(s), a.add(s), r, g, bl, alpha, alpha, 0f, 0f));
            QUADS.add(quad(a, b, b.subtract(s), a.subtract(s), r, g, bl, alpha, alpha, 0f, 0f));
        }
    }

    /**
     * Draws a camera-facing glow as fans. Each segment quad repeats the center as its first and
     * last vertex, so it covers one wedge, with center alpha fading to zero at the rim. Without a
     * pack, this adds a 16-segment outer fan plus an inner fan at 0.4 radius and 0.6 alpha (32
     * records). With a pack, only the inner fan is added, at 0.22 radius (16 records).
     */
    public static void disc(Vec3 at, double radius,
            float r, float g, float bl, float alpha) {
        if (alpha <= 0.002 || radius <= 0.01 || QUADS.size() > 6_000) return;
        boolean pack = packMode();
        if (pack && alpha < 0.45f) return;
        Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
        Vec3 normal = cam.subtract(at);
        if (normal.lengthSqr() < 1.0e-6) return;
        normal = normal.normalize();
        Vec3 right = normal.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 1.0e-6) right = new Vec3(1.0, 0.0, 0.0);
        right = right.normalize();
        Vec3 up = right.cross(normal).normalize();

        int segments = 16;
        if (!pack) {
            Vec3 last = at.add(right.scale(radius));
            for (int i = 1; i <= segments; i++) {
                double ang = Math.PI * 2.0 * i / segments;
                Vec3 next = at.add(right.scale(Math.cos(ang) * radius))
                        .add(up.scale(Math.sin(ang) * radius));
                QUADS.add(quad(at, last, next, at, r, g, bl, alpha, 0f, 0f, alpha));
                last = next;
            }
        }
        double inner = radius * (pack ? 0.22 : 0.4);
        Vec3 last = at.add(right.scale(inner));
        for (int i = 1; i <= segments; i++) {
            double ang = Math.PI * 2.0 * i / segments;
            Vec3 next = at.add(right.scale(Math.cos(ang) * inner))
                    .add(up.scale(Math.sin(ang) * inner));
            QUADS.add(quad(at, last, next, at, r, g, bl, alpha * 0.6f, 0f, 0f, alpha * 0.6f));
            last = next;
        }
    }

    /**
     * Only the after-particles stage acts, and render must run before flush for anything to be
     * drawn.
     */
    public static void render(PortWorldFrame frame) {
        if (frame.getStage() != PortWorldFrame.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (QUADS.isEmpty() || mc.level == null) {
            QUADS.clear();
            pending = false;
            return;
        }
        if (ShaderPackCompat.shadowPass() || ShaderPackCompat.active()) {
            QUADS.clear();
            pending = false;
            return;
        }
        // Capture the view now; the queued quads are drawn at flush.
        viewPose = WorldRenderMatrices.view();
        viewCamera = frame.getCamera().position();
        pending = true;
    }

    private static boolean pending;
    private static Matrix4f viewPose;
    private static Vec3 viewCamera;

    /**
     * pending is cleared before drawing, so each captured view is drawn at most once; with nothing
     * pending, the queue is simply emptied.
     */
    public static void flush() {
        if (!pending) {
            QUADS.clear();
            return;
        }
        pending = false;
        if (viewPose == null || viewCamera == null) {
            QUADS.clear();
            return;
        }
        draw();
    }

    /**
     * The pose applies the view and then shifts by minus the camera position, so world-space
     * vertices are drawn relative to the camera. The model-view stack is set to identity for the
     * draw and restored in finally, which also empties the queue if drawing throws.
     */
    private static void draw() {
        PortMesh.Builder source = new PortMesh.Builder();
        PoseStack pose = new PoseStack();
        pose.mulPose(viewPose);
        pose.translate(-viewCamera.x, -viewCamera.y, -viewCamera.z);

        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        stack.identity();
        try {
            VertexConsumer out = source.getBuffer(Light.TYPE);
            Matrix4f m = pose.last().pose();
            for (float[] q : QUADS) {
                // Each quad is emitted with both windings.
                for (int pass = 0; pass < 2; pass++)
                    for (int i = 0; i < VERTS; i++) {
                        // The second pass reads the vertices in reverse order: for pass 1 and i 0,
                        // offset 21 is the fourth vertex's x.
                        int v = (pass == 0 ? i : 3 - i) * FLOATS;
                        out.addVertex(m, q[v], q[v + 1], q[v + 2])
                                .setColor(q[v + 3], q[v + 4], q[v + 5], q[v + 6]);
                    }
            }
            SubmitNodeStorage nodes = new SubmitNodeStorage();
            source.freeze().submit(new PoseStack(), nodes);
            PortFeaturePass.draw(nodes);
        } finally {
            stack.popMatrix();
            QUADS.clear();
        }
    }
}
