/*
 * Interpolates a six-channel pose (x, y, z, pitch, yaw, roll) through keys with strictly
 * increasing ticks. sample(tick) picks a segment, then evaluates each channel with a cubic Hermite
 * curve. The inner tangents come from slope, a weighted harmonic mean of the neighbouring secants.
 * A tangent becomes zero at a local peak or plateau, so monotone runs of keys stay monotone.
 * Angles are interpolated as plain numbers.
 */
package com.dorrolia.scorchedarchitect.core;

/// Cubic Hermite pose track with monotone tangents and zero slope at the
/// first and last key.
public final class PoseTrack {
    private final Key[] keys;

    public record Key(double tick, CinematicMath.Point at,
                      HandArticulation.Rotation rotation) { }

    public PoseTrack(Key... keys) {
        if (keys.length < 2) throw new IllegalArgumentException("A motion needs two poses");
        // Copying the array lets the caller reuse it without changing the track.
        this.keys = keys.clone();
        for (int i = 1; i < keys.length; i++) {
            if (keys[i].tick <= keys[i - 1].tick) {
                throw new IllegalArgumentException("Pose times must increase");
            }
        }
    }

    public static Key key(double tick, double x, double y, double z,
                          double pitch, double yaw, double roll) {
        return new Key(tick, new CinematicMath.Point(x, y, z),
                new HandArticulation.Rotation(pitch, yaw, roll));
    }

    private double value(int key, int channel) {
        var k = keys[key];
        return switch (channel) {
            case 0 -> k.at.x(); case 1 -> k.at.y(); case 2 -> k.at.z();
            case 3 -> k.rotation.pitch(); case 4 -> k.rotation.yaw();
            default -> k.rotation.roll();
        };
    }

    private double slope(int key, int channel) {
        if (key == 0 || key == keys.length - 1) return 0.0;
        double h0 = keys[key].tick - keys[key - 1].tick;
        double h1 = keys[key + 1].tick - keys[key].tick;
        double d0 = (value(key, channel) - value(key - 1, channel)) / h0;
        double d1 = (value(key + 1, channel) - value(key, channel)) / h1;
        // Secants of opposite sign, or a flat side, mark a local extremum or plateau; a zero
        // tangent stops the curve overshooting it.
        if (d0 * d1 <= 0.0) return 0.0;
        double w0 = 2.0 * h1 + h0;
        double w1 = h1 + 2.0 * h0;
        // Example: with h0 = h1 = 1, d0 = 1 and d1 = 3, w0 = w1 = 3, giving 6 / (3 + 1) = 1.5
        // rather than the arithmetic 2.
        return (w0 + w1) / (w0 / d0 + w1 / d1);
    }

    private double sample(double tick, int index, int channel) {
        double h = keys[index + 1].tick - keys[index].tick;
        // Clamping u makes ticks before the first key return the first pose, and ticks after the
        // last key return the last pose.
        double u = Math.max(0.0, Math.min(1.0, (tick - keys[index].tick) / h));
        double u2 = u * u, u3 = u2 * u;
        return (2 * u3 - 3 * u2 + 1) * value(index, channel)
                + (u3 - 2 * u2 + u) * h * slope(index, channel)
                + (-2 * u3 + 3 * u2) * value(index + 1, channel)
                + (u3 - u2) * h * slope(index + 1, channel);
    }

    public WeaponRig.Pose sample(double tick) {
        // The scan never passes the last segment, so late ticks use that segment with u clamped to
        // 1.
        int index = 0;
        while (index < keys.length - 2 && tick > keys[index + 1].tick) index++;
        return new WeaponRig.Pose(new CinematicMath.Point(sample(tick, index, 0),
                sample(tick, index, 1), sample(tick, index, 2)),
                new HandArticulation.Rotation(sample(tick, index, 3),
                        sample(tick, index, 4), sample(tick, index, 5)), 1.0);
    }
}
