/*
 * Draws two item models in code rather than from a baked model: a slowly turning galaxy disc for
 * ForgottenGalaxyItem and a five-armed stone star with glowing crystals for DimmedStarItem.
 * renderByItem centres the item, applies a pose for each display context, then adds a time-driven
 * spin or wobble before handing off to galaxy or star. Those build their geometry through triangle
 * and vertex, which write straight into the supplied buffers. Time is counted in ticks, from the
 * level clock when a level exists and from milliseconds divided by 50 otherwise.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.item.DimmedStarItem;
import com.dorrolia.scorchedarchitect.item.ForgottenGalaxyItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public final class CelestialRelicRenderer {
    private static Identifier id(String s) {
        return Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/item3d/" + s + ".png");
    }

    private static final Identifier GALAXY = id("forgotten_galaxy");
    private static final Identifier STONE = id("dimmed_star_material");
    private static final RenderType CLOUD = RenderTypes.entityTranslucentEmissive(GALAXY);
    /**
     * One row per star chapter; both tables have five rows, so the chapter from DimmedStarItem
     * must lie in 0..4, and RADII holds each arm's tip radius.
     */
    private static final float[][] COLORS = {{1.0f, 0.78f, 0.46f}, {0.66f, 0.83f, 1.0f}, {0.94f, 0.69f, 0.4f},
        {1.0f, 0.48f, 0.3f}, {0.77f, 0.72f, 1.0f}};
    private static final float[][] RADII = {{0.44f, 0.31f, 0.38f, 0.34f, 0.39f}, {0.41f, 0.35f, 0.34f, 0.41f, 0.30f},
        {0.37f, 0.43f, 0.31f, 0.34f, 0.40f}, {0.45f, 0.29f, 0.38f, 0.39f, 0.30f}, {0.40f, 0.36f, 0.42f, 0.30f, 0.37f}};
    /**
     * Corner offsets of a grid cell, taken in the order (0,0), (1,0), (1,1), (0,1).
     */
    private static final int[] DX = {0, 1, 1, 0}, DZ = {0, 0, 1, 1};

    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack p,
            PortVertexSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        double time = mc.level == null ? Util.getMillis() / 50.0 : (double) mc.level.getGameTime()
                + mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        // Any item that is not a ForgottenGalaxyItem is later cast to DimmedStarItem, so only
        // these two item types may use this renderer.
        boolean galaxy = stack.getItem() instanceof ForgottenGalaxyItem;
        p.pushPose();
        p.translate(0.5, 0.5, 0.5);
        if (context == ItemDisplayContext.GUI) {
            if (galaxy) {
                p.rotate(Axis.XP.rotationDegrees(66.0f));
                p.rotate(Axis.ZP.rotationDegrees(-18.0f));
                p.scale(1.08f, 1.08f, 1.08f);
            } else {
                p.rotate(Axis.YP.rotationDegrees(-16.0f));
                p.rotate(Axis.ZP.rotationDegrees(-12.0f));
                p.scale(1.03f, 1.03f, 1.03f);
            }
        } else if (context == ItemDisplayContext.FIXED) {
            if (galaxy) {
                p.rotate(Axis.XP.rotationDegrees(73.0f));
            }
            p.scale(0.88f, 0.88f, 0.88f);
        } else if (context == ItemDisplayContext.GROUND) {
            p.translate(0.0, 0.08, 0.0);
            p.scale(0.70f, 0.70f, 0.70f);
            if (galaxy) {
                p.rotate(Axis.XP.rotationDegrees(15.0f));
            }
        } else {
            p.translate(0.0, 0.06, 0.0);
            p.scale(0.82f, 0.82f, 0.82f);
            p.rotate(Axis.XP.rotationDegrees(galaxy ? 38.0f : -12.0f));
            if (context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
                p.rotate(Axis.YP.rotationDegrees(18.0f));
            }
        }
        if (galaxy) {
            // At 0.0018 radians per tick the galaxy completes a full turn in about 3490 ticks.
            p.rotate(Axis.YP.rotation((float) (time * 0.0018)));
            galaxy(p, buffers.getBuffer(CLOUD));
        } else {
            int index = ((DimmedStarItem) stack.getItem()).chapter();
            // Rocks within ±5 degrees; adding the chapter index offsets the phase so different
            // stars do not rock in step.
            p.rotate(Axis.YP.rotationDegrees((float) Math.sin(time * 0.012 + index) * 5.0f));
            star(p, buffers, light, overlay, time, index);
        }
        p.popPose();
    }

    private static void galaxy(PoseStack p, VertexConsumer v) {
        // The 20×20 grid is built twice, as a top and a bottom sheet; the bottom one walks corners
        // in reverse so its winding faces downward.
        int n = 20;
        for (int side : new int[]{-1, 1}) {
            for (int x = 0; x < n; x++) {
                for (int z = 0; z < n; z++) {
                    for (int k = 0; k < 4; k++) {
                        int i = side > 0 ? k : 3 - k;
                        float u = (x + DX[i]) / (float) n, w = (z + DZ[i]) / (float) n;
                        float xx = (u - .5f) * 1.04f, zz = (w - .5f) * 1.04f;
                        // A Gaussian bulge plus 0.003 keeps the sheets apart: 0.048 at the centre,
                        // about 0.0033 at xx = 0.3, zz = 0, across a span of ±0.52.
                        float y = side * (0.045f * (float) Math.exp(-(xx * xx + zz * zz) * 55f) + 0.003f);
                        vertex(p, v, xx, y, zz, u, w, 1, 1, 1, 15728880, OverlayTexture.NO_OVERLAY, 0, side, 0);
                    }
                }
            }
        }
    }

    private static void star(PoseStack p, PortVertexSource buffers, int light, int overlay, double time, int index) {
        float[] rgb = COLORS[index];
        VertexConsumer stone = buffers.getBuffer(RenderTypes.entityCutout(STONE));
        for (int arm = 0; arm < 5; arm++) {
            // Arms sit 72 degrees apart, the first pointing straight up in the XY plane.
            double angle = Math.PI / 2 + arm * Math.PI * 2 / 5;
            float outer = RADII[index][arm];
            // Each arm is pushed outward by between 0.007 and 0.013, varying over time.
            float separation = 0.010f + (float) Math.sin(time * 0.016 + arm + index) * 0.003f;
            // Five rim points, with the tip at the chapter's radius; each rim edge is fanned to a
            // raised front apex and a lowered back apex.
            Vector3f[] edge = {radial(angle - 0.48, 0.135f, -0.012f), radial(angle - 0.22, 0.245f, 0),
                radial(angle, outer, 0.018f), radial(angle + 0.22, 0.245f, 0),
                radial(angle + 0.48, 0.135f, -0.012f)};
            Vector3f face = radial(angle, 0.208f, 0.070f), back = radial(angle, 0.208f, -0.065f);
            p.pushPose();
            p.translate(Math.cos(angle) * separation, Math.sin(angle) * separation, 0);
            for (int k = 0; k < edge.length; k++) {
                Vector3f a = edge[k], b = edge[(k + 1) % edge.length];
                triangle(p, stone, face, a, b, 1, 1, 1, light, overlay);
                // Swapping a and b reverses the winding so the back faces point away; they are
                // tinted darker and bluer.
                triangle(p, stone, back, b, a, .72f, .78f, .88f, light, overlay);
            }
            p.popPose();
        }
        VertexConsumer glow = buffers.getBuffer(CrownRenderType.BEAM);
        float pulse = 0.90f + .10f * (float) Math.sin(time * 0.018 + index);
        crystal(p, glow, 0.075f, 0.125f, 0.055f, rgb[0] * pulse, rgb[1] * pulse, rgb[2] * pulse);
        for (int i = 0; i < 3; i++) {
            // Three small crystals at radius 0.29, spaced 2.4 radians apart, offset per chapter
            // and bobbing ±0.01 in depth.
            double a = i * 2.4 + index * .5;
            p.pushPose();
            p.translate(Math.cos(a) * .29, Math.sin(a) * .29, 0.065 + Math.sin(time * 0.009 + i) * .01);
            p.rotate(Axis.ZP.rotationDegrees(i * 39 + index * 17));
            crystal(p, glow, 0.014f, 0.032f, 0.010f, rgb[0] * .62f, rgb[1] * .62f, rgb[2] * .62f);
            p.popPose();
        }
    }

    private static Vector3f radial(double angle, float radius, float z) {
        return new Vector3f((float) Math.cos(angle) * radius, (float) Math.sin(angle) * radius, z);
    }

    private static void crystal(PoseStack p, VertexConsumer v, float x, float y, float z, float r, float g, float b) {
        // A four-point ring in the XZ plane joined to apexes at +y and -y makes a double pyramid;
        // the lower half is darkened to 75% and wound the other way.
        Vector3f[] ring = {new Vector3f(-x, 0, 0), new Vector3f(0, 0, -z), new Vector3f(x, 0, 0), new Vector3f(0, 0, z)};
        for (int i = 0; i < 4; i++) {
            triangle(p, v, new Vector3f(0, y, 0), ring[i], ring[(i + 1) % 4], r, g, b, 15728880, OverlayTexture.NO_OVERLAY);
            triangle(p, v, new Vector3f(0, -y, 0), ring[(i + 1) % 4], ring[i], r * .75f, g * .75f, b * .75f, 15728880, OverlayTexture.NO_OVERLAY);
        }
    }

    private static void triangle(PoseStack p, VertexConsumer v, Vector3f a, Vector3f b, Vector3f c,
            float red, float green, float blue, int light, int overlay) {
        Vector3f n = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a)).normalize();
        // Emitting c twice turns the triangle into a degenerate quad, and the UVs are a planar
        // projection of x and y around the centre.
        for (Vector3f q : new Vector3f[]{a, b, c, c}) {
            vertex(p, v, q.x, q.y, q.z, q.x + .5f, .5f - q.y, red, green, blue, light, overlay, n.x, n.y, n.z);
        }
    }

    private static void vertex(PoseStack p, VertexConsumer v, float x, float y, float z,
            float u, float w, float r, float g, float b, int light, int overlay, float nx, float ny, float nz) {
        v.addVertex(p.last().pose(), x, y, z).setColor(r, g, b, 1).setUv(u, w)
                .setOverlay(overlay).setLight(light).setNormal(p.last(), nx, ny, nz);
    }
}
