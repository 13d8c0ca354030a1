package com.dorrolia.scorchedarchitect.core;

public final class SwordAction {
  /**
   * The sword modes are the contiguous range 3 to 5. SwordMotion indexes its tracks by mode minus
   * 3.
   */
  public static final int SWEEP = 3;
  public static final int THRUST = 4;
  public static final int OVERHEAD = 5;

  private SwordAction() {}

  public static boolean sword(int mode) {
    return mode >= SWEEP && mode <= OVERHEAD;
  }

  public static int forAttack(Attack attack) {
    // Every other attack, including the crosscut, uses the sweep.
    return attack == Attack.SWORD_THRUST
        ? THRUST
        : attack == Attack.SWORD_DOWNSTROKE ? OVERHEAD : SWEEP;
  }

  /** For the crosscut, hand 1 uses the overhead cut; otherwise both follow the attack. */
  public static int forHand(Attack attack, int hand) {
    // Only hand 1 of the crosscut differs. Hand 0 takes forAttack, which is the sweep.
    return attack == Attack.SOVEREIGN_CROSSCUT && hand == 1 ? OVERHEAD : forAttack(attack);
  }

  public static boolean main(Attack attack) {
    return attack == Attack.SOVEREIGN_CROSSCUT
        || attack == Attack.SWORD_THRUST
        || attack == Attack.SWORD_DOWNSTROKE;
  }

  public static Attack.Timing timing(int mode) {
    return switch (mode) {
      case THRUST -> new Attack.Timing(24, 58, 18);
      case OVERHEAD -> new Attack.Timing(26, 42, 18);
      default -> new Attack.Timing(24, 40, 18);
    };
  }
}
