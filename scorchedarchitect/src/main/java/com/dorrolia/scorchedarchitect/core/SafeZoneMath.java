/*
 * Decides whether a square floor cell stays out of an attack's reach over a window of ticks. cell
 * rejects unsupported attacks, non-finite input and cells too near the core or the rim, then asks
 * danger at every whole tick in the window. danger models each attack's strokes as a disk, rings,
 * rotating cross lines or rays from the centre, each widened by the same margin. Ring attacks use
 * gapClear, so a cell inside either of two opposite gaps counts as untouched by that ring.
 */
package com.dorrolia.scorchedarchitect.core;

/** Danger model deciding which floor cells stay safe under each attack. */
public final class SafeZoneMath {
    private SafeZoneMath() {}

    public static final double HALF_CELL = .72;
    public static final int HORIZON = 20;

    public static boolean supported(Attack attack) {
        return switch (attack) {
            case FURNACE_PURGE, SEISMIC_RING, RIFT_CROSS, DYSON_SHELL, EXTINCTION_SPIRAL,
                    WORLD_BREAKER, SEARING_LANCE -> true;
            default -> false;
        };
    }

    /** True only when the square is outside every stroke for the current lead window. */
    public static boolean cell(Attack attack, double x, double z, double radius, double elapsed, double angle, long seed) {
        if (!supported(attack) || !Double.isFinite(x + z + radius + elapsed + angle) || radius < 1 || radius > 128) return false;
        // Half the cell's diagonal, about 1.018, plus .45 of padding gives about 1.47, so the
        // whole square fits inside a disk of this radius around the cell centre.
        double margin = Math.sqrt(2) * HALF_CELL + .45;
        double r = Math.hypot(x, z);
        if (r < PartShape.width(Part.CORE) * .5 + margin || r > radius - margin) return false;
        // The window starts four ticks before elapsed and ends four ticks after elapsed plus
        // HORIZON; for elapsed 10 that is ticks 6 through 34.
        int start = (int) Math.floor(Math.max(0, elapsed - 4));
        int end = (int) Math.ceil(Math.max(0, elapsed) + HORIZON + 4);
        for (int t = start; t <= end; t++) if (danger(attack, x, z, radius, t, angle, seed, margin)) return false;
        return true;
    }

    private static boolean gapClear(double x, double z, double angle, double half, double margin) {
        double r = Math.hypot(x, z);
        if (r <= margin) return false;
        // The cell counts as inside the gap only if its bearing from the gap's centre angle, plus
        // the angle its margin disk subtends at radius r, stays under the half width. A cell
        // within margin of the centre never counts.
        return Math.abs(HazardMath.wrap(Math.atan2(z, x) - angle)) + Math.asin(Math.min(1, margin / r)) < half;
    }

    static boolean danger(Attack attack, double x, double z, double radius, double t, double angle, long seed, double margin) {
        double r = Math.hypot(x, z);
        return switch (attack) {
            case FURNACE_PURGE -> r <= 9 + margin;
            case SEISMIC_RING -> Math.abs(r - CombatMath.pulseRadius(t)) <= 1.2 + margin + .34;
            case RIFT_CROSS -> {
                int beat = RiftSequence.shownBeat(t);
                // The cross is two perpendicular lines through the centre, and min(|sin|, |cos|) *
                // r is the distance to the nearer one. After tick 135 it no longer hits.
                double heading = Math.atan2(z, x) - RiftSequence.angle(angle, beat);
                yield t <= 135 && Math.min(Math.abs(Math.sin(heading)), Math.abs(Math.cos(heading))) * r
                        <= RiftSequence.halfWidth(r) + margin;
            }
            case DYSON_SHELL -> {
                boolean hit = false;
                // Each of three waves hits a cell in its band unless the cell sits in the wave's
                // gap or in the opposite one.
                for (int wave = 0; wave < 3; wave++) {
                    double waveR = HazardMath.waveRadius(radius, t, wave, seed);
                    if (waveR >= 2 && Math.abs(r - waveR) <= 1.6 + margin + .34
                            && !gapClear(x, z, HazardMath.waveAngle(angle, wave, seed), HazardMath.GAP_HALF_ANGLE, margin)
                            && !gapClear(x, z, HazardMath.waveAngle(angle, wave, seed) + Math.PI,
                                    HazardMath.GAP_HALF_ANGLE, margin)) hit = true;
                }
                yield hit;
            }
            case EXTINCTION_SPIRAL -> {
                boolean hit = false;
                double spiral = CelestialHazards.spiralAngle(angle, t);
                for (int i = 0; i < 3; i++) if (segment(x, z, spiral + i * 2 * Math.PI / 3, radius, 2 + margin + .5)) hit = true;
                yield hit;
            }
            case WORLD_BREAKER -> {
                boolean hit = false;
                // Wave i only joins from tick 56 * i, and it only counts while its radius lies
                // between 3 and radius + 2.
                for (int i = 0; i < 3; i++) if (t >= i * 56) {
                    double waveR = CelestialHazards.breakerRadius(t, i);
                    if (waveR >= 3 && waveR <= radius + 2
                            && Math.abs(r - waveR) <= 1.6 + margin + .36
                            && !gapClear(x, z, CelestialHazards.breakerGapAngle(i, angle, seed), .42, margin)
                            && !gapClear(x, z, CelestialHazards.breakerGapAngle(i, angle, seed) + Math.PI, .42, margin)) hit = true;
                }
                yield hit;
            }
            case SEARING_LANCE -> segment(x, z, angle, radius, 2.5 + margin);
            // Any other attack counts as a hit at every tick.
            default -> true;
        };
    }

    private static boolean cross(double x, double z, double angle, double margin) {
        return Math.abs(x * Math.cos(angle) + z * Math.sin(angle)) <= 2.1 + margin
                || Math.abs(-x * Math.sin(angle) + z * Math.cos(angle)) <= 2.1 + margin;
    }

    /**
     * Compares the squared distance from (x, z) to the segment running from the centre out to
     * length along angle a against width squared.
     */
    private static boolean segment(double x, double z, double a, double length, double width) {
        return CelestialHazards.segmentDistanceSquared(new CinematicMath.Point(x, 0, z),
                new CinematicMath.Point(0, 0, 0), new CinematicMath.Point(Math.cos(a) * length, 0, Math.sin(a) * length)) <= width * width;
    }
}
