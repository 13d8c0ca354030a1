/*
 * Builds the camera path and light timing for the star discovery sequence. rise and gathering pass
 * a local tick through MotionCurves.ease to get a height and a progress value. camera picks a set
 * of spline keys by keeper count and samples them at tick t. The keys for keeper count 1, keeper
 * count 4 and the default branch aim at a point that follows rise(t).
 */
package com.dorrolia.scorchedarchitect.core;

/** Camera and timing curves for the star discovery sequence. */
public final class StarDiscoveryMotion {
  private StarDiscoveryMotion() {}

  /** Eased height of the rising light. */
  public static double rise(double localTick) {
    // The ease input runs from 0 at tick 22 to 1 at tick 92, so the rise is spread over 70 ticks.
    return 1.1 + 3.7 * MotionCurves.ease((localTick - 22.0) / 70.0);
  }

  /** Eased progress of the gathering effect. */
  public static double gathering(double localTick) {
    // The ease input is 0 at tick 95 and 1 at tick 160.
    return MotionCurves.ease((localTick - 95.0) / 65.0);
  }

  /**
   * The camera position is packed as Point(radius, height, yaw), and the key's last argument is
   * always 0.0.
   */
  private static CameraSpline.Key key(
      double tick, double radius, double height, double yaw, CinematicMath.Point look, double fov) {
    return new CameraSpline.Key(
        tick, new CinematicMath.Point(radius, height, yaw), look, fov, 0.0);
  }

  public static CameraShots.Shot camera(int keepers, double t, CinematicMath.Point look) {
    // This point is computed once per call, so every key that uses it aims at the light's height
    // at the current t.
    CinematicMath.Point rising = new CinematicMath.Point(0.0, rise(t), 0.0);
    if (keepers == 5) {
      return CameraSpline.sample(t,
          key(0.0, 3.5, 3.0, 2.0, new CinematicMath.Point(0.0, 2.0, 0.0), 58.0),
          key(60.0, 4.0, 3.5, 1.0, new CinematicMath.Point(0.0, 4.0, 0.0), 48.0),
          key(120.0, 4.0, 4.0, 1.0, new CinematicMath.Point(0.0, 5.0, 0.0), 58.0),
          key(190.0, 3.5, 4.5, 2.0, new CinematicMath.Point(0.0, 5.0, 0.0), 64.0),
          key(240.0, 3.0, 4.5, 3.0, new CinematicMath.Point(0.0, 5.0, 0.0), 68.0));
    }
    if (keepers == 1) {
      return CameraSpline.sample(t,
          key(0.0, 7.0, 3.0, 2.0, new CinematicMath.Point(0.0, 1.5, 0.0), 62.0),
          key(65.0, 5.0, 3.5, 1.3, rising, 45.0),
          key(116.0, 6.0, 4.0, 1.5, rising, 54.0),
          key(160.0, 7.0, 4.0, 1.6, new CinematicMath.Point(0.0, 4.0, 0.0), 62.0));
    }
    if (keepers == 4) {
      return CameraSpline.sample(t,
          key(0.0, 7.0, 6.0, 5.0, new CinematicMath.Point(0.0, 1.5, 0.0), 62.0),
          key(65.0, 5.0, 7.0, 3.0, rising, 45.0),
          key(116.0, -4.0, 8.0, 4.0, rising, 54.0),
          key(160.0, -8.0, 9.0, 6.0, new CinematicMath.Point(0.0, 4.0, 0.0), 62.0));
    }
    // These arrays are indexed by keepers, so only 0 to 3 work here; any other count that is not
    // 1, 4 or 5 makes the lookup throw. For example, keepers 2 starts at yaw -5, and later keys
    // scale it to -3.25, -3.75 and -4.
    double[] yaw = {-6.0, 2.0, -5.0, 3.0};
    double[] height = {4.0, 5.0, 4.0, 3.0};
    return CameraSpline.sample(t,
        key(0.0, 7.0, height[keepers], yaw[keepers], new CinematicMath.Point(0.0, 1.5, 0.0), 62.0),
        key(65.0, 5.0, 4.0, yaw[keepers] * 0.65, rising, 45.0),
        key(116.0, 6.0, 5.0, yaw[keepers] * 0.75, rising, 54.0),
        key(160.0, 7.0, 6.0, yaw[keepers] * 0.8, new CinematicMath.Point(0.0, 4.0, 0.0), 62.0));
  }
}
