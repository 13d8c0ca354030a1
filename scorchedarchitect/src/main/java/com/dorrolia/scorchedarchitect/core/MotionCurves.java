package com.dorrolia.scorchedarchitect.core;

/** Shared interpolation helpers for cinematic motion. */
public final class MotionCurves {
    private MotionCurves() {
    }

    /**
     * Quintic smoothstep 6x^5 − 15x^4 + 10x^3 on t clamped to [0, 1], with zero slope and
     * curvature at both ends.
     */
    public static double ease(double t) {
        double x = Math.max(0.0, Math.min(1.0, t));
        return x * x * x * (10.0 + x * (-15.0 + 6.0 * x));
    }

    /**
     * Distance travelled at unit cruise speed when the speed ramps up along
     * {@link #ease} over {@code blend}; this is the integral of that ease.
     */
    public static double integralEase(double age, double blend) {
        double time = Math.max(0.0, age);
        // A ramp of at least one tick keeps the division finite; past the ramp, distance grows one
        // unit per tick.
        double ramp = Math.max(1.0, blend);
        double u = Math.min(1.0, time / ramp);
        // This is the closed form of the ease integral, x^6 − 3x^5 + 2.5x^4, scaled by the ramp.
        // The full ramp covers half its length: blend 10 gives distance 5 at age 10.
        double rampDistance = ramp * (2.5 * Math.pow(u, 4.0) - 3.0 * Math.pow(u, 5.0) + Math.pow(u, 6.0));
        return rampDistance + Math.max(0.0, time - ramp);
    }

    public static CinematicMath.Point mix(CinematicMath.Point from, CinematicMath.Point to, double t) {
        return linear(from, to, ease(t));
    }

    /** Linear interpolation with an already-fixed phase fraction. */
    public static CinematicMath.Point linear(CinematicMath.Point from, CinematicMath.Point to, double q) {
        return new CinematicMath.Point(from.x() + (to.x() - from.x()) * q, from.y() + (to.y() - from.y()) * q,
            from.z() + (to.z() - from.z()) * q);
    }

    /**
     * Eased travel to a held destination that starts with the given velocity
     * and acceleration; the extra velocity and acceleration terms vanish at the end.
     */
    public static CinematicMath.Point settle(CinematicMath.Point from, CinematicMath.Point velocity,
                                             CinematicMath.Point acceleration, CinematicMath.Point to,
                                             double age, double duration) {
        double t = Math.max(0.0, Math.min(1.0, age / Math.max(1.0, duration)));
        double t2 = t * t;
        double t3 = t2 * t;
        double t4 = t3 * t;
        double t5 = t4 * t;
        CinematicMath.Point base = mix(from, to, t);
        // This weight has slope 1 at t = 0, and both its value and slope are zero at t = 1. The
        // path leaves with the given velocity and arrives at rest exactly on the destination.
        double velocityWeight = duration * (t - 6.0 * t3 + 8.0 * t4 - 3.0 * t5);
        // Equals t²(1 − t)³ / 2 scaled by duration², so its second derivative is 1 at the start
        // and it vanishes with its slope at the end.
        double accelerationWeight = 0.5 * duration * duration * (t2 - 3.0 * t3 + 3.0 * t4 - t5);
        return base.add(
            velocity.x() * velocityWeight + acceleration.x() * accelerationWeight,
            velocity.y() * velocityWeight + acceleration.y() * accelerationWeight,
            velocity.z() * velocityWeight + acceleration.z() * accelerationWeight
        );
    }

    public static CinematicMath.Point arc(CinematicMath.Point a, CinematicMath.Point b, CinematicMath.Point c,
                                          CinematicMath.Point d, double t) {
        // Cubic Bezier with an eased parameter: it is at a for t ≤ 0 and at d for t ≥ 1, while b
        // and c only bend the path.
        double q = ease(t);
        double m = 1.0 - q;
        return new CinematicMath.Point(
            m * m * m * a.x() + 3.0 * m * m * q * b.x() + 3.0 * m * q * q * c.x() + q * q * q * d.x(),
            m * m * m * a.y() + 3.0 * m * m * q * b.y() + 3.0 * m * q * q * c.y() + q * q * q * d.y(),
            m * m * m * a.z() + 3.0 * m * m * q * b.z() + 3.0 * m * q * q * c.z() + q * q * q * d.z());
    }

    /** Eased rise to a peak followed by an eased recovery. Returns a magnitude in [0, 1]. */
    public static double recoil(double elapsed, double punchTicks, double recoverTicks) {
        if (elapsed <= 0.0) {
            return 0.0;
        }
        double punch = ease(elapsed / punchTicks);
        // Recovery stays 1 until punchTicks because its argument is negative there. The product
        // peaks at 1 and reaches 0 at punchTicks + recoverTicks.
        double recovery = 1.0 - ease((elapsed - punchTicks) / recoverTicks);
        return punch * recovery;
    }

    /**
     * Fast-in curve on t clamped to [0, 1]: the cubic ease-out 1 − (1 − x)³. It leaves 0 at full
     * speed (slope 3) and lands on 1 with zero slope, so a value snaps in and then settles.
     */
    public static double snap(double t) {
        double x = 1.0 - Math.max(0.0, Math.min(1.0, t));
        return 1.0 - x * x * x;
    }

    /**
     * The wind-up gather on u clamped to [0, 1]: the cubic smoothstep 3x² − 2x³, softer than
     * {@link #ease}, with zero slope at both ends so the held overdraw that follows starts
     * without a kink.
     */
    public static double gather(double u) {
        double x = Math.max(0.0, Math.min(1.0, u));
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * A blow's envelope: 0 up to t = 0, an eased rise to 1 over {@code rise} ticks, a flat
     * {@code hold}, then an eased decay to 0 over {@code decay} ticks. Zero-length parts are
     * skipped, so rise 0 jumps straight to 1 just after t = 0.
     */
    public static double strike(double t, double rise, double hold, double decay) {
        if (t <= 0.0) {
            return 0.0;
        }
        double up = rise <= 0.0 ? 1.0 : ease(t / rise);
        double after = t - Math.max(0.0, rise) - Math.max(0.0, hold);
        double down = after <= 0.0 ? 1.0 : decay <= 0.0 ? 0.0 : 1.0 - ease(after / decay);
        return up * down;
    }

    /**
     * Smooth pseudo-random shake in [−amp, amp]: three sines at unrelated rates (1, 2.31 and 4.13
     * times {@code freq} radians per tick) weighted 0.5, 0.3 and 0.2, so it never repeats visibly
     * and never exceeds the amplitude.
     */
    public static double tremor(double time, double freq, double amp) {
        double a = time * freq;
        return amp * (0.5 * Math.sin(a) + 0.3 * Math.sin(a * 2.31 + 1.7) + 0.2 * Math.sin(a * 4.13 + 4.1));
    }

    /**
     * Damped ring after an impact: a sine of the given period (ticks) whose amplitude falls by e
     * every {@code decay} ticks. It is 0 before t = 0 and starts at 0.
     */
    public static double ring(double t, double period, double decay) {
        if (t <= 0.0) {
            return 0.0;
        }
        return Math.sin(2.0 * Math.PI * t / Math.max(1.0e-6, period)) * Math.exp(-t / Math.max(1.0e-6, decay));
    }
}
