/*
 * Applies, combines, inverts and interpolates rotations stored as pitch, yaw and roll angles.
 * rotate turns about X, then Y, then Z. compose and inverse rotate the unit axes to build a
 * matrix, and fromColumns reads the angles back from it. slerp converts both ends to quaternions,
 * blends them, and rebuilds the matrix the same way.
 */
package com.dorrolia.scorchedarchitect.core;

/**
 * Pure rotation helpers using the order pitch, then yaw, then roll.
 */
public final class RigTransforms {
    private RigTransforms() {}

    public static CinematicMath.Point rotate(CinematicMath.Point p, HandArticulation.Rotation a) {
        double cosPitch = Math.cos(a.pitch());
        double sinPitch = Math.sin(a.pitch());
        double y = p.y() * cosPitch - p.z() * sinPitch;
        double z = p.y() * sinPitch + p.z() * cosPitch;

        double cosYaw = Math.cos(a.yaw());
        double sinYaw = Math.sin(a.yaw());
        double x = p.x() * cosYaw + z * sinYaw;
        z = -p.x() * sinYaw + z * cosYaw;

        double cosRoll = Math.cos(a.roll());
        double sinRoll = Math.sin(a.roll());
        return new CinematicMath.Point(x * cosRoll - y * sinRoll, x * sinRoll + y * cosRoll, z);
    }

    public static HandArticulation.Rotation compose(HandArticulation.Rotation outer, HandArticulation.Rotation inner) {
        // Each unit axis rotated by inner and then outer is one column of the combined matrix, so
        // inner is applied first.
        CinematicMath.Point x = rotate(rotate(new CinematicMath.Point(1, 0, 0), inner), outer);
        CinematicMath.Point y = rotate(rotate(new CinematicMath.Point(0, 1, 0), inner), outer);
        CinematicMath.Point z = rotate(rotate(new CinematicMath.Point(0, 0, 1), inner), outer);
        return fromColumns(x, y, z);
    }

    public static HandArticulation.Rotation inverse(HandArticulation.Rotation a) {
        CinematicMath.Point x = rotate(new CinematicMath.Point(1, 0, 0), a);
        CinematicMath.Point y = rotate(new CinematicMath.Point(0, 1, 0), a);
        CinematicMath.Point z = rotate(new CinematicMath.Point(0, 0, 1), a);
        // Regrouping the rotated axes' components transposes the matrix, and for a rotation the
        // transpose is its inverse.
        return fromColumns(new CinematicMath.Point(x.x(), y.x(), z.x()),
                new CinematicMath.Point(x.y(), y.y(), z.y()),
                new CinematicMath.Point(x.z(), y.z(), z.z()));
    }

    private static HandArticulation.Rotation fromColumns(CinematicMath.Point x, CinematicMath.Point y, CinematicMath.Point z) {
        // With roll applied after yaw and pitch, the X column's z component is -sin(yaw). Clamping
        // stops rounding from pushing asin past ±1.
        double yaw = Math.asin(Math.max(-1, Math.min(1, -x.z())));
        double pitch;
        double roll;
        if (Math.abs(Math.cos(yaw)) > 1.0e-7) {
            pitch = Math.atan2(y.z(), z.z());
            roll = Math.atan2(x.y(), x.x());
        } else {
            pitch = Math.atan2(-z.y(), y.y());
            roll = 0;
        }
        return new HandArticulation.Rotation(pitch, yaw, roll);
    }

    private static double[] quaternion(HandArticulation.Rotation r) {
        double px = r.pitch() / 2;
        double py = r.yaw() / 2;
        double pz = r.roll() / 2;
        double cx = Math.cos(px), sx = Math.sin(px);
        double cy = Math.cos(py), sy = Math.sin(py);
        double cz = Math.cos(pz), sz = Math.sin(pz);
        // These are the x, y, z and w components of the quaternion for the same pitch, yaw, roll
        // order that rotate uses.
        return new double[]{
                sx * cy * cz - cx * sy * sz,
                cx * sy * cz + sx * cy * sz,
                cx * cy * sz - sx * sy * cz,
                cx * cy * cz + sx * sy * sz
        };
    }

    public static HandArticulation.Rotation slerp(HandArticulation.Rotation from, HandArticulation.Rotation to,
                                                  double value) {
        // Fractions outside 0..1 return an end as it is, so there is no extrapolation.
        if (value <= 0.0) {
            return from;
        }
        if (value >= 1.0) {
            return to;
        }
        double[] start = quaternion(from);
        double[] end = quaternion(to);
        double dot = 0;
        for (int i = 0; i < 4; ++i) {
            dot += start[i] * end[i];
        }
        // q and -q are the same rotation, so negating the end gives the shorter arc.
        if (dot < 0) {
            dot = -dot;
            for (int i = 0; i < 4; ++i) {
                end[i] = -end[i];
            }
        }
        double keepStart = 1.0 - value;
        double keepEnd = value;
        // Near a dot of 1, sin(angle) approaches zero, so the linear weights are kept and the
        // normalization below corrects the length.
        if (dot < 0.9995) {
            double angle = Math.acos(Math.max(-1, Math.min(1, dot)));
            double sine = Math.sin(angle);
            keepStart = Math.sin((1.0 - value) * angle) / sine;
            keepEnd = Math.sin(value * angle) / sine;
        }
        double length = 0;
        for (int i = 0; i < 4; ++i) {
            start[i] = keepStart * start[i] + keepEnd * end[i];
            length += start[i] * start[i];
        }
        length = Math.sqrt(length);
        for (int i = 0; i < 4; ++i) {
            start[i] /= length;
        }

        double x = start[0], y = start[1], z = start[2], w = start[3];
        return fromColumns(
                new CinematicMath.Point(1 - 2 * (y * y + z * z), 2 * (x * y + w * z), 2 * (x * z - w * y)),
                new CinematicMath.Point(2 * (x * y - w * z), 1 - 2 * (x * x + z * z), 2 * (y * z + w * x)),
                new CinematicMath.Point(2 * (x * z + w * y), 2 * (y * z - w * x), 1 - 2 * (x * x + y * y)));
    }

    /** Model space's Z axis points opposite to world Z. */
    public static CinematicMath.Point toWorldVector(CinematicMath.Point modelVector) {
        return new CinematicMath.Point(modelVector.x(), modelVector.y(), -modelVector.z());
    }
}
