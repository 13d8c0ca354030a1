package com.dorrolia.scorchedarchitect.core;

import static com.dorrolia.scorchedarchitect.core.SwordAction.OVERHEAD;
import static com.dorrolia.scorchedarchitect.core.SwordAction.HIGH_SWEEP;
import static com.dorrolia.scorchedarchitect.core.SwordAction.LOW_SWEEP;
import static com.dorrolia.scorchedarchitect.core.SwordAction.RISING_CUT;
import static com.dorrolia.scorchedarchitect.core.SwordAction.SWEEP;
import static com.dorrolia.scorchedarchitect.core.SwordAction.THRUST;
import static com.dorrolia.scorchedarchitect.core.SwordAction.TWIN_SPIN;

/** Keyframed sword motion for both hands, from drawing off the back through recovery. */
public final class SwordMotion {
  public static final double LENGTH = 12.0;
  public static final double BLADE_HEEL = 2.7;
  public static final double BLADE_HALF_WIDTH = 0.7;
  public static final CinematicMath.Point GRIP_MODEL = new CinematicMath.Point(0, -1.17, -1.42);

  public record Segment(CinematicMath.Point heel, CinematicMath.Point tip) {}

  private SwordMotion() {}

  /** Fixed rotation of the blade relative to the hand. */
  public static HandArticulation.Rotation relativeBlade(int side) {
    // Side 0 gives +1 and any other side mirrors to -1.
    double s = side == 0 ? 1 : -1;
    return new HandArticulation.Rotation(0, -s * Math.PI / 2.0, s * Math.PI / 2.0);
  }

  public static double time(int hand, double tick, Attack.Timing timing) {
    return time(hand, tick, timing, false);
  }

  /**
   * The hand and the staggered flag do not change the result. Time 0 is the end of windup, so
   * windup 24 at tick 30 gives 6.
   */
  public static double time(
      int hand, double tick, Attack.Timing timing, boolean staggeredHands) {
    // Both hands share the same timeline.
    return tick - timing.windup();
  }

  public static double gripTime(Attack.Timing timing) {
    // Windup 24 gives 8.16. Windup 20 would give 6.8, so the 7-tick floor applies.
    return Math.max(7.0, timing.windup() * 0.34);
  }

  public static double rackTime(Attack.Timing timing) {
    return timing.windup() + timing.active();
  }

  public static double followThroughEnd(int mode) {
    // These match the last key time of each track: sweep 24, thrust 46, overhead 28, low and high
    // sweep 20, rising cut 22 and twin spin 54.
    return switch (mode) {
      case THRUST -> 46.0;
      case OVERHEAD -> 28.0;
      case LOW_SWEEP, HIGH_SWEEP -> 20.0;
      case RISING_CUT -> 22.0;
      case TWIN_SPIN -> 54.0;
      default -> 24.0;
    };
  }

  /**
   * First track tick of the mode's strike window: sweep 2, thrust and overhead 5, the new cuts 2
   * (rising cut 3). The twin spin's window covers both turns.
   */
  public static double strikeBegin(int mode) {
    return switch (mode) {
      case SWEEP, LOW_SWEEP, HIGH_SWEEP, TWIN_SPIN -> 2.0;
      case RISING_CUT -> 3.0;
      default -> 5.0;
    };
  }

  /**
   * Last track tick of the strike window: sweep and thrust 16, overhead 19, low and high sweep 12,
   * rising cut 13, twin spin 47. A link's active time (SwordCombo.linkActive) ends one or two ticks
   * after it.
   */
  public static double strikeEnd(int mode) {
    return switch (mode) {
      case OVERHEAD -> 19.0;
      case LOW_SWEEP, HIGH_SWEEP -> 12.0;
      case RISING_CUT -> 13.0;
      case TWIN_SPIN -> 47.0;
      default -> 16.0;
    };
  }

  public static boolean striking(int hand, double tick, Attack.Timing timing) {
    return striking(hand, tick, timing, false, SWEEP);
  }

  public static boolean striking(
      int hand, double tick, Attack.Timing timing, boolean staggeredHands) {
    return striking(hand, tick, timing, staggeredHands, SWEEP);
  }

  public static boolean striking(
      int hand, double tick, Attack.Timing timing, boolean staggered, int mode) {
    double t = time(hand, tick, timing, staggered);
    // Strikes are counted from the end of windup: sweep 2–16, thrust 5–16, overhead 5–19 and so
    // on (strikeBegin/strikeEnd). Hands outside 0 and 1 never strike.
    return hand >= 0
        && hand < 2
        && t >= strikeBegin(mode)
        && t <= strikeEnd(mode);
  }

  /** The sword mode held by each track index; declared before ACTIONS, which reads it while the
   * class loads. */
  private static final int[] MODES = {SWEEP, THRUST, OVERHEAD, LOW_SWEEP, HIGH_SWEEP, RISING_CUT, TWIN_SPIN};

  /** Keyframe tracks per hand and mode, built once when the class loads. */
  private static final PoseTrack[][] ACTIONS = buildActions();

  /**
   * Track index of a mode: 3 to 5 map to 0 to 2 and 7 to 10 to 3 to 6. Other modes below 3 use
   * the sweep track, and the rest (mode 6 and above 10) use the overhead track.
   */
  private static int track(int mode) {
    if (mode >= LOW_SWEEP && mode <= TWIN_SPIN) return mode - 4;
    return Math.max(0, Math.min(2, mode - 3));
  }

  private static PoseTrack[][] buildActions() {
    // Indexed as [side][track(mode)]. Side 1 mirrors side 0 through s.
    PoseTrack[][] tracks = new PoseTrack[2][MODES.length];
    for (int side = 0; side < 2; side++) {
      double s = side == 0 ? 1 : -1;
      tracks[side][0] =
          new PoseTrack(
              key(0, s * 9.4, 5.8, 2.9, 1.08, -s * 1.3, -s * 0.1),
              key(3, s * 9.6, 5.7, 3.5, 1.1, -s * 1.2, -s * 0.09),
              key(7, s * 9.0, 5.1, 6.6, 1.15, -s * 0.74, -s * 0.06),
              key(12, s * 6.8, 3.9, 8.7, 1.23, s * 0.24, s * 0.03),
              key(16, s * 4.6, 3.45, 8.1, 1.32, s * 0.89, s * 0.07),
              key(20, s * 4.0, 3.8, 6.5, 1.41, s * 1.22, s * 0.1),
              key(24, s * 4.3, 5.5, 5.2, 1.4, s * 1.27, s * 0.08));
      tracks[side][1] =
          new PoseTrack(
              key(0, s * 7.5, 13.2, 2.2, 0.72, -s * 0.22, s * 0.1),
              key(2, s * 7.7, 13.4, 1.8, 0.75, -s * 0.22, s * 0.1),
              key(8, s * 7.1, 12.6, 5.0, 0.62, -s * 0.14, s * 0.06),
              key(15, s * 6.5, 11.8, 8.5, 0.48, -s * 0.08, s * 0.03),
              key(22, s * 6.3, 12.3, 9.0, 0.55, -s * 0.1, s * 0.05),
              key(29, s * 6.5, 17.0, 7.8, 0.94, -s * 0.18, s * 0.1),
              key(35, s * 7.9, 18.2, 5.7, 1.14, -s * 0.35, -s * 0.08),
              key(41, s * 6.1, 15.7, 11.5, 1.56, s * 0.18, s * 0.15),
              key(44, s * 5.5, 14.2, 12.8, 1.72, s * 0.48, s * 0.23),
              key(46, s * 5.7, 14.3, 12.3, 1.65, s * 0.5, s * 0.2));
      tracks[side][2] =
          new PoseTrack(
              key(0, s * 8.4, 20.4, 3.7, 2.8215926535897933, 0, -s * 0.04),
              key(5, s * 8.6, 20.8, 4.0, 2.7615926535897932, 0, -s * 0.04),
              key(10, s * 8.3, 19.5, 7.9, 2.05, 0, -s * 0.025),
              key(14, s * 7.7, 15.7, 10.8, 0.85, 0, 0),
              key(19, s * 7.2, 11.8, 10.4, 0.04, 0, s * 0.025),
              key(22, s * 7.2, 11.7, 10.1, 0.025, 0, s * 0.03),
              key(28, s * 7.8, 13.2, 8.8, 0.30, s * 0.04, s * 0.035));
      // Low sweep: the blade lies flat a hand's width above the floor and crosses from the
      // hand's side to the far side, so only raised feet clear it.
      tracks[side][3] =
          new PoseTrack(
              key(0, s * 9.2, 4.2, 3.4, 1.30, -s * 1.35, -s * 0.1),
              key(2, s * 9.3, 1.4, 4.4, 1.50, -s * 1.25, -s * 0.08),
              key(5, s * 8.4, 0.35, 7.2, 1.56, -s * 0.70, -s * 0.04),
              key(7, s * 6.6, 0.3, 8.9, 1.57, -s * 0.05, 0),
              key(10, s * 4.8, 0.35, 8.4, 1.56, s * 0.70, s * 0.04),
              key(12, s * 4.0, 0.6, 7.0, 1.52, s * 1.10, s * 0.07),
              key(16, s * 4.2, 2.6, 5.8, 1.44, s * 1.28, s * 0.09),
              key(20, s * 4.6, 4.6, 4.8, 1.38, s * 1.30, s * 0.08));
      // High sweep: the same crossing at head height, passing over a crouch.
      tracks[side][4] =
          new PoseTrack(
              key(0, s * 9.0, 6.2, 3.0, 1.45, -s * 1.35, -s * 0.1),
              key(2, s * 9.3, 1.6, 4.4, 1.56, -s * 1.25, -s * 0.08),
              key(5, s * 8.4, 1.2, 7.2, 1.57, -s * 0.70, -s * 0.04),
              key(7, s * 6.6, 1.15, 8.9, 1.57, -s * 0.05, 0),
              key(10, s * 4.8, 1.2, 8.4, 1.57, s * 0.70, s * 0.04),
              key(12, s * 4.0, 1.5, 7.0, 1.54, s * 1.10, s * 0.07),
              key(16, s * 4.2, 3.2, 5.8, 1.46, s * 1.28, s * 0.09),
              key(20, s * 4.6, 5.2, 4.8, 1.40, s * 1.30, s * 0.08));
      // Rising cut: the blade starts hanging down-forward with its tip at the ground, sweeps up
      // through the front (the tip passes knee height at contact, tick 8) and ends above the head.
      tracks[side][5] =
          new PoseTrack(
              key(0, s * 8.8, 11.0, 3.0, 0.30, -s * 0.40, -s * 0.05),
              key(3, s * 8.6, 10.4, 4.6, 0.55, -s * 0.36, -s * 0.04),
              key(5, s * 8.0, 10.0, 6.4, 0.65, -s * 0.28, -s * 0.03),
              key(8, s * 7.0, 9.6, 9.0, 0.80, -s * 0.10, 0),
              key(11, s * 6.2, 12.0, 9.4, 1.50, s * 0.10, s * 0.02),
              key(13, s * 5.8, 15.5, 7.6, 2.30, s * 0.22, s * 0.03),
              key(17, s * 6.2, 17.8, 4.6, 2.70, s * 0.28, s * 0.03),
              key(22, s * 6.8, 16.6, 3.6, 2.50, s * 0.22, s * 0.02));
      tracks[side][6] = spin(s);
    }
    return tracks;
  }

  /**
   * Twin spin: two full turns of the flat blade around the body. The first turn (ticks 2 to 21)
   * runs low, the second (26 to 47) at head height; the blade rises in between.
   */
  private static PoseTrack spin(double s) {
    // Angle a is measured from straight ahead toward the hand's side; the blade points outward
    // along it. Keys are 1/8 turn apart within each turn.
    double radius = 8.6;
    double[] ticks = {0, 2, 4.4, 6.8, 9.1, 11.5, 13.9, 16.3, 18.6, 21, 23.5, 26, 28.6, 31.3, 33.9,
        36.5, 39.1, 41.8, 44.4, 47, 50, 54};
    double[] angles = new double[ticks.length];
    double[] heights = new double[ticks.length];
    for (int i = 0; i < ticks.length; i++) {
      // Each key is 1/8 turn on from the last; the two settling keys turn less.
      angles[i] = Math.PI / 2 - (i == 0 ? -0.35 : Math.min(i - 1, 19) * Math.PI / 4
          + (i > 20 ? (i - 20) * 0.25 : 0));
      // Low pass, the rise between the turns, high pass, then up into the follow-through.
      heights[i] = ticks[i] <= 21 ? 0.3 : ticks[i] < 26 ? 0.3 + 0.85 * (ticks[i] - 21) / 5.0
          : ticks[i] <= 47 ? 1.15 : 1.15 + 1.4 * (ticks[i] - 47);
    }
    heights[0] = 5.6;
    PoseTrack.Key[] keys = new PoseTrack.Key[ticks.length];
    for (int i = 0; i < ticks.length; i++) {
      double a = angles[i];
      keys[i] = key(ticks[i], s * radius * Math.sin(a), heights[i], radius * Math.cos(a),
          i == 0 ? 1.30 : 1.57, -s * a, -s * 0.04);
    }
    return new PoseTrack(keys);
  }

  private static PoseTrack.Key key(
      double t, double x, double y, double z, double pitch, double yaw, double roll) {
    return PoseTrack.key(t, x, y, z, pitch, yaw, roll);
  }

  /** Pose at the start of the action. */
  public static WeaponRig.Pose prepared(int hand, int mode) {
    return action(hand, 0, mode);
  }

  /** Edge roll per hand and mode, derived from the blade's direction of travel. */
  private static final double[][][] EDGE_ROLLS = buildEdgeRolls();

  private static double[][][] buildEdgeRolls() {
    double[][][] out = new double[2][MODES.length][];
    for (int hand = 0; hand < 2; hand++) {
      for (int mode = 0; mode < MODES.length; mode++) {
        PoseTrack track = ACTIONS[hand][mode];
        // Four samples per tick.
        int samples = (int) (followThroughEnd(MODES[mode]) * 4) + 1;
        double[] rolls = out[hand][mode] = new double[samples];
        double previous = 0;
        for (int i = 0; i < samples; i++) {
          // Sample time is clamped to the mode's cutting window. The later modes use their strike
          // window, widened by a tick before and two after.
          double from = mode > 2 ? strikeBegin(MODES[mode]) + 1 : mode == 2 ? 5 : 3;
          double to = mode > 2 ? strikeEnd(MODES[mode]) + 2 : mode == 1 ? 16 : 19;
          double u = Math.max(from, Math.min(to, i / 4.0));
          WeaponRig.Pose current = track.sample(u);
          CinematicMath.Point beforeTip =
              bladeCenter(track.sample(u - 0.05));
          CinematicMath.Point afterTip =
              bladeCenter(track.sample(u + 0.05));
          // Z is negated before the movement is brought into blade space.
          CinematicMath.Point movement =
              new CinematicMath.Point(
                  afterTip.x() - beforeTip.x(),
                  afterTip.y() - beforeTip.y(),
                  -(afterTip.z() - beforeTip.z()));
          CinematicMath.Point local =
              rotate(movement, RigTransforms.inverse(current.rotation()));
          // The roll angle of the travel direction in the blade's local x/z plane.
          double roll = Math.atan2(-local.z(), local.x());
          while (roll - previous > Math.PI / 2) roll -= Math.PI;
          while (roll - previous < -Math.PI / 2) roll += Math.PI;
          previous = roll;
          rolls[i] = roll;
        }
        // Smooth with a five-tap triangular kernel.
        double[] raw = rolls.clone();
        for (int i = 0; i < samples; i++) {
          double sum = 0;
          double weight = 0;
          for (int j = -2; j <= 2; j++) {
            double w = 3 - Math.abs(j);
            sum += raw[Math.max(0, Math.min(samples - 1, i + j))] * w;
            weight += w;
          }
          rolls[i] = sum / weight;
        }
      }
    }
    return out;
  }

  private static CinematicMath.Point bladeCenter(WeaponRig.Pose pose) {
    CinematicMath.Point offset = RigTransforms.toWorldVector(rotate(
        new CinematicMath.Point(0, -8.0, 0), pose.rotation()));
    return pose.at().add(offset.x(), offset.y(), offset.z());
  }

  private static WeaponRig.Pose action(int hand, double t, int mode) {
    int index = track(mode);
    WeaponRig.Pose base = ACTIONS[hand % 2][index].sample(t);
    // Interpolated edge roll from the precomputed samples.
    double[] rolls = EDGE_ROLLS[hand % 2][index];
    // t × 4 is a sample index. It is clamped, so t before 0 or past the end holds the first or
    // last roll.
    double c = Math.max(0, Math.min(rolls.length - 1, t * 4.0));
    int c0 = (int) c;
    int c1 = c0 + 1;
    double roll = rolls[c0] + (rolls[Math.min(c1, rolls.length - 1)] - rolls[c0]) * (c - c0);
    return new WeaponRig.Pose(
        base.at(),
        RigTransforms.compose(base.rotation(), new HandArticulation.Rotation(0, roll, 0)),
        base.grip());
  }

  public static WeaponRig.Pose mix(WeaponRig.Pose from, WeaponRig.Pose to, double u) {
    double e = MotionCurves.ease(u);
    return new WeaponRig.Pose(
        MotionCurves.linear(from.at(), to.at(), e),
        RigTransforms.slerp(from.rotation(), to.rotation(), e),
        from.grip() + (to.grip() - from.grip()) * e);
  }

  public static WeaponRig.Pose blade(
      int hand, double tick, Attack.Timing timing, boolean staggeredHands, int mode) {
    WeaponRig.Pose rack = WeaponRig.back(hand, 0);
    double grip = gripTime(timing);
    // Example with windup 24, active 40 and sweep: 24 + min(28, 20) = 44.
    double actionEnd =
        timing.windup() + Math.min(timing.active() - 12, followThroughEnd(mode) - 4);
    double rackEnd = rackTime(timing);
    // Before gripTime the blade stays on the back rack.
    if (tick < grip) return rack;
    WeaponRig.Pose prepared = prepared(hand, mode);
    if (tick < timing.windup()) {
      // u runs from 0 at grip to 1 at windup. The floor of 1 avoids dividing by zero when windup
      // is at or below grip.
      double u = (tick - grip) / Math.max(1.0, timing.windup() - grip);
      double s = hand == 0 ? 1 : -1;
      // The control points bow the draw path upward and out to the hand's own side.
      CinematicMath.Point control = rack.at().add(s * 5.0, 5.0, -0.5);
      CinematicMath.Point ready = prepared.at();
      CinematicMath.Point middle = ready.add(s * 3.0, 7.0, 0.0);
      return new WeaponRig.Pose(
          MotionCurves.arc(rack.at(), control, middle, ready, u),
          RigTransforms.slerp(rack.rotation(), prepared.rotation(), MotionCurves.ease(u)),
          1.0);
    }
    // Time is clamped to actionEnd, so during recovery this is the release pose.
    WeaponRig.Pose held =
        action(hand, time(hand, Math.min(tick, actionEnd), timing, staggeredHands), mode);
    if (tick < actionEnd) return held;
    double duration = Math.max(1.0, rackEnd - actionEnd);
    double u = Math.max(0, Math.min(1, (tick - actionEnd) / duration));
    double s = hand == 0 ? 1 : -1;
    double release = actionEnd - timing.windup();
    // Central differences 0.01 ticks either side of release give the velocity and acceleration
    // handed to settle, so the path continues without a jump.
    double dt = 0.01;
    WeaponRig.Pose before =
        action(hand, release - dt, mode);
    WeaponRig.Pose after =
        action(hand, release + dt, mode);
    CinematicMath.Point inVelocity = new CinematicMath.Point(
        (after.at().x() - before.at().x()) / (2 * dt),
        (after.at().y() - before.at().y()) / (2 * dt),
        (after.at().z() - before.at().z()) / (2 * dt));
    CinematicMath.Point inAcceleration = new CinematicMath.Point(
        (after.at().x() - 2 * held.at().x() + before.at().x()) / (dt * dt),
        (after.at().y() - 2 * held.at().y() + before.at().y()) / (dt * dt),
        (after.at().z() - 2 * held.at().z() + before.at().z()) / (dt * dt));
    CinematicMath.Point settled =
        MotionCurves.settle(held.at(), inVelocity, inAcceleration, rack.at(), tick - actionEnd, duration);
    // The bump is 0 at both ends and peaks at 64 × 0.25³ = 1 when u = 0.5.
    double recovery = 64 * Math.pow(u * (1 - u), 3);
    CinematicMath.Point arranged =
        settled.add(s * 3.0 * recovery, 3.0 * recovery, 0);
    // The rotation covered across 2·dt around release.
    HandArticulation.Rotation incoming =
        RigTransforms.compose(RigTransforms.inverse(before.rotation()), after.rotation());
    // Carries the release angular velocity on, fading it to zero by the end of recovery.
    double payoff = duration * (u - 6 * u * u * u + 8 * Math.pow(u, 4) - 3 * Math.pow(u, 5)) / (2 * dt);
    HandArticulation.Rotation release2 =
        RigTransforms.compose(
            RigTransforms.slerp(held.rotation(), rack.rotation(), MotionCurves.ease(u)),
            new HandArticulation.Rotation(
                incoming.pitch() * payoff,
                incoming.yaw() * payoff,
                incoming.roll() * payoff));
    // The grip value eases from 1 down to 0 across recovery.
    return new WeaponRig.Pose(arranged, release2, 1.0 - MotionCurves.ease(u));
  }

  /**
   * The blade inside a sword combo. An entry link starts where the previous link left the blade
   * (its own mode's track at the end of its active time) instead of drawing from the back, and an
   * exit link keeps cutting through its active time and holds there instead of racking, so the
   * next link takes over. Without entry or exit this is the plain blade.
   */
  public static WeaponRig.Pose blade(int hand, double tick, Attack.Timing timing, boolean staggeredHands,
      int mode, SwordFlow flow) {
    int previous = flow == null ? 0 : flow.previousMode(hand);
    if (flow != null && flow.entry() && SwordAction.sword(previous) && tick < timing.windup()) {
      WeaponRig.Pose from = action(hand, linkEnd(previous, flow.previousActive()), previous);
      // The floor of 1 avoids dividing by zero for a zero windup.
      return mix(from, prepared(hand, mode), tick / Math.max(1.0, timing.windup()));
    }
    if (flow != null && flow.exit() && tick >= timing.windup()) {
      return action(hand, Math.min(time(hand, tick, timing, staggeredHands), linkEnd(mode, timing.active())), mode);
    }
    return blade(hand, tick, timing, staggeredHands, mode);
  }

  /** Where a link's track stops: the end of its active time, or of the track if that is sooner. */
  private static double linkEnd(int mode, int active) {
    return Math.min(active, followThroughEnd(mode));
  }

  public static HandArticulation.Rotation handForBlade(
      int side, HandArticulation.Rotation blade) {
    // Removes the fixed blade-in-hand rotation from relativeBlade.
    return RigTransforms.compose(blade, RigTransforms.inverse(relativeBlade(side)));
  }

  private static CinematicMath.Point palmForBlade(int side, WeaponRig.Pose blade) {
    HandArticulation.Rotation r = handForBlade(side, blade.rotation());
    CinematicMath.Point grip = RigTransforms.toWorldVector(rotate(GRIP_MODEL, r));
    // The palm is placed so that the rotated grip offset lands exactly on the blade position.
    return blade.at().add(-grip.x(), -grip.y(), -grip.z());
  }

  private static CinematicMath.Point idlePalm(int side) {
    return new CinematicMath.Point(side == 0 ? 8.0 : -8.0, 15.375, 0);
  }

  public static PartPose.Offset offset(int hand, double tick, Attack.Timing timing) {
    return offset(hand, tick, timing, false, SWEEP);
  }

  public static PartPose.Offset offset(
      int hand, double tick, Attack.Timing timing, boolean staggeredHands) {
    return offset(hand, tick, timing, staggeredHands, SWEEP);
  }

  public static PartPose.Offset offset(
      int hand, double tick, Attack.Timing timing, boolean staggeredHands, int mode) {
    return offset(hand, tick, timing, staggeredHands, mode, SwordFlow.NONE);
  }

  /** The palm offset; an entry link skips the blend in from rest and an exit link the blend out. */
  public static PartPose.Offset offset(
      int hand, double tick, Attack.Timing timing, boolean staggeredHands, int mode, SwordFlow flow) {
    CinematicMath.Point rest = idlePalm(hand);
    WeaponRig.Pose blade = blade(hand, tick, timing, staggeredHands, mode, flow);
    CinematicMath.Point point = palmForBlade(hand, blade);
    double grip = gripTime(timing);
    double end = rackTime(timing);
    // gripTime is at least 7, so this ratio never divides by zero. It blends in from rest.
    if (tick < grip && !entered(flow, hand)) point = MotionCurves.mix(rest, point, tick / grip);
    // After rackTime, the palm blends back to rest over the remaining ticks. A floor of 1 guards
    // short totals.
    if (tick >= end && (flow == null || !flow.exit())) point = MotionCurves.mix(point, rest, (tick - end) / Math.max(1.0, timing.total() - end));
    // The offset is relative to the idle palm, so the rest pose gives zero.
    return new PartPose.Offset(point.x() - rest.x(), point.y() - rest.y(), point.z() - rest.z());
  }

  public static HandArticulation.Rotation rotation(int hand, double tick, Attack.Timing timing) {
    return rotation(hand, tick, timing, false, SWEEP);
  }

  public static HandArticulation.Rotation rotation(
      int hand, double tick, Attack.Timing timing, boolean staggeredHands) {
    return rotation(hand, tick, timing, staggeredHands, SWEEP);
  }

  public static HandArticulation.Rotation rotation(
      int hand, double tick, Attack.Timing timing, boolean staggeredHands, int mode) {
    return rotation(hand, tick, timing, staggeredHands, mode, SwordFlow.NONE);
  }

  public static HandArticulation.Rotation rotation(
      int hand, double tick, Attack.Timing timing, boolean staggeredHands, int mode, SwordFlow flow) {
    HandArticulation.Rotation rest = HandArticulation.rest(hand);
    HandArticulation.Rotation blade = handForBlade(hand, blade(hand, tick, timing, staggeredHands, mode, flow).rotation());
    double grip = gripTime(timing);
    double end = rackTime(timing);
    // The rotation uses the same grip-in and rack-out blending windows as offset.
    if (tick < grip && !entered(flow, hand)) return HandArticulation.blend(rest, blade, tick / grip);
    if (tick >= end && (flow == null || !flow.exit())) return HandArticulation.blend(blade, rest, (tick - end) / Math.max(1.0, timing.total() - end));
    return blade;
  }

  public static CinematicMath.Point rotate(
      CinematicMath.Point point, HandArticulation.Rotation rotation) {
    return RigTransforms.rotate(point, rotation);
  }

  public static Segment segment(int hand, double tick, Attack.Timing timing) {
    return segment(hand, tick, timing, false, SWEEP);
  }

  public static Segment segment(
      int hand, double tick, Attack.Timing timing, boolean staggeredHands) {
    return segment(hand, tick, timing, staggeredHands, SWEEP);
  }

  public static Segment segment(
      int hand, double tick, Attack.Timing timing, boolean staggeredHands, int mode) {
    return segmentOf(blade(hand, tick, timing, staggeredHands, mode));
  }

  public static Segment segment(
      int hand, double tick, Attack.Timing timing, boolean staggeredHands, int mode, SwordFlow flow) {
    return segmentOf(blade(hand, tick, timing, staggeredHands, mode, flow));
  }

  /** The blade on the authored track at track tick {@code tick}, without draw, rack or aim. */
  public static Segment trackSegment(int hand, double tick, int mode) {
    return segmentOf(action(hand, tick, mode));
  }

  /** True when an entry link carries the blade in from a previous sword cut for this hand. */
  private static boolean entered(SwordFlow flow, int hand) {
    return flow != null && flow.entry() && SwordAction.sword(flow.previousMode(hand));
  }

  public static Segment segmentOf(WeaponRig.Pose pose) {
    // The heel sits 2.7 units and the tip 12 units along the blade's −Y from the pose origin.
    CinematicMath.Point backward = RigTransforms.toWorldVector(rotate(
        new CinematicMath.Point(0, -BLADE_HEEL, 0), pose.rotation()));
    CinematicMath.Point forward = RigTransforms.toWorldVector(rotate(
        new CinematicMath.Point(0, -LENGTH, 0), pose.rotation()));
    return new Segment(
        pose.at().add(backward.x(), backward.y(), backward.z()),
        pose.at().add(forward.x(), forward.y(), forward.z()));
  }
}
