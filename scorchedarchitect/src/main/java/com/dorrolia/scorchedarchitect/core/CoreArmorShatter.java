/*
 * Models the 44 core armor tiles as a centre plus outward axis normal. Once the core breaks, each
 * tile pops along its normal, then interpolates toward an orbit point supplied in model space
 * while spinning. Tile index staggers the release. Finale phases freeze the age at ORBIT_TICK and
 * shrink the pieces.
 */
package com.dorrolia.scorchedarchitect.core;

/** Armor tiles of the core and their break-to-orbit motion. */
public final class CoreArmorShatter {
    public static final int BREAK_TICK = 60;
    /**
     * With the largest stagger of 4.8 ticks, travel's input reaches 1 at age 140.8, just before
     * this tick.
     */
    public static final int ORBIT_TICK = 144;
    /**
     * Matches the TILES rows: 12 front, 12 back, 6 per side, 4 bottom and 4 top.
     */
    public static final int PIECES = 44;

    private CoreArmorShatter() {}


    /**
     * Rows are {x, y, z, nx, ny, nz}; each normal is a unit axis vector pointing away from the
     * core.
     */
    private static final double[][] TILES = {
            {-1.84375, 8.96875, 2.1875, 0.0, 0.0, 1.0}, {-0.65625, 8.96875, 2.1875, 0.0, 0.0, 1.0}, {0.65625, 8.96875, 2.1875, 0.0, 0.0, 1.0}, {1.84375, 8.96875, 2.1875, 0.0, 0.0, 1.0},
            {-1.78125, 10.28125, 2.1875, 0.0, 0.0, 1.0}, {-0.59375, 10.28125, 2.1875, 0.0, 0.0, 1.0}, {0.59375, 10.28125, 2.1875, 0.0, 0.0, 1.0}, {1.78125, 10.28125, 2.1875, 0.0, 0.0, 1.0},
            {-1.71875, 11.8125, 2.1875, 0.0, 0.0, 1.0}, {-0.53125, 11.8125, 2.1875, 0.0, 0.0, 1.0}, {0.53125, 11.8125, 2.1875, 0.0, 0.0, 1.0}, {1.71875, 11.8125, 2.1875, 0.0, 0.0, 1.0},
            {-1.84375, 8.96875, -1.5, 0.0, 0.0, -1.0}, {-0.65625, 8.96875, -1.5, 0.0, 0.0, -1.0}, {0.65625, 8.96875, -1.5, 0.0, 0.0, -1.0}, {1.84375, 8.96875, -1.5, 0.0, 0.0, -1.0},
            {-1.78125, 10.28125, -1.5, 0.0, 0.0, -1.0}, {-0.59375, 10.28125, -1.5, 0.0, 0.0, -1.0}, {0.59375, 10.28125, -1.5, 0.0, 0.0, -1.0}, {1.78125, 10.28125, -1.5, 0.0, 0.0, -1.0},
            {-1.71875, 11.8125, -1.5, 0.0, 0.0, -1.0}, {-0.53125, 11.8125, -1.5, 0.0, 0.0, -1.0}, {0.53125, 11.8125, -1.5, 0.0, 0.0, -1.0}, {1.71875, 11.8125, -1.5, 0.0, 0.0, -1.0},
            {-2.25, 8.96875, 1.375, -1.0, 0.0, 0.0}, {-2.25, 8.96875, -0.34375, -1.0, 0.0, 0.0},
            {-2.25, 10.28125, 1.28125, -1.0, 0.0, 0.0}, {-2.25, 10.28125, -0.4375, -1.0, 0.0, 0.0},
            {-2.25, 11.8125, 1.1875, -1.0, 0.0, 0.0}, {-2.25, 11.8125, -0.53125, -1.0, 0.0, 0.0},
            {2.25, 8.96875, 1.375, 1.0, 0.0, 0.0}, {2.25, 8.96875, -0.34375, 1.0, 0.0, 0.0},
            {2.25, 10.28125, 1.28125, 1.0, 0.0, 0.0}, {2.25, 10.28125, -0.4375, 1.0, 0.0, 0.0},
            {2.25, 11.8125, 1.1875, 1.0, 0.0, 0.0}, {2.25, 11.8125, -0.53125, 1.0, 0.0, 0.0},
            {-1.0625, 8.5, 1.203125, 0.0, -1.0, 0.0}, {-1.0625, 8.5, -0.515625, 0.0, -1.0, 0.0},
            {1.0625, 8.5, 1.203125, 0.0, -1.0, 0.0}, {1.0625, 8.5, -0.515625, 0.0, -1.0, 0.0},
            {-1.0625, 12.5, 1.203125, 0.0, 1.0, 0.0}, {-1.0625, 12.5, -0.515625, 0.0, 1.0, 0.0},
            {1.0625, 12.5, 1.203125, 0.0, 1.0, 0.0}, {1.0625, 12.5, -0.515625, 0.0, 1.0, 0.0}
    };

    /**
     * Valid indices are 0 to PIECES-1; anything else throws ArrayIndexOutOfBoundsException.
     */
    public static CinematicMath.Point center(int i) {
        double[] p = TILES[i];
        return new CinematicMath.Point(p[0], p[1], p[2]);
    }

    public static boolean broken(Phase phase, double age) {
        // && binds tighter, so finale phases count as broken regardless of age.
        return phase == Phase.CORE_EXPOSED && age >= BREAK_TICK || phase.finale();
    }

    /** Finale phases hold the age at the orbit tick. */
    public static double age(Phase phase, double age) { return phase.finale() ? ORBIT_TICK : age; }

    /** Falls from 1 to 0 over the 72 ticks after the break. */
    public static double follow(Phase phase, double age) {
        // Input runs from 0 at age 60 to 1 at age 132; finale phases give (144-60)/72, above 1.
        return 1 - CinematicMath.smooth((age(phase, age) - BREAK_TICK) / 72);
    }

    public static double scale(Phase phase, double age) {
        // COMPLETE is checked first, so it yields 0 even if it is also a finale phase.
        if (phase == Phase.COMPLETE) return 0;
        // Uses the raw age, not the held one: shrinking starts at 242 and its input reaches 1 at
        // 290.
        return phase.finale() ? 1 - CinematicMath.smooth((age - 242) / 48) : 1;
    }

    public static CinematicMath.Point orbit(int i, double clock, CinematicMath.Point arena) {
        // i/4 spans rings 0 to 10 with four slots each; i%3 offsets the clock by 0, 17 or 34.
        return FragmentMotion.orbit(i % 4, i / 4, 4, clock + 91 + (i % 3) * 17, arena);
    }

    public static CinematicMath.Point position(int i, double age, CinematicMath.Point orbitInModel) {
        CinematicMath.Point from = center(i);
        double[] p = TILES[i];
        // Tiles release up to 4.8 ticks apart in a repeating pattern of five.
        double delay = 1.2 * (i % 5);
        double t = Math.max(0, age - BREAK_TICK - delay);
        // Travel waits 8 ticks after release; its input reaches 1 at t=76.
        double travel = CinematicMath.smooth((t - 8) / 68);
        // The sine rises and falls back, peaking at 3.2 along the normal when the smoothed value
        // is 0.5.
        double pop = 3.2 * Math.sin(Math.PI * CinematicMath.smooth(t / 76));
        CinematicMath.Point burst = from.add(
                p[3] * pop,
                p[4] * pop + 0.55 * Math.sin(t * 0.09) * (1 - travel),
                p[5] * pop);
        return new CinematicMath.Point(
                burst.x() + (orbitInModel.x() - burst.x()) * travel,
                burst.y() + (orbitInModel.y() - burst.y()) * travel,
                burst.z() + (orbitInModel.z() - burst.z()) * travel);
    }

    public static CinematicMath.Point spin(int i, double age, double clock) {
        // Spin starts 2 ticks after each tile's release and ramps over 28 ticks.
        double release = CinematicMath.smooth((age - BREAK_TICK - 2 - 1.2 * (i % 5)) / 28);
        // Distinct frequencies and per-index phases per axis keep tiles from tumbling in sync.
        return new CinematicMath.Point(
                Math.sin(clock * 0.029 + i * 1.7) * 2.8 * release,
                Math.sin(clock * 0.023 + i * 0.9) * 3.1 * release,
                Math.sin(clock * 0.031 + i * 2.1) * 2.5 * release);
    }
}
