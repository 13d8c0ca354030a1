package com.dorrolia.scorchedarchitect.core;

/** Raw magnitude for fixed percentage-of-health mechanics. */
public final class MechanicDamage {
    public static final double LIGHT_FRACTION = 0.25;
    public static final double HEAVY_FRACTION = 1.0 / 3.0;

    private MechanicDamage() {
    }

    /**
     * Calculates a pre-defense target from the target's health. Severity
     * linearly grades between the two fractions; zero or invalid health/severity
     * inflicts nothing.
     */
    public static float target(double health, double severity, double light, double heavy) {
        if (!Double.isFinite(health) || !Double.isFinite(severity) || health <= 0.0 || severity <= 0.0) {
            return 0.0F;
        }
        // The fractions may arrive in either order; the smaller one is always the floor.
        double min = Math.min(light, heavy);
        double max = Math.max(light, heavy);
        // Severity at or below 0.12 gives the lighter fraction and at or above 0.65 the heavier.
        // Example: health 120 at severity 0.385 is halfway, giving 120 × 0.2917 = 35.
        double strength = Math.max(0.0, Math.min(1.0, (severity - 0.12) / 0.53));
        return (float)(health * (min + (max - min) * strength));
    }

    /** Largest value {@link #target} can produce for the given health and fractions. */
    public static float ceiling(double health, double light, double heavy) {
        return (float)(health * Math.max(light, heavy));
    }
}
