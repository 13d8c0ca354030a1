/*
 * Computes the tick-based curves and camera path for the crown sequence, with ages measured in
 * ticks from the sequence start and DURATION marking the last camera key. Fire and node give fixed
 * world positions, beam and assembly give progress values, and the reward functions move a
 * descending reward from height 100 down to 3 while sliding its z from .5 toward -13.5. Camera
 * samples a spline and, from SPAWN onward, bends its look point onto the reward. Prelude's final
 * key equals camera's first key, so the two paths join without a jump.
 */
package com.dorrolia.scorchedarchitect.core;

import com.dorrolia.scorchedarchitect.core.CameraShots.Shot;
import com.dorrolia.scorchedarchitect.core.CinematicMath.Point;

/** Motion curves and camera path for the crown sequence. */
public final class CrownMotion {
    public static final int BEAM = 90, ASSEMBLY = 120, SPAWN = 480, DURATION = 800;
    private CrownMotion() {}

    public static Point fire(int i) {
        Point q = VictoryRing.point(i);
        // Snaps the ring point to its block centre on x and z and raises it 2.55 above the block
        // floor.
        return new Point(Math.floor(q.x()) + .5, Math.floor(q.y()) + 2.55, Math.floor(q.z()) + .5);
    }

    public static Point node(int i) {
        // Steps of pi/8 put sixteen nodes on one full turn, so indices 0 to 15 are distinct; i=4
        // gives (.5, 276, 21.5).
        double a = i * Math.PI / 8;
        return new Point(.5 + Math.cos(a) * 21, 276, .5 + Math.sin(a) * 21);
    }

    public static double beam(double age) { return MotionCurves.ease(age / BEAM); }
    /**
     * Linear progress clamped to 0..1 across the 360 ticks from ASSEMBLY to SPAWN; age 300 gives
     * (300-120)/360 = .5.
     */
    public static double assembly(double age) { return Math.max(0, Math.min(1, (age - ASSEMBLY) / (SPAWN - ASSEMBLY))); }
    public static double rewardHeight(double age) {
        // The ease argument runs from 0 at age 540 (SPAWN plus 60) to 1 at age 740, spanning the
        // 97-block drop from 100 to 3.
        return 100 - 97 * MotionCurves.ease((age - SPAWN - 60) / 200);
    }
    public static double rewardZ(double age) {
        return .5 - 14 * MotionCurves.ease((age - SPAWN - 60) / 200);
    }
    /**
     * Uses the same 3..100 height range as rewardHeight, so scale follows the descent: h=100 gives
     * ease(1) and h=3 gives ease(0).
     */
    public static double rewardScale(double h) { return 1 + 7 * MotionCurves.ease((h - 3) / 97); }

    private static CameraSpline.Key k(double t, double x, double y, double z, Point look, double f) {
        return new CameraSpline.Key(t, new Point(x, y, z), look, f, 0);
    }

    public static CameraShots.Shot camera(double t) {
        Shot base = CameraSpline.sample(t,
            k(0, 62, 63, -32, new Point(54, 57, -22), 57),
            k(90, 43, 88, -32, new Point(27, 87, -11), 61),
            k(180, 33, 117, -26, new Point(.5, 100, .5), 72),
            k(300, 0, 132, -35, new Point(.5, 100, .5), 76),
            k(410, -30, 115, -22, new Point(.5, 100, .5), 73),
            k(480, -21, 88, -12, new Point(.5, 100, .5), 59),
            k(540, -14, 89, 8, new Point(.5, 100, .5), 52),
            k(640, -12, 60, 14, new Point(.5, 51.5, .5), 57),
            k(740, -10, 11, -32, new Point(.5, 3, -13.5), 53),
            k(800, -10, 9, -30, new Point(.5, 3, -13.5), 63));
        if (t < SPAWN) return base;
        // Blends in over the 50 ticks after SPAWN, so the look point leaves the spline gradually.
        double e = MotionCurves.ease((t - SPAWN) / 50);
        double h = rewardHeight(t);
        // The same dy lifts the eye, so the eye keeps its vertical offset from the look point
        // while the target follows the reward.
        double dy = (h - base.look().y()) * e;
        Point look = new Point(.5, base.look().y() + dy,
            base.look().z() + (rewardZ(t) - base.look().z()) * e);
        return new Shot(base.eye().add(0, dy, 0), look,
            base.fov(), base.roll(), base.cut());
    }

    /** Camera path leading into the crown sequence. */
    public static Shot prelude(double t) {
        double d = 420;
        // Keys sit at 0, 159.6, 327.6 and 420 ticks.
        return CameraSpline.sample(t,
            k(0, 0, 11, -24, new Point(0, 5, 0), 65),
            k(d * .38, 22, 64, -35, new Point(0, 100, 0), 75),
            k(d * .78, 60, 65, -35, new Point(54, 57, -22), 61),
            k(d, 62, 63, -32, new Point(54, 57, -22), 57));
    }
}
