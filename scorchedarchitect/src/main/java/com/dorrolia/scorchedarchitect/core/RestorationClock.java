/*
 * Smooths a server-reported age into a value that moves a little each tick toward a target 8 ahead
 * of the report, capped at 400; once completion is reported, the target becomes 465 until the next
 * start or reset. Call accept on each report, tick once per tick, and use sample with a
 * partial-tick fraction to blend between the last two ticks.
 */
package com.dorrolia.scorchedarchitect.core;

/**
 * Spring-like clock that trails a reported progress value, easing toward it,
 * and runs on to its end once completion is reported.
 */
public final class RestorationClock {
    private double previous;
    private double current;
    private double target;
    private double speed;
    private boolean complete;

    public void start(double serverAge, boolean isComplete) {
        previous = current = Math.max(0.0, Math.min(400.0, serverAge));
        target = speed = 0.0;
        complete = false;
        accept(serverAge, isComplete);
    }

    public void accept(double serverAge, boolean isComplete) {
        complete |= isComplete;
        target = Math.max(target, Math.min(400.0, Math.max(0.0, serverAge) + 8.0));
        if (complete) {
            target = 465.0;
        }
    }

    public void tick() {
        previous = current;
        double remaining = Math.max(0.0, target - current);
        double desired = complete && current >= 400.0
                ? 1.0 : Math.min(1.6, remaining * 0.10);
        // Speed moves 22% of the way to desired each tick. For example, with 10 remaining, desired
        // is 1.0, so speed goes from 0 to 0.22.
        speed += (desired - speed) * 0.22;
        current += Math.min(remaining, Math.max(0.0, speed));
    }

    public double age() {
        return current;
    }

    public double sample(double partial) {
        double clamped = Math.max(0.0, Math.min(1.0, partial));
        return previous + (current - previous) * clamped;
    }

    public void reset() {
        previous = current = target = speed = 0.0;
        complete = false;
    }
}
