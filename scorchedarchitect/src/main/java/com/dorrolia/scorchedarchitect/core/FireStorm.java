package com.dorrolia.scorchedarchitect.core;

import java.util.UUID;

/** Orbital geometry for the four-ring celestial storm. */
public final class FireStorm {
    public static final int CINEMATIC = 180;
    public static final int WINDUP = 240;
    public static final int ACTIVE = 600;
    public static final int WALLS = 4;
    public static final double HALF_WIDTH = 1.5;
    public static final double HEIGHT = 16.0;
    public static final double FLIGHT_RADIUS = 12.5;
    public static final int ECHO_CYCLE = 940;
    public static final int ECHO_WARNING = 620;
    public static final int ECHO_START = 680;
    public static final int CYCLE = 1_880;
    public static final int PYRE_START = 20;
    public static final int WARD_START = 158;
    public static final int COUNTER_START = 311;
    private static final int TRIAL_PAUSE = 600;
    private static final int MOVING_TICKS = 340;
    public static final double ECHO_HALF_WIDTH = 0.60;
    public static final int JUMP_AT = 42;
    public static final int JUMP_CUE = JUMP_AT - 7;
    public static final int JUMP_INTERVAL = 30;
    private FireStorm() {}

    public static double radius(int wall, double arenaRadius) {
        // At arena radius 46 the rings sit at 14, 23, 32 and 41. Smaller arenas shrink them
        // proportionally, for example 7 at radius 23. Larger arenas do not enlarge them.
        return (14 + wall * 9) * Math.min(1.0, arenaRadius / 46.0);
    }

    /** Radius of the safe core inside the inner ring, kept clear of the wall's half width. */
    public static double flightRadius(double arenaRadius) {
        // At full size this is 12.5, matching FLIGHT_RADIUS.
        return Math.max(0.0, radius(0, arenaRadius) - HALF_WIDTH);
    }

    public static boolean insideCore(double x, double z, double arenaRadius) {
        return Math.hypot(x, z) < flightRadius(arenaRadius);
    }

    /** Gap angle for one ring at the encounter phase. */
    public static double gapAngle(int wall, double age) {
        double[] offsets = {0.0, 1.35, -1.35, Math.PI};
        // Gaps sway by 0.66 rad with a period of 680 maze-clock ticks. Even and odd rings swing in
        // opposite directions.
        return offsets[wall] + Math.sin(mazeClock(age) * Math.PI * 2.0 / 680.0)
            * (wall % 2 == 0 ? 1 : -1) * 0.66;
    }

    public static double gapHalf(int wall, double arenaRadius) {
        // Angle of a 4.5-block half chord, capped at asin(0.65) on small rings. For example,
        // radius 14 gives asin(0.321), about 0.33 rad.
        return Math.asin(Math.min(0.65, 4.5 / radius(wall, arenaRadius)));
    }

    public static boolean opening(int wall, double angle, double age, double arenaRadius) {
        // The two inner rings additionally require the primary gap.
        return CelestialHazards.pairedGap(angle, gapAngle(wall, age), gapHalf(wall, arenaRadius))
            && (wall >= 2 || Math.abs(HazardMath.wrap(angle - gapAngle(wall, age))) < gapHalf(wall, arenaRadius));
    }

    /** Maze chambers keep rotating; the active trial freezes them for 30 seconds. */
    public static double mazeClock(double age) {
        double cycles = Math.floor(Math.max(0.0, age) / ECHO_CYCLE);
        double cycleAge = Math.max(0.0, age) % ECHO_CYCLE;
        // Within each 940-tick cycle the clock stops from tick 20 to 620, so every cycle adds 340.
        // For example, age 1000 gives 340 + 60 - 40 = 360.
        return cycles * MOVING_TICKS + cycleAge - Math.max(0.0, Math.min(TRIAL_PAUSE, cycleAge - PYRE_START));
    }

    /** Returns whether an echo scythe currently occupies its visible curve. */
    public static boolean echoHit(double x, double z, double y, double age, int wall,
                                  double arenaRadius, long seed) {
        double r = CelestialHazards.breakerRadius(age, wall);
        double phase = Math.atan2(z, x);
        // Walls start 56 ticks apart. A body counts only in a one-block height band and within 0.4
        // of the ring.
        return age >= wall * 56 && y >= -0.25 && y <= 0.75 &&
            r >= 3.0 && r <= arenaRadius + 2.0 &&
            Math.abs(Math.hypot(x, z) - r) < 0.39999999999999997 &&
            !CelestialHazards.pairedGap(phase, CelestialHazards.breakerGapAngle(wall, 0.0, seed), 0.475);
    }

    /**
     * Zero at tick 680 of each cycle and negative before it.
     */
    public static int echoAge(int age) { return Math.floorMod(age, ECHO_CYCLE) - ECHO_START; }

    public static boolean echo(int age, double arenaRadius) {
        int e = echoAge(age);
        // Includes a 60-tick warning before the active span.
        return e >= -60 && e < CelestialHazards.breakerActiveTicks(arenaRadius);
    }

    /** Seed that changes once per echo cycle. */
    public static long echoSeed(UUID trial, int age) {
        // Stays constant within each 940-tick block.
        return trial.getMostSignificantBits() ^ trial.getLeastSignificantBits() ^ ((long) age / ECHO_CYCLE) * 7_919L;
    }

    /**
     * The closing fire tide: everything beyond the returned radius is fire. It stands while the
     * maze clock is paused for trials (beats 0 to 620 of each 940-tick cycle) and moves while the
     * maze turns (beats 620 to 940). It starts 2 blocks past the arena edge, and each move ends on
     * the inner face of the next ring out, taking that ring: ring 3, then 2, then 1. Ring 0 and
     * the core are never taken.
     */
    public static double tide(double stormAge, double arenaRadius) {
        double age = Math.max(0.0, stormAge);
        int cycle = (int) Math.min(TIDE_RINGS, Math.floor(age / ECHO_CYCLE));
        if (cycle >= TIDE_RINGS) return tideStop(TIDE_RINGS, arenaRadius);
        double beat = age - cycle * (double) ECHO_CYCLE;
        double from = tideStop(cycle, arenaRadius);
        double to = tideStop(cycle + 1, arenaRadius);
        return from + (to - from) * MotionCurves.ease((beat - TRIAL_PAUSE - PYRE_START) / (ECHO_CYCLE - TRIAL_PAUSE - PYRE_START));
    }

    /** Whether the tide is moving: during the turning beats of the first three cycles. */
    public static boolean tideMoving(double stormAge, double arenaRadius) {
        double age = Math.max(0.0, stormAge);
        return age < TIDE_RINGS * (double) ECHO_CYCLE && age % ECHO_CYCLE >= TRIAL_PAUSE + PYRE_START;
    }

    /** Whether a ring still stands, i.e. the tide has not yet finished the move that takes it. */
    public static boolean standing(int wall, double stormAge, double arenaRadius) {
        return wall < WALLS - Math.min(TIDE_RINGS, Math.floor(Math.max(0.0, stormAge) / ECHO_CYCLE));
    }

    /** True on the tick a move completes and a ring is taken: storm ticks 940, 1880 and 2820. */
    public static boolean tideTakesRing(int stormAge) {
        return stormAge > 0 && stormAge % ECHO_CYCLE == 0 && stormAge / ECHO_CYCLE <= TIDE_RINGS;
    }

    /** Trial ground: the maze floor outside the safe core and inside the arena. */
    public static boolean trialGround(double distance, double arenaRadius) {
        return distance >= flightRadius(arenaRadius) && distance <= arenaRadius;
    }

    /**
     * Ticks before the tide reaches a player standing {@code distance} from the centre: 0 when it
     * already has, Integer.MAX_VALUE when it never will.
     */
    public static int roomTicks(double distance, int age, double arenaRadius) {
        if (distance >= tide(age, arenaRadius)) return 0;
        if (distance < tideStop(TIDE_RINGS, arenaRadius)) return Integer.MAX_VALUE;
        int start = Math.max(0, age);
        // The tide only moves inward, so the first tick past the player's distance is found by
        // stepping to the move that crosses it and then through that move.
        int cycle = Math.min(TIDE_RINGS - 1, start / ECHO_CYCLE);
        while (cycle < TIDE_RINGS - 1 && distance < tideStop(cycle + 1, arenaRadius)) cycle++;
        for (int t = Math.max(start, cycle * ECHO_CYCLE + TRIAL_PAUSE + PYRE_START); t <= (cycle + 1) * ECHO_CYCLE; t++) {
            if (distance >= tide(t, arenaRadius)) return t - age;
        }
        return Integer.MAX_VALUE;
    }

    private static final int TIDE_RINGS = 3;

    /** The tide's radius after {@code taken} moves: past the arena edge, then each ring's inner face. */
    private static double tideStop(int taken, double arenaRadius) {
        if (taken <= 0) return Math.max(arenaRadius, radius(WALLS - 1, arenaRadius) + HALF_WIDTH) + 2.0;
        return radius(WALLS - taken, arenaRadius) - HALF_WIDTH;
    }

    public static boolean hit(double x, double y, double z, double age, double arenaRadius) {
        // Nothing inside the safe core or outside 0 to 16 in height is hit.
        if (y < 0.0 || y > HEIGHT || insideCore(x, z, arenaRadius)) return false;
        double distance = Math.hypot(x, z), angle = Math.atan2(z, x);
        for (int i = 0; i < WALLS; i++) {
            if (Math.abs(distance - radius(i, arenaRadius)) <= HALF_WIDTH
                && !opening(i, angle, age, arenaRadius)) return true;
        }
        return false;
    }
}
