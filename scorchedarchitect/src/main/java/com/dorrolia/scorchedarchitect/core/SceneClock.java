package com.dorrolia.scorchedarchitect.core;

/** Pure tick arithmetic for server-authored cinematic beats played on client render time. */
public final class SceneClock {
    private SceneClock() {}

    /** A server tick can advance briefly, but paused or huge measured frames stay bounded. */
    public static double age(double start, long elapsed, double rate, int duration) {
        // Negative elapsed time counts as zero; the age is capped at duration + 20, e.g. 220 for a
        // 200-tick scene.
        return Math.min(Math.max(0, duration + 20.0), Math.max(0, start + Math.max(0, elapsed) * rate));
    }

    /** Track the current server rate, bounded against one noisy frame or timestamp. */
    public static double rate(double previous, long localDelta, long serverDelta, double error) {
        // With no local time elapsed the ratio is undefined, so the previous rate is kept.
        if (localDelta < 1) return previous;
        double observed = Math.max(.1, Math.min(1.2, (double) serverDelta / localDelta));
        // The error term nudges the rate by at most .14 and the result is blended 78/22 with the
        // old rate.
        double desired = Math.max(.08, Math.min(1.12, observed + Math.max(-.14, Math.min(.14, error * .012))));
        return Math.max(.08, Math.min(1.12, previous * .78 + desired * .22));
    }
}
