/*
 * Turns a part key, tick and ritual progress into a Pose for the solar system model. Ritual ticks
 * are normalised by charge to 0..1 over 140 ticks when scorched and 120 otherwise, smoothed by
 * ease, and used to swell, spread and steady the parts. Keys match by exact name or by prefix with
 * a numeric index suffix; unmatched keys get IDENTITY.
 */
package com.dorrolia.scorchedarchitect.core;

/** Shared animation formulas for the solar system model. */
public final class SolarSystemMotion {
    public static final int CONVERT_TICKS = 120;
    public static final int SUMMON_TICKS = 140;

    public record Pose(double x, double y, double z, double pitch,
                       double yaw, double roll, double scale) {
        public static final Pose IDENTITY = new Pose(0, 0, 0, 0, 0, 0, 1);
    }

    private SolarSystemMotion() {}

    public static double unit(double value) { return Math.max(0, Math.min(1, value)); }
    public static double ease(double value) {
        value = unit(value);
        // Smoothstep: 0 and 1 at the ends, 0.5 at 0.5, with zero slope at both ends.
        return value * value * (3 - 2 * value);
    }

    public static double charge(boolean scorched, double ritualTicks) {
        int duration = scorched ? SUMMON_TICKS : CONVERT_TICKS;
        return unit(ritualTicks / duration);
    }

    public static double orbitPhase(double tick, double ritualTicks, boolean scorched, int planet) {
        double duration = scorched ? SUMMON_TICKS : CONVERT_TICKS;
        double p = unit(ritualTicks / duration);
        double base = scorched ? .021 : .012;
        double speed = base / (1 + planet * .27);
        // Extra phase follows p^3 - p^4/2, reaching duration*0.5*factor at p=1: 140*0.5*0.11 = 7.7
        // rad scorched, 120*0.5*0.085 = 5.1 otherwise.
        double extra = duration * (p * p * p - .5 * p * p * p * p)
                * (scorched ? .11 : .085);
        return tick * speed + planet * 2.399963229728653 + extra;
    }

    public static Pose pose(String key, double tick, double ritual, boolean scorched,
                            double eclipse) {
        double c = charge(scorched, ritual), e = ease(c);
        // A negative eclipse means no shock; at 0 the shock is 1 and it eases to 0 by 28.
        double shock = eclipse >= 0 ? 1 - ease(eclipse / 28) : 0;
        if (key.equals("core"))
            return new Pose(0, Math.sin(tick * .031) * .09, 0,
                    tick * .008, tick * .014, tick * .003,
                    scorched ? 1 + .34 * ease((c - .35) / .40) - .45 * ease((c - .82) / .18)
                            : 1 + .18 * ease((c - .20) / .30) - .64 * ease((c - .66) / .34));
        if (key.equals("corona"))
            return new Pose(0, 0, 0, 0, tick * .020 + e * 2.5, 0,
                    scorched ? 1 + .18 * e : 1 + .32 * e);
        if (key.startsWith("orbit_")) {
            // The suffix must parse as an int, or Integer.parseInt throws NumberFormatException.
            int i = Integer.parseInt(key.substring(6));
            return new Pose(0, 0, 0, 0, orbitPhase(tick, ritual, scorched, i), 0, 1);
        }
        if (key.startsWith("plane_")) {
            int i = Integer.parseInt(key.substring(6));
            return new Pose(0, 0, 0,
                    .080 * Math.sin(tick * .011 + i) * (1 - e) + .160 * e * Math.sin(i * 2.1),
                    0, (i - 2.5) * .047 * (1 - e), 1);
        }
        if (key.startsWith("planet_")) {
            int i = Integer.parseInt(key.substring(7));
            double radius = 3.8 + i * 1.08;
            // At full charge, scorched v is 0.79*0.83 = 0.656, so planet 0 (radius 3.8) sits about
            // 2.5 out along -x.
            double v = (scorched ? .79 : .86) * ease((c - .32) / .46)
                    * (1 - .17 * ease((c - .84) / .16));
            return new Pose(-radius * v, Math.sin(tick * .025 + i) * .15 * (1 - e), 0,
                    tick * .025 * (i % 2 == 0 ? 1 : -1), tick * .017, tick * .008,
                    1 - .20 * e + .16 * shock);
        }
        if (key.startsWith("moon_orbit_"))
            return new Pose(0, 0, 0, 0, tick * .050 + e * 8.0, 0, 1);
        if (key.startsWith("ring_"))
            return new Pose(0, 0, 0, 0, tick * (scorched ? -.025 : .012),
                    .08 * Math.sin(tick * .010), 1 + .10 * e);
        return Pose.IDENTITY;
    }

    /**
     * Takes a value over 0..120, not a 0..1 charge, eases it and bins it to frames 0-8; c=60 gives
     * floor(4.5)=4, and c=120 would give 9, capped at 8.
     */
    public static int heatFrame(double c) { return (int) Math.min(8, Math.floor(ease(c / 120.0) * 9)); }
}
