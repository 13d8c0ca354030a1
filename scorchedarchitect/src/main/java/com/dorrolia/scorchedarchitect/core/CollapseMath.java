package com.dorrolia.scorchedarchitect.core;

/** Pure pose envelopes for the defeat collapse. */
public final class CollapseMath {
    public static final int DURATION = 640, ROAR = 24, PLATFORM_TICK = 628, RELEASE_TICK = 350, COOLING_START = 254;

    /**
     * One conductor pose. Scales XZ and Y are separate so the core can shrink
     * more vertically than horizontally.
     */
    public record Pose(CinematicMath.Point offset, double pitch, double roll,
            double scaleXZ, double scaleY, boolean hidden) {}

    private CollapseMath() {
    }

    /** Core height in the local cage origin: rest 10.5, brief dip, rise, then slump. */
    public static double coreHeight(double t) {
        return 10.5 - 1.3 * CinematicMath.smooth(t / 30.0)
                + 6.8 * CinematicMath.smooth((t - 30) / 90.0)
                - 15.5 * CinematicMath.smooth((t - 148) / 125.0);
    }

    public static Pose pose(String group, double t) {
        // Strain ramps in over 28 ticks and eases out from tick 40.
        double strain = CinematicMath.smooth(t / 28.0) * (1 - CinematicMath.smooth((t - 40) / 32.0));
        if (group.equals("core_cage")) {
            double tremor = 0.055 * Math.sin(t * 0.31) * strain;
            double bulge = 0.15 * strain;
            // 254 equals COOLING_START. Keep the two in step.
            double hot = CinematicMath.smooth((t - 254) / 80.0);
            return new Pose(new CinematicMath.Point(0, coreHeight(t) - 10.5, 0),
                    0.035 * Math.sin(t * 0.19) * strain, 0, Math.max(0.18, 1 + tremor - bulge - 0.55 * hot),
                    Math.max(0.06, 1 + tremor - bulge - 0.94 * hot), false);
        }
        // floorMod gives a 0..16 tick stagger even for negative hashCode. String.hashCode is
        // fixed, so each group's stagger is the same every run.
        double delay = Math.floorMod(group.hashCode(), 17);
        double drift = CinematicMath.smooth((t - 42 - delay) / 84.0);
        double impact = CinematicMath.smooth((t - 142 - delay) / 92.0);
        double settle = CinematicMath.smooth((t - 234 - delay) / 80.0);
        int side = group.startsWith("right") ? -1 : group.startsWith("left") ? 1 : 0;
        // Groups named neither right nor left lean by sin(hash) * 0.8, somewhere in [-0.8, 0.8].
        double fall = side == 0 ? Math.sin(group.hashCode()) * 0.8 : side;
        double rise = group.equals("crown_root") ? 12.0 : 7.0;
        // The vertical offset ends at rise - (rise + 16) = -16 once drift and impact are both
        // complete.
        return new Pose(new CinematicMath.Point(
                fall * (12.0 * drift + 2.0 * impact),
                -1.2 * strain + rise * drift - (rise + 16.0) * impact,
                (Math.floorMod(group.hashCode(), 9) - 4) * drift),
                -0.07 * strain + drift * 0.26 + impact * (group.equals("crown_root") ? 1.6 : 0.92),
                fall * (-0.06 * strain + 0.2 * drift + 1.6 * impact),
                1.0 - 0.97 * settle, 1.0 - 0.97 * settle, t >= 328 + delay);
    }
}
