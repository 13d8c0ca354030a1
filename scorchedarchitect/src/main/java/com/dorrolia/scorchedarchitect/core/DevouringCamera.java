package com.dorrolia.scorchedarchitect.core;

import com.dorrolia.scorchedarchitect.core.CinematicMath.Point;

/** Pure camera path for the ascent and close devoured frame. */
public final class DevouringCamera {
    public record Frame(Point eye, Point look, double fov) { }
    private DevouringCamera() { }

    /** Orbits the center while rising and widening, then closes in near the end. */
    public static Frame frame(double ticks, double baseYawDegrees) {
        double t = Math.max(0.0, Math.min(400.0, ticks));
        double unwrap = MotionCurves.ease(t / 390.0);
        // Starts opposite the base yaw and turns a further 3π, one and a half revolutions, over
        // 390 ticks.
        double yaw = Math.toRadians(baseYawDegrees) + Math.PI + unwrap * Math.PI * 3.0;
        double close = MotionCurves.ease((t - 325.0) / 70.0);
        // The sine peaks mid-way, so the radius goes from 5 at the start to 22 at tick 195. The
        // close-in then blends it toward 0.62 from tick 325.
        double radius = (5.0 + 17.0 * Math.sin(Math.PI * Math.min(1.0, t / 390.0))) * (1.0 - close) + 0.62 * close;
        double height = (2.5 + 14.0 * Math.sin(Math.PI * Math.min(1.0, t / 395.0))) * (1.0 - close) + 1.63 * close;
        Point eye = new Point(-Math.sin(yaw) * radius, height, Math.cos(yaw) * radius);
        return new Frame(eye, new Point(0, 1.3 + 0.3 * close, 0), 55.0 - 12.0 * close);
    }

    /** Keeps the eye below the water surface and pulls it inward to fit the lowered height. */
    public static Frame frame(double ticks, double baseYawDegrees, double surfaceY) {
        // A surfaceY of zero or below disables the water limit.
        Frame f = frame(ticks, baseYawDegrees); if (surfaceY <= 0) return f;
        double y = Math.min(f.eye.y(), surfaceY - 1.0); double r = Math.hypot(f.eye.x(), f.eye.z());
        // The allowed radius grows with height; y = 5 allows (2.2 + 2.9) × 0.78 ≈ 3.98. The 0.001
        // floor avoids dividing by zero at the axis.
        double safe = Math.min(r, (2.2 + 0.58 * y) * 0.78); double s = safe / Math.max(0.001, r);
        return new Frame(new Point(f.eye.x() * s, y, f.eye.z() * s), f.look, f.fov);
    }
}
