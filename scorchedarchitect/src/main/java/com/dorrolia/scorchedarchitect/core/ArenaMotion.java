package com.dorrolia.scorchedarchitect.core;

/** Deterministic orbiting movement around a centre point. */
public final class ArenaMotion {
    private ArenaMotion() {}

    /** Moves at up to one block per call toward a rotating point eleven to sixteen blocks from the centre. */
    public static CinematicMath.Point next(CinematicMath.Point current, CinematicMath.Point boss,
                                           CinematicMath.Point player, int sequence, double metersPerTick) {
        double angle = Math.atan2(player.z() - boss.z(), player.x() - boss.x());
        // Even sequences aim about 64 degrees one way around the boss from the player's bearing,
        // odd sequences the other way.
        angle += ((sequence & 1) == 0 ? 1 : -1) * 1.12;
        // The distance cycles 11, 13.5, 16 with the sequence.
        double distance = 11.0 + Math.floorMod(sequence, 3) * 2.5;
        CinematicMath.Point target = boss.add(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
        double dx = target.x() - current.x(), dz = target.z() - current.z();
        double length = Math.hypot(dx, dz);
        // Within 0.01 of the target the position holds, though y still snaps to the boss height.
        if (length < 0.01) return new CinematicMath.Point(current.x(), boss.y(), current.z());
        // Speed is clamped to 0..1 and never exceeds the remaining distance, so the move cannot
        // overshoot; negative speeds give no movement.
        double step = Math.min(Math.max(0.0, Math.min(1.0, metersPerTick)), length);
        return new CinematicMath.Point(current.x() + dx / length * step, boss.y(),
                current.z() + dz / length * step);
    }
}
