package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.core.SolarSystemMotion;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * The solar system item: a core heating through nine frames while used, and planets on their
 * orbits. Built lazily, dropped on resource reload.
 */
public final class SolarItemMesh {
    private static final int PLANETS = 6;
    private static final double UNIT = 1.0 / 16.0;
    /** Planet sizes in pixels; null until built. */
    private static double[] sizes;
    private static int draws;

    private SolarItemMesh() {}

    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/item3d/" + name + ".png");
    }

    public static void warmup() {
        if (sizes != null) return;
        sizes = new double[PLANETS];
        for (int i = 0; i < PLANETS; i++) sizes[i] = 0.7 + 0.25 * ((i * 5) % 4);
    }

    public static void invalidate() { sizes = null; draws = 0; }

    public static String status() {
        return sizes == null ? "solar mesh: not built" : "solar mesh: " + (PLANETS + 1) + " parts, " + draws + " draws";
    }

    /** use is the ritual ticks so far; morph is the ticks since the morph, or negative for none. */
    public static void render(boolean scorched, double time, double use, double morph, PoseStack pose,
            PortVertexSource buffers, int light, int overlay) {
        warmup();
        draws++;
        String name = scorched ? "scorched" : "solar_heat_" + SolarSystemMotion.heatFrame(use);
        VertexConsumer stone = buffers.getBuffer(RenderTypes.entityCutout(texture(name)));
        part(pose, stone, SolarSystemMotion.pose("core", time, use, scorched, morph), 3.0, light, overlay);
        for (int i = 0; i < PLANETS; i++) {
            SolarSystemMotion.Pose orbit = SolarSystemMotion.pose("orbit_" + i, time, use, scorched, morph);
            pose.pushPose();
            pose.rotate(Axis.YP.rotation((float) orbit.yaw()));
            SolarSystemMotion.Pose planet = SolarSystemMotion.pose("planet_" + i, time, use, scorched, morph);
            // Resting planets sit at their orbit radius; the pose pulls them in as the charge rises.
            pose.translate((3.8 + i * 1.08) * UNIT, 0.0, 0.0);
            part(pose, stone, planet, sizes[i], light, overlay);
            pose.popPose();
        }
    }

    private static void part(PoseStack pose, VertexConsumer out, SolarSystemMotion.Pose p, double size,
            int light, int overlay) {
        pose.pushPose();
        pose.translate(p.x() * UNIT, p.y() * UNIT, p.z() * UNIT);
        pose.rotate(Axis.YP.rotation((float) p.yaw()));
        pose.rotate(Axis.XP.rotation((float) p.pitch()));
        pose.rotate(Axis.ZP.rotation((float) p.roll()));
        double half = size * p.scale() * UNIT / 2.0;
        AshfallMeshes.box(pose, out, -half, -half, -half, 2 * half, 2 * half, 2 * half, light, overlay, 1f, 1f, 1f, 1f);
        pose.popPose();
    }
}
