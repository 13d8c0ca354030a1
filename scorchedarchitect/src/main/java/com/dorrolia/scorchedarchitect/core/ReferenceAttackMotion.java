/*
 * Computes, as pure static functions of attack, elapsed age, timing and aim, where four hands, a
 * thrown blade and the body sit during five attacks, along with attack-specific geometry and the
 * gates that decide which attacks and hands may be used. Every aim-relative point is built through
 * frame(), so callers pass aim as a horizontal offset and get back local points. For the recall
 * attack, hand() and wrist() derive the selected hand from recallBlade() via swordPalm(), so palm
 * and blade follow one phase table keyed on age after windup. The class holds no mutable state.
 */
package com.dorrolia.scorchedarchitect.core;

/** Local centre frames, palm/blade targets and mechanic gates for the five attacks this class owns. */
public final class ReferenceAttackMotion {
    /**
     * The RECALL values are ages after windup: the blade lands at 14, stays planted until 54 and
     * is caught at 68. CANNON_SECOND is when the second recoil impulse starts.
     */
    public static final int NODES = 8,RECALL_LAND=14,RECALL_RETURN=54,RECALL_CATCH=68,CANNON_SECOND=20;

    private ReferenceAttackMotion(){}

    public static boolean retired(Attack a){return a==Attack.FOUR_HAND_SIEGE||a==Attack.BURROWING_GAUNTLET;}
    public static boolean owns(Attack a){return a==Attack.SOVEREIGNS_RECALL||a==Attack.ORBITING_CINDERS||a==Attack.FURNACE_SWEEP
            ||a==Attack.FORGED_CANNON||a==Attack.ECLIPSE_CONDUITS;}

    public static double ease(double t){return MotionCurves.ease(t);}
    private static double clamp(double t){return Math.max(0, Math.min(1, t));}

    public static CinematicMath.Point linear(CinematicMath.Point a,CinematicMath.Point b,double t){
        return new CinematicMath.Point(a.x()+(b.x()-a.x())*t,a.y()+(b.y()-a.y())*t,a.z()+(b.z()-a.z())*t);
    }

    public static CinematicMath.Point mix(CinematicMath.Point a,CinematicMath.Point b,double t){return linear(a,b,ease(t));}

    /**
     * Maps local forward/side/up onto the horizontal aim direction, with side running along
     * (z,-x). An aim under 0.01 long falls back to +z. Example: aim (0,0,10) with forward 12, side
     * 8 gives (8,y,12).
     */
    public static CinematicMath.Point frame(CinematicMath.Point aim,double forward,double side,double y){
        double d=Math.max(0.001,Math.hypot(aim.x(),aim.z())),x=d<0.01?0:aim.x()/d,z=d<0.01?1:aim.z()/d;
        return new CinematicMath.Point(x*forward+z*side,y,z*forward-x*side);
    }

    public static CinematicMath.Point target(CinematicMath.Point aim){
        // Forward distance is clamped to 14..26, so an aim 30 away gives a target 26 out at height
        // 0.8.
        double d=Math.max(0.001,Math.hypot(aim.x(),aim.z())),r=Math.max(14,Math.min(26,d));return frame(aim,r,0,0.8);
    }

    /**
     * Players are clamped to 1..4 before multiplying, so 0 players still gives 4 crystals.
     */
    public static int crystalCount(int players){return Math.min(16,4*Math.max(1,Math.min(4,players)));}

    /**
     * Non-finite values, a non-positive max and zero health all fail. Health must be strictly
     * under half of max.
     */
    public static boolean conduitsBelowHalf(double hp,double max){return Double.isFinite(hp)&&Double.isFinite(max)
            &&max>0&&hp>0&&hp<max*0.5;}

    public static boolean offerConduits(double hp,double max,long now,long readyAt,double roll,double chance){
        // The roll must fall in [0, chance), with chance clamped to 0..1, so a chance of 0 never
        // offers the attack.
        return conduitsBelowHalf(hp,max)&&now>=readyAt&&roll>=0&&roll<Math.max(0,Math.min(1,chance));
    }

    public static CinematicMath.Point crystal(int index,int count,double age){
        // Spacing divides by at least 4. Radius alternates 25/29 between odd and even indices, and
        // height steps in 2.4 increments over index%3, plus a small bob.
        double a=index*Math.PI*2/Math.max(4,count)+0.10*Math.sin(age*0.016),r=25+(index%2)*4;
        return new CinematicMath.Point(Math.cos(a)*r,14+(index%3)*2.4+Math.sin(age*0.035+index)*0.6,Math.sin(a)*r);
    }

    public static double crystalHeal(int remaining,int count,double fraction){
        // Remaining is clamped to 0..count. Example: 3 of 12 left with fraction 0.4 gives 0.1; a
        // count of 0 gives 0.
        return Math.max(0,Math.min(count,remaining))*Math.max(0,fraction)/Math.max(1,count);
    }

    /**
     * Set bits in mask mark hands already in use. Upper-only picks search hands 0 and 1; otherwise
     * hands 2 and 3 are tried before 0 and 1. Returns -1 when none is free.
     */
    public static int first(int mask,boolean upper){
        int[]order=upper?new int[]{0,1}:new int[]{2,3,0,1};
        for(int h:order)if((mask&(1<<h))==0)return h;return-1;
    }

    public static int second(int mask,int first){
        // Takes the lowest free hand other than first, or -1.
        for(int h:new int[]{0,1,2,3})if(h!=first&&(mask&(1<<h))==0)return h;return-1;
    }

    public static boolean legal(Attack a,int stage,int mask){
        return switch(a){
            case FOUR_HAND_SIEGE,BURROWING_GAUNTLET->false;
            // Recall needs stage below 2 and at least one of hands 0 and 1 free.
            case SOVEREIGNS_RECALL->stage<2&&(mask&3)!=3;
            case ORBITING_CINDERS,FURNACE_SWEEP->(mask&15)!=15;
            // The cannon needs two free hands, so at most two of the four bits may be set.
            case FORGED_CANNON->Integer.bitCount(mask&15)<=2;
            case ECLIPSE_CONDUITS->stage>=0&&stage<=4;
            default->true;
        };
    }

    public static CinematicMath.Point rest(int hand){
        // Hand h maps to the Part at ordinal h+1.
        PartPose.Offset b=PartPose.base(Part.values()[hand+1]);return new CinematicMath.Point(b.x(),b.y(),b.z());
    }

    public static CinematicMath.Point grounded(int hand,CinematicMath.Point aim){
        // Even hands go to side +8 and odd to -8; hands 0 and 1 sit at height 2, others at 1.05.
        return frame(aim,12,hand%2==0?8:-8,hand<2?2:1.05);
    }

    public static CinematicMath.Point cannonMuzzle(CinematicMath.Point aim){return frame(aim,7,0,7);}
    public static CinematicMath.Point cannonEnd(CinematicMath.Point aim,int shot){
        CinematicMath.Point from=cannonMuzzle(aim);
        CinematicMath.Point at=frame(aim,Math.max(8,Math.hypot(aim.x(),aim.z())),shot==0?0:3,1);
        // A t of 2.5 extrapolates past the aim point by 1.5 times the muzzle-to-point distance.
        // Any nonzero shot shifts sideways by 3.
        return linear(from,at,2.5);
    }

    public static double furnaceReach(CinematicMath.Point aim){return Math.max(18,Math.min(38,Math.hypot(aim.x(),aim.z())+5));}
    /**
     * Sweeps from -32° to +32° over ages 4..60; age 32 gives 0°, straight along the aim.
     */
    public static double furnaceAngle(double e){return Math.toRadians(-32+64*clamp((e-4)/56));}
    public static boolean furnaceLive(double e){return e>=4&&e<60;}

    public static boolean furnaceHit(CinematicMath.Point aim,CinematicMath.Point p,double e){
        double r=Math.hypot(p.x(),p.z());
        // Only points in the radial band from 2.8 to the reach and at heights -0.5..4.5 can be
        // hit.
        if(!furnaceLive(e)||r<2.8||r>furnaceReach(aim)||p.y()<-0.5||p.y()>4.5)return false;
        double a=Math.atan2(p.z(),p.x())-Math.atan2(aim.z(),aim.x())-furnaceAngle(e);
        // atan2(sin,cos) wraps the bearing difference into -π..π, so a hit needs the point within
        // 9° of the current sweep line.
        return Math.abs(Math.atan2(Math.sin(a),Math.cos(a)))<Math.toRadians(9);
    }

    public static CinematicMath.Point node(CinematicMath.Point aim,int i,double age,Attack.Timing t){
        // The spin eases up to 0.8 rad over windup and then holds, since age is capped at windup.
        CinematicMath.Point c=target(aim);double spin=0.8*ease(Math.min(age,t.windup())/Math.max(1,t.windup()));
        double a=i*Math.PI*2/NODES+spin;
        // Nodes form a ring of radius 8 around the target. Each index gets a fixed height offset
        // of up to ±0.55.
        return new CinematicMath.Point(c.x()+Math.cos(a)*8,3.2+Math.sin(i*1.7)*0.55,c.z()+Math.sin(a)*8);
    }
    /**
     * Fire ages are staggered by 9, from 20 for node 0 up to 83 for node 7.
     */
    public static int nodeFire(int i){return 20+i*9;}

    private static HandArticulation.Rotation pointBlade(CinematicMath.Point from,CinematicMath.Point to){
        double dx=to.x()-from.x(),dy=to.y()-from.y(),dz=to.z()-from.z();
        // Pitch comes from atan2(horizontal, -dy), so a target straight below gives pitch 0 and
        // yaw turns the blade toward the target.
        return new HandArticulation.Rotation(Math.atan2(Math.hypot(dx,dz),-dy),-Math.atan2(dx,dz),0);
    }

    private static WeaponRig.Pose release(int h,CinematicMath.Point aim){
        CinematicMath.Point p=frame(aim,5,h==0?6:-6,18.5);
        return new WeaponRig.Pose(p,pointBlade(p,target(aim)),1);
    }

    private static WeaponRig.Pose embedded(CinematicMath.Point aim){
        CinematicMath.Point at=target(aim);
        HandArticulation.Rotation r=new HandArticulation.Rotation(0.25,-Math.atan2(aim.x(),aim.z()),0);
        CinematicMath.Point tip=RigTransforms.toWorldVector(SwordMotion.rotate(new CinematicMath.Point(0,-12,0),r));
        // Offsets the pose by the rotated 12-long blade vector so the tip sits at the target's x/z
        // and at height -0.60. Grip is 0 while the blade is planted.
        return new WeaponRig.Pose(new CinematicMath.Point(at.x()-tip.x(),-0.60-tip.y(),at.z()-tip.z()),r,0);
    }

    public static double recallRackAt(Attack.Timing t){return t.windup()+t.active()+t.recovery()*0.60;}
    public static double recallGrip(double age,Attack.Timing t){
        double e=age-t.windup();
        // Grip ramps in over the first 10, holds until windup, drops to 0 from launch to catch,
        // holds until rackAt and then eases out over 6.
        return age<10?ease(age/10):e<0?1:e<RECALL_CATCH?0:age<recallRackAt(t)?1:
                1-ease((age-recallRackAt(t))/6);
    }

    public static WeaponRig.Pose recallBlade(int h,double age,Attack.Timing t,CinematicMath.Point aim){
        double e=age-t.windup();
        WeaponRig.Pose rack=WeaponRig.back(h,0),launch=release(h,aim),planted=embedded(aim);
        WeaponRig.Pose load=new WeaponRig.Pose(frame(aim,-1,h==0?8:-8,22),
                new HandArticulation.Rotation(Math.PI-0.45,launch.rotation().yaw(),0),1);
        if(age<10)return rack;
        // Moves rack to load from age 10 to windup-10, which is why the divisor is windup-20.
        if(e<-10)return SwordMotion.mix(rack,load,ease((age-10)/Math.max(1,t.windup()-20)));
        // Squaring u makes the final wind to launch accelerate.
        if(e<0){double u=clamp((e+10)/10);return new WeaponRig.Pose(linear(load.at(),launch.at(),u*u),
                RigTransforms.slerp(load.rotation(),launch.rotation(),u*u),1);}
        if(e<RECALL_LAND){
            double u=e/RECALL_LAND;
            // The arc term 3.2·u(1-u) peaks at 0.8 at mid-flight.
            return new WeaponRig.Pose(linear(launch.at(),planted.at(),u).add(0,3.2*u*(1-u),0),
                    RigTransforms.slerp(launch.rotation(),planted.rotation(),u),0);
        }
        if(e<RECALL_RETURN)return planted;
        if(e<RECALL_CATCH){
            double u=ease((e-RECALL_RETURN)/14);
            // The return arc is lower, peaking at 0.5.
            return new WeaponRig.Pose(linear(planted.at(),launch.at(),u).add(0,2*u*(1-u),0),
                    RigTransforms.slerp(planted.rotation(),launch.rotation(),u),0);
        }
        if(e<RECALL_CATCH+8){
            double u=(e-RECALL_CATCH)/8;
            // Short backward recoil along the aim after the catch.
            CinematicMath.Point recoil=frame(aim,-Math.sin(u*Math.PI)*1.0,0,0);
            return new WeaponRig.Pose(launch.at().add(recoil.x(),0,recoil.z()),launch.rotation(),1);
        }
        if(e<t.active())return launch;
        // Eases back to the rack over 60% of recovery, matching recallRackAt.
        return SwordMotion.mix(launch,rack,ease((e-t.active())/Math.max(1,t.recovery()*0.60)));
    }

    public static CinematicMath.Point swordPalm(int h,WeaponRig.Pose p){
        CinematicMath.Point d=RigTransforms.toWorldVector(SwordMotion.rotate(SwordMotion.GRIP_MODEL,
                SwordMotion.handForBlade(h,p.rotation())));
        // Subtracts the rotated grip offset and a further 27/8 in height, so the palm follows the
        // blade's orientation.
        return p.at().add(-d.x(),-d.y()-27.0/8.0,-d.z());
    }

    public static CinematicMath.Point hand(int h,Attack a,double age,Attack.Timing t,CinematicMath.Point aim,
                                           int selected,int second){
        CinematicMath.Point idle=rest(h),p=idle;
        // q is windup progress; s is +1 for even hands and -1 for odd ones.
        double e=age-t.windup(),q=ease(age/Math.max(1,t.windup())),s=h%2==0?1:-1;
        // Upper hands (0 and 1) rise to height 16 at side 12, lower ones to 7 at side 14.
        if(a==Attack.ECLIPSE_CONDUITS) p=mix(idle,frame(aim,2,s*(h<2?12:14),h<2?16:7),q);
        else if(a==Attack.SOVEREIGNS_RECALL&&h==selected){
            CinematicMath.Point held=swordPalm(h,recallBlade(h,age,t,aim));
            CinematicMath.Point releasePalm=swordPalm(h,release(h,aim));
            CinematicMath.Point follow=frame(aim,10,s*4,12),low=grounded(h,aim);
            // Recall returns early, so the shared recovery blend is skipped. The hold at low from
            // 22 to 42 is the window opening() exposes.
            if(age<10)return mix(idle,held,age/10);
            if(e<0)return held;
            if(e<6)return mix(releasePalm,follow,e/6);
            if(e<22)return mix(follow,low,(e-6)/16);
            if(e<42)return low;
            if(e<RECALL_CATCH)return mix(low,releasePalm,(e-42)/26);
            if(age<recallRackAt(t))return held;
            return mix(held,idle,(age-recallRackAt(t))/Math.max(1,t.total()-recallRackAt(t)));
        } else if(a==Attack.ORBITING_CINDERS&&h==selected) p=mix(idle,grounded(h,aim),q);
        else if(a==Attack.FURNACE_SWEEP) p=mix(idle,h==selected?grounded(h,aim)
                :frame(aim,h<2?3:5,s*(h<2?5:8),h<2?13:3),q);
        else if(a==Attack.FORGED_CANNON&&(h==selected||h==second)){
            // Upper and lower hands drop by different amounts (27/8 or 4.25) so the palms line up
            // at the muzzle.
            CinematicMath.Point brace=frame(aim,7,h==selected?3.5:-3.5,7-(h<2?27/8.0:4.25));
            // Two recoil impulses, at age 0 and at CANNON_SECOND after windup.
            double kick=MotionCurves.recoil(e,2,8)+MotionCurves.recoil(e-CANNON_SECOND,2,8);
            p=mix(idle,brace,q);if(e>=0){CinematicMath.Point back=frame(aim,-kick,0,0);
                p=p.add(back.x(),0,back.z());}
        }
        // After windup plus active, every other path blends back toward rest over recovery.
        double returnStart=t.windup()+t.active();if(age>returnStart)p=mix(p,idle,(age-returnStart)/Math.max(1,t.recovery()));
        return p;
    }

    public static PartPose.Offset offset(int h,Attack a,double age,Attack.Timing t,CinematicMath.Point aim,
                                          int selected,int second){
        // Returns the hand's displacement from its rest point rather than an absolute point.
        CinematicMath.Point p=hand(h,a,age,t,aim,selected,second),b=rest(h);
        return new PartPose.Offset(p.x()-b.x(),p.y()-b.y(),p.z()-b.z());
    }

    public static HandArticulation.Rotation wrist(int h,Attack a,double age,Attack.Timing t,CinematicMath.Point aim,
                                                   int selected,int second){
        HandArticulation.Rotation idle=HandArticulation.rest(h),target=idle;double e=age-t.windup();
        // Weight eases in over windup and out over recovery after the active span.
        double q=ease(age/t.windup())*(1-ease((e-t.active())/Math.max(1,t.recovery())));
        if(a==Attack.SOVEREIGNS_RECALL&&h==selected){
            HandArticulation.Rotation held=SwordMotion.handForBlade(h,recallBlade(h,age,t,aim).rotation());
            if(age<10)return HandArticulation.blend(idle,held,ease(age/10));
            if(e<0)return held;
            if(e<6)return HandArticulation.blend(SwordMotion.handForBlade(h,release(h,aim).rotation()),
                    new HandArticulation.Rotation(0.50,0,0),ease(e/6));
            // The palm-down pitch of 0.50 is held from age 6 to 42 while the hand is lowered.
            if(e<42)return new HandArticulation.Rotation(0.50,0,0);
            if(e<RECALL_CATCH)return HandArticulation.blend(new HandArticulation.Rotation(0.50,0,0),
                    SwordMotion.handForBlade(h,release(h,aim).rotation()),ease((e-42)/26));
            if(age<recallRackAt(t))return held;
            return HandArticulation.blend(held,idle,ease((age-recallRackAt(t))/Math.max(1,t.total()-recallRackAt(t))));
        }
        // Both cannon hands pitch -0.80 and roll in mirrored directions by 0.70.
        if(a==Attack.FORGED_CANNON&&(h==selected||h==second)) target=new HandArticulation.Rotation(-0.80,0,(h==selected?1:-1)*0.70);
        else if(h==selected) target=new HandArticulation.Rotation(0.65,0,0);
        return HandArticulation.blend(idle,target,q);
    }

    /** True while the given hand is exposed as an opening during the attack. */
    public static boolean opening(Attack a,int hand,int selected,double e){
        return switch(a){
            case SOVEREIGNS_RECALL->hand==selected&&e>=22&&e<42;
            // Unlike recall, this window has no upper bound once windup ends.
            case ORBITING_CINDERS,FURNACE_SWEEP->hand==selected&&e>=0;
            default->false;
        };
    }

    public static BodyMotion.Pose body(Attack a,double age,Attack.Timing t){
        // q ramps over windup, hit is a recoil impulse at age 0 and w fades everything out during
        // recovery.
        double e=age-t.windup(),q=ease(age/t.windup()),w=1-ease((e-t.active())/Math.max(1,t.recovery())),hit=MotionCurves.recoil(e,3,12);
        // Recall adds a slow sine sway to the third component; the sweep makes it follow 35% of
        // the furnace angle.
        return new BodyMotion.Pose((-0.50*q-0.65*hit)*w,(0.06*q+0.09*hit)*w,
                (a==Attack.SOVEREIGNS_RECALL?0.14*Math.sin(age*0.035):a==Attack.FURNACE_SWEEP?furnaceAngle(e)*0.35:0)*w,0);
    }
}
