package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The ticks in a signature's timeline where the boss hangs, commits and makes contact.
 *
 * <p>Each of these is a pure function of (attack, timing, age).
 */
public final class BeatCues {
    public enum Cue {HANG, COMMIT, CONTACT}

    /**
     * One cue tick.
     *
     * @param hand which hand moves this tick, 0 when neither does
     */
    public record Event(Cue cue, int hand, int beat) {}

    private BeatCues() {}

    /** The tick the boss hangs at the apex: 78% through the wind-up, for every attack. */
    public static int hangTick(Attack.Timing t) {
        // A wind-up of 40 hangs at tick round(31.2) = 31.
        return (int) Math.round(t.windup() * 0.78);
    }

    public static boolean slam(Attack a) {
        Choreography.Body b = Choreography.of(a).body();
        return b == Choreography.Body.SLAM || b == Choreography.Body.HEAVE;
    }

    /** Every cue due this tick. */
    public static List<Event> at(Attack a, Attack.Timing t, int age) {
        List<Event> out = new ArrayList<>(3);
        // Returns an empty list rather than null. FIRE_STORM never produces cues.
        if (a == null || a == Attack.NONE || t.total() <= 0 || a == Attack.FIRE_STORM) return out;

        // Wind-ups under 8 ticks get no hang. The hang reports hand 0 and beat 0.
        if (t.windup() >= 8 && age == hangTick(t)) out.add(new Event(Cue.HANG, 0, 0));

        Choreography.Script s = Choreography.of(a);
        Choreography.Beats beats = s.beats();
        int end = t.windup() + t.active();
        for (int k = 0; k < beats.count(); k++) {
            // Alternating scripts produce cues for hands 0 and 1; all others only for hand 0.
            for (int hand = 0; hand < (beats.alternate() ? 2 : 1); hand++) {
                int commit = t.windup() + (int) Math.round(beats.time(k, hand));
                // A commit at or past the end of the active phase is dropped together with its
                // contact.
                if (commit >= end) continue;
                if (age == commit) out.add(new Event(Cue.COMMIT, hand, k));

                // Contact comes rise ticks after the commit, 2 more for main sword moves. Only
                // slam or heave bodies and main sword moves report it.
                int contact = commit + (int) Math.round(s.rise()) + (SwordAction.main(a) ? 2 : 0);
                if (age == contact && contact < end && (slam(a) || SwordAction.main(a))) {
                    out.add(new Event(Cue.CONTACT, hand, k));
                }
            }
        }
        return out;
    }
}
