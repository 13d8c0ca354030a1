/*
 * Times a three-beat beam attack from a local tick count. shownBeat picks the beat; until and
 * charge give the time left and a fill fraction for that beat's strike; instruction builds the
 * on-screen text. angle and hit test whether a point lies inside a beam cross, which is turned 45
 * degrees on the middle beat.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.Locale;

public final class RiftSequence {
    private RiftSequence() {}

    public static final int INTERVAL = 64;
    public static final int ACTIVE = 132;
    public static final double HALF_ANGLE = 0.3676990816987241;

    /** Beat shown to the player: 0 up to tick 7, then one more per interval, at most 2. */
    public static int shownBeat(double local) {
        // Example: local 50 gives ceil(43 / 64) = 1, local 71 gives exactly 1 and a strike, since
        // until is -7, and local 72 gives 2.
        return Math.min(2, Math.max(0, (int) Math.ceil((local - 7.0) / INTERVAL)));
    }

    public static double until(double local) {
        return shownBeat(local) * INTERVAL - local;
    }

    public static double charge(double local, int windup) {
        int beat = shownBeat(local);
        double full = beat == 0 ? Math.max(1, windup) : INTERVAL - 7.0;
        return Math.max(0.0, Math.min(1.0, 1.0 - until(local) / full));
    }

    public static String instruction(double local) {
        int beat = shownBeat(local);
        double remaining = until(local);
        String shape = beat == 1 ? "DIAGONAL" : "CROSS";
        String action = remaining <= 0.0 ? "STRIKE!"
                : "LEAVE THE GOLD GROUND  \u00b7  "
                + String.format(Locale.ROOT, "%.1fs", remaining / 20.0);
        return shape + "  " + (beat + 1) + " / 3  \u2014  " + action;
    }

    public static double angle(double targetAngle, int beat) {
        return targetAngle + (beat == 1 ? Math.PI / 4.0 : 0.0);
    }

    /** Half width of a beam arm at the given radius, never below 2.6. */
    public static double halfWidth(double radius) {
        return Math.max(2.6, radius * Math.sin(HALF_ANGLE));
    }

    public static boolean hit(double px, double pz, double beamAngle, double radius) {
        double distance = Math.hypot(px, pz);
        if (distance > radius) {
            return false;
        }
        double delta = Math.atan2(pz, px) - beamAngle;
        // Distance times |sin| is how far the point is from the beam line, and times |cos| how far
        // it is from the perpendicular line. Taking the smaller treats the beam as a cross of both
        // lines.
        double nearestPole = Math.min(Math.abs(Math.sin(delta)), Math.abs(Math.cos(delta)));
        return nearestPole * distance <= halfWidth(distance);
    }
}
