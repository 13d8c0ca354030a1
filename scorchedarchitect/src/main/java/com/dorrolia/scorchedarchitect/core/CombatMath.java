package com.dorrolia.scorchedarchitect.core;

/** Pure predicates for the boss fight. */
public final class CombatMath {
    public static final double PURGE_RADIUS = 9.0;
    public static final double PURGE_HEIGHT = 30.0;
    public static final double CAMP_RADIUS = 7.0;
    public static final double PULSE_SPEED = 0.65;
    public static final double PULSE_WIDTH = 1.2;
    public static final float GUARDED_CORE_MULTIPLIER = 0.35f;
    public static final float GUARDED_LIMB_MULTIPLIER = 0.65f;
    public static final int CAMP_TICKS = 60;

    private CombatMath() {}

    /** Inclusive cylinder test around the purge column. */
    public static boolean purge(double dx, double dz, double feetY) {
        // The bounds are inclusive on both the radius and the height range, -3 to 30.
        return Math.hypot(dx, dz) <= PURGE_RADIUS && feetY >= -3.0 && feetY <= PURGE_HEIGHT;
    }

    /**
     * Negative travel gives radius 0. For example, 20 ticks gives 13 blocks.
     */
    public static double pulseRadius(double travelTicks) { return Math.max(0, travelTicks * PULSE_SPEED); }

    /** True when the expanding ring passes through a position near ground level. */
    public static boolean pulse(double dx, double dz, double feetY, double travelTicks, double arenaRadius) {
        double distance = pulseRadius(travelTicks);
        // The ring stops hitting once it passes 2 blocks beyond the arena. It covers a band 2.4
        // wide around the radius, and only for feet below 0.95.
        return distance <= arenaRadius + 2.0 && feetY >= -2.0 && feetY < 0.95 && Math.abs(Math.hypot(dx, dz) - distance) <= PULSE_WIDTH;
    }

    public static boolean exposed(Attack attack, double stateTicks, Attack.Timing timing) {
        // ECLIPSE_LOCK opens its window right after windup; other attacks open after the active
        // phase. The window always closes before total.
        return attack != Attack.NONE && stateTicks >= timing.windup()
            + (attack == Attack.ECLIPSE_LOCK ? 0 : timing.active()) && stateTicks < timing.total();
    }

    /** Eases in over five ticks after the active phase and out over the final eight ticks. */
    public static double recoveryLowering(double stateTicks, Attack.Timing timing) {
        // This is 0 at the end of the active phase and reaches 1 five ticks later.
        double rise = (stateTicks - timing.windup() - timing.active()) / 5.0;
        // This is 1 at eight ticks before total and 0 at total.
        double settle = (timing.total() - stateTicks) / 8.0;
        return CinematicMath.smooth(rise) * CinematicMath.smooth(settle);
    }
}
