package com.dorrolia.scorchedarchitect.core;

public final class SwordAction {
  /**
   * The sword modes are 3 to 5 and 7 to 10; mode 6 belongs to the hand bolt and is no sword.
   * SwordMotion keeps one track per sword mode.
   */
  public static final int SWEEP = 3;
  public static final int THRUST = 4;
  public static final int OVERHEAD = 5;
  public static final int LOW_SWEEP = 7;
  public static final int HIGH_SWEEP = 8;
  public static final int RISING_CUT = 9;
  public static final int TWIN_SPIN = 10;

  private SwordAction() {}

  public static boolean sword(int mode) {
    return (mode >= SWEEP && mode <= OVERHEAD) || (mode >= LOW_SWEEP && mode <= TWIN_SPIN);
  }

  public static int forAttack(Attack attack) {
    // Every other attack, including the crosscut (and a null attack), uses the sweep.
    if (attack == null) return SWEEP;
    return switch (attack) {
      case SWORD_THRUST -> THRUST;
      case SWORD_DOWNSTROKE -> OVERHEAD;
      case SWORD_LOW_SWEEP -> LOW_SWEEP;
      case SWORD_HIGH_SWEEP -> HIGH_SWEEP;
      case SWORD_RISING_CUT -> RISING_CUT;
      case SWORD_TWIN_SPIN -> TWIN_SPIN;
      default -> SWEEP;
    };
  }

  /** For the crosscut, hand 1 uses the overhead cut; otherwise both follow the attack. */
  public static int forHand(Attack attack, int hand) {
    // Only hand 1 of the crosscut differs. Hand 0 takes forAttack, which is the sweep.
    return attack == Attack.SOVEREIGN_CROSSCUT && hand == 1 ? OVERHEAD : forAttack(attack);
  }

  public static boolean main(Attack attack) {
    return attack == Attack.SOVEREIGN_CROSSCUT
        || attack == Attack.SWORD_THRUST
        || attack == Attack.SWORD_DOWNSTROKE
        || attack == Attack.SWORD_LOW_SWEEP
        || attack == Attack.SWORD_HIGH_SWEEP
        || attack == Attack.SWORD_RISING_CUT
        || attack == Attack.SWORD_TWIN_SPIN;
  }

  /**
   * Track tick, counted from the end of windup, at which the blade meets its target: the middle of
   * the sweep and thrust, the floor for the overhead, and the first turn of the spin (its second
   * turn lands 24 ticks later). It always lies inside the mode's strike window.
   */
  public static int contactTick(int mode) {
    return switch (mode) {
      case OVERHEAD -> 19;
      case LOW_SWEEP, HIGH_SWEEP -> 7;
      case RISING_CUT -> 8;
      case TWIN_SPIN -> 11;
      default -> 12;
    };
  }

  public static Attack.Timing timing(int mode) {
    return switch (mode) {
      case THRUST -> new Attack.Timing(24, 58, 18);
      case OVERHEAD -> new Attack.Timing(26, 42, 18);
      case LOW_SWEEP, HIGH_SWEEP -> new Attack.Timing(24, 34, 18);
      case RISING_CUT -> new Attack.Timing(26, 40, 18);
      case TWIN_SPIN -> new Attack.Timing(28, 64, 20);
      default -> new Attack.Timing(24, 40, 18);
    };
  }
}
