/*
 * Supplies the ritual's time curves, where each function maps a tick t to a position, angle, scale
 * or intensity. Most are products of `ease` windows that switch a value on and then off. Mode 0
 * follows `SovereignRitualKeyframes` and runs on a playback clock of 360 ticks. The `EDIT` table
 * maps that clock to a 480-tick authored timeline, on which the camera cuts and ingredient motion
 * are defined. Modes 1 and 2 use simpler fixed or circling paths and their own camera splines. The
 * class also holds the item costs and the sound cue table.
 */
package com.dorrolia.scorchedarchitect.core;

/** Shared authored motion for the sovereign ritual. */
public final class SovereignRitualMotion {

  public static final int DURATION = 480;
  public static final int NETHERITE_PER_ITEM = 1;
  public static final int PLAYBACK_TICKS = 360;
  public static final int END_STONE_PER_ITEM = 4;

  /**
   * Mode 1 uses a multiplier of 1 and every other mode 4, giving 1 or 4 netherite and 4 or 16 end
   * stone.
   */
  public static int netheriteCost(int mode) {
    return (mode == 1 ? 1 : 4) * NETHERITE_PER_ITEM;
  }

  public static int endStoneCost(int mode) {
    return (mode == 1 ? 1 : 4) * END_STONE_PER_ITEM;
  }

  public static double ease(double t) {
    return MotionCurves.ease(t);
  }

  public static double materialRemaining(double t) {
    // The ease argument runs from 0 to 1 as t goes from 160 to 225.
    return 1.0 - ease((t - 160.0) / 65.0);
  }

  public static double lift(double t) {
    // Rises over ticks 80 to 160 and falls over 400 to 455; `charge` and the three curves below
    // follow the same on/off pattern.
    return ease((t - 80) / 80.0) * (1.0 - ease((t - 400) / 55.0));
  }

  public static double charge(double t) {
    return ease((t - 35) / 100.0) * (1.0 - ease((t - 390) / 65.0));
  }

  public static double seal(double t) { return ease((t - 270) / 45.0) * (1.0 - ease((t - 355) / 40.0)); }
  public static double infusion(double t) { return ease((t - 195) / 70.0) * (1.0 - ease((t - 315) / 30.0)); }
  public static double cooling(double t) { return ease((t - 330) / 70.0); }

  /** Mode 0 follows the keyframed poses; modes 1 and 2 use fixed or circling positions. */
  public static CinematicMath.Point offering(int mode, int i, double t) {
    double l = lift(t);
    double a = i * Math.PI / 2 + Math.PI / 4;
    // In mode 2 each item starts at 45° + i·90° on a radius of 4.24, near (±3, ±3). It turns one
    // full circle over the ease window from tick 100 to 250.
    if (mode == 1) return new CinematicMath.Point(0, 4.05 + l * 1.2, 0);
    if (mode == 2) {
      a += ease((t - 100) / 150.0) * Math.PI * 2;
      return new CinematicMath.Point(Math.cos(a) * 4.24, 4.15 + l * 1.5, Math.sin(a) * 4.24);
    }
    return SovereignRitualKeyframes.pose(i, t).position();
  }

  public static double vortex(double t) { return SovereignRitualKeyframes.updraft(t); }
  public static double stretch(int i, double t) {
    double prev = speed(i, t);
    // Speed above 0.3 adds 0.08 per unit, capped at +0.16; a speed of 1.3 gives 1.08.
    return 1.0 + Math.min(0.16, Math.max(0, prev - 0.3) * 0.08);
  }

  /** Distance per tick of the mode-0 offering, from a central difference around t. */
  public static double speed(int i, double t) {
    // Always samples mode 0, whatever mode the caller renders.
    var a = offering(0, i, t - 0.25);
    var b = offering(0, i, t + 0.25);
    return Math.sqrt(Math.pow(b.x() - a.x(), 2) + Math.pow(b.y() - a.y(), 2)
        + Math.pow(b.z() - a.z(), 2)) / 0.5;
  }

  /** Bounded shared velocity envelope: real motion earns it, stillness suppresses it. */
  public static double smear(double t) {
    // Zero outside ticks 100 to 326. Inside, gear 0's speed maps linearly from 0.18 (giving 0) to
    // 1.08 (giving 1).
    return t > 100 && t < 326 ? Math.max(0, Math.min(1, (speed(0, t) - 0.18) / 0.9)) : 0;
  }

  /** Bounded driving-axis elongation with a brief compression early in the lift. */
  public static double stretch(double t) {
    // The squash of up to 0.035 eases in over ticks 88 to 116 and releases over 120 to 130.
    return 1.0 + 0.16 * smear(t) - 0.035 * ease((t - 88) / 28) * (1 - ease((t - 120) / 10));
  }

  public static double yaw(int mode, int i, double t) {
    if (mode == 0) return SovereignRitualKeyframes.pose(i, t).yaw();
    // Spins at 0.7° per tick until 320, then holds at 224, which equals 320 × 0.7, so the hold
    // starts without a jump.
    return (t < 320 ? t * 0.7 : 224) + i * 90;
  }
  public static double pitch(int i, double t) { return SovereignRitualKeyframes.pose(i, t).pitch(); }
  public static double roll(int i, double t) { return SovereignRitualKeyframes.pose(i, t).roll(); }

  public static double flameTime(double t) { return t; }
  /**
   * Is 1 only for t in [325, 325.33), a third of a tick starting at `IMPACT`.
   */
  public static double impact(double t) { return t * 3 >= 975 && t * 3 < 976 ? 1 : 0; }
  public static double basinFill(int i, double t) {
    return SovereignRitualKeyframes.basin(i, t);
  }
  public static double plateLift(int i, double t) {
    return SovereignRitualKeyframes.plate(i, t);
  }

  public static final int VORTEX_START = 120, APEX = 266, IMPACT = 325,
      SETTLE_END = 346;
  public static final String[] NAMES = {
      "Sanctum of the Scorched Horizon", "The Sovereign Foundry",
      "Observatory of the Dying Sun",
  };
  public static double weighted(double t, double start, double acceleration,
      double deceleration) {
    // The value is the integral of a speed profile, divided by (a+d)/2 so it reaches exactly 1 at
    // u = a+d. Speed rises from 0 to 1 as a half cosine over a ticks, then falls back to 0 by the
    // quintic 1 - 10w³ + 15w⁴ - 6w⁵. Both branches give a/2 at u = a.
    double u = t - start, a = acceleration, d = deceleration;
    if (u <= 0.0) return 0.0; if (u >= a + d) return 1.0;
    double integral = u < a ? u * .5 - a * Math.sin(Math.PI * u / a) / (Math.PI * 2)
        : a * .5 + d * ((u - a) / d - 2.5 * Math.pow((u - a) / d, 4)
            + 3 * Math.pow((u - a) / d, 5) - Math.pow((u - a) / d, 6));
    return integral / ((a + d) * .5);
  }
  /**
   * Each row is {playback tick, authored time}. Both columns must strictly increase, or `editTime`
   * divides by zero.
   */
  public static final double[][] EDIT = {{0,0},{40,68},{80,126},{140,210},
    {220,266},{260,316},{272,325},{286,346},{316,400},{342,445},{360,480}};
  public static int duration(int mode) { return mode == 0 ? 360 : DURATION; }
  public static double authoredTime(int mode, double tick) {
    if (mode != 0) return tick; return editTime(tick, false);
  }
  public static double playbackTime(double authored) { return editTime(authored, true); }
  /**
   * Without `inverse` it maps playback to authored; with it, authored to playback. Either way it
   * interpolates linearly between rows, returns 0 at or below 0 and the last row past the end.
   * Playback 60 gives 68 + 58 × 20/40 = 97, and authored 325 gives playback 272.
   */
  private static double editTime(double value, boolean inverse) {
    int x = inverse ? 1 : 0, y = 1 - x;
    if (value <= 0) return 0;
    for (int i = 1; i < EDIT.length; i++) if (value <= EDIT[i][x]) {
      double[] a = EDIT[i - 1], b = EDIT[i];
      return a[y] + (b[y] - a[y]) * (value - a[x]) / (b[x] - a[x]);
    }
    return EDIT[EDIT.length - 1][y];
  }
  public static double screenImpact(double playback) {
    // `playbackTime(325)` is 272, the same tick as the impact sound cue, and the flash lasts 16/48
    // of a tick.
    double at = playbackTime(325); return playback >= at && playback < at + 16d / 48 ? 1 : 0;
  }
  public record SoundCue(int tick, String name, double x, double y, double z, float volume, float pitch) {}
  public static final SoundCue[] SOUND_CUES = {
    new SoundCue(18, "stone", -8, 3, 14, .55f, .83f), new SoundCue(30, "stone", 9, 3, -13, .6f, .9f),
    new SoundCue(50, "fire", -8, 3, 14, .65f, .9f), new SoundCue(60, "fire", 9, 3, 14, .7f, .95f),
    new SoundCue(70, "fire", -8, 3, -13, .7f, .87f), new SoundCue(76, "fire", 9, 3, -13, .75f, 1.02f),
    new SoundCue(132, "draw", .5, 12, .5, .75f, .85f), new SoundCue(216, "draw", .5, 12, .5, .85f, 1.1f),
    new SoundCue(272, "impact", .5, 10, .5, 2.5f, .84f), new SoundCue(273, "fire", .5, 10, .5, 1.7f, .72f),
    new SoundCue(276, "crack", -7, 5, 7, .48f, .88f), new SoundCue(280, "crack", 7, 5, -7, .35f, 1.05f),
    new SoundCue(342, "settle", .5, 4, .5, .45f, .86f) };
  public static double groupLift(double authored) {
    // Takes authored time but eases in playback ticks, rising over 80 to 140 and falling over 290
    // to 342.
    double t = playbackTime(authored);
    return ease((t - 80) / 60) * (1 - ease((t - 290) / 52));
  }
  public static double orbitAngle(double authored) {
    double t = playbackTime(authored);
    return SovereignRitualKeyframes.lane(t, new double[][] { {0,0,0,0,1,1},{80,0,0,0,1,1},
      {140,5.0265,.30,0,.7,1},{250,25.1327,.33,.33,.66,.66},
      {266,26.7035,.20,.75,.30,1},{272,26.7035,0,0,1,1} });
  }
  public static CinematicMath.Point ingredient(int gear, int material, double authored) {
    return ingredient(gear, material, 6, authored);
  }

  /** Counts other than six are spaced evenly around the circle. */
  public static double ingredientAngle(int material, int count) {
    // Any count other than six is spaced evenly from -π/2. With four items the angles are -π/2, 0,
    // π/2 and π, and `max(1, count)` prevents a divide by zero.
    return count == 6 ? ingredientAngle(material)
        : -Math.PI / 2 + 2 * Math.PI * material / Math.max(1, count);
  }

  public static CinematicMath.Point ingredient(int gear, int material, int count, double authored) {
    var c = offering(0, gear, authored);
    double t = playbackTime(authored);
    double a = ingredientAngle(material, count) + orbitAngle(authored);
    // The radius widens from 1.08 to 1.60 with `groupLift`, then collapses to 0 over playback
    // ticks 266 to 275. The height stays that of the gear's offering.
    double r = (1.08 + 0.52 * groupLift(authored)) * (1 - ease((t - 266) / 9.0));
    return new CinematicMath.Point(c.x() + Math.cos(a) * r, c.y(), c.z() + Math.sin(a) * r);
  }
  public static double ingredientRemaining(double authored) {
    return 1 - ease((playbackTime(authored)-272)/3.0);
  }
  public static double ingredientAngle(int material) {
    // `floorMod` wraps negative indices. The six slots are -90°, -150°, -30°, 150°, 30° and 90°.
    return switch (Math.floorMod(material, 6)) {
      case 0 -> -Math.PI / 2;
      case 1 -> -2.6179938779914944;
      case 2 -> -0.5235987755982988;
      case 3 -> 2.6179938779914944;
      case 4 -> 0.5235987755982988;
      default -> Math.PI / 2;
    };
  }

  private static CameraSpline.Key k(double t, double x, double y, double z, double ly, double f) {
    // Every key in modes 1 and 2 looks at the vertical axis x = z = 0, with zero roll.
    return new CameraSpline.Key(t, new CinematicMath.Point(x, y, z),
        new CinematicMath.Point(0, ly, 0), f, 0);
  }
  public static CameraShots.Shot camera(int mode, double t) {
    if (mode == 1) return CameraSpline.sample(t,
      k(0, 16, 10, 24, 5, 62), k(85, 14, 8, 22, 5, 57), k(170, 9, 7, 16, 5.2, 52),
      k(270, 7, 7, 13, 5.3, 47), k(332, 6, 6.8, 13, 5.3, 47), k(405, 12, 12, 22, 5, 60),
      k(480, 15, 12, 24, 5, 60));
    if (mode == 2) return CameraSpline.sample(t,
      k(0, 17, 12, 25, 5.5, 62), k(90, 12, 9, 23, 6, 58), k(190, 8, 10, 18, 6.5, 56),
      k(280, 3, 9, 17, 6.4, 52), k(335, -3, 9, 17, 6.2, 52), k(410, -13, 14, 24, 6, 60),
      k(480, -16, 13, 25, 5.5, 60));
    // Mode 0, and any mode other than 1 or 2, converts the playback tick to authored time first.
    return sanctumCamera(authoredTime(0, t));
  }

  private static CameraSpline.Key shotKey(double t, double x, double y, double z,
      double lx, double ly, double lz, double fov) {
    return new CameraSpline.Key(t, new CinematicMath.Point(x, y, z),
        new CinematicMath.Point(lx, ly, lz), fov, 0);
  }

  private static CameraShots.Shot sanctumCamera(double t) {
    CameraShots.Shot base;
    int cut;
    // Eight cuts, each a two-key spline, with the cut index passed into the shot. The first five
    // boundaries match authored values in `EDIT`.
    if (t < 68) {
      cut = 0;
      base = CameraSpline.sample(t, shotKey(0,23,10,38,.5,10,.5,58), shotKey(68,14,7,28,.5,9,.5,58));
    } else if (t < 126) {
      cut = 1;
      base = CameraSpline.sample(t, shotKey(68,11,6,20,9,3.1,14,46), shotKey(126,10,5.6,19,9,3.1,14,46));
    } else if (t < 210) {
      cut = 2;
      base = CameraSpline.sample(t, shotKey(126,5,11,26,.5,7,.5,56), shotKey(210,2,13,27,.5,9,.5,56));
    } else if (t < 266) {
      cut = 3;
      base = CameraSpline.sample(t, shotKey(210,0,7,30,.5,12,.5,62), shotKey(266,-4,8,30,.5,12,.5,62));
    } else if (t < 325) {
      cut = 4;
      base = CameraSpline.sample(t, shotKey(266,4,15,16,.5,14.2,.5,55), shotKey(325,3.5,14.8,15.4,.5,14,.5,55));
    } else if (t < 365) {
      cut = 5;
      base = CameraSpline.sample(t, shotKey(325,0,12,38,.5,8,.5,65), shotKey(365,0,14,44,.5,8,.5,65));
    } else if (t < 448) {
      cut = 6;
      base = CameraSpline.sample(t, shotKey(365,3,14,18,5,11.8,5.5,52), shotKey(448,4,9,17,7.5,5.3,7.5,52));
    } else {
      cut = 7;
      base = CameraSpline.sample(t, shotKey(448,-28,20,45,.5,8,.5,60), shotKey(480,-30,22,48,.5,8,.5,60));
    }
    // Rumble fades in over t ≈ 28 to 31 and out over 98 to 106, because its windows are written in
    // thirds of a tick.
    double rumble = ease((t * 3 - 84) / 9.0) * (1.0 - ease((t * 3 - 295) / 24.0));
    double shock = MotionCurves.strike(t-325, 1, 0, 20);
    double ox = 0.08 * Math.sin(t * 0.12) * rumble + 0.10 * Math.sin((t - 325) * 1.1) * shock;
    double oy = 0.12 * Math.sin(t * 0.09 + 0.6) * rumble + 0.17 * Math.sin((t - 325) * 0.9) * shock;
    // The look point moves only 15% as far as the eye, so the frame shakes without the aim
    // swinging with it.
    return new CameraShots.Shot(base.eye().add(ox, oy, 0), base.look().add(ox * 0.15, oy * 0.15, 0),
        base.fov(), base.roll(), cut);
  }

  public static double sunRadius(double t) {
    // Grows to 3.7 over ticks 126 to 164, shrinks to 22% of that over 309 to 324 and vanishes over
    // 325 to 327.
    return 3.7 * ease((t - 126) / 38.0) * (1 - 0.78 * ease((t - 309) / 15.0))
        * (1 - ease((t - 325) / 2.0));
  }
  public static double corePressure(double t) {
    // Holds at 0.35 of its peak after the 200 to 270 ramp, then climbs to full over 295 to 324.
    return ease((t - 200) / 70.0) * (0.35 + 0.65 * ease((t - 295) / 29.0));
  }
  public static double glow(double t) {
    // A base of 0.3 to 0.9 times `charge`, raised with the updraft, plus a strike pulse at
    // `IMPACT`.
    return charge(t) * (0.3 + 0.6 * vortex(t))
        + 0.9 * MotionCurves.strike(t - IMPACT, 0.34, 0.66, 6);
  }
}
