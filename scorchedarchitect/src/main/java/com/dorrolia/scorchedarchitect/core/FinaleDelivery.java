package com.dorrolia.scorchedarchitect.core;

/** Rules for a boss finale shared by every viewer without changing who owns the camera. */
public final class FinaleDelivery {
    public static final int MUSIC_FADE_TICKS = 60;
    /**
     * 24 and 80 equal FinaleMath.ROAR and NOVA_START.
     */
    private static final int[] CUES = {24, 60, 80};
    private FinaleDelivery() {}

    public static int cueCount() { return CUES.length; }
    public static int cueTick(int index) { return CUES[index]; }
    public static float cuePitch(int index) { return 1.0f; }
    /**
     * True only for the step that passes the cue, so each cue plays once per advancing timeline.
     * An out-of-range index is false.
     */
    public static boolean crossed(int before, int current, int cue) {
        return cue >= 0 && cue < CUES.length && before < CUES[cue] && current >= CUES[cue];
    }
    public static boolean nearby(double dx, double dy, double dz, double radius) {
        if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)) return false;
        // Horizontal reach is the radius plus a 24-block margin. The vertical window is 8 below to
        // 120 above.
        return Math.hypot(dx, dz) <= radius + 24.0 && dy >= -8.0 && dy <= 120.0;
    }
    public static boolean viewer(boolean alive, boolean spectator, boolean sameDimension,
                                 boolean participant, boolean nearby) {
        // Spectators are excluded even if they took part.
        return alive && !spectator && sameDimension && (participant || nearby);
    }
    /** Whether the local player camera should be restored while a cinematic is still running. */
    public static boolean recoverPlayerCamera(CinematicKind cinematic, boolean localCameraIsPlayer,
                                              boolean localAlive, double cameraAge, int duration) {
        // Applies only while cameraAge lies in [0, duration).
        return cinematic != null && localCameraIsPlayer && localAlive &&
            cameraAge >= 0.0 && cameraAge < duration;
    }
}
