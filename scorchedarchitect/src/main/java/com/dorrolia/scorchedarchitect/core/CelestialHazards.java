/*
 * Pure hit tests and timings for celestial hazards: sphere and capsule checks on 3D points, then
 * planar tests on offsets (dx, dz) for crossed bars, rotating lances and expanding breaker rings.
 * Breaker waves start BREAKER_INTERVAL apart and grow their radius from elapsed time. There are
 * two ring tests, one with a fixed single gap and one with paired gaps placed from a seed. No
 * state is held, so callers pass elapsed time, wave index and arena radius on every call.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.Random;

/** Pure geometry and pacing for celestial hazards. */
public final class CelestialHazards {
    public static final double MARK_RADIUS = 4.25;
    public static final double BEAM_RADIUS = 2.4;
    public static final double SPIRAL_HALF_WIDTH = 2.0;
    public static final double RIFT_HEIGHT = 16.0;
    public static final double SPIRAL_HEIGHT = 22.0;
    public static final double BREAKER_HEIGHT = 52.0;
    public static final int STARFALL_DELAY = 6;
    public static final int STARFALL_IMPACT = 12;
    public static final double BREAKER_GAP_HALF = 0.42;

    /** Finite feet at most two blocks below the origin and no higher than the given height. */
    public static boolean withinHeight(double feetY, double height) {
        return Double.isFinite(feetY) && feetY >= -2.0 && feetY <= height;
    }

    private CelestialHazards() {}

    /**
     * Compares squared distances to avoid a square root; a point exactly on the surface counts as
     * inside.
     */
    public static boolean sphere(CinematicMath.Point p, CinematicMath.Point center,
                                 double radius) {
        final double dx = p.x() - center.x();
        final double dy = p.y() - center.y();
        final double dz = p.z() - center.z();
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    /**
     * Projects p onto line ab, clamps the parameter t to [0,1] and measures to that closest point.
     * A segment shorter than about 3e-5 is treated as the point a. Example: a=(0,0,0), b=(10,0,0),
     * p=(12,3,0) gives t=1.2, clamped to 1, so the offset is (2,3,0) and the result is 13.
     */
    public static double segmentDistanceSquared(CinematicMath.Point p,
                                                CinematicMath.Point a, CinematicMath.Point b) {
        final double vx = b.x() - a.x();
        final double vy = b.y() - a.y();
        final double vz = b.z() - a.z();
        final double lengthSq = vx * vx + vy * vy + vz * vz;
        final double t = lengthSq < 1.0e-9 ? 0.0 : Math.max(0.0, Math.min(1.0,
                ((p.x() - a.x()) * vx + (p.y() - a.y()) * vy + (p.z() - a.z()) * vz) / lengthSq));
        final double dx = p.x() - a.x() - t * vx;
        final double dy = p.y() - a.y() - t * vy;
        final double dz = p.z() - a.z() - t * vz;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Capsule test around the segment, with the boundary inclusive.
     */
    public static boolean beam(CinematicMath.Point p, CinematicMath.Point a,
                               CinematicMath.Point b, double radius) {
        return segmentDistanceSquared(p, a, b) <= radius * radius;
    }

    /**
     * Rotates the offset by beamPhase into axes a and b, then hits within 2.1 of either axis,
     * which forms two perpendicular bars. The inner 4 blocks and anything past arenaRadius are
     * exempt. Example: phase 0, dx=10, dz=1 gives b=1, a hit.
     */
    public static boolean cross(double dx, double dz, double beamPhase, double arenaRadius) {
        final double radial = Math.hypot(dx, dz);
        if (radial > arenaRadius || radial < 4.0) return false;
        final double a = dx * Math.cos(beamPhase) + dz * Math.sin(beamPhase);
        final double b = -dx * Math.sin(beamPhase) + dz * Math.cos(beamPhase);
        return Math.abs(a) <= 2.1
                || Math.abs(b) <= 2.1;
    }

    /**
     * Negative elapsed time is clamped, so the angle holds at base before the warning ends. At
     * 0.018 rad per unit, a full turn takes about 349 units.
     */
    public static double spiralAngle(double base, double elapsedFromWarning) {
        return base + Math.max(0.0, elapsedFromWarning) * 0.018;
    }

    /**
     * Three lances 120° apart all turn with the same phase; the same inner 4-block exemption as
     * cross applies.
     */
    public static boolean spiral(double dx, double dz, double base,
                                 double elapsedFromWarning, double radius) {
        final double radial = Math.hypot(dx, dz);
        if (radial > radius || radial < 4.0) return false;
        final double phase = spiralAngle(base, elapsedFromWarning);
        for (int i = 0; i < 3; i++) {
            final double angle = phase + i * Math.PI * 2.0 / 3.0;
            if (HazardMath.lanceHit(dx, dz, angle, radius, SPIRAL_HALF_WIDTH)) return true;
        }
        return false;
    }

    public static final int BREAKER_INTERVAL = 56;
    public static final double BREAKER_VISIBLE_HALF = 1.6;
    public static final double BREAKER_CONTACT_HALF = 0.7;
    public static final double BREAKER_GATE_GRACE = 0.055;

    /** Ring radius of a wave, growing from the tick the wave starts. */
    public static double breakerRadius(double elapsedSinceCharge, int wave) {
        // Radius grows 0.7 per unit after the wave's start. Example: wave 1 at elapsed 100 gives
        // (100-56)*0.7 = 30.8.
        return Math.max(0.0, elapsedSinceCharge - wave * BREAKER_INTERVAL)
                * BREAKER_CONTACT_HALF;
    }

    /** Ring hit test with a single fixed gap per wave. */
    public static boolean breaker(double dx, double dz, double feetY,
                                  double elapsedSinceCharge, int wave, double arenaRadius) {
        // Single-gap test: the ring must have started, be between radius 3 and arenaRadius+2, and
        // the offset must lie outside the gap. The band has half-width 1.6, strict.
        if (elapsedSinceCharge < wave * BREAKER_INTERVAL
                || !withinHeight(feetY, BREAKER_HEIGHT)) return false;
        final double radius = breakerRadius(elapsedSinceCharge, wave);
        if (radius < 3.0 || radius > arenaRadius + 2.0 || breakerGap(dx, dz, wave)) return false;
        return Math.abs(Math.hypot(dx, dz) - radius)
                < BREAKER_VISIBLE_HALF;
    }

    /** Deterministic gap angle: a seeded start plus up to two seeded turns. */
    public static double breakerGapAngle(int wave, double anchorAngle, long seed) {
        // Only the seed feeds the generator, so every wave draws the same sequence. Wave k applies
        // the first min(2,k) turns of it, so waves 2 and above share one angle. The constant is
        // only mixed in.
        final Random random = new Random(
                seed ^ Long.rotateLeft(seed, 27) ^ 0x6A09E667F3BCC909L);
        // Start lies in [anchor, anchor+π).
        double start = anchorAngle + random.nextDouble() * Math.PI;
        for (int i = 0; i < Math.max(0, Math.min(2, wave)); i++) {
            final double direction = random.nextBoolean() ? 1.0 : -1.0;
            // Each turn is between 0.98 and 1.14 radians, clockwise or counter-clockwise by coin
            // flip.
            final double span = 0.98 + random.nextDouble() * 0.16;
            start += direction * span;
        }
        return start;
    }

    /** Fixed gap angle per wave, used by the single-gap breaker. */
    public static double breakerGapAngle(int wave) {
        // Wave 0 gives 0, wave 1 gives 0.45, and wave 2 or above gives 0.9; negative waves give 0.
        return Math.max(0, Math.min(2, wave)) * 0.45;
    }

    /** True when the angle lies in the gap or in the gap opposite to it. */
    public static boolean pairedGap(double angle, double phase, double half) {
        // Two gaps half a turn apart. Both differences pass through HazardMath.wrap before the
        // width test.
        return Math.abs(HazardMath.wrap(angle - phase)) < half
                || Math.abs(HazardMath.wrap(angle - phase - Math.PI)) < half;
    }

    /**
     * Paired-gap test: a narrower contact band of 0.7 and seeded gaps of half-width 0.475. Before
     * the wave starts the radius is 0, so the radius check also fails.
     */
    public static boolean breaker(double dx, double dz, double feetY,
                                  double elapsedSinceCharge, int wave,
                                  double arenaRadius, double anchor, long patternSeed) {
        final double radius = breakerRadius(elapsedSinceCharge, wave);
        return elapsedSinceCharge >= wave * BREAKER_INTERVAL
                && withinHeight(feetY, BREAKER_HEIGHT) && radius >= 3.0
                && radius <= arenaRadius + 2.0
                && Math.abs(Math.hypot(dx, dz) - radius) < BREAKER_CONTACT_HALF
                && !pairedGap(Math.atan2(dz, dx), breakerGapAngle(wave, anchor, patternSeed),
                0.475);
    }

    /** Ticks until the last ring has grown past the clamped arena radius. */
    public static int breakerActiveTicks(double arenaRadius) {
        // The arena is clamped to [24,80] and the +2 matches the ring's outer cutoff. Example:
        // arena 30 gives ceil(32/0.7)=46, so 162; arena 100 clamps to 80 and gives 118, so 234.
        return 116
                + (int) Math.ceil((Math.max(24.0, Math.min(80.0, arenaRadius)) + 2.0)
                / BREAKER_CONTACT_HALF);
    }

    public static boolean breakerGap(double dx, double dz, int wave) {
        double angle = Math.atan2(dz, dx) - breakerGapAngle(wave);
        // Normalises the difference into (-π, π] so gaps near ±π are still found.
        angle = Math.atan2(Math.sin(angle), Math.cos(angle));
        return Math.abs(angle) < 0.32;
    }

    public static int markImpact(int index) {
        // Index is clamped to 0..5, giving impacts 12, 18 … 42; index 9 also gives 42.
        return STARFALL_IMPACT + Math.min(5, Math.max(0, index)) * 6;
    }
}
