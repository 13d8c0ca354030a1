/*
 * Computes the centre and half-size of a sky aperture quad each frame. Outside the primary
 * encounter's INTRO phase it returns the caller's small placement unchanged. During INTRO it
 * blends toward a quad at rig head height above the encounter anchor, relative to the camera, with
 * half-size 25.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.AssemblyMath;
import com.dorrolia.scorchedarchitect.core.MotionCurves;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.RigScale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** Per-frame client aperture quad selected from primary phase state. */
final class SkyAperture {
    record Frame(Vec3 center, double half) {}
static Frame frame(double pt, double previous, double current) {
        Vec3 small = new Vec3(0.0, previous, 0.0);
        ClientEncounter.Entry entry = ClientEncounter.primary();
        if (entry == null || entry.packet().phase() != Phase.INTRO) return new Frame(small, current);
        // The server phase tick is advanced by the client clock time since the packet arrived,
        // clamped at zero, plus the partial tick.
        double tick = entry.packet().phaseTick() + Math.max(0L, ClientEncounter.clock() - entry.receivedAt()) + pt;
        // Blend weight: an ease over the first 24 ticks, times one minus an ease that starts at
        // tick 140 and runs over 70 ticks.
        double t = MotionCurves.ease(tick / 24.0) * (1.0 - MotionCurves.ease((tick - 140.0) / 70.0));
        Vec3 eye = Minecraft.getInstance().gameRenderer.mainCamera().position();
        Vec3 big = entry.packet().anchor().add(0.0, RigScale.world(AssemblyMath.headY(30.0)), 0.0).subtract(eye);
        return new Frame(small.lerp(big, t), current + (25.0 - current) * t);
    }
    private SkyAperture() {}
}
