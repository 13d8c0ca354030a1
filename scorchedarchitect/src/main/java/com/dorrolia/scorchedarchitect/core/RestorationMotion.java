/*
 * Gives the timing and camera path of a restoration scene: a 60-tick reveal followed by 400 ticks
 * of motion. sceneAge limits a scene's age to its progress until the scene completes. camera turns
 * an eased 400-tick fraction and a dimensions point into a camera shot. The z of that point
 * selects the framing: custom, case 4, or the default orbit.
 */
package com.dorrolia.scorchedarchitect.core;

public final class RestorationMotion {
    /**
     * SCENE_DURATION is 460. CUSTOM is compared against the rounded z of the dimensions passed to
     * camera.
     */
    public static final int REVEAL = 60, SCENE_DURATION = REVEAL + 400, CUSTOM = -1;

    private RestorationMotion() { }

    /** Completed scenes use the predicted age; otherwise it is clamped to the progress. */
    public static double sceneAge(double predicted, double progress, boolean completed) {
        // Example: predicted 100, progress 50, not completed gives min(100, min(400, 62)) = 62.
        // The result never exceeds 400 and never goes below 0.
        return completed ? predicted
                : Math.max(0, Math.min(predicted, Math.min(400, progress + 12)));
    }

    public static CameraShots.Shot camera(double ticks, CinematicMath.Point dimensions) {
        double t = MotionCurves.ease(ticks / 400.0);
        // Here z acts only as a selector, while x and y give the footprint width and height.
        if (Math.round(dimensions.z()) == CUSTOM) {
            double wide = Math.max(4, Math.abs(dimensions.x())), tall = Math.max(4, Math.abs(dimensions.y()));
            // The orbit distance is 1.75 * wide + 0.6 * tall, kept within [12, 220]. For wide 20
            // and tall 10 that gives 35 + 6 = 41.
            double a = -0.45 + 0.8 * t, d = Math.min(220, Math.max(12, 1.75 * wide + 0.6 * tall));
            return new CameraShots.Shot(new CinematicMath.Point(d * Math.sin(a), 4.0 + tall * (0.5 + 0.25 * t),
                    -d * Math.cos(a)), new CinematicMath.Point(0, tall * (0.3 + 0.12 * t), 0), 72, 0, 0);
        }
        // Non-custom shots treat x as a radius of at least 100 and y as a height of at least 30.
        double radius = Math.max(100, Math.abs(dimensions.x())), height = Math.max(30, Math.abs(dimensions.y()));
        // Case 4 swings around the origin at up to 215 blocks while looking at a fixed point.
        if (Math.round(dimensions.z()) == 4) {
            double a = 0.48 + 0.65 * t, d = Math.min(215, 0.94 * radius);
            return new CameraShots.Shot(new CinematicMath.Point(d * Math.cos(a), 86 + 24 * t, d * Math.sin(a)),
                    new CinematicMath.Point(30, 29, 12), 86, 0, 0);
        }
        // The default orbit sits 1.1 * radius away, capped at 245; a radius of 100 gives 110.
        double a = -0.5 + 0.9 * t, d = Math.min(245, 1.1 * radius);
        return new CameraShots.Shot(new CinematicMath.Point(d * Math.sin(a), 24 + height * (0.08 + 0.14 * t),
                -d * Math.cos(a)), new CinematicMath.Point(0, height * (0.2 + 0.18 * t), 10), 82, 0, 0);
    }
}
