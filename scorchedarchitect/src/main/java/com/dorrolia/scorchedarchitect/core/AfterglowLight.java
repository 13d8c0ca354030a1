package com.dorrolia.scorchedarchitect.core;

/** Blends an afterglow colour toward a luminance-based tint as peace rises, damped by block cover. */
public final class AfterglowLight {

    private AfterglowLight() {}

    /** Returns the tinted RGB for one afterglow. Peace, sky and cover are clamped to [0, 1]. */
    public static double[] tint(double red, double green, double blue,
                                double peace, double sky, double cover) {
        // Heavy cover damps the blend: cover 1.0 leaves 18% of the peace value, so peace 1.0 under
        // full cover gives calmness 0.18.
        double calmness = clamp(peace) * Math.max(0.15, 1.0 - clamp(cover) * 0.82);
        // Rec. 709 luma weights.
        double luminance = red * 0.2126 + green * 0.7152 + blue * 0.0722;
        double exposure = clamp(sky);
        double warmth = luminance * (0.66 + 0.10 * exposure) * calmness;
        double greenPhase = luminance * (0.70 + 0.18 * exposure) * calmness;
        double coolness = Math.min(1.0, luminance * 1.16 + 0.035) * calmness;
        // Calmness 0 returns the input colour unchanged; calmness 1 replaces it entirely with the
        // luminance-derived tint.
        return new double[] {
                red * (1.0 - calmness) + warmth,
                green * (1.0 - calmness) + greenPhase,
                blue * (1.0 - calmness) + coolness
        };
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
