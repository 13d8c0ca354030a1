/*
 * Aim helpers: intercept estimates the lead time to hit a moving target, approach eases an aim
 * point toward a desired one with a capped step, and aimed picks out four attacks.
 */
package com.dorrolia.scorchedarchitect.core;

public final class AttackTracking {
    private AttackTracking() {}

    /**
     * Solves |at - from + velocity·t| = speed·t as qa·t² + qb·t + qc = 0; non-finite input or
     * non-positive speed gives 0.
     */
    public static double intercept(CinematicMath.Point from, CinematicMath.Point at, CinematicMath.Point velocity, double speed, int stage) {
        if (!from.finite() || !at.finite() || !velocity.finite() || !Double.isFinite(speed) || speed <= 0.0) return 0.0;
        double x = at.x() - from.x(), y = at.y() - from.y(), z = at.z() - from.z();
        double qa = velocity.x() * velocity.x() + velocity.y() * velocity.y() + velocity.z() * velocity.z() - speed * speed;
        double qb = 2.0 * (x * velocity.x() + y * velocity.y() + z * velocity.z());
        double qc = x * x + y * y + z * z;
        // Fallback when no usable root exists: straight-line distance over speed.
        double time = Math.sqrt(qc) / speed;
        double disc = qb * qb - 4.0 * qa * qc;
        // Near-equal speeds leave a linear equation, solved only when qb < 0, meaning the target
        // is closing.
        if (Math.abs(qa) < 1.0e-8) {
            if (qb < 0.0) time = -qc / qb;
        } else if (disc >= 0.0) {
            double root = Math.sqrt(disc);
            double first = (-qb - root) / (2.0 * qa);
            double second = (-qb + root) / (2.0 * qa);
            if (first > 0.0 && second > 0.0) time = Math.min(first, second);
            else if (first > 0.0) time = first;
            else if (second > 0.0) time = second;
        }
        // Caps the lead at 18, or 22 from stage 4 on.
        return Math.max(0.0, Math.min(stage >= 4 ? 22.0 : 18.0, time));
    }

    /**
     * Moves 34% of the way per call, capped at 0.95. Example: a gap of 10 gives a 3.4 step, scaled
     * down to 0.95.
     */
    public static CinematicMath.Point approach(CinematicMath.Point old, CinematicMath.Point desired) {
        double x = (desired.x() - old.x()) * 0.34;
        double y = (desired.y() - old.y()) * 0.34;
        double z = (desired.z() - old.z()) * 0.34;
        double length = Math.sqrt(x * x + y * y + z * z);
        double scale = length > 0.95 ? 0.95 / length : 1.0;
        return old.add(x * scale, y * scale, z * scale);
    }

    public static boolean aimed(Attack attack) {
        return attack == Attack.SEARING_LANCE || attack == Attack.ECLIPSE_LANCE || attack == Attack.GRAVITIC_GRASP || attack == Attack.HORIZON_SNARE;
    }
}
