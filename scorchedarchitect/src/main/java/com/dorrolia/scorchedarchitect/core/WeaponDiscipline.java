package com.dorrolia.scorchedarchitect.core;

/** Damage rules for weapon and limb strikes against an armoured foe. */
public final class WeaponDiscipline {
  private WeaponDiscipline(){}

  /** The final fifth of maximum health, which only melee may remove. */
  public static double armoredRemainder(double maximum){return Math.max(0,maximum*.2);}
  /**
   * The 0.001 tolerance still counts health equal to the remainder after rounding. Zero health
   * never needs melee.
   */
  public static boolean needsMelee(double health,double maximum){return health>0&&health<=armoredRemainder(maximum)+.001;}

  /** Damage scale by strike kind: melee or not, limb or not, and whether an opening was taken. */
  public static double multiplier(boolean melee,boolean limb,boolean opening){
    // An opening beats a limb strike. An unopened melee body strike deals 0.35.
    if(melee)return opening?1.35:limb?.65:.35;
    return opening?.7:limb?.45:.3;
  }

  /** Non-melee limb strikes cannot take health below the armoured remainder. */
  public static double permitted(double request,boolean melee,boolean limb,double health,double maximum){return limb&&!melee?Math.min(request,Math.max(0,health-armoredRemainder(maximum))):request;}

  /** The span inside a long recovery during which the attacker is open. */
  public static boolean recoveryOpening(Attack attack,double age,Attack.Timing timing){return attack!=Attack.NONE&&timing.recovery()>=38&&age>=timing.windup()+timing.active()+14&&age<timing.total()-10;}

  /** During a long recovery, limbs ease toward a lowered rest pose and back
   * out again before the attack ends. */
  public static PartPose.Offset lowerAfterWeaponAttack(Part part,Attack attack,double age,Attack.Timing timing,PartPose.Offset pose){
    if(!part.isLimb()||attack==Attack.NONE||timing.recovery()<38)return pose;
    double elapsed=age-timing.windup()-timing.active();
    // Rises over the 14 ticks after the active phase and returns to zero over the last 10 ticks.
    double down=MotionCurves.ease(elapsed/14.0)*MotionCurves.ease((timing.total()-age)/10.0);
    PartPose.Offset base=PartPose.base(part);
    double side=base.x()>0?1:-1;
    // The first two limbs sit wider and unshifted in z; the others sit 11 forward.
    double x=side*(part.limbIndex<2?12.5:10.5);
    double z=part.limbIndex<2?0:11;
    double y=-PartShape.bottomPadding(part)/1.65+.15;
    // Blends toward the absolute rest point, expressed relative to the part's base offset.
    return new PartPose.Offset(pose.x()*(1-down)+(x-base.x())*down,pose.y()*(1-down)+(y-base.y())*down,pose.z()*(1-down)+(z-base.z())*down);
  }
}
