/*
 * Draws camera-facing tapered light rays for up to four Scorched Architect bosses according to
 * each boss's visual phase, adds a ring of rays toward a fixed point once enough arena victories
 * are recorded, and then lays scrolling lava-textured squares over the hot lanes. One shared byte
 * store feeds two batches in turn: position-color rays first, then position-texture-color squares.
 * Each batch is drawn before the next builder is created. All vertices are given in world
 * coordinates against a pose shifted by the negative camera position, and the finally block pops
 * that pose and restores depth writes, culling and blending.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.VictoryRing;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class ApotheosisEffects {
    /**
     * Backing memory reused by every builder created in render, so a batch must be drawn before
     * the next builder over it is made.
     */
    private static final ByteBufferBuilder storage = new ByteBufferBuilder(262144);
    /**
     * Read by vertex and ray, so render must assign it before either is called.
     */
    private static BufferBuilder buffer;
    private static final Identifier LAVA = Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/effect/catastrophe_lava.png");
    private ApotheosisEffects() {}
    private static void vertex(Matrix4f m, double x, double y, double z, float r, float g, float b, float a) { buffer.addVertex(m, (float)x, (float)y, (float)z).setColor(r, g, b, a); }
    /**
     * Builds one quad from a to e whose width axis is perpendicular to both the ray and the line
     * to the camera, so it faces the viewer; the far edge narrows to 12% of the width and fades to
     * zero alpha.
     */
    private static void ray(Matrix4f m, Vec3 a, Vec3 e, double width, float r, float g, float b, float alpha, Vec3 cam) {
        Vec3 dir = e.subtract(a); Vec3 side = dir.cross(cam.subtract(a));
        // The cross product vanishes when the camera lies on the ray's line or the ray has zero
        // length, so a fixed axis stands in.
        if (side.lengthSqr() < 1.0e-5) side = new Vec3(1, 0, 0);
        side = side.normalize().scale(width);
        vertex(m, a.x - side.x, a.y - side.y, a.z - side.z, r, g, b, alpha);
        vertex(m, a.x + side.x, a.y + side.y, a.z + side.z, r, g, b, alpha);
        vertex(m, e.x + side.x * .12, e.y + side.y * .12, e.z + side.z * .12, r, g, b, 0f);
        vertex(m, e.x - side.x * .12, e.y - side.y * .12, e.z - side.z * .12, r, g, b, 0f);
    }
    public static void render(PortWorldFrame event) {
        if (event.getStage() != PortWorldFrame.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance(); if (mc.level == null || mc.player == null) return;
        PoseStack pose = PortRenderState.pose(event); Vec3 cam = event.getCamera().position(); pose.pushPose(); pose.translate(-cam.x, -cam.y, -cam.z); Matrix4f m = pose.last().pose();
        try {
            PortGraphics.enableBlend(); PortGraphics.defaultBlendFunc(); PortGraphics.enableDepthTest(); PortGraphics.depthMask(false); PortGraphics.disableCull(); PortGraphics.positionColor();
            // Game time plus partial tick gives a smooth clock that all animation angles below are
            // derived from.
            buffer = new BufferBuilder(storage, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR); int shown = 0; double now = (double) mc.level.getGameTime() + event.getPartialTick();
            for (Entity entity : mc.level.entitiesForRendering()) {
                // Non-boss entities skip before the increment, so shown counts only bosses and the
                // fifth and later ones are skipped.
                if (!(entity instanceof ScorchedArchitectEntity boss) || shown++ >= 4) continue;
                Phase phase = boss.visualPhase(); double age = now - boss.phaseStart(); Vec3 c = boss.coreStrikePoint();
                // Eight rays 45 degrees apart, all turning by 0.04 radians per tick.
                if (phase == Phase.CORE_EXPOSED) for (int i = 0; i < 8; i++) { double a = now * .04 + i * Math.PI / 4; ray(m, c, c.add(Math.cos(a) * 10, Math.sin(a) * 8, Math.sin(a*.7) * 8), .32, 1f, .8f, .35f, .56f, cam); }
                if (phase == Phase.CURSE_BROKEN) {
                    // The fade-in input reaches 1 at age 12; the fade-out input runs from 0 at age
                    // 180 to 1 at age 300.
                    double strength = CinematicMath.smooth(age / 12.0) * (1.0 - CinematicMath.smooth((age - 180.0) / 120.0));
                    // 2.399963 is the golden angle, spreading 22 rays evenly; y lies in -0.3..1.0,
                    // so tip heights range from 28.5 to 152.0 above the core, and widths cycle
                    // 1.1, 1.55, 2.0.
                    for (int i = 0; i < 22; i++) { double a = i * 2.399963 + now * .004; double y = Math.sin(i*1.39) * .65 + .35; Vec3 tip = c.add(Math.cos(a) * 92, (y + .6) * 95, Math.sin(a) * 92); ray(m, c, tip, (1.1 + i%3*.45) * strength, .68f, .91f, 1f, (float)(.62 * strength), cam); }
                }
                if (phase == Phase.DESPERATION || phase == Phase.DESPERATION_TRANSITION) {
                    // Full strength in DESPERATION; during the transition the strength follows age
                    // over 120 ticks.
                    double gain = phase == Phase.DESPERATION ? 1.0 : CinematicMath.smooth(age / 120.0); Vec3 arena = boss.arenaAnchor();
                    // Rays start on a 43-block circle one block above the arena anchor, lean 6
                    // blocks inward and rise 42 plus or minus 5.
                    for (int i = 0; i < 8; i++) { double a = now * .007 + i * Math.PI / 4; Vec3 start = arena.add(Math.cos(a) * 43, 1.0, Math.sin(a) * 43); ray(m, start, start.add(-Math.cos(a) * 6, 42.0 + Math.sin(now*.03+i)*5, -Math.sin(a) * 6), .11, .23f, .67f, 1f, (float)(.24 * gain), cam); }
                }
            }
            if (ArenaAtmosphere.inArena() && ArenaAtmosphere.victories() >= 16) {
                double gain = ArenaAtmosphere.peace();
                // All 16 rays converge on the absolute world point (0, 296, 0).
                for (int i = 0; i < 16; i++) { CinematicMath.Point p = VictoryRing.point(i); Vec3 from = new Vec3(p.x(), p.y() + 2, p.z()); ray(m, from, new Vec3(0, 296, 0), .7, .95f, .78f, .4f, (float)(.34 * gain), cam); }
            }
            // Flushes the color rays before the format switches to textured.
            PortRenderState.draw(buffer);
            PortGraphics.positionTexColor(); PortGraphics.texture(LAVA); buffer = new BufferBuilder(storage, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // Each lane gets a 6.3-block square lifted 0.035 above the point; U runs from shift to
            // shift+1, and shift stays in 0..1 through the modulo, so the texture scrolls.
            for (Vec3 p : TelegraphRenderer.hotLanes()) { double r = 3.15, y = p.y + .035; float shift = (float)((now * .006) % 1.0); buffer.addVertex(m, (float)(p.x-r), (float)y, (float)(p.z-r)).setUv(shift, 0).setColor(1,1,1,.86f); buffer.addVertex(m, (float)(p.x-r), (float)y, (float)(p.z+r)).setUv(shift, 1).setColor(1,1,1,.86f); buffer.addVertex(m, (float)(p.x+r), (float)y, (float)(p.z+r)).setUv(shift+1,1).setColor(1,1,1,.86f); buffer.addVertex(m, (float)(p.x+r), (float)y, (float)(p.z-r)).setUv(shift+1,0).setColor(1,1,1,.86f); }
            PortRenderState.draw(buffer);
        } finally { pose.popPose(); PortGraphics.depthMask(true); PortGraphics.enableCull(); PortGraphics.disableBlend(); }
    }
}
