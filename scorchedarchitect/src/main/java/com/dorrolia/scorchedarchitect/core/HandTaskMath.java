/*
 * Decides which of four limbs each Wielder attack occupies and gives a limb task's lift-and-recoil
 * pose over its lifetime. Limbs are bits 0..3 of a mask. reserved picks bits for an attack given
 * the limbs already busy, and free tests a limb against both. motion, clench and shotAt depend
 * only on a task's age.
 */
package com.dorrolia.scorchedarchitect.core;

/** Shared pure mechanics for the Wielder's independent concurrent task array. */
public final class HandTaskMath {
    public static final int WINDUP=22, DURATION=44, MAX_CONCURRENT=2;
    /** Bit mask of the limbs the attack occupies. */
    public static int reserved(Attack type,int mask){
        if(ReferenceAttackMotion.owns(type)) return 0b1111;
        // Single-limb attacks take the first limb of a pair when it is free. With mask 0b0001,
        // ECLIPSE_LANCE takes bit 1 (0b0010), and the grasp attacks choose between bits 2 and 3
        // the same way. Attacks not listed reserve nothing.
        return switch(type){case DUAL_SMASH,HORIZON_SWEEP->0b1100;case ECLIPSE_LANCE->(mask&0b0001)==0?0b0001:0b0010;
            case HAND_CRUSH,GRAVITIC_GRASP->(mask&0b0100)==0?0b0100:0b1000;case HELLFIRE_SALVO,SOVEREIGN_CROSSCUT,CINDER_SPIRAL,ASHEN_VOLLEY,
                 SWORD_THRUST,SWORD_DOWNSTROKE,SWORD_LOW_SWEEP,SWORD_HIGH_SWEEP,SWORD_RISING_CUT,SWORD_TWIN_SPIN->0b0011;
            case CATACLYSM_DASH,PILLAR_HURL,TERRAIN_RUPTURE->0b1111;
            case DYSON_SHELL,HORIZON_SNARE,WORLD_BREAKER,EXTINCTION_SPIRAL,INVERSION_PROTOCOL->0b1111;case COLOSSUS_LEAP,SOLAR_COLLAPSE->0b1111;default->0;};
    }
    /**
     * Example: with mask 0b0001, ECLIPSE_LANCE reserves 0b0010, giving a union of 0b0011, so limb
     * 2 is free while limbs 0 and 1 are not.
     */
    public static boolean free(int limb,Attack type,int mask){return limb>=0&&limb<4&&((reserved(type,mask)|mask)&1<<limb)==0;}
    /**
     * Mode 2 fires two extra shots, at ages 27 and 32, after the one at WINDUP.
     */
    public static boolean shotAt(int mode,int age){return age==WINDUP||mode==2&&(age==27||age==32);}
    public static PartPose.Offset motion(int limb,double age){
        // Outside 0..DURATION the limb rests at the origin. lift rises across the windup and fades
        // from age 34 to the end.
        if(age<0||age>=DURATION)return new PartPose.Offset(0,0,0);double lift=CinematicMath.smooth(age/WINDUP)*(1-CinematicMath.smooth((age-34)/10));
        double recoil=.7*MotionCurves.recoil(age-WINDUP,2.5,5)*(1-MotionCurves.ease((age-34)/10));
        // Even limbs move to +x and odd limbs to -x, so paired limbs spread symmetrically; recoil
        // pulls z back after the shot age.
        return new PartPose.Offset((limb%2==0?1:-1)*.55*lift,lift,1.3*lift-recoil);}
    public static double clench(double age){if(age<0||age>=DURATION)return 0;return CinematicMath.smooth(age/WINDUP)*(1-CinematicMath.smooth((age-30)/14));}
    private HandTaskMath(){}
}
