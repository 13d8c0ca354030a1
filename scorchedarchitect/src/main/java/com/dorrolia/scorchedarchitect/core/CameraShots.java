/*
 * Turns a cinematic kind and a time into a camera Shot. Some kinds are handed to their own motion
 * classes, while others are built from keys that CameraSpline.sample interpolates, holding the
 * first pose before the first key and the last pose after the final one. Longer sequences are
 * stitched together in one of two ways: retaliation switches key sets at time thresholds and tags
 * each with its own cut number, and assembly cross-fades fixed shots with dissolve. The side
 * argument mirrors x offsets and body anchors the body-relative positions. combatFov is separate
 * and returns a field-of-view offset for an attack that is playing.
 */
package com.dorrolia.scorchedarchitect.core;

/**
 * Camera shots for each cinematic kind, built from spline keys, fixed shots and dissolves.
 */
public final class CameraShots {
    /**
     * Equals the time of the last key in arrival, after which the sampled spline holds that final
     * pose.
     */
    public static final int ARRIVAL_DURATION = 100;

    /**
     * Shots returned straight from CameraSpline.sample always carry cut 0, fov clamped to 30..100
     * and roll clamped to -7..7; only hand-built shots set other cut values.
     */
    public record Shot(CinematicMath.Point eye, CinematicMath.Point look, double fov, double roll, int cut) {
        /**
         * cut is an int and cannot be non-finite, so only the coordinate and angle fields are
         * checked.
         */
        public boolean finite() {
            return eye.finite() && look.finite() && Double.isFinite(fov) && Double.isFinite(roll);
        }
    }
    private CameraShots() {
    }

    private static CameraSpline.Key key(double t, CinematicMath.Point eye, CinematicMath.Point look, double fov) {
        return key(t, eye, look, fov, 0.0);
    }

    private static CameraSpline.Key key(double t, CinematicMath.Point eye, CinematicMath.Point look, double fov,
            double roll) {
        return new CameraSpline.Key(t, eye, look, fov, roll);
    }

    /**
     * Builds an absolute point, unlike body.add(...), which offsets from the moving body.
     */
    private static CinematicMath.Point Point(double x, double y, double z) {
        return new CinematicMath.Point(x, y, z);
    }

    public static Shot shot(CinematicKind kind, int side, CinematicMath.Point body, double t) {
        // Side 0 keeps x offsets as written and any other side mirrors them, so side 1 turns s *
        // 16.0 into -16.0.
        double s = side == 0 ? 1.0 : -1.0;
        CinematicMath.Point chest = body.add(0.0, 1.0, 0.0);
        return switch (kind) {
            case RESTORATION -> RestorationMotion.camera(t, body);
            case GROUND_ARRIVAL, RITUAL_SEAL, RITUAL_SCORCHED, RITUAL_HANDHELD, RIFT_HOME, JOURNAL_HOME -> RitualMotion.camera(kind, t);
            case SOLAR_PARTY -> SolarPartyMotion.camera(t, 4.0);
            // The ordinal difference gives 0 for ATTUNEMENT_RITE and counts up in enum declaration
            // order, so reordering the enum changes which camera each kind gets.
            case ATTUNEMENT_RITE, ATTUNEMENT_FORGE, ATTUNEMENT_ORRERY -> SovereignRitualMotion.camera(kind.ordinal() - CinematicKind.ATTUNEMENT_RITE.ordinal(), t);
            // With only two keys, both tangents are flat, so this is a single eased move over 40
            // ticks from the first pose to the second.
            case ENRAGE, FIRST_LEAP -> CameraSpline.sample(t, key(0, body.add(s * 16.0, 6.0, 22.0), body.add(0.0, 13.0, 0.0), 62.0),
                    key(40, body.add(s * 13.0, 7.0, 18.0), body.add(0.0, 13.0, 0.0), 58.0));
            // The index is the offset from STAR_ONE in enum declaration order and depends on these
            // constants staying consecutive.
            case STAR_ONE, STAR_TWO, STAR_THREE, STAR_FOUR, STAR_FIVE, STARS_COMPLETE -> StarDiscoveryMotion.camera(kind.ordinal() - CinematicKind.STAR_ONE.ordinal(), t, body);
            case CROWN -> CrownMotion.camera(t);
            case RETALIATION -> retaliation(t, body);
            case ASSEMBLY -> assembly(t, body);
            // Uses -s, so it frames from the side opposite to ENRAGE; the identical keys at 43 and
            // 75 give a flat tangent at 43, and the camera holds still there.
            case SWORD_IMPALE -> CameraSpline.sample(t,
                    key(0, body.add(-s * 9.0, 2.0, 10.0), chest, 64.0),
                    key(28, body.add(-s * 9.0, 3.0, 10.0), chest, 60.0),
                    key(43, body.add(-s * 11.0, 4.0, 13.0), chest, 68.0),
                    key(75, body.add(-s * 11.0, 4.0, 13.0), chest, 68.0));
            // The eye is fixed in world space while the look still follows the body's chest, so
            // the shot pans but does not travel with the body.
            case HAND_CRUSH -> CameraSpline.sample(t,
                    key(0, Point(-s * 11.0, 14.0, 25.0), chest, 61.0),
                    key(38, Point(-s * 9.0, 14.0, 23.0), chest, 55.0),
                    key(64, Point(-s * 9.0, 14.0, 23.0), chest, 55.0),
                    key(108, Point(-s * 13.0, 15.0, 29.0), chest, 65.0));
            case DUAL_SMASH -> CameraSpline.sample(t,
                    key(0, Point(s * 15.0, 12.0, 28.0), Point(0.0, 11.0, 9.0), 65.0),
                    key(36, Point(s * 12.0, 13.0, 27.0), Point(0.0, 11.0, 9.0), 62.0),
                    key(66, Point(s * 12.0, 13.0, 27.0), Point(0.0, 11.0, 9.0), 62.0),
                    key(108, Point(s * 17.0, 14.0, 33.0), Point(0.0, 12.0, 11.0), 69.0));
            case HORIZON_SNARE -> CameraSpline.sample(t,
                    key(0, body.add(s * 10.0, 3.0, 12.0), chest, 64.0),
                    key(40, body.add(s * 8.0, 3.0, 10.0), chest, 56.0),
                    key(72, body.add(s * 8.0, 3.0, 10.0), chest, 56.0),
                    key(108, body.add(s * 12.0, 4.0, 15.0), chest, 66.0));
            case ARENA_ARRIVAL -> arrival(t, body);
            case PHASE_TWO -> CameraSpline.sample(t,
                    key(0, Point(16.0, 15.0, 24.0), Point(8.0, 14.0, 0.0), 58.0),
                    key(30, Point(14.0, 13.0, 18.0), Point(7.0, 12.0, 0.0), 45.0),
                    key(62, Point(12.0, 12.0, 18.0), Point(0.0, 11.0, 0.0), 48.0),
                    key(100, Point(12.0, 20.0, 27.0), Point(0.0, 17.0, 0.0), 62.0));
            case PHASE_THREE -> phaseThree(side, t);
            case PHASE_FOUR -> CameraSpline.sample(t,
                    key(0, Point(12.0, 20.0, 24.0), Point(0.0, 18.625, 0.0), 56.0),
                    key(36, Point(8.0, 21.0, 14.0), Point(0.0, 18.625, 0.0), 43.0),
                    key(72, Point(-4.0, 23.0, 16.0), Point(0.0, 18.625, 0.0), 48.0),
                    key(110, Point(-13.0, 19.0, 26.0), Point(0.0, 17.0, 0.0), 64.0));
            case PHASE_FIVE -> CameraSpline.sample(t,
                    key(0, Point(12.0, 12.0, 23.0), Point(0.0, 11.0, 0.0), 55.0),
                    key(38, Point(7.0, 12.0, 14.0), Point(0.0, 11.0, 0.0), 42.0),
                    key(76, Point(10.0, 21.0, 15.0), Point(0.0, 18.625, 0.0), 45.0),
                    key(112, Point(17.0, 18.0, 26.0), Point(0.0, 16.0, 0.0), 69.0),
                    key(160, Point(16.0, 15.0, 29.0), Point(0.0, 15.0, 0.0), 70.0));
            case REQUIEM -> requiem(t, side, body);
            case CORE_AWAKENING -> CameraSpline.sample(t,
                    key(0, Point(9.0, 17.0, 19.0), Point(0.0, 11.0, 0.0), 50.0),
                    key(40, Point(8.0, 13.0, 15.0), Point(0.0, 10.5, 0.0), 44.0),
                    key(100, Point(22.0, 44.0, 34.0), Point(0.0, 2.0, 0.0), 76.0),
                    key(132, Point(17.0, 49.0, 32.0), Point(0.0, 1.0, 0.0), 76.0),
                    key(180, body.add(0.0, 0.9818181818181819, 0.0), Point(0.0, 10.5, 0.0), 70.0));
            // A static shot that ignores t.
            case PHASE -> new Shot(Point(s * 24.0, 8.0, 28.0), Point(0.0, 13.0, 0.0), 65.0, 0.0, 0);
            // The -1 roll at tick 30 is the only tilt in this move; the neighbouring keys have
            // roll 0.
            case PORTAL_RETURN -> CameraSpline.sample(t,
                    key(0, Point(4.0, 2.6, -6.0), Point(0.0, 1.7, 2.7), 64.0),
                    key(30, Point(3.3, 2.4, -3.0), chest, 60.0, -1.0),
                    key(62, Point(1.9, 2.3, 1.0), Point(0.0, 2.0, 6.0), 61.0),
                    key(86, Point(0.5, 2.1, 4.5), Point(0.0, 2.0, 9.0), 65.0),
                    key(98, Point(0.0, 2.05, 7.2), Point(0.0, 2.0, 11.0), 67.0),
                    key(112, Point(0.0, 2.05, 8.0), Point(0.0, 2.0, 12.0), 67.0));
            case PORTAL_ARRIVAL -> CameraSpline.sample(t,
                    key(0, Point(0.0, 1.8, -3.5), Point(0.0, 2.0, 16.0), 66.0),
                    key(28, Point(0.0, 1.62, 0.0), Point(0.0, 1.62, 18.0), 70.0));
        };
    }
    /**
     * Returns 0 while the left is intact, 1 once only the left is broken, and 2 when both are
     * broken; phaseThree uses 2 to pick a separate key set.
     */
    public static int swordSide(boolean leftBroken, boolean rightBroken) {
        return !leftBroken ? 0 : !rightBroken ? 1 : 2;
    }
    /**
     * Side 2 gets its own path, and any other side picks a mirror sign here; the mapping differs
     * from shot(), where side 2 would mirror.
     */
    private static Shot phaseThree(int side, double t) {
        if (side == 2) {
            return CameraSpline.sample(t,
                    key(0, Point(18.0, 16.0, 30.0), Point(0.0, 12.0, 0.0), 62.0),
                    key(38, Point(11.0, 22.0, 26.0), Point(0.0, 18.625, 0.0), 53.0),
                    key(96, Point(-10.0, 24.0, 27.0), Point(0.0, 18.625, 0.0), 56.0),
                    key(130, Point(-16.0, 18.0, 33.0), Point(0.0, 14.0, 0.0), 67.0));
        }
        // Only side 1 mirrors here; side 0 and any value other than 2 keep positive x.
        double s = side == 1 ? -1.0 : 1.0;
        return CameraSpline.sample(t,
                key(0, Point(s * 15.0, 17.0, 24.0), Point(s * 7.0, 16.0, 0.0), 55.0),
                key(38, Point(s * 14.0, 19.0, 18.0), Point(s * 7.0, 16.0, -1.0), 46.0),
                key(72, Point(s * 19.0, 8.0, 21.0), Point(s * 12.0, 8.0, 8.0), 57.0),
                key(96, Point(s * 18.0, 4.0, 20.0), Point(s * 12.0, 2.0, 9.0), 53.0),
                key(130, Point(s * 16.0, 12.0, 25.0), Point(0.0, 16.0, 0.0), 67.0));
    }
    /**
     * Five independent splines, each starting at its threshold time, so the pose jumps at every
     * boundary, and the cut number changes from 20 to 24 to mark each jump. At t = 100 the second
     * segment runs, with x = (100 - 88) / 52 ≈ 0.23.
     */
    private static Shot retaliation(double t, CinematicMath.Point body) {
        CinematicMath.Point throne = Point(0.0, 18.6, 0.0), chest = body.add(0.0, 0.9, 0.0);
        CinematicMath.Point twoShot = body.add(0.0, 3.5, -5.0);
        Shot s; int cut;
        if (t < 88.0) {
            cut = 20;
            s = CameraSpline.sample(t,
                    key(0, Point(6.5, 20.0, -9.0), chest, 63.0),
                    key(88, Point(5.2, 19.0, -6.8), chest, 55.0));
        } else if (t < 140.0) {
            cut = 21;
            s = CameraSpline.sample(t,
                    key(88, body.add(-2.8, 1.8, 6.0), twoShot, 62.0),
                    key(140, body.add(-2.0, 1.6, 4.5), twoShot, 58.0));
        } else if (t < 208.0) {
            cut = 22;
            // Roll eases from -2 to -1 and then to 0, a tilt that straightens as the camera pulls
            // back.
            s = CameraSpline.sample(t,
                    key(140, body.add(5.0, 1.4, 4.0), chest, 48.0, -2.0),
                    key(165, body.add(6.0, 1.7, 5.0), chest, 55.0, -1.0),
                    key(208, body.add(11.0, 3.0, 8.0), chest, 65.0));
        } else if (t < 300.0) {
            cut = 23;
            s = CameraSpline.sample(t,
                    key(208, body.add(-3.0, 1.2, 6.0), twoShot, 60.0),
                    key(270, body.add(-2.5, 1.0, 5.0), twoShot, 58.0),
                    key(300, body.add(-2.5, 1.0, 5.0), twoShot, 58.0));
        } else {
            cut = 24;
            s = CameraSpline.sample(t,
                    key(300, Point(6.0, 20.0, -9.0), chest, 58.0),
                    key(332, Point(5.0, 20.0, -8.0), chest, 52.0),
                    key(360, Point(12.0, 22.0, -17.0), Point(0.0, 12.0, 8.0), 68.0));
        }
        // sample always returns cut 0, so the shot is rebuilt with the segment's cut.
        return new Shot(s.eye(), s.look(), s.fov(), s.roll(), cut);
    }
    private static Shot arrival(double t, CinematicMath.Point body) {
        return CameraSpline.sample(t,
                key(0, Point(28.0, 25.0, 42.0), Point(0.0, 7.0, 12.0), 76.0),
                key(20, Point(28.0, 25.0, 42.0), Point(0.0, 7.0, 12.0), 76.0),
                key(48, Point(16.0, 20.0, 29.0), Point(0.0, 20.0, 0.0), 59.0),
                key(64, Point(16.0, 20.0, 29.0), Point(0.0, 20.0, 0.0), 59.0),
                key(100, body.add(0.0, 0.9818181818181819, 0.0), Point(0.0, 18.0, 0.0), 70.0));
    }
    /**
     * The timeline runs as follows: the opening crane up to 140, then alternating dissolves and
     * holds through chain shots for hands 2, 3, 0 and 1, a dissolve to the reveal ending at 330,
     * and a spline from 330 to 440. At t = 152 the first dissolve runs with x = (152 - 140) / 24 =
     * 0.5.
     */
    private static Shot assembly(double t, CinematicMath.Point body) {
        if (t <= 140.0) return assemblyOpening(t);
        // dock is the opening's final pose, so the first dissolve starts exactly where the opening
        // ended.
        Shot dock=assemblyOpening(140.0), left=chainShot(2), assist=chainShot(3), twist=chainShot(0), tear=chainShot(1);
        // dissolve takes b's cut from its first frame, so cut switches from 5 to 3 as soon as t
        // passes 140.
        if(t<164.0)return dissolve(dock,left,(t-140.0)/24.0);
        if(t<=180.0)return left;
        if(t<202.0)return dissolve(left,assist,(t-180.0)/22.0);
        if(t<=218.0)return assist;
        if(t<234.0)return dissolve(assist,twist,(t-218.0)/16.0);
        if(t<=250.0)return twist;
        if(t<262.0)return dissolve(twist,tear,(t-250.0)/12.0);
        if(t<=278.0)return tear;
        // reveal matches the first key of the wide spline, so the dissolve lands on the spline's
        // starting pose at 330.
        Shot reveal=new Shot(Point(20.0,15.0,37.0),Point(0.0,22.0,0.0),65.0,0.0,6);
        if(t<330.0)return dissolve(tear,reveal,(t-278.0)/52.0);
        Shot wide=CameraSpline.sample(t,
                key(330,Point(20.0,15.0,37.0),Point(0.0,22.0,0.0),65.0),
                key(380,Point(20.0,15.0,37.0),Point(0.0,19.0,0.0),65.0),
                key(440,body.add(0.0,0.9818181818181819,0.0),Point(0.0,15.0,0.0),70.0));
        // Roll is forced to 0 and cut is reset to 6, because sample would report cut 0.
        return new Shot(wide.eye(),wide.look(),wide.fov(),0.0,6);
    }
    private static Shot assemblyOpening(double t) {
        Shot crane=CameraSpline.sample(t, // roll stays 0
            key(0,Point(22.0,38.0,49.0),Point(0.0,20.0,0.0),75.0),
            key(44,Point(13.0,74.0,30.0),Point(0.0,94.0,0.0),54.0),
            key(70,Point(12.0,65.0,27.0),Point(0.0,70.0,0.0),57.0),
            key(140,Point(16.0,26.0,30.0),Point(0.0,23.0,0.0),58.0));
        // The blend factor t / 42 reaches 1 at tick 42, while the head height is sampled at no
        // later than tick 140. The crane's own look target is discarded, and only its eye and fov
        // are kept.
        CinematicMath.Point look=MotionCurves.mix(Point(0,20,0),Point(0,AssemblyMath.headY(Math.min(t,140)),0),t/42.0);
        return new Shot(crane.eye(),look,crane.fov(),0.0,5);
    }
    /**
     * Hands 0, 2 and 3 have their own eyes, and any other value uses the hand-1 eye. The cut is
     * hand + 1, so hands 0..3 give cuts 1..4.
     */
    private static Shot chainShot(int hand){
        // Except for hand 3, the look blends the wrist position 8 ticks before that hand's break
        // tick toward its anchor with factor 0.35.
        CinematicMath.Point eye=switch(hand){case 0->Point(5,22,36);case 2->Point(14,14,34);case 3->Point(0,16,38);default->Point(-1,18,37);}, look=hand==3?Point(-4,12,-1):CinematicMath.mix(ThroneChains.wrist(hand,ThroneChains.breakTick(hand)-8),ThroneChains.anchor(hand),.35);
        return new Shot(eye,look,hand==0?51:hand==1?54:hand==2?52:57,0,hand+1);
    }
    /**
     * Eases x once and applies the same factor to eye, look, fov and roll; the cut is always b's.
     */
    private static Shot dissolve(Shot a,Shot b,double x){double q=MotionCurves.ease(x);return new Shot(MotionCurves.linear(a.eye(),b.eye(),q),MotionCurves.linear(a.look(),b.look(),q),a.fov()+(b.fov()-a.fov())*q,a.roll()+(b.roll()-a.roll())*q,b.cut());}
    /**
     * Before tick 220 the camera orbits the centre and looks at the throne height. After that a
     * body-relative spline runs through tick 640.
     */
    private static Shot requiem(double t, int side, CinematicMath.Point body) {
        if (t < 220.0) { // rising orbit around the centre, looking at the throne height
            // Time is capped at 144, so the orbit stops there and holds until 220. The angle
            // sweeps 5.18 radians from 1.05, and the radius grows from 20 to 27 as q goes from 0
            // to 1.
            double q = MotionCurves.ease(Math.min(t, 144.0) / 144.0),angle=1.05+5.183627878423159*q,r=20.0+7.0*q;
            CinematicMath.Point eye=Point(Math.cos(angle)*r,27.0+38.0*q,Math.sin(angle)*r);
            return new Shot(eye, Point(0.0, 18.625, 0.0), 62.0 + 10.0 * q, 0.0,0);
        }
        CinematicMath.Point shoulder = body.add(0.0, 1.5, 0.0);
        // The eye follows the body while the look targets fixed points, until the final key, which
        // looks 10 units behind the shoulder in z.
        return CameraSpline.sample(t,key(220,body.add(0,5,6),Point(0,2.2,11),65),key(310,body.add(-2,4.5,6),Point(0,2.3,10),62),key(402,body.add(-3,4,6),Point(0,2.4,10),59),key(550,body.add(-1,3.6,6),Point(0,2.4,10),61),key(640,body.add(0,3,5),shoulder.add(0,0,-10),67));
    }
    /**
     * Returns 0 for NONE or once age reaches the timing's total; otherwise the per-attack amount
     * is scaled by a charge factor and a release factor.
     */
    public static double combatFov(Attack a, double age, Attack.Timing t) {
        if (a == Attack.NONE || age >= t.total()) return 0.0;
        // Math.max(1, ...) keeps a zero windup from dividing by zero. The release factor's input
        // goes negative before the windup ends and covers a 12-tick span after it, so with windup
        // 20 at age 26 the input is (26 - 20) / 12 = 0.5.
        double charge = CinematicMath.smooth(age / Math.max(1, t.windup())),
                release = 1.0 - CinematicMath.smooth((age - t.windup()) / 12.0),
                amount = switch (a) {
                    // Negative amounts narrow the field of view and positive ones widen it;
                    // WORLD_BREAKER has the largest swing at 6.
                    case ECLIPSE_LANCE -> -5.0;
                    case SEARING_LANCE -> -3.0;
                    case GRAVITIC_GRASP -> -4.0;
                    case STARFALL, DYSON_SHELL -> 3.0;
                    case RIFT_CROSS -> -2.0;
                    case EXTINCTION_SPIRAL -> 4.0;
                    case WORLD_BREAKER -> 6.0;
                    case FURNACE_PURGE -> 2.0;
                    case SEISMIC_RING -> 1.0;
                    default -> 0.0;
                };
        return amount * charge * release;
    }
}
