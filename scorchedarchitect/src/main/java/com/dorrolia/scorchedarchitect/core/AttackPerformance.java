/*
 * Turns an attack and its age into procedural limb motion. offset builds a limb's displacement
 * from an eased ready pose, a windup push and gesture's per-attack pulses, while wrist and clench
 * derive wrist rotation and grip from the same timing. gesture, splay and the ready and grip ramps
 * are multiplied by settle, so they fade over the end of the attack. elapsed counts from the end
 * of windup, and offset, splay and clench return rest values when age is outside 0 to total.
 */
package com.dorrolia.scorchedarchitect.core;

public final class AttackPerformance {
    private AttackPerformance() {}

    /**
     * Fade weight for the attack's tail: the ease argument is 0 at age = total - length and 1 at
     * age = total, where length is recovery but never under 10. For total 60 and recovery 4,
     * length is 10, so the fade runs from age 50 to 60.
     */
    public static double settle(double age, Attack.Timing timing) {
        double length = Math.max(10, timing.recovery());
        return 1.0 - MotionCurves.ease((age - timing.total() + length) / length);
    }

    private static double push(double elapsed, double peak, double decay) {
        return MotionCurves.recoil(elapsed, peak, decay);
    }

    /**
     * Sums one recoil pulse per beat starting at offset and repeating every interval, so repeated
     * casts overlap instead of restarting one pulse.
     */
    private static double beats(double elapsed, int interval, int offset, double peak, double decay) {
        double sum = 0.0;
        // interval must be positive or the loop never advances; only beats started within the last
        // peak + decay of elapsed are added. Example: elapsed 30, interval 24, offset 0, peak 3,
        // decay 9: beat 0 is 30 back and skipped, beat 24 adds push(6, 3, 9).
        for (int i = offset; i <= elapsed && i < elapsed + peak + decay; i += interval) {
            if (elapsed - i <= peak + decay) sum += push(elapsed - i, peak, decay);
        }
        return sum;
    }

    /**
     * Per-attack hand displacement: a few shared pulse shapes are computed once, and the switch
     * weights them into x, y and z for the given attack.
     */
    public static PartPose.Offset gesture(int hand, Attack attack, double age, Attack.Timing timing) {
        // Even hands get side +1 and odd hands -1, mirroring lateral motion; hands 0 and 1 move at
        // full size, higher-numbered hands at 0.55.
        double side = hand % 2 == 0 ? 1.0 : -1.0;
        double upper = hand < 2 ? 1.0 : 0.55;
        double elapsed = age - timing.windup();
        double release = push(elapsed, 9.0, 24.0);
        double heave = push(elapsed, 18.0, 32.0);
        double slam = push(elapsed, 5.0, 17.0);
        double ready = MotionCurves.ease(elapsed / 16.0);
        double cycle = Math.max(0.0, elapsed) * 0.065;
        // Rises over the first 14 after windup and falls over the last 14 before active ends,
        // since the second ease argument reaches 0 at elapsed = active - 14.
        double orbit = MotionCurves.ease(elapsed / 14.0) * (1.0 - MotionCurves.ease((elapsed - timing.active() + 14.0) / 14.0));
        // Odd hands start half an interval late (16 of 32 for HELLFIRE_SALVO, 12 of 24 otherwise),
        // so paired hands alternate; clench repeats this exact call to keep the grip in step.
        double alternate = beats(elapsed, attack == Attack.HELLFIRE_SALVO ? 32 : 24, (hand % 2) * (attack == Attack.HELLFIRE_SALVO ? 16 : 12), 3.0, 9.0);
        double wave = beats(elapsed, 28, 0, 5.0, 17.0);
        double x = 0.0, y = 0.0, z = 0.0;
        // Attacks without a case, including NONE, leave the hand at zero offset.
        switch (attack) {
            case SEARING_LANCE -> { x = -side * 0.7 * slam; y = -0.8 * slam; z = 3.4 * slam; }
            case ECLIPSE_LANCE -> { x = -side * 1.4 * release; y = -1.2 * release; z = 4.1 * release; }
            case GRAVITIC_GRASP -> { x = -side * 2.5 * heave; y = 2.8 * heave; z = 3.2 * release - 2.2 * heave; }
            case HORIZON_SNARE -> { x = -side * 3.6 * heave; y = 1.8 * heave; z = 3.4 * release - 1.6 * heave; }
            case FURNACE_PURGE -> { x = side * 3.8 * release; y = -1.8 * release; z = -2.0 * release; }
            case SEISMIC_RING -> { x = side * 1.8 * slam; y = -3.2 * slam; z = 1.7 * slam; }
            case DUAL_SMASH -> { x = -side * 2.2 * push(elapsed - 36.0, 18.0, 24.0); y = -1.8 * push(elapsed - 48.0, 6.0, 16.0); z = 1.4 * push(elapsed - 64.0, 18.0, 18.0); }
            case HAND_CRUSH -> { x = -side * 1.4 * push(elapsed - 34.0, 20.0, 26.0); y = 1.6 * push(elapsed, 26.0, 40.0); z = 1.5 * push(elapsed - 64.0, 18.0, 18.0); }
            case RIFT_CROSS -> { double cross = push(elapsed, 8.0, 18.0), reverse = push(elapsed - 14.0, 7.0, 16.0); x = -side * 5.2 * cross + side * 2.6 * reverse; y = side * 1.7 * cross - side * 1.2 * reverse; z = 2.3 * cross; }
            case DYSON_SHELL -> { x = side * (1.4 + 1.1 * Math.sin(cycle + hand * 0.9)) * orbit; y = (1.6 * Math.cos(cycle + hand * 0.9) - 0.5) * orbit; z = 1.8 * Math.sin(cycle * 0.7 + hand) * orbit; }
            case STARFALL -> { double cast = beats(elapsed, 12, (hand % 2) * 6, 4.0, 10.0); x = side * 1.8 * heave; y = 1.2 * heave - 1.4 * cast; z = 1.9 * cast; }
            case EXTINCTION_SPIRAL -> { x = side * 2.0 * Math.cos(cycle + hand) * orbit; y = 1.8 * Math.sin(cycle + hand) * orbit - 0.8 * wave; z = 2.0 * Math.sin(cycle + hand + 1.0) * orbit; }
            case WORLD_BREAKER -> { double breaker = beats(elapsed, 56, 0, 5.0, 17.0); x = side * 2.7 * breaker; y = -4.1 * breaker; z = 2.8 * breaker; }
            case ASHEN_VOLLEY -> { x = side * 0.4 * alternate; y = 0.8 * alternate; z = -2.1 * alternate; }
            case HELLFIRE_SALVO -> { x = side * 0.9 * alternate; y = 1.3 * alternate; z = -3.0 * alternate; }
            case CINDER_SPIRAL -> { x = side * 2.4 * Math.cos(cycle + hand) * orbit; y = 1.6 * Math.sin(cycle + hand) * orbit; z = 2.2 * Math.sin(cycle + hand + 0.6) * orbit; }
            case FIRE_STORM -> { double ignition = beats(elapsed, 42, 0, 12.0, 26.0); x = side * (3.8 * orbit + 1.4 * ignition); y = 3.2 * orbit - 2.3 * ignition; z = 2.8 * ignition; }
            case SOVEREIGN_CROSSCUT -> { x = -side * 2.3 * push(elapsed - 2.0, 12.0, 26.0); y = -1.1 * release; z = -1.5 * release; }
            case SWORD_THRUST -> { x = side * 1.5 * push(elapsed - 2.0, 13.0, 18.0); y = 1.3 * push(elapsed - 18.0, 15.0, 22.0); z = -1.8 * push(elapsed - 2.0, 13.0, 18.0); }
            case SWORD_DOWNSTROKE -> { x = side * 2.0 * push(elapsed - 5.0, 14.0, 22.0); y = -2.0 * push(elapsed - 5.0, 14.0, 22.0); z = -1.1 * release; }
            case CATACLYSM_DASH -> { x = -side * 2.4 * release; y = -2.0 * release; z = -4.0 * release; }
            case EMBER_EDICT -> { x = side * 3.2 * slam; y = -3.8 * slam; z = 2.0 * slam; }
            case STILLNESS_EDICT -> { double seal = MotionCurves.ease(elapsed / 8.0) * (1.0 - MotionCurves.ease((elapsed - 32.0) / 8.0)); x = -side * 3.0 * seal; y = 2.2 * seal; z = 2.6 * seal; }
            case ECLIPSE_LOCK -> { double open = MotionCurves.ease(elapsed / 12.0); x = side * 0.35 * Math.sin(elapsed * 0.035) * open; y = 0.25 * Math.sin(elapsed * 0.05 + hand) * open; z = 0.4 * open; }
            case RUNE_RECKONING -> { x = -side * 2.2 * heave; y = -1.3 * release; z = 2.2 * release; }
            case FRACTURE_TRIAL -> { double strike = beats(elapsed, 22, 0, 5.0, 14.0); x = side * 1.6 * strike; y = -2.8 * strike; z = 1.8 * strike; }
            case TERRAIN_RUPTURE -> { double rip = beats(elapsed, 20, (hand % 2) * 10, 7.0, 12.0); x = side * 1.5 * rip; y = 4.0 * rip; z = -2.4 * rip; }
            case PILLAR_HURL -> { double throwWeight = beats(elapsed, 20, (hand % 2) * 10, 5.0, 14.0); x = -side * 2.0 * throwWeight; y = -2.3 * throwWeight; z = 4.2 * throwWeight; }
            case INVERSION_PROTOCOL -> { x = -side * 3.0 * release; y = 2.2 * release; z = -1.8 * release; }
            default -> {}
        }
        // settle fades the gesture at the end and upper shrinks it on the higher-numbered hands.
        double weight = upper * settle(age, timing);
        return new PartPose.Offset(x * weight, y * weight, z * weight);
    }

    /**
     * Returns zero for NONE, non-limbs and ages outside 0 to total; limbIndex doubles as the hand
     * index for gesture.
     */
    public static PartPose.Offset offset(Part part, Attack attack, double age, Attack.Timing timing, PartPose.Offset ready) {
        if (attack == Attack.NONE || !part.isLimb() || age < 0.0 || age >= timing.total()) return new PartPose.Offset(0.0, 0.0, 0.0);
        // Max(1, windup) avoids dividing by zero when windup is 0; the ready pose eases in over
        // windup and out with settle.
        double ramp = MotionCurves.ease(age / Math.max(1, timing.windup())) * settle(age, timing);
        // An anticipation pulse with peak and decay lengths of 65% and 35% of windup, each at
        // least 1; it adds to y, pushes x by side and subtracts from z.
        double prepare = push(age, Math.max(1.0, timing.windup() * 0.65), Math.max(1.0, timing.windup() * 0.35));
        double side = part.limbIndex % 2 == 0 ? 1.0 : -1.0;
        // gesture carries its own settle and upper weights, so it is added without ramp.
        PartPose.Offset motion = gesture(part.limbIndex, attack, age, timing);
        return new PartPose.Offset(
                ready.x() * ramp + side * 0.55 * prepare + motion.x(),
                ready.y() * ramp + 0.65 * prepare + motion.y(),
                ready.z() * ramp - 0.9 * prepare + motion.z());
    }

    /**
     * Maps the gesture offset to small wrist angles: z and y drive the first axis, x the second,
     * and y mirrored by side the third; unlike offset, it does no NONE or age check of its own.
     */
    public static HandArticulation.Rotation wrist(int hand, Attack attack, double age, Attack.Timing timing) {
        PartPose.Offset motion = gesture(hand, attack, age, timing);
        double side = hand % 2 == 0 ? 1.0 : -1.0;
        return new HandArticulation.Rotation(-motion.z() * 0.065 + motion.y() * 0.025, -motion.x() * 0.055, side * motion.y() * 0.045);
    }

    /**
     * Finger spread for an attack: the choreography's coil splay while winding up and its strike
     * splay on commit (Choreography.splay); 0 outside the attack window.
     */
    public static double splay(int hand, Attack attack, double age, Attack.Timing timing) {
        if (attack == Attack.NONE || age < 0.0 || age >= timing.total()) return 0.0;
        return Choreography.splay(Choreography.of(attack), hand, age, timing) * settle(age, timing);
    }

    /**
     * Outside the window the grip is 0.12, the same as the base term when ramp is 0.
     */
    public static double clench(int hand, Attack attack, double age, Attack.Timing timing) {
        if (attack == Attack.NONE || age < 0.0 || age >= timing.total()) return 0.12;
        double ramp = MotionCurves.ease(age / Math.max(1, timing.windup())) * settle(age, timing);
        double elapsed = age - timing.windup();
        double grip = switch (attack) {
            case GRAVITIC_GRASP, HORIZON_SNARE -> 0.64;
            case SEARING_LANCE, ECLIPSE_LANCE, ASHEN_VOLLEY, HELLFIRE_SALVO -> 0.42;
            case FURNACE_PURGE, SEISMIC_RING, EXTINCTION_SPIRAL, WORLD_BREAKER, FRACTURE_TRIAL -> 0.58;
            default -> 0.34;
        };
        // Release pulses reuse the beat timing gesture uses for these attacks, so the grip loosens
        // on each cast.
        double release = switch (attack) {
            case STARFALL -> beats(elapsed, 12, (hand % 2) * 6, 4.0, 10.0);
            case ASHEN_VOLLEY, HELLFIRE_SALVO -> beats(elapsed, attack == Attack.HELLFIRE_SALVO ? 32 : 24, (hand % 2) * (attack == Attack.HELLFIRE_SALVO ? 16 : 12), 3.0, 9.0);
            default -> push(elapsed, 6.0, 18.0);
        };
        // Clamped to 0.06 to 0.82. Example: GRAVITIC_GRASP at full ramp with no release gives 0.12
        // + 0.64 = 0.76; a full release of 1.0 lowers it to 0.56.
        return Math.max(0.06, Math.min(0.82, 0.12 + grip * ramp - 0.20 * release * ramp));
    }
}
