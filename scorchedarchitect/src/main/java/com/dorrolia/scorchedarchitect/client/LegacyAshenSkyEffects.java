/*
 * Sky and fog for the ashen arena, all driven by ArenaAtmosphere.peace. As peace rises, fog
 * brightens toward a blue tint and stars grow brighter. An eclipse disc of four cross-faded
 * texture frames also shrinks and fades, and it is skipped near full peace. renderSky sets its own
 * depth, cull and blend state and restores it in a finally block. It returns true in both the fog
 * and the sky paths.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Sky and fog overrides for the ashen arena. */
public final class LegacyAshenSkyEffects extends net.minecraft.client.renderer.DimensionSpecialEffects {
    /**
     * Four eclipse texture locations, built once in the static block.
     */
    private static final Identifier[] FRAMES = new Identifier[4];

    static {
        for (int i = 0; i < 4; i++) {
            FRAMES[i] = Identifier.fromNamespaceAndPath("scorchedarchitect",
                    "textures/environment/black_hole_" + i + ".png");
        }
    }

    public Vec3 getBrightnessDependentFogColor(Vec3 fog, float celestialAngle) {
        // At peace 0 the fog is (0.050, 0.015, 0.025) and at peace 1 it is (0.135, 0.110, 0.165).
        // The incoming fog colour and celestial angle are ignored.
        double t = ArenaAtmosphere.peace();
        return new Vec3(0.050 + 0.085 * t, 0.015 + 0.095 * t, 0.025 + 0.140 * t);
    }

    public boolean isFoggyAt(int x, int z) { return false; }

    public boolean renderClouds(ClientLevel level, int ticks,
                                float partial, PoseStack pose, double camX, double camY,
                                double camZ, Matrix4f projection) { return true; }

    public boolean renderSky(ClientLevel level, int ticks,
                             float partial, Camera camera, Matrix4f projection,
                             boolean fog, Runnable setupFog) {
        // Nothing is drawn in the fog pass. Otherwise the sky is drawn once, with fog set up
        // before and after.
        if (fog) return true;
        setupFog.run();
        PortGraphics.depthMask(false);
        PortGraphics.disableDepthTest();
        PortGraphics.disableCull();
        PortGraphics.enableBlend();
        PortGraphics.defaultBlendFunc();
        try {
            // The identity matrix places geometry directly in sky space. The camera and projection
            // arguments are not used.
            Matrix4f matrix = new Matrix4f();
            double time = (double) ticks + partial;
            double peace = ArenaAtmosphere.peace();
            // The stars fade in with peace while the eclipse disc cycles its frames.
            PortGraphics.positionColor();
            BufferBuilder stars = PortTessellator.begin(PrimitiveTopology.QUADS,
                    DefaultVertexFormat.POSITION_COLOR);
            // The fixed seed puts all 340 stars at the same places every frame. Only their alpha
            // changes with peace.
            Random random = new Random(676_325L);
            for (int i = 0; i < 340; i++) {
                double azimuth = random.nextDouble() * Math.PI * 2.0;
                double elevation = 0.05 + random.nextDouble() * 0.94;
                // ring is the horizontal radius matching an elevation of 0.05 to 0.99, so each
                // centre lies on a sphere of radius 230 above the horizon.
                double ring = Math.sqrt(1.0 - elevation * elevation);
                Vec3 center = new Vec3(Math.cos(azimuth) * ring * 230.0,
                        elevation * 230.0, Math.sin(azimuth) * ring * 230.0);
                // Quad half-size is 0.07 to 0.20. across is tangent to the horizon and along is
                // perpendicular to it and to the centre ray, so each star faces the origin.
                Vec3 across = new Vec3(-Math.sin(azimuth), 0.0, Math.cos(azimuth))
                        .scale(0.07 + random.nextDouble() * 0.13);
                Vec3 along = center.normalize().cross(across).normalize()
                        .scale(across.length());
                // Alpha is 0.12 at peace 0 and 0.84 at peace 1, each scaled by a random 0.55 to
                // 1.0.
                float starAlpha = (float) ((0.12 + 0.72 * peace)
                        * (0.55 + random.nextDouble() * 0.45));
                for (Vec3 p : new Vec3[]{center.subtract(across).subtract(along),
                        center.add(across).subtract(along), center.add(across).add(along),
                        center.subtract(across).add(along)}) {
                    stars.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z)
                            .setColor(0.83F, 0.87F, 1.0F, starAlpha);
                }
            }
            PortRenderState.draw(stars);
            // The disc is skipped once peace reaches 0.999.
            if (peace < 0.999) {
                double frame = time / 50.0; // one texture frame per 50 ticks
                // The next frame is laid over the first at alpha mix. Time 125 gives 2.5, so frame
                // 2 draws fully and frame 3 at half.
                int first = Math.floorMod((int) Math.floor(frame), 4);
                float mix = (float) (frame - Math.floor(frame));
                PortGraphics.positionTexColor();
                // Half-size is 122 at peace 0, down to 24.4 at peace 1. Alpha falls as 1 − peace.
                drawDisk(matrix, FRAMES[first], (float) (1.0 - peace),
                        (float) (122.0 * (1.0 - 0.8 * peace)));
                drawDisk(matrix, FRAMES[(first + 1) % 4], mix * (float) (1.0 - peace),
                        (float) (122.0 * (1.0 - 0.8 * peace)));
            }
        } finally {
            // Restoring in finally means a failed draw cannot leave depth writes, culling or
            // blending changed for later passes. Fog is set up again last.
            PortGraphics.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            PortGraphics.depthMask(true);
            PortGraphics.enableDepthTest();
            PortGraphics.enableCull();
            PortGraphics.disableBlend();
            setupFog.run();
        }
        return true;
    }

    private static void drawDisk(Matrix4f matrix, Identifier texture, float alpha, float half) {
        PortGraphics.texture(texture);
        BufferBuilder b = PortTessellator.begin(PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        // A horizontal quad at height 200, centred over the origin, with the full texture mapped
        // once.
        b.addVertex(matrix, -half, 200.0F, -half).setUv(0.0F, 0.0F).setColor(1.0F, 1.0F, 1.0F, alpha);
        b.addVertex(matrix, half, 200.0F, -half).setUv(1.0F, 0.0F).setColor(1.0F, 1.0F, 1.0F, alpha);
        b.addVertex(matrix, half, 200.0F, half).setUv(1.0F, 1.0F).setColor(1.0F, 1.0F, 1.0F, alpha);
        b.addVertex(matrix, -half, 200.0F, half).setUv(0.0F, 1.0F).setColor(1.0F, 1.0F, 1.0F, alpha);
        PortRenderState.draw(b);
    }
}
