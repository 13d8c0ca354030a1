package com.dorrolia.scorchedarchitect.core;

/** Shared boss-orbit rotation conventions. */
public final class OrbitalMotion {
    private OrbitalMotion() {
    }

    public record Orbit(double yaw, double tilt, double roll, double spin) {
    }

    /** Orbit of rock {@code i} at the given animation age. */
    public static Orbit rock(int i, double age, boolean settled) {
        // Even rocks turn one way and odd rocks the other; both yaw and spin follow this sign.
        double direction = i % 2 == 0 ? 1.0 : -1.0;
        return new Orbit(
            direction * age * (settled ? 0.004 : 0.006 + (i % 3) * 0.0017),
            (settled ? 0.24 : 0.16) * Math.sin(i * 1.91),
            0.18 * Math.cos(i * 1.4),
            direction * age * (0.013 + (i % 4) * 0.002));
    }

    public record Look(double yaw, double pitch) {
    }

    /** Parent-local yaw/pitch toward the given point, seen from height 18.625. */
    public static Look eye(double x, double y, double z) {
        // Yaw is measured from +z toward +x. The horizontal distance is floored at 0.001 to keep
        // the divisor positive.
        return new Look(Math.atan2(x, z), Math.atan2(y - 18.625, Math.max(0.001, Math.hypot(x, z))));
    }

    /**
     * Like {@link #eye}, for a point first lifted and then pitched about height 10.5.
     */
    public static Look attachedEye(double x, double y, double z, double lift, double headPitch,
                                   double headOffset) {
        // The lift is removed, (y, z) is rotated by headPitch about height 10.5, and then
        // headOffset is subtracted.
        double vy = y - lift - 10.5, vz = z;
        double c = Math.cos(headPitch), s = Math.sin(headPitch);
        return eye(x, vy * c - vz * s + 10.5 - headOffset, vy * s + vz * c);
    }
}
