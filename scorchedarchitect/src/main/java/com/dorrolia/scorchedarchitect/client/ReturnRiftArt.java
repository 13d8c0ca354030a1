/*
 * Draws the return rift's visuals as flat-colored quads through a pose stack. There is a dark
 * elliptical portal disc, glowing rings, arcs and scattered diamonds on both of its faces, and a
 * separate opening book built from boxes and page quads. Every shape ends up in quad, which emits
 * four vertices through vertex. The ellipse stretch (1.4 across, 2 up) is applied to coordinates
 * inside portal and arc, not through the pose. Both portal and book push a pose first and pop it
 * last, so the caller's transform is unchanged afterwards.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.MotionCurves;
import com.dorrolia.scorchedarchitect.core.RitualMotion;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

final class ReturnRiftArt {
    private ReturnRiftArt() {
    }

    /**
     * Each vertex uses one fixed UV point, a fixed light value and a +Z normal in the current
     * pose. Shape and tint therefore come only from positions and the per-vertex RGBA.
     */
    static void vertex(VertexConsumer out, PoseStack p, double x, double y, double z, float r, float g, float b, float a) {
        out.addVertex(p.last().pose(), (float) x, (float) y, (float) z)
                .setColor(r, g, b, a)
                .setUv(.5F, .5F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(p.last(), 0, 0, 1);
    }

    static void quad(
            VertexConsumer v,
            PoseStack p,
            double[] a,
            double[] b,
            double[] c,
            double[] d,
            float r,
            float g,
            float blue,
            float alpha
    ) {
        // Corners are emitted in the order a, b, c, d, so callers must pass them in winding order
        // around the quad.
        for (double[] u : new double[][]{a, b, c, d}) {
            vertex(v, p, u[0], u[1], u[2], r, g, blue, alpha);
        }
    }

    static final RenderType SOLID = RenderTypes.entityCutout(Identifier.fromNamespaceAndPath(
            "scorchedarchitect",
            "textures/effect/sundering_white.png"
    ));

    static void portal(PortVertexSource buffers, PoseStack p, double age, double scale) {
        // A near-zero scale skips all drawing, such as the first frames while the eased growth is
        // still about 0.
        if (scale <= .001) {
            return;
        }
        p.pushPose();
        // The lift is applied before scaling, so the disc grows around a point 2.1 units above the
        // entity origin.
        p.translate(0, 2.1, 0);
        p.scale((float) scale, (float) scale, (float) scale);
        VertexConsumer v = buffers.getBuffer(SOLID);
        // 96 segments of π/48 each add up to 2π. Every quad repeats the center as its first and
        // last corner, so each one is a collapsed quad forming one slice of a filled fan.
        int segments = 96;
        for (int i = 0; i < segments; i++) {
            double a = i * Math.PI / 48;
            double b = (i + 1) * Math.PI / 48;
            quad(
                    v,
                    p,
                    new double[]{0, 0, 0},
                    new double[]{Math.cos(a) * 1.4, Math.sin(a) * 2, 0},
                    new double[]{Math.cos(b) * 1.4, Math.sin(b) * 2, 0},
                    new double[]{0, 0, 0},
                    .006F,
                    .018F,
                    .048F,
                    1
            );
        }
        v = buffers.getBuffer(CrownRenderType.BEAM);
        // Face -1 and 1 redraw every glow layer at small z offsets behind and in front of the
        // disc, so it shows from both sides.
        for (int face : new int[]{-1, 1}) {
            for (int n = 0; n < 4; n++) {
                // Four arcs, each 1.5 radians long, at radii from .35 to .83, start 1.4 radians
                // apart and rotate slowly with age.
                arc(v, p, age * .003 + n * 1.4, .35 + n * .16, 1.5, .007, .03F, .1F, .25F, .65F, .014 * face);
            }
            ring(v, p, 1, .016, .2F, .58F, .88F, .95F, .016 * face);
            // The second ring sits slightly outside the first and at a larger z offset, so the two
            // layers never share a depth.
            ring(v, p, 1.055, .01, .08F, .25F, .55F, .72F, .022 * face);
            for (int n = 0; n < 12; n++) {
                // Twelve short ticks are placed every 30 degrees (π/6) and drift .001 radians per
                // tick of age.
                double a = n * Math.PI / 6 + age * .001;
                arc(v, p, a, 1.095, .11, .012, .28F, .56F, .72F, .75F, .025 * face);
            }
            for (int i = 0; i < 58; i++) {
                double a = i * 2.39996 + age * .0003;
                // 37 and 59 are coprime, so each i below 58 gives a different radius fraction; for
                // example i = 2 gives 74 % 59 = 15 and √(15/59)·.86 ≈ .43. The square root spreads
                // the points by area rather than by radius.
                double r = Math.sqrt(i * 37 % 59 / 59.0) * .86;
                double x = Math.cos(a) * 1.4 * r;
                double y = Math.sin(a) * 2 * r;
                // Every ninth point (i = 0, 9, …, 54) is drawn larger.
                double size = i % 9 == 0 ? .025 : .011;
                diamond(v, p, x, y, .03 * face, size, .47F, .72F, .9F, .86F);
            }
        }
        p.popPose();
    }

    private static void ring(VertexConsumer v, PoseStack p, double radius, double width, float r, float g, float b, float a, double z) {
        arc(v, p, 0, radius, Math.PI * 2, width, r, g, b, a, z);
    }

    private static void arc(
            VertexConsumer v,
            PoseStack p,
            double start,
            double radius,
            double length,
            double width,
            float r,
            float g,
            float b,
            float alpha,
            double z
    ) {
        // The segment count is the length times 20, truncated and at least 2. A full ring of 2π
        // gets 125 segments; a .11 tick gets 2.
        int count = Math.max(2, (int) (length * 20));
        for (int i = 0; i < count; i++) {
            // Each segment spans from radius − width to radius + width, using the same 1.4 × 2
            // ellipse stretch as the disc.
            double a = start + length * i / count;
            double beta = start + length * (i + 1) / count;
            quad(
                    v,
                    p,
                    new double[]{Math.cos(a) * 1.4 * (radius - width), Math.sin(a) * 2 * (radius - width), z},
                    new double[]{Math.cos(a) * 1.4 * (radius + width), Math.sin(a) * 2 * (radius + width), z},
                    new double[]{Math.cos(beta) * 1.4 * (radius + width), Math.sin(beta) * 2 * (radius + width), z},
                    new double[]{Math.cos(beta) * 1.4 * (radius - width), Math.sin(beta) * 2 * (radius - width), z},
                    r,
                    g,
                    b,
                    alpha
            );
        }
    }

    /**
     * The rhombus is 1.5 times taller than it is wide, centered on (x, y).
     */
    static void diamond(VertexConsumer v, PoseStack p, double x, double y, double z, double size, float r, float g, float b, float a) {
        quad(
                v,
                p,
                new double[]{x - size, y, z},
                new double[]{x, y + size * 1.5, z},
                new double[]{x + size, y, z},
                new double[]{x, y - size * 1.5, z},
                r,
                g,
                b,
                a
        );
    }

    private static void box(VertexConsumer v, PoseStack p, double x0, double y0, double z0, double x1, double y1, double z1, float r, float g, float b) {
        // Corners 0–3 form the y0 face and 4–7 the y1 face. The index lists below keep each of the
        // six faces' corners in a consistent winding, and alpha is always 1.
        double[][] pts = {
                {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}, {x0, y1, z0}, {x1, y1, z0}, {x1, y1, z1}, {x0, y1, z1}
        };
        for (int[] f : new int[][]{{0, 3, 2, 1}, {4, 5, 6, 7}, {0, 1, 5, 4}, {3, 7, 6, 2}, {0, 4, 7, 3}, {1, 2, 6, 5}}) {
            quad(v, p, pts[f[0]], pts[f[1]], pts[f[2]], pts[f[3]], r, g, b, 1);
        }
    }

    static void book(VertexConsumer v, PoseStack p, double age) {
        // The opening progress feeds ease with 0 at age 10 and 1 at age 32.
        double open = MotionCurves.ease((age - 10) / 22.0);
        RitualMotion.Pose pose = RitualMotion.pose(CinematicKind.JOURNAL_HOME, age);
        // The book sits at the mean of the bearer and support angles. For example, an angle of 0
        // places it at y = .7 and z = .065.
        double hands = (pose.bearer() + pose.support()) * .5;
        p.pushPose();
        p.translate(0, 1.32 - Math.cos(hands) * .62, -Math.sin(hands) * .64 + .065);
        p.rotate(Axis.XP.rotationDegrees(-12));
        for (int side : new int[]{-1, 1}) {
            p.pushPose();
            // Each half tilts by side·(1 − open)·62 degrees, so it is folded 62° when open is 0
            // and lies flat when open is 1.
            p.rotate(Axis.ZP.rotationDegrees((float) (side * (1 - open) * 62)));
            double x = side * .29;
            // min and max keep the box bounds ordered, whether side is −1 or 1.
            box(v, p, Math.min(0, x), -.04, -.2, Math.max(0, x), -.023, .2, .055F, .11F, .17F);
            box(
                    v,
                    p,
                    Math.min(side * .012, side * .275),
                    -.022,
                    -.18,
                    Math.max(side * .012, side * .275),
                    -.002,
                    .18,
                    .49F,
                    .45F,
                    .34F
            );
            double end = side * .275;
            quad(v, p, new double[]{side * .012, 0, -.18}, new double[]{end, 0, -.18}, new double[]{end, 0, .18}, new double[]{side * .012, 0, .18}, .63F, .59F, .44F, 1);
            // Six text lines alternate between lengths of .23 and .19 and are placed .047 apart
            // along z.
            for (int i = 0; i < 6; i++) {
                double z = -.13 + i * .047;
                quad(v, p, new double[]{side * .045, .002, z}, new double[]{side * (i % 2 == 0 ? .23 : .19), .002, z}, new double[]{side * (i % 2 == 0 ? .23 : .19), .002, z + .006}, new double[]{side * .045, .002, z + .006}, .13F, .18F, .22F, 1);
            }
            p.popPose();
        }
        // From age 27 to 47, one page sweeps 180° across the spine, with t running from 0 to 1
        // over those 20 ticks.
        if (age > 27 && age < 47) {
            double t = (age - 27) / 20.0;
            p.pushPose();
            p.rotate(Axis.ZP.rotationDegrees((float) (180 * t)));
            quad(v, p, new double[]{0, .005, -.17}, new double[]{.26, .005, -.17}, new double[]{.26, .005, .17}, new double[]{0, .005, .17}, .68F, .63F, .48F, 1);
            p.popPose();
        }
        p.popPose();
    }
}
