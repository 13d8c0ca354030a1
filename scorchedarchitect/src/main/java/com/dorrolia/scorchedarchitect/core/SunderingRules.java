package com.dorrolia.scorchedarchitect.core;

/** Timing, overlap, limit, and color rules for the Sundering Reliquary. */
public final class SunderingRules {
  public static final int FRACTURE_EXTENSION = 160;
  public static final int MAX_FRACTURE_TICKS = 600;
  private static final int MAX_CONCURRENT_CONTAINERS = 5;

  private SunderingRules() {}

  public static int fractureTicks(int basePerScaleTicks) {
    // Base 300 gives 460 and base 0 gives 161. Base 500 would give 660, so it is capped at 600.
    return Math.min(MAX_FRACTURE_TICKS, Math.max(1, basePerScaleTicks) + FRACTURE_EXTENSION);
  }

  public static int concurrentLimit(Phase phase, int configured) {
    // The result is always 1 to 5. Zero or negative settings give 1, and anything above 5 gives 5.
    return Math.max(1, Math.min(MAX_CONCURRENT_CONTAINERS, configured));
  }

  public static boolean blue(Phase phase) {
    // Every stage-4 phase is blue, and so are the two end phases.
    return phase.stage() == 4 || phase == Phase.CURSE_BROKEN || phase == Phase.COMPLETE;
  }

  /** Attacks that may run at the same time as others. */
  public static boolean mayOverlap(Attack attack) {
    return switch (attack) {
      case ECLIPSE_LANCE, CINDER_SPIRAL, ASHEN_VOLLEY, HELLFIRE_SALVO, STARFALL -> true;
      default -> false;
    };
  }

  public static double fastFall(double age) {
    return FinaleMath.fall(age);
  }

  public static double shriekLook(double age) {
    return FinaleMath.shriekLook(age);
  }

  /** Blue palette when {@code blue} is set, orange otherwise. */
  public static double[] blueColor(boolean blue) {
    return blue ? new double[] {0.12, 0.65, 1.0} : new double[] {1.0, 0.32, 0.035};
  }
}
