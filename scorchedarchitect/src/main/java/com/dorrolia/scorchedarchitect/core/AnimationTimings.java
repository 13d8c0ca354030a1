package com.dorrolia.scorchedarchitect.core;

/** Pure authored-tick and playback-rate mapping for model clips. */
public final class AnimationTimings {

    private AnimationTimings() {}

    /** Returns the authored source length, or zero for unknown clips. */
    public static int authoredTicks(String clip) {
        // A null clip throws from the string switch rather than returning zero.
        return switch (clip) {
            case "intro" -> 440;
            case "retaliation" -> 360;
            case "fire_storm" -> 240;
            case "desperation" -> 60;
            case "thermal_inversion" -> 70;
            case "death" -> 640;
            case "idle" -> 0;
            // Attack clips use their summed windup, active and recovery ticks; the first attack
            // whose clip name matches wins.
            default -> {
                for (Attack attack : Attack.values()) {
                    if (attack.clip().equals(clip)) yield attack.windup + attack.active + attack.recovery;
                }
                yield 0;
            }
        };
    }

    /** Ratio of authored to scheduled length, or 1.0 when either is not positive. */
    public static double playbackSpeed(String clip, int scheduledTicks) {
        int authored = authoredTicks(clip);
        // For example, 240 authored ticks scheduled over 120 ticks play at 2.0.
        return authored > 0 && scheduledTicks > 0 ? authored / (double) scheduledTicks : 1.0;
    }
}
