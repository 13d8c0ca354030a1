/*
 * Supplies the arena dimension's sky, fog colour and lightmap tint, all driven by
 * ArenaAtmosphere's peace and abyss levels. renderSky sets render state, draws a vertex-coloured
 * background sphere, textured sphere layers for nebula, storm and wisps, a star field and an
 * animated aperture disk, then restores the state in a finally block. The spheres share one
 * precomputed latitude/longitude grid of radius 240, with a tilted copy for the nebula. Each frame
 * recomputes only the per-row twist angles and per-vertex alpha.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.AfterglowLight;
import com.dorrolia.scorchedarchitect.core.ArenaSkyClock;
import com.dorrolia.scorchedarchitect.core.SkyVortex;
import com.dorrolia.scorchedarchitect.world.ArenaDayCycle;

import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Arena sky: a storm dome, nebula, stars and a black-hole aperture. */
public final class AshenSkyEffects extends net.minecraft.client.renderer.DimensionSpecialEffects {
    private static final Identifier STORM = id("sovereign_storm.png");
    private static final Identifier WISPS = id("sovereign_wisps.png");
    private static final Identifier NEBULA = id("liberated_milky_way.png");
    private static final Identifier[] FRAMES = {
            id("black_hole_0.png"), id("black_hole_1.png"), id("black_hole_2.png"), id("black_hole_3.png")};
    private static final Identifier SUN = Identifier.fromNamespaceAndPath("minecraft", "textures/environment/sun.png");
    private static final Identifier MOON =
            Identifier.fromNamespaceAndPath("minecraft", "textures/environment/moon_phases.png");
    /**
     * Grid resolution: 32 rows from the top pole to the bottom pole and 96 columns around. The
     * arrays hold one extra row and column, so the seam and poles get their own vertices and UVs
     * reach exactly 1.
     */
    private static final int LAT = 32;
    private static final int LON = 96;
    private static final float[][][] DOME = dome();
    /**
     * Must stay after DOME, which tilted() reads; reversing these two fields would leave DOME null
     * during tilted().
     */
    private static final float[][][] TILTED = tilted();

    private static float[][][] tilted() {
        float[][][] data = new float[LAT + 1][LON + 1][];
        for (int j = 0; j <= LAT; j++) for (int i = 0; i <= LON; i++) {
            float[] p = DOME[j][i];
            // Rotates each point 0.7 radians about the x axis: x is kept, while y and z are mixed
            // by the cosine and sine.
            data[j][i] = new float[]{p[0], (float)(p[1] * Math.cos(0.7) - p[2] * Math.sin(0.7)),
                    (float)(p[1] * Math.sin(0.7) + p[2] * Math.cos(0.7))};
        }
        return data;
    }

    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/environment/" + name);
    }

    public void adjustLightmapColors(ClientLevel level, float partial, float skyDarken, float blockLight,
            float skyLight, int blockIndex, int skyIndex, Vector3f colors) {
        // Light indices run from 0 to 15 and are scaled to 0..1; the tinted result overwrites
        // colors in place.
        double[] v = AfterglowLight.tint(colors.x, colors.y, colors.z,
                ArenaAtmosphere.peace(partial), skyIndex / 15.0, blockIndex / 15.0);
        colors.set((float) v[0], (float) v[1], (float) v[2]);
    }

    private static float[][][] dome() {
        float[][][] d = new float[LAT + 1][LON + 1][3];
        for (int j = 0; j <= LAT; j++) for (int i = 0; i <= LON; i++) {
            // t goes from 0 at the top pole (y = 240) to pi at the bottom (y = -240); p goes once
            // around.
            double t = Math.PI * j / LAT, p = Math.PI * 2.0 * i / LON;
            d[j][i][0] = (float)(240 * Math.sin(t) * Math.cos(p));
            d[j][i][1] = (float)(240 * Math.cos(t));
            d[j][i][2] = (float)(240 * Math.sin(t) * Math.sin(p));
        }
        return d;
    }

    public Vec3 getBrightnessDependentFogColor(Vec3 color, float brightness) {
        double p = ArenaAtmosphere.peace();
        // Interpolates linearly with peace: at 0 the fog is (0.105, 0.020, 0.024), and at 1 it is
        // (0.080, 0.095, 0.134).
        return new Vec3(0.105 - 0.025 * p, 0.020 + 0.075 * p, 0.024 + 0.110 * p);
    }

    public boolean isFoggyAt(int x, int z) { return false; }

    public boolean renderClouds(ClientLevel level, int ticks, float partial, PoseStack pose,
            double x, double y, double z, Matrix4f projection) { return true; }

    public boolean renderSky(ClientLevel level, int ticks, float partial, Camera camera,
            Matrix4f projection, boolean foggy, Runnable setupFog) {
        // Every path returns true, including these early exits where nothing is drawn.
        if (foggy) return true;
        // With a shader pack active and the bridge setting on, this sky is not drawn.
        if (ShaderPackCompat.active() && ArchitectConfig.SHADER_SKY_BRIDGE.get()) return true;
        setupFog.run();
        PortGraphics.setShaderColor(1, 1, 1, 1);
        PortGraphics.depthMask(false);
        PortGraphics.disableDepthTest();
        PortGraphics.disableCull();
        PortGraphics.enableBlend();
        PortGraphics.defaultBlendFunc();
        // The finally block restores depth, cull, blend and fog even if a draw throws.
        try {
            Matrix4f m = new Matrix4f();
            double time = (double) level.getGameTime() + partial;
            double peace = ArenaAtmosphere.peace(partial);
            double skyTime = ArenaDayCycle.precise(level, partial);
            float daylight = (float)ArenaSkyClock.daylight((long)skyTime);
            background(m, (float)peace, daylight);
            PortGraphics.positionTexColor();
            // Nebula underlay, then the storm and wisp layers above it.
            if (peace > 0.001) drawDome(m, NEBULA, (float)peace, time, peace, 2);
            drawDome(m, STORM, 1.0F, time, peace, 0);
            drawDome(m, WISPS, 0.58F, time, peace, 1);
            // Stars dim by up to 45 percent in full daylight: at peace 1 and daylight 1 the factor
            // passed is 0.55, which stars then multiplies by 0.85.
            if (peace > 0.03) stars(m, (float)peace * (1.0F - daylight * 0.45F));
            if (ArenaAtmosphere.abyss() > 0.001) {
                // The animation steps one texture frame every 50 time units. At time 125 the frame
                // value is 2.5, so frame 2 draws at full abyss alpha and frame 3 over it at half
                // alpha, cross-fading into the next frame.
                double a = ArenaAtmosphere.abyss(), frame = time / 50.0;
                int index = Math.floorMod((int)Math.floor(frame), 4);
                float mix = (float)(frame - Math.floor(frame));
                PortGraphics.positionTexColor();
                // The aperture half-size grows with the square root of abyss: at 0.25 it is 66.
                SkyAperture.Frame hole = SkyAperture.frame(partial, 200.0, 132.0 * Math.sqrt(a));
                var at = hole.center();
                // drawDisk places its quad at y = 200, so shifting by at.y - 200 puts the disk at
                // the aperture centre.
                Matrix4f q = new Matrix4f(m).translate((float)at.x, (float)at.y - 200.0F, (float)at.z);
                drawDisk(q, FRAMES[index], (float)a, (float)hole.half());
                drawDisk(q, FRAMES[(index + 1) % 4], mix * (float)a, (float)hole.half());
            }
        } finally {
            PortGraphics.setShaderColor(1, 1, 1, 1);
            PortGraphics.depthMask(true);
            PortGraphics.enableDepthTest();
            PortGraphics.enableCull();
            PortGraphics.disableBlend();
            setupFog.run();
        }
        return true;
    }

    private static void background(Matrix4f m, float peace, float daylight) {
        PortGraphics.positionColor();
        BufferBuilder b = PortTessellator.begin(PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        // Each cell emits four corners in the order (j,i), (j,i+1), (j+1,i+1), (j+1,i), the same
        // walk drawDome uses.
        for (int j = 0; j < LAT; j++) for (int i = 0; i < LON; i++) for (int k = 0; k < 4; k++) {
            int jj = j + (k >= 2 ? 1 : 0), ii = i + (k == 1 || k == 2 ? 1 : 0);
            float[] p = DOME[jj][ii];
            float horizon = 1.0F - Math.abs(p[1]) / 240.0F; // Brighter toward the horizon.
            // Example: at peace 0 a horizon vertex has red 0.015 + 0.015 = 0.030 and a pole vertex
            // has 0.015. Peace and daylight add the larger terms, which are weighted toward blue.
            b.addVertex(m, p[0], p[1], p[2]).setColor(
                    0.015F + peace * (0.015F + 0.190F * daylight) + horizon * 0.015F,
                    0.008F + peace * (0.028F + 0.260F * daylight) + horizon * 0.010F,
                    0.015F + peace * (0.064F + 0.340F * daylight) + horizon * 0.012F, 1.0F);
        }
        PortRenderState.draw(b);
    }

    private static void drawDome(Matrix4f m, Identifier texture, float alpha, double time,
            double peace, int layer) {
        PortGraphics.texture(texture);
        BufferBuilder b = PortTessellator.begin(PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        // Layer 2 is the nebula: tilted grid, one slow uniform twist and full per-vertex alpha.
        // The other layers get a per-row twist from SkyVortex and a cloud opacity for each vertex.
        float[][][] dome = layer == 2 ? TILTED : DOME;
        float[][] shown = new float[LAT + 1][LON + 1];
        double[] c = new double[LAT + 1];
        double[] s = new double[LAT + 1];
        // Cosine and sine are computed once per row, since every vertex in a row shares its twist.
        for (int j = 0; j <= LAT; j++) {
            double twist = layer == 2 ? time * 0.000005 : SkyVortex.angle(j / (double)LAT, time, layer);
            c[j] = Math.cos(twist);
            s[j] = Math.sin(twist);
            for (int i = 0; i <= LON; i++) shown[j][i] = alpha * (layer == 2 ? 1.0F
                    : (float)ArenaSkyClock.cloudOpacity(peace, i / (double)LON, j / (double)LAT));
        }
        for (int j = 0; j < LAT; j++) for (int i = 0; i < LON; i++) for (int k = 0; k < 4; k++) {
            int jj = j + (k >= 2 ? 1 : 0), ii = i + (k == 1 || k == 2 ? 1 : 0);
            float[] p = dome[jj][ii];
            // Rotates the point about the vertical axis by its row's twist; y is unchanged.
            b.addVertex(m, (float)(p[0] * c[jj] - p[2] * s[jj]), p[1],
                            (float)(p[0] * s[jj] + p[2] * c[jj]))
                    .setUv(ii / (float)LON, jj / (float)LAT)
                    .setColor(1, 1, 1, shown[jj][ii]);
        }
        PortRenderState.draw(b);
    }

    private static void stars(Matrix4f m, float peace) {
        PortGraphics.positionColor();
        BufferBuilder b = PortTessellator.begin(PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        // The fixed seed gives the same star layout every frame.
        Random rng = new Random(676325L);
        for (int i = 0; i < 240; i++) {
            // y is the height of a unit direction between 0.04 and 0.99, so stars sit above the
            // horizon, at radius 230 inside the 240 dome.
            double a = rng.nextDouble() * Math.PI * 2.0, y = 0.04 + rng.nextDouble() * 0.95,
                    r = Math.sqrt(1.0 - y * y);
            Vec3 c = new Vec3(Math.cos(a) * r * 230.0, y * 230.0, Math.sin(a) * r * 230.0);
            Vec3 right = new Vec3(-Math.sin(a), 0.0, Math.cos(a)).scale(0.10 + rng.nextDouble() * 0.12);
            // up is perpendicular to both the star's direction and right, and has right's length,
            // so each star is a square facing the centre.
            Vec3 up = c.normalize().cross(right).normalize().scale(right.length());
            for (Vec3 v : new Vec3[]{c.subtract(right).subtract(up), c.add(right)
                    .subtract(up), c.add(right).add(up), c.subtract(right).add(up)}) {
                b.addVertex(m, (float)v.x, (float)v.y, (float)v.z).setColor(0.86F, 0.88F, 1.0F, peace * 0.85F);
            }
        }
        PortRenderState.draw(b);
    }

    private static void celestial(Matrix4f m, double time, float peace, boolean moon) {
        // One full orbit takes 24000 time units; the moon sits half a turn opposite the sun.
        double a = (time % 24000.0) * Math.PI * 2.0 / 24000.0 + (moon ? Math.PI : 0.0);
        Vec3 center = new Vec3(-Math.cos(a) * 225.0, Math.sin(a) * 225.0, 0.0);
        // Fade the body out as it sinks below the horizon.
        if (center.y < -18.0) return;
        // Opacity ramps from 0 at y = -18 to 1 at y = 14; at y = -2 it is 0.5.
        float opacity = peace * (float)Math.max(0.0, Math.min(1.0, (center.y + 18.0) / 32.0));
        Vec3 right = new Vec3(0.0, 0.0, moon ? 10.0 : 13.0);
        Vec3 up = center.normalize().cross(right).normalize().scale(right.length());
        PortGraphics.positionTexColor();
        PortGraphics.texture(moon ? MOON : SUN);
        BufferBuilder b = PortTessellator.begin(PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        Vec3[] q = {center.subtract(right).subtract(up), center.add(right).subtract(up),
                center.add(right).add(up), center.subtract(right).add(up)};
        // The vanilla moon atlas holds its phases in a 4x2 sheet; show only the first phase.
        float umax = moon ? 0.25F : 1.0F;
        float vmax = moon ? 0.5F : 1.0F;
        for (int i = 0; i < 4; i++) b.addVertex(m, (float)q[i].x, (float)q[i].y, (float)q[i].z)
                .setUv(i == 1 || i == 2 ? umax : 0.0F, i >= 2 ? 0.0F : vmax)
                .setColor(1, 1, 1, opacity);
        PortRenderState.draw(b);
    }

    private static void drawDisk(Matrix4f m, Identifier texture, float alpha, float half) {
        PortGraphics.texture(texture);
        BufferBuilder b = PortTessellator.begin(PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR);
        // A square with side 2*half in the horizontal plane at height 200, with the texture
        // spanning it once.
        b.addVertex(m, -half, 200, -half).setUv(0, 0).setColor(1, 1, 1, alpha);
        b.addVertex(m, half, 200, -half).setUv(1, 0).setColor(1, 1, 1, alpha);
        b.addVertex(m, half, 200, half).setUv(1, 1).setColor(1, 1, 1, alpha);
        b.addVertex(m, -half, 200, half).setUv(0, 1).setColor(1, 1, 1, alpha);
        PortRenderState.draw(b);
    }
}
