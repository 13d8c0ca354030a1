/*
 * Maps a cue name to its track length in ticks by exact, case-sensitive string match.
 */
package com.dorrolia.scorchedarchitect.core;

/** Track lengths in ticks; unknown cues default to 400. */
public final class ScoreTimings {
    private ScoreTimings() {
    }

    public static int ticks(String cue) {
        // A switch on a String throws NullPointerException when cue is null.
        return switch (cue) {
            case "waiting" -> 3_875;
            case "assembly" -> 1_644;
            case "construction" -> 2_041;
            case "fracture" -> 3_584;
            case "inversion" -> 4_006;
            case "unraveling" -> 3_342;
            case "desperation" -> 4_364;
            case "retaliation" -> 4_347;
            case "finale" -> 2_216;
            case "aftermath" -> 1_050;
            case "transition_swell" -> 1_204;
            case "peace_0" -> 4_600;
            case "peace_1" -> 4_464;
            case "peace_2" -> 4_352;
            case "peace_3" -> 4_080;
            case "desperation_rise" -> 6_632;
            case "desperation_fury" -> 6_133;
            case "final_impact" -> 392;
            case "peace_4" -> 4_360;
            case "peace_5" -> 4_168;
            case "peace_6" -> 4_372;
            case "peace_7" -> 4_352;
            case "peace_8" -> 4_456;
            case "desperation_not_my_voice" -> 5_432;
            case "desperation_before_i_bend" -> 5_968;
            case "desperation_behind_my_eyes" -> 5_953;
            case "desperation_leave_it_here" -> 4_919;
            case "desperation_then_i_havent_lost" -> 5_433;
            // Any name not listed, including one that differs only in case, gets 400 ticks.
            default -> 400;
        };
    }
}
