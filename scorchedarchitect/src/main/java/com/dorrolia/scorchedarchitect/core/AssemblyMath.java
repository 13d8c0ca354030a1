/*
 * Intro and death timelines for mesh groups: crown_root and orbit_shards arrive late and slide
 * into place while other groups start assembled; disintegration is staggered by arrival, and peace
 * ramps after release.
 */
package com.dorrolia.scorchedarchitect.core;

public final class AssemblyMath {
    public static final int INTRO_TICKS = 440, DEATH_TICKS = 640;
    public static final int DEATH_ROAR = 24;
    public static final int RELEASE_TICK = 350;
    private AssemblyMath() {}

    public static final String[] GROUPS = { "spire_mesh", "lower_ribs", "core_cage",
            "left_upper_mesh", "right_upper_mesh", "left_hand_mesh", "right_hand_mesh",
            "crown_root", "orbit_shards" };

    public static int arrival(String group) {
        return group.equals("crown_root") || group.equals("orbit_shards") ? 36 : 0;
    }

    public static double assembly(String group, double age) {
        // The argument runs from 0 to 1 between ticks 36 and 140; every other group reports 1.
        return group.equals("crown_root") || group.equals("orbit_shards")
                ? CinematicMath.smooth((age - 36) / 104) : 1;
    }

    public static double headY(double age) {
        // The head starts 72 above its seated height and descends as crown_root assembles.
        return 18.625 + ThroneMath.bodyY(age) + 72 * (1 - assembly("crown_root", age));
    }

    public static CinematicMath.Point offset(String group, double age) {
        if (group.equals("crown_root"))
            return new CinematicMath.Point(0, 72 * (1 - assembly(group, age)), 0);
        if (group.equals("orbit_shards"))
            return new CinematicMath.Point(0, -20.5 * (1 - CinematicMath.smooth((age - 140) / 72)), 0);
        return new CinematicMath.Point(0, 0, 0);
    }

    public static double disintegrate(String group, double age) {
        // The delay is 84 plus 30% of arrival, so crown and shards start at 94.8 and the others at
        // 84, each lasting 62 ticks.
        return CinematicMath.smooth(
                (age - 84 - Math.min(80, arrival(group) * .3)) / 62);
    }

    /**
     * A crown or eye offset {@code y} above the torso pivot, carried by the seated torso's
     * rotation (pitch, then yaw, then roll, as RigTransforms applies them).
     */
    public static CinematicMath.Point underSeat(double y, double pitch, double yaw, double roll) {
        return RigTransforms.rotate(new CinematicMath.Point(0, y, 0), new HandArticulation.Rotation(pitch, yaw, roll));
    }

    public static double peace(double age) {
        // Ramps over ticks 350 to 430.
        return CinematicMath.smooth((age - RELEASE_TICK) / 80);
    }
}
