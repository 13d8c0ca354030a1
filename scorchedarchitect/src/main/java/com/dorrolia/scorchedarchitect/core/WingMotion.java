/*
 * Builds a wing pose by mapping one looping stroke value into sweep and flap, sampling the same
 * stroke 3.5 ticks earlier for the tip and 5 ticks earlier for the feather.
 */
package com.dorrolia.scorchedarchitect.core;

/** Asymmetric 34-tick wing-flap cycle with lagging wingtips and feathers,
 * phase-shifted per identity. */
public final class WingMotion {
  private WingMotion(){}
  public record Pose(double sweep,double flap,double tip,double feather){}

  private static double stroke(double age){
    double u=age/34-Math.floor(age/34);
    // Rises from -1 to 1 over the first 42% of the cycle, then falls back over the remaining 58%.
    return u<.42?-1+2*MotionCurves.ease(u/.42):1-2*MotionCurves.ease((u-.42)/.58);
  }

  public static Pose sample(double age,int identity){
    double t=age+Math.floorMod(identity*7,34);
    double flap=stroke(t), tip=stroke(t-3.5);
    return new Pose(.38+.16*flap,-.15+.48*flap,.22+.29*tip,.12*(stroke(t-5)-flap));
  }
}
