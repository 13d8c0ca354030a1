/*
 * Places the plates of a shrinking ring wall, 72 sectors in each of three waves, as axis-aligned
 * boxes, returning null wherever a plate is absent: out of range, not yet risen, shrunk below
 * MIN_RADIUS, or inside the traversal gap. Each wave's radius shrinks from two inside the inner
 * radius at its HazardMath speed, and intersects tests a point against a box with a margin.
 */
package com.dorrolia.scorchedarchitect.core;

/** Exact per-tick footprint and collision of the transient void wall. */
public final class DysonWallMath {
    public static final int SECTORS = 72, WAVES = 3;
    public static final double HEIGHT = 48, THICKNESS = 2.2, MIN_RADIUS = 11;
    private DysonWallMath() {}

    public record Cell(double x, double z, double w, double d, double height) {}

    public static Cell cell(double inner, double active, int wave, int sector, double primary, long seed) {
        if (wave < 0 || wave >= WAVES || sector < 0 || sector >= SECTORS) return null;
        double local = active - HazardMath.waveStart(seed, wave);
        // The first wave starts rising earlier before its start than later waves.
        if (local < -(wave == 0 ? 80 : 14)) return null;
        double radius = inner - 2 - Math.max(0, local) * HazardMath.waveSpeed(seed, wave);
        if (radius < MIN_RADIUS) return null;
        double a = sector * Math.PI * 2 / SECTORS;
        // Tangent width of one 5-degree sector plus .18 of overlap; radius 40 gives about 3.49 +
        // .18 = 3.67.
        double arc = 2 * radius * Math.tan(Math.PI / SECTORS) + .18;
        // Box extents of the rotated plate: at a=0 the plate runs along z, giving w=2.2 and d=arc.
        double w = Math.abs(Math.sin(a)) * arc + Math.abs(Math.cos(a)) * THICKNESS;
        double d = Math.abs(Math.cos(a)) * arc + Math.abs(Math.sin(a)) * THICKNESS;
        double x = radius * Math.cos(a), z = radius * Math.sin(a);
        double gap = HazardMath.waveAngle(primary, wave, seed);
        // Include the plate's angular width so no indivisible section can span the traversal lane.
        double cellGap = Math.asin(Math.min(.99, Math.hypot(w, d) * .5 / radius));
        if (HazardMath.dysonGap(a, gap, HazardMath.GAP_HALF_ANGLE + cellGap)) return null;
        // Before its start, wave 0 rises over 40 ticks and later waves over 14; local -20 on wave
        // 0 gives smooth(.5).
        double rise = local < 0 ? CinematicMath.smooth(1 + local / (wave == 0 ? 40 : 14)) : 1;
        return new Cell(x, z, w, d, Math.max(.05, HEIGHT * rise));
    }

    public static boolean active(double active, int wave, long seed) {
        return active >= HazardMath.waveStart(seed, wave);
    }

    public static boolean intersects(Cell cell, double x, double z, double margin) {
        // A null cell never intersects.
        return cell != null && Math.abs(x - cell.x) <= cell.w / 2 + margin
            && Math.abs(z - cell.z) <= cell.d / 2 + margin;
    }
}
